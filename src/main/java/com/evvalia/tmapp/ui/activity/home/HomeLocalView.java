/*
 * Home page that only inflates view_home_local and has no views wired yet. The superclass
 * constructor binds the HomeActivity first, then this class's own init builds the layout.
 */
package com.evvalia.tmapp.ui.activity.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvalia.tmapp.R;

public class HomeLocalView extends HomeItemView {


    public HomeLocalView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public HomeLocalView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HomeLocalView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HomeLocalView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Private, so it does not override HomeItemView's init, and both run, superclass first.
     * Inflating with this as parent but not attached sizes the root's layout params for this
     * FrameLayout before addView adds it once.
     */
    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_home_local, this, false);
        addView(view);

        setupViews();
    }

    private void setupViews() {

    }
}
