/*
 * Shows one PA Pro session passed in through the intent and lets the user start or stop it, change
 * its volume, control its playlists, call a device, and listen to or talk into the session. User
 * actions send requests through PAProAPI and show a loading overlay. Replies and server pushes
 * arrive in onAPIResponse and are handled on the UI thread by handleResponse. handleResponse hides
 * the overlay, swaps in a fresh PAProSession when the ids match, and redraws. The TMSDKListen and
 * TMSDKTalk objects are non-null exactly while local audio runs, and the listen and talk buttons
 * are drawn from that. Optional intent flags start talk or listen automatically, and talk first
 * needs the RECORD_AUDIO permission.
 */
package com.evvalia.tmapp.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.papro.PAProDevice;
import com.evvalia.tmapp.data.papro.PAProPlaylist;
import com.evvalia.tmapp.data.papro.PAProSession;
import com.evvalia.tmapp.ui.activity.binding.PAProSessionInfoActivityBinding;
import com.evvalia.tmapp.ui.activity.paproview.PAProDevicesView;
import com.evvalia.tmapp.ui.activity.paproview.PAProPlaylistsView;
import com.evvalia.tmapp.ui.dialog.RDAlertDialog;
import com.evvalia.tmapp.ui.view.RDVolumeSlider;
import com.evvalia.tmsdk.TMSDKListen;
import com.evvalia.tmsdk.TMSDKTalk;
import com.evvalia.tmsdk.papro.PAProAPI;

import java.util.ArrayList;

import org.json.JSONObject;

public class PAProSessionInfoActivity extends PAProActivity implements View.OnClickListener, PAProAPI.PAProAPIListener{
    /**
     * Intent extra keys: the session extra is read as a parcelable PAProSession, and the talk and
     * listen extras are booleans that ask for audio to start right after the screen opens.
     */
    public static final String SESSION_KEY = "session";
    public static final String TALK_KEY = "talk";
    public static final String LISTEN_KEY = "listen";

    private PAProSessionInfoActivityBinding binding = null;

    private TMSDKTalk mTalk = null;
    private TMSDKListen mListen = null;
    private PAProAPI mAPI = null;
    private PAProSession mSession = null;
    /**
     * Read once in onCreate; if both flags are set, talk wins and listen is never started
     * automatically.
     */
    private boolean mShouldListen = false;
    private boolean mShouldTalk = false;

    /**
     * Ten seconds: if no reply arrives, the queued MSG_HIDE_LOADING message removes the overlay
     * after this delay.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    /**
     * Codes for mHandler; the two start codes are queued by onCreate with a 100 ms delay, and the
     * hide code is the loading timeout.
     */
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;
    private static final int MSG_START_TALK = 16;
    private static final int MSG_START_LISTEN = 17;
    private BaseHandler mHandler = new BaseHandler(this);

