/*
 * Vertical level meter: a pill-shaped background with a foreground pill that fills upward from the
 * bottom in proportion to progress within min..max. setProgress clamps the value and redraws
 * through postInvalidate.
 */
package com.evvalia.tmapp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RDAudioProgressView extends View {

    private int mProgressMin = 0;
    private int mProgressMax = 100;
    private int mProgress = 0;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBackgroundColor = Color.BLACK;
    private int mForegroundColor = 0xFF2196F3;

    public RDAudioProgressView(Context context) {
        super(context);
    }

    public RDAudioProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RDAudioProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mBackgroundColor);
        // A corner radius of half the shorter side rounds the ends into a pill.
        float r = (w < h ? w : h) / 2.0f;
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);

        paint.setColor(mForegroundColor);
        // With range 0..100, progress 25 and height 200, the fill starts at y = 150 and covers the
        // bottom quarter.
        float y = (1 - value01()) * h;
        canvas.drawRoundRect(0, y, w, h, r, r, paint);
    }
    public void setRange(int min, int max) {
        mProgressMin = min;
        mProgressMax = max;
        // Reapplying the current progress clamps it into the new range.
        setProgress(mProgress);
    }

    public void setProgress(int value) {
        if (value < mProgressMin) {
            value = mProgressMin;
        }
        mProgress = value > mProgressMax ? mProgressMax : value;
        postInvalidate();
    }

    private float value01() {
        return (float)(mProgress - mProgressMin) * 1.0f / (float)(mProgressMax - mProgressMin);
    }
}
