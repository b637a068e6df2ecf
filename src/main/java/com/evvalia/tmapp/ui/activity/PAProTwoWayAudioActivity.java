/*
 * Opens a call screen for one device. onCreate registers the activity as an API listener and, once
 * RECORD_AUDIO is held, sends the start-call request under a loading overlay that hides itself
 * after DEFAULT_TIMEOUT. API replies are posted to the UI thread and routed through
 * handleResponse, which builds TMSDKTwoWayAudio on success. The audio callbacks feed the waveform
 * and level views, while a self-repeating handler message refreshes the elapsed time. The mute
 * flags belong to the activity and are pushed to the audio object whenever one exists. Back,
 * terminate, a device StopCallDevice and destruction of the screen all stop both the local audio
 * and the device call.
 */
package com.evvalia.tmapp.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.papro.PAProDevice;
import com.evvalia.tmapp.ui.activity.binding.PAProTwoWayAudioActivityBinding;
import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.TMSDKTwoWayAudio;
import com.evvalia.tmsdk.papro.PAProAPI;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Calls one device passed in through DEVICE_KEY: asks the device to start the call, then runs
 * two-way audio with the microphone and speaker shown as waveforms and level bars, until the call
 * is hung up here or by the device.
 */
public class PAProTwoWayAudioActivity extends PAProActivity implements View.OnClickListener, PAProAPI.PAProAPIListener {
    public static final String DEVICE_KEY = "Device";

    /**
     * After ten seconds, the pending MSG_HIDE_LOADING removes the overlay even if no
     * StartCallDevice reply has come.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;
    /**
     * While a call runs, this message reposts itself every second. Removing it from the handler
     * queue, as stopTwoWayAudio and onDestroy do, is what ends the loop.
     */
    private static final int MSG_UPDATE_DURATION = 3;

    private PAProTwoWayAudioActivityBinding binding = null;
    private PAProAPI mAPI = null;
    private PAProDevice mDevice = null;

    private TMSDKTwoWayAudio mTwoWayAudio = null;
    /**
     * The mute flags can be toggled before the audio object exists. startTwoWayAudio reads them,
     * so an early choice carries into the call.
     */
    private boolean mMicrophoneMuted = false;
    private boolean mSpeakerMuted = false;
    /**
     * This stays zero until audio starts, and updateDuration shows zero as 00:00.
     */
    private long mCallStartTime = 0;

