/*
 * An activity that shows one RTP stream received as an AMRtpInfo and lets the user start or stop
 * it, listen to it or talk into it. Clicks go through onClick to toggle methods that create or
 * stop a TMSDKListen or TMSDKTalk session and send the matching start/stop request through AMAPI.
 * Replies and events arrive through onAPIResponse, are moved to the UI thread, and handleResponse
 * refreshes mRtpInfo and the views. mTalk and mListen being non-null is the only record of an
 * active session, and updateHearSpeak derives button visibility from them.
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
import com.evvalia.tmapp.data.am.AMRtpInfo;
import com.evvalia.tmapp.ui.activity.binding.AMRtpInfoActivityBinding;
import com.evvalia.tmsdk.TMSDKListen;
import com.evvalia.tmsdk.TMSDKTalk;
import com.evvalia.tmsdk.am.AMAPI;

import org.json.JSONObject;

public class AMRtpInfoActivity extends AMActivity implements View.OnClickListener, AMAPI.AMAPIListener {
    /**
     * Intent extra keys: RTP_INFO_KEY carries the parcelable stream, and the two boolean keys ask
     * onCreate to start talking or listening at once.
     */
    public static final String RTP_INFO_KEY = "RTP INFO";
    public static final String RTP_TALK_KEY = "RTP TALK";
    public static final String RTP_LISTEN_KEY = "RTP LISTEN";

    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;

    /**
     * Milliseconds, because it is passed to sendEmptyMessageDelayed: 10 * 1000 = 10000 ms, so a
     * loading spinner hides itself after ten seconds if no reply arrives.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    private AMRtpInfoActivityBinding binding = null;
    private AMRtpInfo mRtpInfo = null;
    private AMAPI mAPI = null;

    private TMSDKTalk mTalk = null;
    private TMSDKListen mListen = null;

    private boolean mShouldTalk = false;
    private boolean mShouldListen = false;

    private ActivityResultLauncher<String> mPermissionLauncher = null;

    /**
     * Carries the delayed MSG_HIDE_LOADING that serves as the loading timeout.
     */
    private BaseHandler mHandler = new BaseHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Any other message code is ignored.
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
        binding = new AMRtpInfoActivityBinding(this);

        setStatusBarTransparent();
        setNavigationBarWhite();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        // mRtpInfo is read by setupViews and almost every later method, so this extra must be
        // present for the screen to work.
        mRtpInfo = getIntent().getParcelableExtra(RTP_INFO_KEY);
        // hasExtra is checked so an absent key leaves the flag false.
        if (getIntent().hasExtra(RTP_TALK_KEY)) {
            mShouldTalk = getIntent().getBooleanExtra(RTP_TALK_KEY, false);
        }
        if (getIntent().hasExtra(RTP_LISTEN_KEY)) {
            mShouldListen = getIntent().getBooleanExtra(RTP_LISTEN_KEY, false);
        }

        // Registered here in onCreate because AndroidX result launchers must be registered before
        // the activity is started; onClickSpeak launches it when microphone permission is missing.
        mPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                getActivityResultRegistry(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        // A denied request starts no talk session.
                        if (result) {
                            doStartSpeak();
                        }
                    }
                });

        mAPI = getAPI();

        setupViews();
        setListeners();

        // Talking wins when both extras are true, since only one of the two toggles is called.
        if (mShouldTalk) {
            onClickSpeak();
        } else if (mShouldListen) {
            onClickHear();
        }


        mAPI.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister first so no further replies are handled once the activity is being destroyed.
        mAPI.removeListener(this);

        // A session left running is stopped locally and then the server is told to stop sending or
        // receiving for this stream.
        if (mTalk != null) {
            stopTalk();
            mAPI.stopTalkRtp(mRtpInfo);
        }

        if (mListen != null) {
            stopListen();
            mAPI.stopListenRtp(mRtpInfo);
        }
    }

    private void setupViews() {
        // updateStatus below sets the same selection again, along with the source and codec
        // labels.
        binding.statusImageView.setSelected(mRtpInfo.isStarted());
        binding.nameEditText.setText(mRtpInfo.name);
        binding.addressEditText.setText(mRtpInfo.address);

        updateStatus();
        updateHearSpeak();
    }

    private void setListeners() {
        setupViewsListener(this, new View[]{
                binding.backLayout,
                binding.hearLayout,
                binding.speakLayout,
                binding.statusLayout,
                binding.listenLayout,
                binding.talkLayout});
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void onClickHear() {
        // Toggle: an active listen session is stopped and the server told to stop; otherwise a new
        // session is created, wired to the FFT view and started.
        if (mListen != null) {
            mListen.stop();
            mListen = null;

            mAPI.stopListenRtp(mRtpInfo);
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
                    // stopFFT is called on the callback's thread, while clearing the view is
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            binding.fftView.clear();
                        }
                    });
                }

                @Override
                public void onListenWave(float[] buffer, int offset, int length) {
                    binding.fftView.writeFFT(buffer, offset, length);
                }
            });
            mListen.start();

            mAPI.startListenRtp(mRtpInfo);
        }
        // Refreshes visibility so the speak buttons hide while listening.
        updateHearSpeak();
    }

    private void onClickSpeak() {
        // Toggle for talking: stop an active session, or start one once RECORD_AUDIO is granted,
        // asking for it first if needed.
        if (mTalk != null) {
            mTalk.stop();
            mTalk = null;

            mAPI.stopTalkRtp(mRtpInfo);
            // Only the stop path refreshes here; the start path refreshes inside doStartSpeak,
            // which may run later from the permission callback.
            updateHearSpeak();
        } else {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                doStartSpeak();
            } else {
                mPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
            }
        }

    }

    /**
     * The talk and listen buttons act exactly like the speak and hear buttons.
     */
    private void onClickTalk() {
        onClickSpeak();
    }

    private void onClickListen() {
        onClickHear();
    }

    /**
     * Runs only after RECORD_AUDIO is granted, either directly from onClickSpeak or from the
     * permission callback.
     */
    private void doStartSpeak() {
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

        // The local talk session is started before the server is asked to begin the talk RTP for
        // this stream.
        mAPI.startTalkRtp(mRtpInfo);

        updateHearSpeak();
    }

    private void updateStatus() {
        binding.statusImageView.setSelected(mRtpInfo.isStarted());

        // Source codes not listed here leave the label's previous text unchanged.
        if (mRtpInfo.source == 1) {
            binding.sourceValueTextView.setText(getString(R.string.playlist));
        } else if (mRtpInfo.source == 2) {
            binding.sourceValueTextView.setText(getString(R.string.microphone));
        } else if (mRtpInfo.source == 4) {
            binding.sourceValueTextView.setText(getString(R.string.speaker));
        } else if (mRtpInfo.source == 16) {
            binding.sourceValueTextView.setText(getString(R.string.live_radio));
        } else if (mRtpInfo.source == 32) {
            binding.sourceValueTextView.setText(getString(R.string.bell_ringing));
        }

        // Any codec code other than 0 to 5 is shown as MP3, the same label as code 3.
        if (mRtpInfo.codec == 0) {
            binding.codecValueTextView.setText("PCMU");
        } else if (mRtpInfo.codec == 1) {
            binding.codecValueTextView.setText("PCMA");
        } else if (mRtpInfo.codec == 2) {
            binding.codecValueTextView.setText("G722");
        } else if (mRtpInfo.codec == 3) {
            binding.codecValueTextView.setText("MP3");
        } else if (mRtpInfo.codec == 4) {
            binding.codecValueTextView.setText("L16 Mono");
        } else if (mRtpInfo.codec == 5) {
            binding.codecValueTextView.setText("L16 Stereo");
        } else {
            binding.codecValueTextView.setText("MP3");
        }
    }

    /**
     * Hear is offered only when the stream is started and no talk is running; speak is offered
     * whenever no listen is running. For example, with the stream started, mTalk set and mListen
     * null, hear is INVISIBLE, listen is GONE, and speak is shown and selected.
     */
    private void updateHearSpeak() {
        boolean showHear = false;
        boolean showSpeak = false;
        if (mRtpInfo.isStarted()) {
            if (mTalk == null) {
                showHear = true;
            }
        }
        if (mListen == null) {
            showSpeak = true;
        }

        if (showHear) {
            binding.hearLayout.setVisibility(View.VISIBLE);
            binding.listenLayout.setVisibility(View.VISIBLE);
        } else {
            binding.hearLayout.setVisibility(View.INVISIBLE);
            binding.listenLayout.setVisibility(View.GONE);
        }

        if (showSpeak) {
            binding.speakLayout.setVisibility(View.VISIBLE);
            binding.talkLayout.setVisibility(View.VISIBLE);
        } else {
            binding.speakLayout.setVisibility(View.INVISIBLE);
            binding.talkLayout.setVisibility(View.GONE);
        }

        binding.hearImageView.setSelected(mListen != null);
        binding.listenImageView.setSelected(mListen != null);
        binding.speakImageView.setSelected(mTalk != null);
        binding.talkImageView.setSelected(mTalk != null);
    }

    /**
     * The spinner stays until a StartRtp/StopRtp reply or a stream event calls hideLoading, or
     * until DEFAULT_TIMEOUT expires.
     */
    private void onClickStatus() {
        showLoading();
        if (mRtpInfo.isStarted()) {
            mAPI.stopRtp(mRtpInfo);
        } else {
            mAPI.startRtp(mRtpInfo);
        }
    }

    /**
     * Stops only the local audio session; callers decide whether the server also needs a stop
     * request.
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

    private void showLoading() {
        showLoading(DEFAULT_TIMEOUT);
    }

    private void showLoading(int timeout) {
        binding.showLoading();
        // Schedules the timeout that hides the spinner if no reply cancels it first.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, timeout);
    }

    private void hideLoading() {
        // The pending timeout is removed so an earlier scheduled hide cannot cut a later loading
        // phase short.
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    @Override
    public void onClick(View v) {
        if (v == binding.backLayout) {
            onBackPressed();
        } else if (v == binding.hearLayout) {
            onClickHear();
        } else if (v == binding.speakLayout) {
            onClickSpeak();
        } else if (v == binding.statusLayout) {
            onClickStatus();
        } else if (v == binding.listenLayout) {
            onClickListen();
        } else if (v == binding.talkLayout) {
            onClickTalk();
        }
    }

    private void handleResponse(JSONObject response) {
        // Replies and events are told apart by the "method" field, compared case-insensitively.
        int id = JSONOP.getJsonInt(response, "id", -1);
        String method = JSONOP.getJsonString(response, "method");
        if ("GetRtp".equalsIgnoreCase(method)) {

        } else if ("GetRtpById".equalsIgnoreCase(method)) {
            JSONObject rtp = JSONOP.getJsonObject(response, "rtp");
            AMRtpInfo rtpInfo = new AMRtpInfo(rtp);
            // Only a reply for the stream on screen replaces mRtpInfo; the spinner is hidden
            // either way.
            if (rtpInfo.id == mRtpInfo.id) {
                mRtpInfo = rtpInfo;
                updateStatus();
                updateHearSpeak();
            }
            hideLoading();
        } else if ("StartRtp".equalsIgnoreCase(method)) {
            hideLoading();
            int result = JSONOP.getJsonInt(response, "result", -1);
            updateStatus();
            updateHearSpeak();
        } else if ("StopRtp".equalsIgnoreCase(method)) {
            hideLoading();
            int result = JSONOP.getJsonInt(response, "result", -1);
            // A result of 0 means the stream stopped, so local talk and listen sessions are ended
            // too; any other value leaves them running.
            if (result == 0) {
                stopTalk();
                stopListen();
            }
            updateStatus();
            updateHearSpeak();

        } else if ("StartTalkRtp".equalsIgnoreCase(method)) {
        } else if ("StopTalkRtp".equalsIgnoreCase(method)) {
        } else if ("StartListenRtp".equalsIgnoreCase(method)) {
        } else if ("StopListenRtp".equalsIgnoreCase(method)) {
        } else if ("RtpInfoChanged".equalsIgnoreCase(method)) {
            // Events name a stream by rtpId, defaulting to 0 when absent; for the stream on screen
            // the full info is fetched again, and the GetRtpById reply updates the views.
            int rtpId = JSONOP.getJsonInt(response, "rtpId", 0);
            if (rtpId == mRtpInfo.id) {
                mAPI.getRtpById(rtpId);
            }
            hideLoading();

        } else if ("RtpStarted".equalsIgnoreCase(method)) {
            int rtpId = JSONOP.getJsonInt(response, "rtpId", 0);
            if (rtpId == mRtpInfo.id) {
                mAPI.getRtpById(rtpId);
            }
            hideLoading();

        } else if ("RtpStopped".equalsIgnoreCase(method)) {
            int rtpId = JSONOP.getJsonInt(response, "rtpId", 0);
            if (rtpId == mRtpInfo.id) {
                mAPI.getRtpById(rtpId);

                // When this stream stops, local sessions end at once without waiting for the
                // re-fetched info.
                stopTalk();
                stopListen();
            }
            hideLoading();
        }
    }

    @Override
    public void onAPIResponse(JSONObject response) {
        // API callbacks may arrive off the main thread, and handleResponse touches views, so it is
        // posted to the UI thread.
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
                // The activity closes on disconnect only while isOnResume() reports true.
                if (isOnResume()) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
