/*
 * Shows and changes a D26V device's relay and output on/off state with two switches. Each resume
 * sends GetRelayOutput, and the reply sets both switches from its status fields. Flipping a switch
 * sends setRelay or setOutput with "on" or "off", and the reply only hides the loading overlay.
 * When the device disconnects, the screen closes if it is in front.
 */
package com.evvalia.tmapp.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.d26v.D26VOutput;
import com.evvalia.tmapp.data.d26v.D26VRelay;
import com.evvalia.tmapp.ui.activity.binding.D26VRelayOutputActivityBinding;
import com.evvalia.tmapp.ui.view.RDSwitch;
import com.evvalia.tmsdk.d26v.D26VAPI;

import org.json.JSONObject;

public class D26VRelayOutputActivity extends D26VActivity  implements View.OnClickListener, D26VAPI.D26VAPIListener {

    /**
     * Milliseconds before the overlay is hidden when no reply comes; showLoading queues it and
     * hideLoading cancels it.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;

    /*
    ** Variables
     */
    private D26VRelayOutputActivityBinding binding = null;

    private D26VAPI mAPI = null;

    private BaseHandler mHandler = new BaseHandler(this);

    /*
    ** Handle Methods
     */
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
        binding = new D26VRelayOutputActivityBinding(this);

        setStatusBarTransparent();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        mAPI = getAPI();
        setupViews();
        setListeners();

        // Added in onCreate and removed in onDestroy, so replies arriving while paused still reach
        // handleResponse.
        mAPI.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAPI.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // State is fetched again on every resume, so changes made elsewhere show up.
        update();
    }

    private void setupViews() {

    }

    private void setListeners() {
        setupViewsListener(this, new View[] {
                binding.backLayout});

        // Each flip sends the new state as "on" or "off" with 0 as the second argument and shows
        // the overlay until a reply or the timeout.
        binding.relaySwitch.setOnCheckedChangeListener(new RDSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                showLoading();
                mAPI.setRelay(isChecked ? "on" : "off", 0);
            }
        });

        binding.outputSwitch.setOnCheckedChangeListener(new RDSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                showLoading();
                mAPI.setOutput(isChecked ? "on" : "off", 0);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The layout is redone each time the window gains focus.
        if (hasFocus) {
            binding.relayout();
        }
    }

    private void showLoading() {
        binding.showLoading();
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, DEFAULT_TIMEOUT);
    }

    private void hideLoading() {
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    /*
    ** APIResponse Methods
     */
    private void handleResponse(JSONObject json) {
        // Any reply hides the overlay, including those for SetRelay and SetOutput.
        hideLoading();
        String method = JSONOP.getJsonString(json, "method");

        if ("GetRelayOutput".equalsIgnoreCase(method)) {
            D26VRelay relay = new D26VRelay(JSONOP.getJsonObject(json, "relay"));
            D26VOutput output = new D26VOutput(JSONOP.getJsonObject(json, "output"));

            // Only a status of 1 shows as on; any other value shows off.
            binding.relaySwitch.setChecked(relay.status == 1, false);
            binding.outputSwitch.setChecked(output.status == 1, false);
        } else if ("SetRelay".equalsIgnoreCase(method)) {

        } else if ("SetOutput".equalsIgnoreCase(method)) {

        }
    }

    private void update() {
        showLoading();
        mAPI.getRelayOutput();
    }

    @Override
    public void onAPIResponse(final JSONObject response) {
        // Posts to the main thread because handleResponse updates views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleResponse(response);
            }
        });
    }

    @Override
    public void onAPIDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only closes the screen when it is in front.
                if (isOnResume()) {
                    onBackPressed();
                }
            }
        });
    }

    /*
     ** OnClickListener
     */
    @Override
    public void onClick(View v) {
        if (v == binding.backLayout) {
            onBackPressed();
        }
    }
}
