/*
 * Shows a device's speaker and microphone volume on two sliders and lets the user change them.
 * Each resume asks the API for the audio settings and shows a loading indicator, which the reply
 * hides, or a 10 second timeout hides if no reply comes. API callbacks are moved onto the UI
 * thread, where a GetAudioSettings reply is stored as the cached audio object and copied onto the
 * sliders. Moving a slider writes its value into that cached object and sends the whole object
 * back, so nothing is sent before the first GetAudioSettings reply has arrived.
 */
package com.evvalia.tmapp.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.d26v.D26VAudio;
import com.evvalia.tmapp.ui.activity.binding.D26VVolumeActivityBinding;
import com.evvalia.tmapp.ui.view.RDVolumeSlider;
import com.evvalia.tmsdk.d26v.D26VAPI;

import org.json.JSONObject;

public class D26VVolumeActivity extends D26VActivity
    implements View.OnClickListener, D26VAPI.D26VAPIListener {

    public static final String AUDIO_KEY = "Audio";

    /**
     * Handler message codes; showLoading posts MSG_HIDE_LOADING with a delay to act as the loading
     * timeout.
     */
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;
    /**
     * Loading timeout in milliseconds: 10000 ms, which is 10 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    //////////////////////////////////////////////////
    //////////////// override methods ////////////////
    //////////////////////////////////////////////////
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case MSG_SHOW_LOADING:
                binding.showLoading();
                break;
            case MSG_HIDE_LOADING:
                binding.hideLoading();
                break;
        }
    }

    ///// activity /////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before setupViews and setListeners run, because both read its
        // views.
        binding = new D26VVolumeActivityBinding(this);

        setStatusBarTransparent();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        mAPI = getAPI();

        setupViews();
        setListeners();

        // Registered for the life of the activity and removed in onDestroy, so replies also arrive
        // while the screen is in the background.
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
        // The settings are reloaded on every resume, so changes made while this screen was hidden
        // are shown.
        update();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            binding.relayout();
        }
    }

    ///// api /////
    @Override
    public void onAPIResponse(final JSONObject json) {
        // handleResponse changes views, so it is posted to the UI thread instead of running on the
        // callback's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleResponse(json);
            }
        });
    }

    @Override
    public void onAPIDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A disconnect is acted on only while this screen is resumed.
                if (!isOnResume()) {
                    return;
                }
                onBackPressed();
            }
        });
    }

    ///// click /////
    @Override
    public void onClick(View v) {
        if (v == binding.backLayout) {
            onBackPressed();
        }
    }

    //////////////////////////////////////////////////
    //////////////// private methods /////////////////
    //////////////////////////////////////////////////
    ///// setup /////
    private void setListeners() {
        setupViewsListener(this, new View[] {
            binding.backLayout,
        });
        binding.speakerVolumeSlider.setOnVolumeChangedListener(new RDVolumeSlider.OnVolumeChangedListener() {
            @Override
            public void onVolumeChanged(RDVolumeSlider slider, int value) {
                // mAudio stays null until a GetAudioSettings reply arrives, and slider moves
                // before that are ignored. Because the whole object is sent, the other fields keep
                // the values from the last reply.
                if (mAudio != null) {
                    mAudio.audioVolume = value;
                    showLoading();
                    mAPI.setAudioSettings(mAudio);
                }
            }
        });
        binding.microphoneVolumeSlider.setOnVolumeChangedListener(new RDVolumeSlider.OnVolumeChangedListener() {
            @Override
            public void onVolumeChanged(RDVolumeSlider slider, int value) {
                if (mAudio != null) {
                    mAudio.micVolume = value;
                    showLoading();
                    mAPI.setAudioSettings(mAudio);
                }
            }
        });
    }

    private void setupViews() {

    }

    ///// loading /////
    private void showLoading() {
        binding.showLoading();
        // Every call queues its own delayed hide, so two calls in a row leave two pending
        // timeouts.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, DEFAULT_TIMEOUT);
    }

    private void hideLoading() {
        // Removes every queued timeout before hiding, so an old timeout cannot close a loading
        // indicator shown later.
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    ///// response /////
    private void handleResponse(final JSONObject json) {
        // Any reply hides the loader, whatever its method. For example, the SetAudioSettings reply
        // ends the loading started by a slider move.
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

        } else if ("GetAudioSettings".equalsIgnoreCase(method)) {
            JSONObject objAudio = JSONOP.getJsonObject(json, "audio");
            // mAudio is replaced before the id check, so a reply with id 0 or less leaves the
            // sliders unchanged but still becomes the object that slider moves send.
            mAudio = new D26VAudio(objAudio);
            if (mAudio.id <= 0) {
                return;
            }
            binding.speakerVolumeSlider.setVolume(mAudio.audioVolume);
            binding.microphoneVolumeSlider.setVolume(mAudio.micVolume);
        } else if ("SetAudioSettings".equalsIgnoreCase(method)) {

        }
    }

    ///// update /////
    private void update() {
        showLoading();
        mAPI.getAudioSettings();
    }

    /**
     * Created in onCreate; any code that reads its views must run after that point.
     */
    private D26VVolumeActivityBinding binding = null;
    private D26VAPI mAPI = null;
    private BaseHandler mHandler = new BaseHandler(this);

    private D26VAudio mAudio = null;
}