    /**
     * Runs the delayed actions queued on mHandler: overlay changes and the automatic start of talk
     * or listen.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_LOADING: {
                binding.showLoading();
            }
            break;
            case MSG_HIDE_LOADING: {
                binding.hideLoading();
            }
            break;
            case MSG_START_TALK: {
                onClickTalk();
            }
            break;
            case MSG_START_LISTEN: {
                onClickListen();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = new PAProSessionInfoActivityBinding(this);
        setStatusBarTransparent();
        setNavigationBarWhite();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        mAPI = getAPI();
        // Registers for onAPIResponse and onAPIDisconnected; onDestroy removes the registration.
        mAPI.addListener(this);

        // The session extra must be present, because later code reads mSession fields without a
        // null check.
        mSession = getIntent().getParcelableExtra(SESSION_KEY);

        // Without the extra the flag keeps its false default.
        if (getIntent().hasExtra(TALK_KEY)) {
            mShouldTalk = getIntent().getBooleanExtra(TALK_KEY, false);
        }

        if (getIntent().hasExtra(LISTEN_KEY)) {
            mShouldListen = getIntent().getBooleanExtra(LISTEN_KEY, false);
        }

        // Talk is started only when RECORD_AUDIO is granted.
        mPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                getActivityResultRegistry(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                // If the permission is refused, nothing happens: mTalk stays null and the buttons
                // are unchanged.
                if (granted) {
                    doStartTalk();
                }
            }
        });

        mAPI = getAPI();
        setupViews();
        setListeners();

        // Posting through the handler makes the start run after onCreate has returned, not inside
        // it.
        if (mShouldTalk) {
            mHandler.sendEmptyMessageDelayed(MSG_START_TALK, 100);
        } else if (mShouldListen) {
            mHandler.sendEmptyMessageDelayed(MSG_START_LISTEN, 100);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAPI != null) {
            mAPI.removeListener(this);
            if (mTalk != null) {
                stopTalk();
                mAPI.stopSessionTalk(mSession);
            }
            if (mListen != null) {
                stopListen();
                mAPI.stopSessionListen(mSession);
            }
        }
    }

    private void setupViews() {
        // Touch is disabled on the switch, so its checked state only ever comes from
        // mSession.status in updateSessionUI; a click still reaches onClickStart, which sends a
        // request and waits for the reply to redraw the switch.
        binding.startSwitch.setTouchEventEnable(false);
        binding.devicesView.setSpanCount(4);
        updateSessionUI();
        updateListenTalkUI();
    }

    private void setListeners() {
        // All four views share onClick, which tells them apart by identity.
        setupViewsListener(this, new View[] {
                binding.backLayout,
                binding.listenLayout,
                binding.talkLayout,
                binding.startSwitch
        });

        binding.volumeSlider.setOnVolumeChangedListener(new RDVolumeSlider.OnVolumeChangedListener() {
            @Override
            public void onVolumeChanged(RDVolumeSlider slider, int volume) {
                // The new volume is written into the current session object before sending; the
                // UpdateSessionVolume reply then replaces mSession with the server's copy.
                showLoading();
                mSession.volume = volume;
                mAPI.updateSessionVolume(mSession);
            }
        });

        binding.devicesView.setItemClickListener(new PAProDevicesView.ItemClickListener() {
            @Override
            public void onClickDevice(int position) {
                // position indexes mSession.devices, the same list that updateSessionUI and
                // updateOnlineDevices hand to devicesView.
                PAProDevice device = mSession.devices.get(position);
                showCallDevice(device);
            }
        });

        binding.playlistsView.setOnPlaylistClickListener(new PAProPlaylistsView.OnPlaylistClickListener() {
            @Override
            public void onClickEnabled(PAProPlaylist playlist, boolean enabled) {
                // Status 1 marks a playlist enabled or playing and 0 marks it off; the playlist
                // object is changed in place and then sent whole.
                playlist.status = enabled ? 1 : 0;
                showLoading();
                mAPI.updateSessionPlaylist(mSession, playlist);
            }

            @Override
            public void onClickStarted(PAProPlaylist playlist) {
                playlist.status = 1;
                showLoading();
                mAPI.updateSessionPlaylist(mSession, playlist);
            }

            @Override
            public void onClickStopped(PAProPlaylist playlist) {
                playlist.status = 0;
                showLoading();
                mAPI.updateSessionPlaylist(mSession, playlist);
            }

            @Override
            public void onClickPrev(PAProPlaylist playlist) {
                showLoading();
                int newPosition = playlist.file;
                if (newPosition == 0) {
                    newPosition = playlist.medium.size();
                }
                newPosition--;
                mAPI.updateSessionPlaylistFilePosition(mSession, playlist, newPosition, 0);
            }

            @Override
            public void onClickNext(PAProPlaylist playlist) {
                showLoading();
                int oldPosition = playlist.file;
                int newPosition = 0;
                if (oldPosition == playlist.medium.size() - 1) {
                    newPosition = 0;
                } else {
                    newPosition = oldPosition + 1;
                }
                mAPI.updateSessionPlaylistFilePosition(mSession, playlist, newPosition, 0);
            }

            @Override
            public void onClickPlayMode(PAProPlaylist playlist, int newPlayMode) {
                playlist.playMode = newPlayMode;
                showLoading();
                mAPI.updateSessionPlaylist(mSession, playlist);
            }

            @Override
            public void onClickProgress(PAProPlaylist playlist, int newPosition, int progress) {
                showLoading();
                mAPI.updateSessionPlaylistFilePosition(mSession, playlist, newPosition, progress);
            }

            @Override
            public void onClickMedia(PAProPlaylist playlist, int newPosition) {
                showLoading();
                mAPI.updateSessionPlaylistFilePosition(mSession, playlist, newPosition, 0);
            }
        });
    }

    /**
     * Listen is offered only while the session runs and no talk is active, and talk only while no
     * listen is active, so at most one of them can be started. INVISIBLE keeps the layout space,
     * and the selected state marks the active audio.
     */
    private void updateListenTalkUI() {
        boolean showListen = (mSession.status != 0 && mTalk == null);
        boolean showTalk = (mListen == null);

        if (showListen) {
            binding.listenLayout.setVisibility(View.VISIBLE);
        } else {
            binding.listenLayout.setVisibility(View.INVISIBLE);
        }

        if (showTalk) {
            binding.talkLayout.setVisibility(View.VISIBLE);
        } else {
            binding.talkLayout.setVisibility(View.INVISIBLE);
        }

        binding.listenImageView.setSelected(mListen != null);
        binding.talkImageView.setSelected(mTalk != null);
    }

