/*
 * Home screen. It builds its view binding, styles the status and navigation bars, and requests a
 * storage permission at startup: MANAGE_EXTERNAL_STORAGE on Android 11 (API 30) and later, and
 * WRITE_EXTERNAL_STORAGE on earlier versions. The start, stop, resume and pause lifecycle events,
 * the loading indicator and back presses are all passed to the binding. A back press closes the
 * activity only when the binding does not handle it.
 */
package com.evvalia.tmapp.ui.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.evvalia.tmapp.ui.activity.binding.HomeActivityBinding;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTransparent();

        binding = new HomeActivityBinding(this);

        setNavigationBarWhite();
        setNavigationBarKeyStyleDark(true);
        setStatusBarTextStyleDark(true);

        setupViews();
        setListeners();

        //权限获取
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Both branches use request code 0, so a result callback cannot tell the two requests
            // apart by code.
            ActivityCompat.requestPermissions(HomeActivity.this,
                new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE}, 0);
        } else {
            ActivityCompat.requestPermissions(HomeActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    ///// activity /////
    @Override
    protected void onStart() {
        super.onStart();
        binding.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        binding.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        binding.onPause();
    }

    public void showLoading() {
        binding.showLoading();
    }

    public void hideLoading() {
        binding.hideLoading();
    }

    @Override
    public void onBackPressed() {
        // A true return means the binding handled the back press itself, so the activity stays
        // open.
        if (binding.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    ///// click /////
    @Override
    public void onClick(View v) {

    }

    private void setListeners() {

    }

    private void setupViews() {

    }

    private HomeActivityBinding binding = null;
}
