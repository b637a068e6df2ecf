/*
 * Custom toggle drawn as a rounded track with a round knob, placed left when unchecked and right
 * when checked. A touch toggles the state on release and notifies the listener. setChecked sets
 * the state from code and can skip the listener. When touch is disabled, events go to the standard
 * View handling and the switch doesn't toggle.
 */
package com.evvalia.tmapp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvalia.utils.UITools;

public class RDSwitch extends View {

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(boolean check);
    }

    private boolean mTouchEventEnable = true;
    private boolean mChecked = false;

    private int mUncheckColor = Color.GRAY;
    private int mCheckedColor = 0xFF358D00;
    private int mUncheckSliderColor = Color.WHITE;
    private int mCheckedSliderColor = Color.WHITE;

    private OnCheckedChangeListener mOnCheckedChangeListener = null;

    public RDSwitch(Context context) {
        super(context);
        init(context);
    }

    public RDSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RDSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        if (isChecked()) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            float d = UITools.dp2px(getContext(), 0.5f);
            // The track is inset by d on each side with radius r, half the shorter side less d;
            // the knob radius r2 is 1 dp smaller, which leaves a gap around the knob.
            float r = (Math.min(w, h) * 0.5f) - d;
            float r2 =  r - UITools.dp2px(getContext(), 1);

            float x, y;

            // The knob's left edge sits r - r2 inside the track's right end. If d is 1.5 px and 1
            // dp is 3 px, a 60 by 30 view gives r = 13.5, r2 = 10.5 and x = 34.5, so the knob
            // spans 34.5 to 55.5.
            x = w - d - (r * 2.f) + r - r2;
            y = d + r - r2;

            paint.setStrokeWidth(d);
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(mCheckedColor);

            canvas.drawRoundRect(d, d, w - d, h - d, r, r, paint);

            paint.setColor(mCheckedSliderColor);
            canvas.drawRoundRect(x, y, x + 2 * r2, y + 2 * r2, r2, r2, paint);
        }
        else {
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            float d = UITools.dp2px(getContext(), 0.5f);
            float r = (Math.min(w, h) * 0.5f) - d;
            float r2 =  r - UITools.dp2px(getContext(), 1);

            float x, y;

            // Mirror of the checked case: with the same numbers, the knob starts at 4.5, the same
            // gap from the left edge.
            x = d + r - r2;
            y = d + r - r2;

            paint.setStrokeWidth(d);
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(mUncheckColor);

            canvas.drawRoundRect(d, d, w - d, h - d, r, r, paint);

            paint.setColor(mUncheckSliderColor);
            canvas.drawRoundRect(x, y, x + 2 * r2, y + 2 * r2, r2, r2, paint);
        }

    }

    public boolean isTouchEventEnable() {
        return mTouchEventEnable;
    }

    public void setTouchEventEnable(boolean enable) {
        mTouchEventEnable = enable;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /**
     * The listener runs whenever notify is true, even if the state didn't change.
     */
    public void setChecked(boolean checked, boolean notify) {
        mChecked = checked;
        invalidate();

        if (mOnCheckedChangeListener!= null && notify) {
            mOnCheckedChangeListener.onCheckedChanged(mChecked);
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        // While touch is enabled, every event is consumed so the rest of the gesture keeps
        // arriving here, and only ACTION_UP toggles the state.
        if (isTouchEventEnable()) {

            if (action == MotionEvent.ACTION_DOWN) {
            }
            else if (action == MotionEvent.ACTION_UP) {

                setChecked(!isChecked(), true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