    private void updateSessionUI() {
        // The switch mirrors the server status; any non-zero status counts as running.
        binding.startSwitch.setChecked(mSession.status != 0, false);

        binding.scheduleImageView.setSelected(mSession.schedule != null && mSession.schedule.status != 0);
        binding.sipTrunkImageView.setSelected(mSession.sipTrunk != null && mSession.sipTrunk.status != 0);
        binding.rtpImageView.setSelected(mSession.rtp != null && mSession.rtp.status != 0);

        binding.nameTextView.setText(mSession.name);
        binding.volumeSlider.setVolume(mSession.volume, false);

        // An empty inputs list is passed as null, the same as a missing one.
        if (mSession.inputs != null && mSession.inputs.size() > 0) {
            binding.inputsView.setInputs(mSession.inputs);
        } else {
            binding.inputsView.setInputs(null);
        }

        // Playlists can be operated only while the session runs. With none, a single default
        // PAProPlaylist is shown, disabled, so the view still has a row to draw.
        if (mSession.playlists != null && mSession.playlists.size() > 0) {
            binding.playlistsView.setPlaylists(mSession.playlists, mSession.status != 0);
        } else {
            ArrayList<PAProPlaylist> playlists = new ArrayList<>();
            playlists.add(new PAProPlaylist());
            binding.playlistsView.setPlaylists(playlists, false);
        }
        binding.playlistsView.refresh();
        binding.devicesView.setDevices(mSession.devices);
    }

    /**
     * Replaces the whole session object with the one parsed from a reply, then redraws both the
     * session views and the listen and talk buttons.
     */
    private void updateSession(PAProSession session) {
        mSession = session;
        updateSessionUI();
        updateListenTalkUI();
    }

    /**
     * Merges the online list into the current devices' status, then redraws the grid from the same
     * list.
     */
    private void updateOnlineDevices(ArrayList<PAProDevice> onlineDevices) {
        PAProDevice.updateDevicesStatus(mSession.devices, onlineDevices);
        binding.devicesView.setDevices(mSession.devices);
    }

