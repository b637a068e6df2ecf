/*
 * Logs in to a device passed in through the intent, and opens the device preview screen once the
 * device accepts the credentials. If the device already has a stored username and password,
 * onCreate sends them at once. A failure of that automatic attempt is not shown to the user. A
 * manual login encrypts the typed password, stores it on the device object and sends it, and a
 * failure shows a snackbar. An Auth result of 0 saves the credentials to the database, starts the
 * preview and finishes this screen; a disconnect finishes it directly.
 */
package com.evvalia.tmapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.db.TMDB;
import com.evvalia.tmapp.db.TMDevice;
import com.evvalia.tmapp.ui.activity.binding.D26VLoginActivityBinding;
import com.evvalia.tmsdk.d26v.D26VAPI;

import org.json.JSONObject;

public class D26VLoginActivity extends D26VActivity implements View.OnClickListener,
        D26VAPI.D26VAPIListener {
    /** layout */
    private D26VLoginActivityBinding binding = null;

    /** api of the device */
    private D26VAPI mAPI = null;
    /**
     * Device from the intent; its password field holds the already-encrypted password that is sent
     * as is.
     */
    private TMDevice mDevice = null;

    /** device - TMDevice */
    public static final String DEVICE_KEY = "device";

    /**
     * False for the automatic attempt and true for a typed login, so only typed logins report a
     * failure.
     */
    private boolean mShowLoginFailure = false;

    /**
     * Milliseconds before the loading indicator is hidden when no reply arrives.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    /** show loading */
    private static final int MSG_SHOW_LOADING = 1;

    /** hide loading */
    private static final int MSG_HIDE_LOADING = 2;

    /** message handler */
    private BaseHandler mHandler = new BaseHandler(this);

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_LOADING:
                binding.showLoading();
                break;
            case MSG_HIDE_LOADING:
                binding.hideLoading();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** setup layout */
        binding = new D26VLoginActivityBinding(this);

        /** setup status bar and navigation bar */
        setStatusBarTransparent();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        mAPI = getAPI();
        if (getIntent() != null) {
            /** parse the intent's data */
            mDevice = getIntent().getParcelableExtra(DEVICE_KEY);
        }

        /** setup listener */
        setupViews();
        setListeners();

        /** disable the auto finished */
        setAutoFinished(false);
        mAPI.addListener(this);

        // The stored password is sent without encrypting it again, which relies on onClickLogin
        // having stored the encrypted form; this attempt shows no loading indicator.
        if (mDevice != null
                && mDevice.username != null
                && mDevice.password != null) {
            String username = mDevice.username;
            String password = mDevice.password;
            binding.usernameEditText.setText(username);
            mShowLoginFailure = false;
            mAPI.sendAuth(username, password);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops the API from calling back into a destroyed screen.
        if (mAPI != null) {
            mAPI.removeListener(this);
        }
    }

    private void setupViews() {
    }

    /**
     * setup listeners for all views
     */
    private void setListeners() {
        setupViewsListener(this,
                binding.backLayout,
                binding.okTextView,
                binding.cancelTextView);
    }

    private void onClickLogin() {
        String username = binding.usernameEditText.getText().toString();
        String password = binding.passwordEditText.getText().toString();
        // The same encrypted value is sent now and kept on mDevice, so a later automatic login can
        // send it unchanged.
        password = D26VAPI.encryptionPassword(password);

        /** keep the encrypted password in the device */
        if (mDevice != null) {
            mDevice.username = username;
            mDevice.password = password;
        }

        mShowLoginFailure = true;
        showLoading();
        mAPI.sendAuth(username, password);
    }

    private void showLoading() {
        binding.showLoading();
        // Fallback hide after DEFAULT_TIMEOUT; hideLoading cancels it when a reply arrives.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, DEFAULT_TIMEOUT);
    }

    private void hideLoading() {
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    @Override
    public void onClick(View v) {
        if (v == binding.backLayout) {
            /** go to back */
            onBackPressed();
        } else if (v == binding.okTextView) {
            /** login */
            onClickLogin();
        } else if (v == binding.cancelTextView) {
            /** cancel */
            onBackPressed();
        }
    }

    private void handleResponse(JSONObject json) {
        // Missing fields fall back to -1, so an Auth reply without a result counts as a failure.
        int id = JSONOP.getJsonInt(json, "id", -1);
        String method = JSONOP.getJsonString(json, "method");
        int result = JSONOP.getJsonInt(json, "result", -1);

        // Any reply hides the loading indicator, and only Auth replies are acted on.
        hideLoading();
        if ("Auth".equalsIgnoreCase(method)) {
            if (result == 0) {
                if (mDevice != null) {
                    // Credentials are written to the database only after the device accepts them.
                    TMDB.getDB().updateDeviceAuth(mDevice);
                }
                Intent intent = new Intent(getActivity(), D26VPreviewActivity.class);
                startActivity(intent);
                // Finishing removes the login screen, so going back from the preview does not
                // return here.
                finish();
            } else {
                if (mShowLoginFailure) {
                    showCenterSnackbar(binding.root, getString(R.string.login_failure));
                }
            }
        }
    }

    @Override
    public void onAPIResponse(final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread, after onResume, so the reply to the automatic login
                // sent from onCreate is kept; replies while the screen is paused are dropped.
                if (!isOnResume()) {
                    return;
                }
                handleResponse(json);
            }
        });
    }

    @Override
    public void onAPIDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any disconnect closes this screen, whether or not it is resumed.
                D26VLoginActivity.this.finish();
            }
        });
    }
}
