/*
 * Overlay that inflates the view_loading layout into itself and keeps its progress bar. Because it
 * is clickable, it consumes taps so the views underneath don't get them while it shows.
 */
package com.evvalia.tmapp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evvalia.tmapp.R;

public class LoadingView extends FrameLayout {

    private ProgressBar mProgressBar = null;

    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        // Inflated without attaching, then added, so the layout's root becomes a direct child of
        // this frame.
        View child = LayoutInflater.from(context).inflate(R.layout.view_loading, this, false);
        addView(child);

        mProgressBar = findViewById(R.id.progressbar);
    }
}
