/*
 * Lists a D26V device's settings and opens a sub-screen for volume, date and time, or relay and
 * output when one is tapped. setupViews builds five rows with no values. Each resume sends
 * getAudioSettings and getDeviceStatus under a single loading overlay. handleResponse routes each
 * reply by its method field and fills rows by type through the adapter. Only GetDeviceStatus and
 * GetAudioSettings change the list; the other handled methods only hide the overlay.
 */
package com.evvalia.tmapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.d26v.D26VAudio;
import com.evvalia.tmapp.data.d26v.D26VSettings;
import com.evvalia.tmapp.ui.activity.binding.D26VSettingsActivityBinding;
import com.evvalia.tmapp.ui.adapter.D26VSettingsAdapter;
import com.evvalia.tmsdk.d26v.D26VAPI;

import java.util.ArrayList;

import org.json.JSONObject;

public class D26VSettingsActivity extends D26VActivity implements View.OnClickListener, D26VAPI.D26VAPIListener {

    /**
     * Milliseconds before the overlay is hidden when no reply comes; showLoading queues the hide
     * and hideLoading cancels it.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;

    /*
    ** Variables
     */
    private D26VSettingsActivityBinding binding = null;

    private D26VAPI mAPI = null;

    private D26VSettingsAdapter mAdapter = null;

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
        binding = new D26VSettingsActivityBinding(this);

        setStatusBarTransparent();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        mAPI = getAPI();
        setupViews();
        setListeners();

        // Added in onCreate and removed in onDestroy, so replies that come while a sub-screen is
        // open still update the list.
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
        // Values are fetched again on every resume, so changes made in a sub-screen show up on
        // return.
        update();
    }

    private void setupViews() {
        mAdapter = new D26VSettingsAdapter(this);
        mAdapter.setRecyclerView(binding.recyclerView);

        // item types: 2 volume, 5 datetime, 6 device id, 4 version, 3 relay/output
        ArrayList<D26VSettings> setts = new ArrayList<>();
        // Rows appear in the order they are added; each value starts as null and is filled in
        // later by updateSettingsValue.
        setts.add(new D26VSettings(D26VSettings.TYPE_AUDIO, getString(R.string.volume), null));
        setts.add(new D26VSettings(D26VSettings.TYPE_DATE_TIME, getString(R.string.datetime), null));
        setts.add(new D26VSettings(D26VSettings.TYPE_DEVICE_ID, getString(R.string.device_id), null));
        setts.add(new D26VSettings(D26VSettings.TYPE_VERSION, getString(R.string.version), null));
        setts.add(new D26VSettings(D26VSettings.TYPE_IO, getString(R.string.relay_output), null));

        mAdapter.setSettings(setts);
    }

    private void setListeners() {
        setupViewsListener(this, new View[] {
                binding.backLayout});

        mAdapter.setItemClickListener(new D26VSettingsAdapter.ItemClickListener() {
            @Override
            public void onClickItem(int position) {
                // Routing uses the row's type rather than its position, so reordering the list
                // keeps taps working.
                D26VSettings sett = mAdapter.getSettings(position);
                if (sett.type == D26VSettings.TYPE_AUDIO) {
                    Intent intent = new Intent(getActivity(), D26VVolumeActivity.class);
                    startActivity(intent);
                } else if (sett.type == D26VSettings.TYPE_DATE_TIME) {
                    Intent intent = new Intent(getActivity(), D26VDateTimeActivity.class);
                    startActivity(intent);
                } else if (sett.type == D26VSettings.TYPE_DEVICE_ID) {

                } else if (sett.type == D26VSettings.TYPE_VERSION) {

                } else if (sett.type == D26VSettings.TYPE_IO) {
                    Intent intent = new Intent(getActivity(), D26VRelayOutputActivity.class);
                    startActivity(intent);
                }
            }
        });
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
        // Any reply hides the overlay. For example, update sends two requests under one overlay,
        // and the first reply to arrive removes it.
        hideLoading();
        String method = JSONOP.getJsonString(json, "method");

        if ("StartPreview".equalsIgnoreCase(method)) {

        } else if ("StopPreview".equalsIgnoreCase(method)) {

        } else if ("OpenDoor".equalsIgnoreCase(method)) {

        } else if ("StartTalk".equalsIgnoreCase(method)) {

        } else if ("StopTalk".equalsIgnoreCase(method)) {

        } else if ("GetSipSettings".equalsIgnoreCase(method)) {

        } else if ("SetSipSettings".equalsIgnoreCase(method)) {

        } else if ("GetRTPSettings".equalsIgnoreCase(method)) {

        } else if ("SetRTPSettings".equalsIgnoreCase(method)) {

        } else if ("GetDeviceStatus".equalsIgnoreCase(method)) {
            // The three fields of a GetDeviceStatus reply fill three rows, each found by its type.
            String dateTime = JSONOP.getJsonString(json, "datetime");
            String deviceID = JSONOP.getJsonString(json, "deviceID");
            String version = JSONOP.getJsonString(json, "version");

            mAdapter.updateSettingsValue(D26VSettings.TYPE_DATE_TIME, dateTime);
            mAdapter.updateSettingsValue(D26VSettings.TYPE_DEVICE_ID, deviceID);
            mAdapter.updateSettingsValue(D26VSettings.TYPE_VERSION, version);
        } else if ("GetAudioSettings".equalsIgnoreCase(method)) {
            D26VAudio audio = new D26VAudio(JSONOP.getJsonObject(json, "audio"));

            // The numeric volume is shown as text in the volume row.
            mAdapter.updateSettingsValue(D26VSettings.TYPE_AUDIO, String.valueOf(audio.audioVolume));
        } else if ("SetAudioSettings".equalsIgnoreCase(method)) {

        }
    }

    private void update() {
        // One overlay and one timeout cover both requests.
        showLoading();
        mAPI.getAudioSettings();
        mAPI.getDeviceStatus();
    }

    @Override
    public void onAPIResponse(final JSONObject response) {
        // Posts to the main thread because handleResponse updates the adapter.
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
