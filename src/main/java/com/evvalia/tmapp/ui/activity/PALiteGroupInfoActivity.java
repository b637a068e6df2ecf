/*
 * Shows one group taken from the intent and lets the user listen to it, talk into it, and start or
 * stop it. The Hear and Speak toggles run local TMSDKListen and TMSDKTalk sessions that feed the
 * FFT view, and ask the API to start or stop the matching group stream. API replies and pushes
 * arrive off the UI thread, are moved onto it and dispatched by method name; group pushes trigger
 * a GetGroupById fetch whose reply replaces mGroup and redraws. Whether mTalk and mListen are null
 * is the only record of a running session, and updateHearSpeak reads it, so each start or stop is
 * followed by that call.
 */
package com.evvalia.tmapp.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.palite.PALiteDevice;
import com.evvalia.tmapp.data.palite.PALiteGroup;
import com.evvalia.tmapp.ui.activity.binding.PALiteGroupInfoActivityBinding;
import com.evvalia.tmsdk.TMSDKListen;
import com.evvalia.tmsdk.TMSDKTalk;
import com.evvalia.tmsdk.palite.PALiteAPI;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Screen for one group passed in through GROUP_KEY; it can listen to the group, talk into it, and
 * start or stop it, keeping its copy and the devices' status in sync with replies and pushes.
 */
public class PALiteGroupInfoActivity extends PALiteActivity implements View.OnClickListener, PALiteAPI.PALiteAPIListener {
    /**
     * Intent extra keys: GROUP_KEY carries a parcelable group; TALK_KEY and LISTEN_KEY are
     * booleans that start talking or listening as the screen opens.
     */
    public static final String GROUP_KEY = "group";
    public static final String TALK_KEY = "talk";
    public static final String LISTEN_KEY = "listen";

    /**
     * Message codes dispatched by handleMessage through mHandler.
     */
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;

    /**
     * Milliseconds: 10 * 1000 gives 10 s before the loading view hides with no reply.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    private PALiteGroupInfoActivityBinding binding = null;
    /**
     * Replaced whole by each GetGroupById reply with a matching id; pushes are matched against its
     * id.
     */
    private PALiteGroup mGroup = null;
    private PALiteAPI mAPI = null;

    /**
     * Non-null exactly while a local session runs; every stop path sets them back to null.
     */
    private TMSDKTalk mTalk = null;
    private TMSDKListen mListen = null;

    /**
     * Read once in onCreate; false when the extra is absent.
     */
    private boolean mShouldTalk = false;
    private boolean mShouldListen = false;

    private ActivityResultLauncher<String> mPermissionLauncher = null;

    /**
     * Built by the field initializer, so it exists before onCreate; it carries the loading timeout
     * messages.
     */
    private BaseHandler mHandler = new BaseHandler(this);

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_HIDE_LOADING:
                binding.hideLoading();
                break;
            case MSG_SHOW_LOADING:
                binding.showLoading();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = new PALiteGroupInfoActivityBinding(this);

        setStatusBarTransparent();
        setNavigationBarWhite();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        // null when the extra is missing; setupViews and the handlers dereference mGroup, so the
        // extra is required.
        mGroup = getIntent().getParcelableExtra(GROUP_KEY);
        if (getIntent().hasExtra(TALK_KEY)) {
            mShouldTalk = getIntent().getBooleanExtra(TALK_KEY, false);
        }
        if (getIntent().hasExtra(LISTEN_KEY)) {
            mShouldListen = getIntent().getBooleanExtra(LISTEN_KEY, false);
        }