    private ActivityResultLauncher<String> mPermissionLauncher = null;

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
            case MSG_UPDATE_DURATION:
                updateDuration();
                // Rescheduling here keeps the tick going once a second until MSG_UPDATE_DURATION
                // is removed from the queue.
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_DURATION, 1000);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = new PAProTwoWayAudioActivityBinding(this);

        setStatusBarTransparent();
        setNavigationBarWhite();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        // mDevice must be present: setupViews reads its name, and every call request passes it.
        mDevice = getIntent().getParcelableExtra(DEVICE_KEY);

        // The call starts only once the permission is granted.
        mPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                getActivityResultRegistry(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                // On denial nothing is sent, and the screen stays open without a call.
                if (granted) {
                    doStartCall();
                }
            }
        });

        mAPI = getAPI();
        // The listener is registered before any request goes out, so the StartCallDevice reply
        // cannot arrive unheard.
        mAPI.addListener(this);

        setupViews();
        setListeners();

        // If the permission is already held, the call starts at once; otherwise the launcher
        // callback above starts it.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            doStartCall();
        } else {
            mPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * A call still running when the screen goes (e.g. closed because the device went away) is
     * stopped locally and on the device.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the tick stops the handler from updating views on a destroyed screen.
        mHandler.removeMessages(MSG_UPDATE_DURATION);
        mAPI.removeListener(this);
        // mTwoWayAudio is non-null only when a call started and was not already hung up, because
        // hangUp nulls it. So the device is not sent a second stopCallDevice.
        if (mTwoWayAudio != null) {
            stopTwoWayAudio();
            mAPI.stopCallDevice(mDevice);
        }
    }

    private void setupViews() {
        binding.titleTextView.setText(mDevice.name);
        updateDuration();
        updateMuteUI();
    }

    private void setListeners() {
        setupViewsListener(this, new View[]{
                binding.backLayout,
                binding.microphoneLayout,
                binding.speakerLayout,
                binding.terminateLayout});
    }

    @Override
    public void onBackPressed() {
        // Back goes through hangUp, so leaving the screen also ends the call on the device.
        hangUp();
    }

    private void doStartCall() {
        showLoading();
        // The overlay stays up until handleResponse sees the StartCallDevice reply, or until the
        // timeout.
        mAPI.startCallDevice(mDevice);
    }

    /**
     * Two-way audio runs PCMU 8000 Hz mono from 16-bit capture, like talk; the mute state chosen
     * before the call started is applied at once.
     */
    private void startTwoWayAudio() {
        mTwoWayAudio = new TMSDKTwoWayAudio(getActivity());
        mTwoWayAudio.setSDK(mAPI.getSDK());
        mTwoWayAudio.setCaptureFormat(TMSDK.FORMAT_PCMU, 8000, 1, 1);
        // Muted maps to volume 0 and unmuted to 100, the same mapping the mute click handlers use.
        mTwoWayAudio.setCaptureVolume(mMicrophoneMuted ? 0 : 100);
        mTwoWayAudio.setPlayVolume(mSpeakerMuted ? 0 : 100);
        mTwoWayAudio.setListener(new TMSDKTwoWayAudio.TMSDKTwoWayAudioListener() {
            @Override
            public void onCaptureStarted(int sampleRate, int channels) {
                binding.microphoneWaveFormView.start(sampleRate, channels);
            }

            @Override
            public void onCaptureData(float[] data, int offset, int len) {
                binding.microphoneWaveFormView.writeBuf(data, offset, len);
                // level reduces each buffer to a 0..100 bar value.
                binding.microphoneProgressView.setProgress(level(data, offset, len));
            }

            @Override
            public void onCaptureStopped() {
                binding.microphoneWaveFormView.stop();
                binding.microphoneProgressView.setProgress(0);
            }

            @Override
            public void onPlayStarted(int sampleRate, int channels) {
                binding.speakerWaveFormView.start(sampleRate, channels);
            }

            @Override
            public void onPlayData(float[] data, int offset, int len) {
                binding.speakerWaveFormView.writeBuf(data, offset, len);
                binding.speakerProgressView.setProgress(level(data, offset, len));
            }

            @Override
            public void onPlayStopped() {
                binding.speakerWaveFormView.stop();
                binding.speakerProgressView.setProgress(0);
            }
        });
        mTwoWayAudio.start();

        // The start time is taken after start(), so the shown duration counts from when audio
        // began.
        mCallStartTime = SystemClock.elapsedRealtime();
        // The first tick runs immediately and shows 00:00; handleMessage then repeats it every
        // second.
        mHandler.sendEmptyMessage(MSG_UPDATE_DURATION);
    }

    private void stopTwoWayAudio() {
        // The tick is cancelled first, so the duration freezes at its last value.
        mHandler.removeMessages(MSG_UPDATE_DURATION);
        if (mTwoWayAudio != null) {
            mTwoWayAudio.stop();
            // Nulling marks that no call is in progress. The mute handlers, handleResponse and
            // onDestroy all test this.
            mTwoWayAudio = null;
        }
    }

    /**
     * Ends the call on the device and here, once: the device's own StopCallDevice reply to it
     * finds the screen finishing.
     */
    private void hangUp() {
        // After finish(), isFinishing() is true, so any later call here does nothing.
        if (isFinishing()) {
            return;
        }
        mAPI.stopCallDevice(mDevice);
        stopTwoWayAudio();
        finish();
    }

    /**
     * Peak of the samples (-1..1) as 0..100 for the level bars.
     */
    private static int level(float[] data, int offset, int len) {
        // Example: samples 0.2, -0.45 and 0.1 give a peak of 0.45, shown as 45. A peak above 1 is
        // clamped to 100, and len 0 gives 0.
        float peak = 0;
        for (int i = offset; i < offset + len; i++) {
            peak = Math.max(peak, Math.abs(data[i]));
        }
        return (int) (Math.min(peak, 1.0f) * 100);
    }

    private void updateDuration() {
        // Example: 125 seconds shows "02:05". Minutes do not wrap into hours, so 3725 seconds
        // shows "62:05".
        long seconds = mCallStartTime > 0 ? (SystemClock.elapsedRealtime() - mCallStartTime) / 1000 : 0;
        binding.durationTextView.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
    }

    private void updateMuteUI() {
        // The selected state marks each muted icon.
        binding.microphoneImageView.setSelected(mMicrophoneMuted);
        binding.speakerImageView.setSelected(mSpeakerMuted);
    }

    private void onClickMicrophone() {
        mMicrophoneMuted = !mMicrophoneMuted;
        // Before the call starts, only the flag changes; startTwoWayAudio applies it later.
        if (mTwoWayAudio != null) {
            mTwoWayAudio.setCaptureVolume(mMicrophoneMuted ? 0 : 100);
        }
        updateMuteUI();
    }

    private void onClickSpeaker() {
        mSpeakerMuted = !mSpeakerMuted;
        if (mTwoWayAudio != null) {
            mTwoWayAudio.setPlayVolume(mSpeakerMuted ? 0 : 100);
        }
        updateMuteUI();
    }

    private void showLoading() {
        binding.showLoading();
        // The delayed hide caps how long the overlay can stay at DEFAULT_TIMEOUT.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, DEFAULT_TIMEOUT);
    }

    private void hideLoading() {
        // Removing the pending hide stops an earlier timeout from hiding a later overlay.
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    @Override
    public void onClick(View v) {
        if (v == binding.backLayout) {
            onBackPressed();
        } else if (v == binding.microphoneLayout) {
            onClickMicrophone();
        } else if (v == binding.speakerLayout) {
            onClickSpeaker();
        } else if (v == binding.terminateLayout) {
            hangUp();
        }
    }

    /**
     * Only the call replies are handled; the call starts on a StartCallDevice result of 0, and a
     * StopCallDevice from the device hangs up.
     */
    private void handleResponse(JSONObject response) {
        String method = JSONOP.getJsonString(response, "method");
        // A reply with no result reads as -1, which counts as failure.
        int result = JSONOP.getJsonInt(response, "result", -1);
        if ("StartCallDevice".equalsIgnoreCase(method)) {
            hideLoading();
            if (result == 0) {
                // This check keeps a repeated success reply from starting a second audio session.
                if (mTwoWayAudio == null) {
                    startTwoWayAudio();
                }
            } else {
                showCenterSnackbar(binding.root, getString(R.string.call_device_failure_please_try_again_later));
            }
        } else if ("StopCallDevice".equalsIgnoreCase(method)) {
            // hangUp also sends stopCallDevice and then finishes, so any further reply is caught
            // by its isFinishing check.
            hangUp();
        }
    }

    @Override
    public void onAPIResponse(JSONObject response) {
        // The reply is moved onto the UI thread because handleResponse touches views and handler
        // state.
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
                // finish leads to onDestroy, which stops any audio still running and the device
                // call.
                finish();
            }
        });
    }
}
