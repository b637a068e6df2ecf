/*
 * Login screen for a device over the shared AMAPI. onCreate registers as a listener and, when the
 * Intent carries a TMDevice with stored credentials, sends Auth silently. The OK button sends Auth
 * with the typed username and the encrypted password. Replies are posted to the UI thread, where a
 * successful Auth passes the device to TMDB.updateDeviceAuth and opens AMRtpActivity. A disconnect
 * closes the screen.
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
import com.evvalia.tmapp.ui.activity.binding.AMLoginActivityBinding;
import com.evvalia.tmsdk.am.AMAPI;

import org.json.JSONObject;

public class AMLoginActivity extends AMActivity implements View.OnClickListener, AMAPI.AMAPIListener {

    /**
     * Delay in milliseconds, as sendEmptyMessageDelayed expects, before the spinner is hidden even
     * without a reply.
     */
    private static final int DEFAULT_TIMEOUT       = 10000;

    private static final int MSG_SHOW_LOADING           = 1;
    private static final int MSG_HIDE_LOADING           = 2;

    public static final String DEVICE_KEY   = "device";


    private AMLoginActivityBinding binding = null;
    private AMAPI mAPI = null;
    private TMDevice mDevice = null;
    /**
     * True only for logins the user starts from the OK button, so a failed silent login shows no
     * error snackbar.
     */
    private boolean mShowLoginFailure = false;

    private BaseHandler mHandler = new BaseHandler(this);

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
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

        binding = new AMLoginActivityBinding(this);

        setStatusBarTransparent();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        // setAPI must have run before this screen is created, since addListener is called on this
        // value below.
        mAPI = getAPI();

        if (getIntent() != null) {
            // Optional; without a device extra, only a manual login is possible and nothing is
            // passed to TMDB on success.
            mDevice = getIntent().getParcelableExtra(DEVICE_KEY);
        }

        setupViews();
        setListeners();

        // Keeps this screen open on resume even when the SDK is not valid, a case in which
        // AMActivity would otherwise finish it.
        setAutoFinished(false);

        // Registered here and removed in onDestroy, so replies reach this screen for its whole
        // life.
        mAPI.addListener(this);

        // Silent login: no spinner is shown and mShowLoginFailure stays false, so a failure simply
        // leaves the form for the user.
        if (mDevice != null && mDevice.username != null && mDevice.password != null) {
            String user = mDevice.username;
            String password = mDevice.password;
            binding.usernameEditText.setText(user);
            mShowLoginFailure = false;
            mAPI.sendAuth(user, password);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAPI != null) {
            mAPI.removeListener(this);
        }
    }

    private void setupViews() {

    }

    private void setListeners() {
        setupViewsListener(this,
                new View[]{binding.backLayout,
                binding.okTextView,
                binding.cancelTextView});
    }

    private void onClickLogin() {
        String username = binding.usernameEditText.getText().toString();
        // Only the encrypted form is kept in mDevice and sent to sendAuth, so stored passwords are
        // already in that form when replayed by the silent login in onCreate.
        String password = AMAPI.encryptionPassword(binding.passwordEditText.getText().toString());

        // Updating mDevice before the reply lets handleResponse pass the new values to
        // updateDeviceAuth on success.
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
        // If no reply calls hideLoading within DEFAULT_TIMEOUT, the queued MSG_HIDE_LOADING takes
        // the spinner down.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, DEFAULT_TIMEOUT);
    }

    private void hideLoading() {
        // Cancels the pending timeout so it cannot hide a spinner shown by a later login.
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    @Override
    public void onClick(View view) {
        if (view == binding.backLayout) {
            onBackPressed();
        } else if (view == binding.okTextView) {
            onClickLogin();
        } else if (view == binding.cancelTextView) {
            onBackPressed();
        }
    }

    /**
     * A missing result reads as -1 and counts as failure; only 0 means success. Every reply hides
     * the spinner first, even when its method is not Auth.
     */
    private void handleResponse(JSONObject data) {

        int id = JSONOP.getJsonInt(data, "id", -1);
        String method = JSONOP.getJsonString(data, "method");
        int status = JSONOP.getJsonInt(data, "result", -1);

        hideLoading();

        if ("Auth".equalsIgnoreCase(method)) {
            if (0 == status) {
                if (mDevice != null) {
                    TMDB.getDB().updateDeviceAuth(mDevice);
                }
                // The next screen reads the same static API through getAPI, so no extras are
                // needed; finish takes the login off the back stack.
                Intent intent = new Intent(getActivity(), AMRtpActivity.class);
                startActivity(intent);
                finish();
            } else {
                if (mShowLoginFailure) {
                    showCenterSnackbar(binding.root, getString(R.string.login_failure));
                }
            }
        }
    }

    @Override
    public void onAPIResponse(final JSONObject data) {
        // Responses handled while the screen is not resumed are dropped, not queued, so an Auth
        // reply during a pause is lost.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isOnResume()) return;
                handleResponse(data);
            }
        });
    }

    @Override
    public void onAPIDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Finishes whether or not the screen is resumed, unlike AMRtpActivity.
                finish();
            }
        });
    }
}
