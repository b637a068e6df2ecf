/*
 * Inflates the home screen, binds its content area, device view and loading indicator, sets the
 * layout as content, hides the indicator and makes the device view current. mCurrentView records
 * that HomeItemView, and the activity's lifecycle and back calls are passed on to it.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.activity.home.HomeDeviceView;
import com.evvalia.tmapp.ui.activity.home.HomeItemView;
import com.evvalia.tmapp.ui.view.LoadingView;

public class HomeActivityBinding extends ViewBinding {
    public ConstraintLayout contentLayout = null;

    public HomeDeviceView deviceView = null;
    public LoadingView loadingView = null;
    /**
     * Set by showDeviceView during construction; each forwarding method below acts on it and does
     * nothing when it is null.
     */
    private HomeItemView mCurrentView = null;
    public HomeActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_home, null);
        contentLayout = findViewById(R.id.content_layout);
        deviceView = findViewById(R.id.home_device_view);
        loadingView = findViewById(R.id.loading_view);
        activity.setContentView(root);
        hideLoading();
        showDeviceView();
    }

    public void showDeviceView() {
        // Skips the work when the device view is already current, so repeat calls change nothing.
        if(mCurrentView == null || mCurrentView != deviceView) {
            mCurrentView = deviceView;
            deviceView.setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public void onStart() {
        if(mCurrentView != null) {
            mCurrentView.onStart();
        }
    }

    public void onStop() {
        if(mCurrentView != null) {
            mCurrentView.onStop();
        }
    }

    public void onResume() {
        if(mCurrentView != null) {
            mCurrentView.onResume();
        }
    }

    public void onPause() {
        if(mCurrentView != null) {
            mCurrentView.onPause();
        }
    }

    /**
     * Passes the current view's answer back to the activity, or false when there is no current
     * view.
     */
    public boolean onBackPressed() {
        if(mCurrentView != null) {
            return mCurrentView.onBackPressed();
        }
        return false;
    }
}
