/*
 * RecyclerView that lets the normal measure pass run, then caps the measured height at mMaxHeight
 * and keeps the measured width.
 */
package com.evvalia.tmapp.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MHRecyclerView extends RecyclerView {

    private int mMaxHeight = 0;

    public MHRecyclerView(Context context) {
        super(context);
    }

    public MHRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MHRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxHeight(int height) {
        mMaxHeight = height;
    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        int w = this.getMeasuredWidth();
        int h = this.getMeasuredHeight();
        // A max of 0 or less means no cap. With a max of 600, a measured 900 becomes 600 and a
        // measured 400 stays 400.
        if (mMaxHeight > 0 && h > mMaxHeight) {
            h = mMaxHeight;
        }
        setMeasuredDimension(w, h);
    }
}