        // The talk session starts only once the permission is granted.
        mPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                getActivityResultRegistry(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        // false when the user denies; no session starts and the Speak button stays
                        // as it was.
                        if (result) {
                            doStartSpeak();
                        }
                    }
                });

        // The shared API is dereferenced below without a null check, so it has to be set before
        // this screen opens.
        mAPI = getAPI();

        setupViews();
        setListeners();

        // Talk wins if both extras are true.
        if (mShouldTalk) {
            onClickSpeak();
        } else if (mShouldListen) {
            onClickHear();
        }

        // Paired with removeListener in onDestroy.
        mAPI.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener is removed first, so replies to the stop requests below no longer reach
        // this closing screen.
        mAPI.removeListener(this);

        // Local audio is stopped before the device is told.
        if (mTalk != null) {
            stopTalk();
            mAPI.stopTalkGroup(mGroup);
        }

        if (mListen != null) {
            stopListen();
            mAPI.stopListenGroup(mGroup);
        }
    }

    private void setupViews() {
        // Both read mGroup, so it has to be read from the intent before this runs.
        updateStatus();
        updateHearSpeak();
    }

    private void setListeners() {
        setupViewsListener(this, new View[]{
                binding.backLayout,
                binding.hearLayout,
                binding.speakLayout,
                binding.statusLayout});
    }

    private void onClickHear() {
        // Toggle off: the local session stops first, then the API is asked to stop the group's
        // listen stream.
        if (mListen != null) {
            mListen.stop();
            mListen = null;

            mAPI.stopListenGroup(mGroup);
        } else {
            // Each start builds a fresh session on the API's current SDK; its callbacks drive the
            // FFT view.
            mListen = new TMSDKListen(getActivity(), mAPI.getSDK());
            mListen.setCallback(new TMSDKListen.TMSDKListenCallback() {
                @Override
                public void onListenStart(int sampleRate, int channels) {
                    binding.fftView.startFFT(sampleRate, channels);
                }

                @Override
                public void onListenStop() {
                    binding.fftView.stopFFT();
                    // This callback need not come on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            binding.fftView.clear();
                        }
                    });
                }

                @Override
                public void onListenWave(float[] buffer, int offset, int length) {
                    // Each audio block goes straight to the FFT view, on whatever thread the SDK
                    // calls from.
                    binding.fftView.writeFFT(buffer, offset, length);
                }
            });
            mListen.start();

            mAPI.startListenGroup(mGroup);
        }
        // Runs on both branches, so Speak is hidden while listening and shown again after.
        updateHearSpeak();
    }

    private void onClickSpeak() {
        // Toggle off refreshes the buttons here, because on the other branch the start may still
        // wait for permission and doStartSpeak refreshes them itself.
        if (mTalk != null) {
            mTalk.stop();
            mTalk = null;

            mAPI.stopTalkGroup(mGroup);
            updateHearSpeak();
        } else {
            // Without RECORD_AUDIO the launcher asks first and the session starts from its
            // callback.
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                doStartSpeak();
            } else {
                mPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
            }
        }
    }

    private void doStartSpeak() {
        // Reached directly or from the permission callback; it builds a new session each time.
        mTalk = new TMSDKTalk(getActivity(), mAPI.getSDK());
        mTalk.setCallback(new TMSDKTalk.TMSDKTalkCallback() {
            @Override
            public void onTalkStart(int sampleRate, int channels) {
                binding.fftView.startFFT(sampleRate, channels);
            }

            @Override
            public void onTalkStop() {
                binding.fftView.stopFFT();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        binding.fftView.clear();
                    }
                });
            }

            @Override
            public void onTalkWave(float[] buffer, int offset, int length) {
                binding.fftView.writeFFT(buffer, offset, length);
            }
        });
        mTalk.start();

        // The API is asked to open the group's talk stream once local capture has been started.
        mAPI.startTalkGroup(mGroup);

        updateHearSpeak();
    }

    private void updateStatus() {
        // A selected status icon marks a started group.
        binding.statusImageView.setSelected(mGroup.isStarted());
        binding.nameEditText.setText(mGroup.name);
        binding.conferenceEditText.setText(mGroup.conference);

        // Media and an unknown source show the music icon.
        int source = R.drawable.music_black;
        // Tests run in this order, so the first matching source decides the icon.
        if (mGroup.isStreamSource()) {
            source = R.drawable.stream_black;
        } else if (mGroup.isMicrophoneSource()) {
            source = R.drawable.microphone_black;
        } else if (mGroup.isSpeakerSource()) {
            source = R.drawable.speaker_black;
        } else if (mGroup.isPraySource()) {
            source = R.drawable.pray_black;
        }
        binding.sourceImageView.setImageDrawable(ActivityCompat.getDrawable(getActivity(), source));

        // Media shows its audio and the playlist, pray its audio, stream its URL; the microphone
        // and the speaker show the icon only.
        boolean media = mGroup.isMediaSource();
        binding.sourceAudioLayout.setVisibility(media || mGroup.isPraySource() ? View.VISIBLE : View.GONE);
        binding.sourcePlaylistLayout.setVisibility(media ? View.VISIBLE : View.GONE);
        binding.sourceStreamLayout.setVisibility(mGroup.isStreamSource() ? View.VISIBLE : View.GONE);
        binding.sourceAudioNameTextView.setText(mGroup.audioName);
        binding.sourceStreamUrlEditText.setText(mGroup.streamUrl);
        binding.sourcePlaylistView.setPlaylist(mGroup.playlist);

        // The view takes the group's device list; devicesStatusChanged pushes later update their
        // online state.
        binding.devicesView.setDevices(mGroup.devices);
    }

    /**
     * Hear is offered only while the group is started and not talking; Speak only while not
     * listening. A hidden button keeps its space.
     */
    private void updateHearSpeak() {
        // Example: started group while listening gives showHear true, showSpeak false; stopped
        // group while talking gives Hear hidden and Speak shown with its icon selected.
        boolean showHear = mGroup.isStarted() && mTalk == null;
        boolean showSpeak = mListen == null;

        binding.hearLayout.setVisibility(showHear ? View.VISIBLE : View.INVISIBLE);
        binding.speakLayout.setVisibility(showSpeak ? View.VISIBLE : View.INVISIBLE);

        binding.hearImageView.setSelected(mListen != null);
        binding.speakImageView.setSelected(mTalk != null);
    }

    /**
     * The loading view waits for a StartGroup/StopGroup reply or a group push, which hides it;
     * otherwise it is hidden after DEFAULT_TIMEOUT.
     */
    private void onClickStatus() {
        showLoading();
        // mGroup is not changed here; its new state comes only from a later GetGroupById reply.
        if (mGroup.isStarted()) {
            mAPI.stopGroup(mGroup);
        } else {
            mAPI.startGroup(mGroup);
        }
    }

    private void stopTalk() {
        // Does nothing when no session runs; unlike the toggles it sends nothing to the API.
        if (mTalk != null) {
            mTalk.stop();
            mTalk = null;
        }
    }

    private void stopListen() {
        if (mListen != null) {
            mListen.stop();
            mListen = null;
        }
    }

    /**
     * Each call posts another timeout; hideLoading removes every pending one at once.
     */
    private void showLoading() {
        binding.showLoading();
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, DEFAULT_TIMEOUT);
    }

    private void hideLoading() {
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the binding's fields.
        if (v == binding.backLayout) {
            onBackPressed();
        } else if (v == binding.hearLayout) {
            onClickHear();
        } else if (v == binding.speakLayout) {
            onClickSpeak();
        } else if (v == binding.statusLayout) {
            onClickStatus();
        }
    }

    private void handleResponse(JSONObject response) {
        // Dispatch is by method name, ignoring case; replies with other names are ignored.
        String method = JSONOP.getJsonString(response, "method");
        if ("GetGroupById".equalsIgnoreCase(method)) {
            PALiteGroup group = new PALiteGroup(JSONOP.getJsonObject(response, "group"));
            // A reply for another group changes nothing here, but the loading view still hides.
            if (group.id == mGroup.id) {
                mGroup = group;
                updateStatus();
                updateHearSpeak();
            }
            hideLoading();
        } else if ("StartGroup".equalsIgnoreCase(method)) {
            hideLoading();
        } else if ("StopGroup".equalsIgnoreCase(method)) {
            hideLoading();
            // Local sessions are stopped only when result is 0.
            if (JSONOP.getJsonInt(response, "result", -1) == 0) {
                stopTalk();
                stopListen();
            }
            updateHearSpeak();
        } else if ("GroupInfoChanged".equalsIgnoreCase(method)
                || "GroupStarted".equalsIgnoreCase(method)) {
            // Pushes carry only the id; the refreshed group comes with the GetGroupById reply.
            int groupId = JSONOP.getJsonInt(response, "groupId", 0);
            // A push for another group starts no fetch but still hides the loading view.
            if (groupId == mGroup.id) {
                mAPI.getGroupById(groupId);
            }
            hideLoading();
        } else if ("GroupStopped".equalsIgnoreCase(method)) {
            // When this group stops, local talk and listen end at once, without waiting for the
            // refetch.
            int groupId = JSONOP.getJsonInt(response, "groupId", 0);
            if (groupId == mGroup.id) {
                mAPI.getGroupById(groupId);

                stopTalk();
                stopListen();
                updateHearSpeak();
            }
            hideLoading();
        } else if ("devicesStatusChanged".equalsIgnoreCase(method)) {
            // mGroup is left as it is; only the devices view gets the new statuses.
            ArrayList<PALiteDevice> devices = PALiteDevice.devicesFromJsonArray(JSONOP.getJsonArray(response, "devices"));
            binding.devicesView.updateOnlineDevices(devices);
        }
    }

    @Override
    public void onAPIResponse(JSONObject response) {
        // API callbacks can come on another thread; handling touches views, so it runs on the UI
        // thread.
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
                // The screen closes on disconnect only while resumed; otherwise PALiteActivity's
                // check closes it on its next resume.
                if (isOnResume()) {
                    finish();
                }
            }
        });
    }
}