    /**
     * Asks for confirmation before opening PAProTwoWayAudioActivity with the device as the Device
     * extra. Call is the only item, so index 0 means confirm. If the session is running, local
     * talk and listen are stopped and told to the server, and the session is stopped first.
     */
    private void showCallDevice(PAProDevice device) {
        RDAlertDialog dialog = new RDAlertDialog(getActivity());
        dialog.setTitle(getString(R.string.do_you_want_to_call_device));
        dialog.setMessage(device.number);
        dialog.setItems(new RDAlertDialog.RDAlertDialogItem(getString(R.string.call), Color.RED));
        dialog.setCancelColor(0xFFA0A0A0);
        dialog.setOnItemClickListener(new RDAlertDialog.OnItemClickListener() {
            @Override
            public void onClickItem(int index) {
                if (index == 0) {
                    if (mSession.status != 0) {
                        if (mTalk != null) {
                            stopTalk();
                            mAPI.stopSessionTalk(mSession);
                        }

                        if (mListen != null) {
                            stopListen();
                            mAPI.stopSessionListen(mSession);
                        }

                        mAPI.stopSession(mSession);
                        Intent intent = new Intent(getActivity(), PAProTwoWayAudioActivity.class);
                        intent.putExtra("Device", device);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), PAProTwoWayAudioActivity.class);
                        intent.putExtra("Device", device);
                        startActivity(intent);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Each call queues its own hide message after DEFAULT_TIMEOUT; hideLoading cancels every
     * pending one at once.
     */
    private void showLoading() {
        showLoading(DEFAULT_TIMEOUT);
    }

    private void showLoading(int hideLoadingDelay) {
        binding.showLoading();
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, hideLoadingDelay);
    }

    private void hideLoading() {
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    /**
     * Registered in onCreate, which must happen before onClickTalk can launch it.
     */
    private ActivityResultLauncher<String> mPermissionLauncher = null;

    /**
     * Toggles listening. Stopping drops the local player and tells the server. Starting wires the
     * FFT view to the audio callbacks, starts local playback, then asks the server. The buttons
     * are redrawn right away in both cases.
     */
    private void onClickListen() {
        if (mListen != null) {
            mListen.stop();
            mListen = null;
            mAPI.stopSessionListen(mSession);
        } else {
            mListen = new TMSDKListen(getActivity(), mAPI.getSDK());
            mListen.setCallback(new TMSDKListen.TMSDKListenCallback() {
                @Override
                public void onListenStart(int sampleRate, int channels) {
                    binding.fftView.startFFT(sampleRate, channels);
                }

                @Override
                public void onListenStop() {
                    binding.fftView.stopFFT();

                    // stopFFT runs on the callback's thread; clearing the view is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            binding.fftView.clear();
                        }
                    });
                }

                @Override
                public void onListenWave(float[] samples, int offset, int length) {
                    binding.fftView.writeFFT(samples, offset, length);
                }
            });
            mListen.start();
            mAPI.startSessionListen(mSession);
        }

        updateListenTalkUI();
    }

    /**
     * When stopping, the buttons are not redrawn here; that waits for the StopSessionTalk reply in
     * handleResponse. When starting without the permission, the launcher callback calls
     * doStartTalk once it is granted.
     */
    private void onClickTalk() {
        if (mTalk != null) {
            mTalk.stop();
            mTalk = null;
            mAPI.stopSessionTalk(mSession);
        } else {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                doStartTalk();
            } else {
                mPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            }
        }
    }

