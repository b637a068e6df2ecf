/*
 * RecyclerView that can report a tap as a click. It tracks each touch gesture and calls
 * performClick on release only when the parent accepted the release, no move arrived since the
 * press, and setSupportClick(true) was set.
 */
package com.evvalia.tmapp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class RDRecyclerView extends RecyclerView {

    private boolean mSupportClick = false;
    private boolean mActionDownAccept  = false;
    private boolean mActionUpAccept = false;
    private boolean mHasMove = false;

    public RDRecyclerView(Context context) {
        super(context);
    }

    public RDRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RDRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The parent handles the event first, and its result decides acceptance.
        boolean accept = super.onTouchEvent(e);

        final int action = e.getActionMasked();

        // A new press resets the gesture state; after it, any ACTION_MOVE, however small, rules
        // out a click.
        if (action == MotionEvent.ACTION_DOWN) {
            mActionDownAccept = accept;
            mActionUpAccept = false;
            mHasMove = false;
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            mHasMove = true;
        }
        else if (action == MotionEvent.ACTION_UP) {
            mActionUpAccept = accept;
            if (accept && mHasMove == false) {
                if (mSupportClick) {
                    performClick();
                }
            }
        }

        return accept;
    }

    public void setSupportClick(boolean enable) {
        mSupportClick = enable;
    }
}