    /**
     * Mirrors the start branch of onClickListen for the microphone: FFT callbacks, then local
     * start, then the server request, then a button redraw.
     */
    private void doStartTalk() {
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
            public void onTalkWave(float[] samples, int offset, int length) {
                binding.fftView.writeFFT(samples, offset, length);
            }
        });
        mTalk.start();
        mAPI.startSessionTalk(mSession);

        updateListenTalkUI();
    }

    /**
     * Stops only the local talk and sends nothing to the server; callers send stopSessionTalk
     * themselves when needed. It does nothing when no talk is active.
     */
    private void stopTalk() {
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
     * Chooses start or stop from the status last received, not from the switch, which is then
     * redrawn from the reply's session.
     */
    private void onClickStart() {
        showLoading();
        if (mSession.status != 0) {
            mAPI.stopSession(mSession);
        } else {
            mAPI.startSession(mSession);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == binding.backLayout) {
            onBackPressed();
        } else if (v == binding.listenLayout) {
            onClickListen();
        } else if (v == binding.talkLayout) {
            onClickTalk();
        } else if (v == binding.startSwitch) {
            onClickStart();
        }
    }

    /**
     * Every message hides the loading overlay first, whatever its method. Replies that carry a
     * session replace mSession only when the ids match and are positive. Talk and listen
     * acknowledgements only redraw the buttons. Session pushes re-fetch the session, and the
     * GetSessionById reply then updates the screen.
     */
    private void handleResponse(JSONObject jsonObject) {
        int id = JSONOP.getJsonInt(jsonObject, "id", -1);
        String method = JSONOP.getJsonString(jsonObject, "method");
        int result = JSONOP.getJsonInt(jsonObject, "result", -1);

        hideLoading();
        if ("Login".equalsIgnoreCase(method)) {
            // not handled on this screen
        } else if ("GetSession".equalsIgnoreCase(method)) {
            // not handled on this screen
        } else if ("GetSessionById".equalsIgnoreCase(method)) {
            PAProSession session = new PAProSession(JSONOP.getJsonObject(jsonObject, "session"));
            if (session.id > 0 && mSession.id == session.id) {
                updateSession(session);
            }
        } else if ("StartSession".equalsIgnoreCase(method)) {
            PAProSession session = new PAProSession(JSONOP.getJsonObject(jsonObject, "session"));
            if (session.id > 0 && mSession.id == session.id) {
                updateSession(session);
            }
        } else if ("StopSession".equalsIgnoreCase(method)) {
            PAProSession session = new PAProSession(JSONOP.getJsonObject(jsonObject, "session"));
            if (session.id > 0 && mSession.id == session.id) {
                // The status is forced to 0 rather than taken from the reply, so the switch always
                // shows stopped.
                session.status = 0;
                updateSession(session);
            }
        } else if ("UpdateSessionVolume".equalsIgnoreCase(method)) {
            PAProSession session = new PAProSession(JSONOP.getJsonObject(jsonObject, "session"));
            if (session.id > 0 && mSession.id == session.id) {
                updateSession(session);
            }
        } else if ("StartSessionTalk".equalsIgnoreCase(method)) {
            int sessionId = JSONOP.getJsonInt(jsonObject, "sessionId", 0);
            if (sessionId > 0 && mSession.id == sessionId) {
                updateListenTalkUI();
            }
        } else if ("StopSessionTalk".equalsIgnoreCase(method)) {
            int sessionId = JSONOP.getJsonInt(jsonObject, "sessionId", 0);
            if (sessionId > 0 && mSession.id == sessionId) {
                updateListenTalkUI();
            }
        } else if ("StartSessionListen".equalsIgnoreCase(method)) {
            int sessionId = JSONOP.getJsonInt(jsonObject, "sessionId", 0);
            if (sessionId > 0 && mSession.id == sessionId) {
                updateListenTalkUI();
            }
        } else if ("StopSessionListen".equalsIgnoreCase(method)) {
            int sessionId = JSONOP.getJsonInt(jsonObject, "sessionId", 0);
            if (sessionId > 0 && mSession.id == sessionId) {
                updateListenTalkUI();
            }
        } else if ("SessionStarted".equalsIgnoreCase(method)) {
            int sessionId = JSONOP.getJsonInt(jsonObject, "sessionId", 0);
            if (sessionId > 0 && mSession.id == sessionId) {
                // Re-fetches the session; the data comes back later as a GetSessionById message.
                mAPI.getSessionById(sessionId);
            }
        } else if ("SessionStopped".equalsIgnoreCase(method)) {
            int sessionId = JSONOP.getJsonInt(jsonObject, "sessionId", 0);
            if (sessionId > 0 && mSession.id == sessionId) {
                mAPI.getSessionById(sessionId);
                // Local audio is dropped without server stop requests, since the session has
                // already stopped.
                stopTalk();
                stopListen();
                updateListenTalkUI();
            }
        } else if ("SessionInfoChanged".equalsIgnoreCase(method)) {
            int sessionId = JSONOP.getJsonInt(jsonObject, "sessionId", 0);
            if (sessionId > 0 && mSession.id == sessionId) {
                mAPI.getSessionById(sessionId);
            }
        } else if ("DeviceStatusChanged".equalsIgnoreCase(method)) {
            // Not filtered by session id; updateOnlineDevices merges the statuses into this
            // session's devices.
            ArrayList<PAProDevice> devices = PAProDevice.devicesFromJsonArray(JSONOP.getJsonArray(jsonObject, "devices"));
            updateOnlineDevices(devices);
        }
    }

    @Override
    public void onAPIResponse(JSONObject jsonObject) {
        // Messages that arrive while the screen is not resumed are dropped, so it may show stale
        // data until a later reply or push arrives. The rest is handled on the UI thread because
        // handleResponse touches views.
        if (!isOnResume()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleResponse(jsonObject);
            }
        });
    }

    @Override
    public void onAPIDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isOnResume()) {
                    finish();
                }
            }
        });
    }
}
