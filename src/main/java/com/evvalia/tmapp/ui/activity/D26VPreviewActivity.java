/*
 * Shows a D26V device's live video on a TextureView and lets the user open the door, talk through
 * the microphone and switch between portrait and landscape. On resume a handler message checks
 * every 100 ms until the texture view has a surface and then asks the device to start preview. The
 * local TMSDKPreview is created only when the StartPreview reply comes back on the UI thread. Talk
 * starts right away when RECORD_AUDIO is already granted, or through the permission launcher.
 * mTalk is shared with onAudioPlayPcm and guarded by mTalkLock. Pausing, pressing back and opening
 * settings each stop both streams on the device and locally.
 */
package com.evvalia.tmapp.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Message;
import android.view.TextureView;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.ui.activity.binding.D26VPreviewActivityBinding;
import com.evvalia.tmsdk.TMSDKPreview;
import com.evvalia.tmsdk.TMSDKTalk;
import com.evvalia.tmsdk.d26v.D26VAPI;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class D26VPreviewActivity extends D26VActivity implements D26VAPI.D26VAPIListener, TMSDKPreview.TMSDKPreviewCallback, View.OnClickListener {

    /**
     * Milliseconds the loading overlay stays up with no reply: showLoading queues MSG_HIDE_LOADING
     * with this delay, and hideLoading cancels it.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;

    /**
     * Posted from onResume; handleMessage posts it again every 100 ms until the texture view is
     * available.
     */
    private static final int MSG_OPEN_PREVIEW = 256;
    private static final int MSG_CLOSE_PREVIEW = 257;

    /*
    ** Variables
     */
    private D26VPreviewActivityBinding binding = null;

    private D26VAPI mAPI = null;
    /**
     * Non-null while local video is rendering; set in openPreview and cleared by closePreview,
     * cancel and onClickSettings.
     */
    private TMSDKPreview mPreview = null;
    /**
     * Non-null while talk is on. Each assignment happens while mTalkLock is held, and so does the
     * PCM write in onAudioPlayPcm.
     */
    private TMSDKTalk mTalk = null;
    private ReentrantLock mTalkLock = new ReentrantLock();

    private ActivityResultLauncher<String> mPermissionLauncher = null;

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

            case MSG_OPEN_PREVIEW:
                // Dropping queued copies first means onResume and a pending retry never leave two
                // polling loops running at once.
                mHandler.removeMessages(MSG_OPEN_PREVIEW);
                // wait until the texture view is ready before requesting the stream
                if (!binding.textureView.isAvailable()) {
                    // For example, if the surface becomes ready at about 250 ms, the request goes
                    // out on the third retry.
                    mHandler.sendEmptyMessageDelayed(MSG_OPEN_PREVIEW, 100);
                } else {
                    sendOpenPreview();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = new D26VPreviewActivityBinding(this);

        setStatusBarTransparent();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        mAPI = getAPI();
        setupViews();
        setListeners();

        // Talk starts only when the permission is granted; a denial turns the icon back off.
        mPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), getActivityResultRegistry(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                if (granted) {
                    doStartTalk();
                } else {
                    setMicrophoneOn(false);
                }
            }
        });

        // Added here and removed only in onDestroy, so replies still arrive while the screen is
        // paused; handleResponse checks isOnResume for that case.
        mAPI.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAPI != null){
            mAPI.removeListener(this);
        }
    }

    private void setupViews() {
        // Talk always starts off, so the button first shows the talk label and icon.
        setMicrophoneOn(false);
    }

    private void setListeners() {
        setupViewsListener(this, new View[] {
                binding.backLayout,
                binding.openDoorView,
                binding.muteView,
                binding.settingsImageView,
                binding.fullButton});

        // Only size changes are forwarded to the preview; availability is found by polling
        // isAvailable in handleMessage.
        binding.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (mPreview != null){
                    mPreview.updateViewSize(width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells the TextureView not to release the SurfaceTexture itself
                // after this callback.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stream restarts on every resume because onPause cancels it.
        mHandler.sendEmptyMessage(MSG_OPEN_PREVIEW);

        // A resume always brings the screen back to portrait, which also resets a live preview's
        // render mode.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setPortrait();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancel();
    }

    /**
     * Sends only the request; the local preview is built in openPreview once the StartPreview
     * reply arrives.
     */
    private void sendOpenPreview() {
        showLoading();
        mAPI.startPreview();
    }

    private void sendClosePreview() {
        showLoading();
        mAPI.stopPreview();
    }

    private void openPreview() {
        // Any old preview is stopped first, so two renderers never draw into the same texture
        // view.
        if (mPreview != null) {
            mPreview.stop();
            mPreview = null;
        }

        mPreview = new TMSDKPreview(this, mAPI.getSDK());
        mPreview.setCallback(this);
        mPreview.start(binding.textureView);
    }

    private void closePreview() {
        if (mPreview != null) {
            mPreview.stop();
            mPreview = null;
        }
    }

    private void setPortrait() {
        if (mPreview != null) {
            // Portrait renders with RENDER_MODE_CENTER and landscape with RENDER_MODE_CROP; the
            // mode is set only when a preview exists.
            mPreview.setRenderMode(TMSDKPreview.RENDER_MODE_CENTER);
        }
        binding.setPortrait(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void setLandscape() {
        if (mPreview != null) {
            mPreview.setRenderMode(TMSDKPreview.RENDER_MODE_CROP);
        }
        binding.setLandscape(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void showLoading() {
        binding.showLoading();
        // Fallback that hides the overlay if no reply arrives within DEFAULT_TIMEOUT.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, DEFAULT_TIMEOUT);
    }

    private void hideLoading() {
        // Clears every queued timeout. For example, two requests queue two timers, and the first
        // reply removes both.
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    /**
     * Stops both streams on the device and locally, and the wait for the texture view; the device
     * stop is sent only when a local object exists.
     */
    private void cancel() {
        // Removing the queued open message stops the polling loop from sending StartPreview after
        // the screen has paused.
        mHandler.removeMessages(MSG_OPEN_PREVIEW);
        if (mPreview != null) {
            mAPI.stopPreview();
            mPreview.stop();
            mPreview = null;
        }

        // The lock keeps onAudioPlayPcm from writing into a talk object while it is being stopped.
        mTalkLock.lock();
        if (mTalk != null) {
            mAPI.stopTalk();
            mTalk.stop();
            mTalk = null;
            setMicrophoneOn(false);
        }
        mTalkLock.unlock();
    }

    private void onClickOpenDoor() {
        // The OpenDoor reply only hides the overlay.
        showLoading();
        mAPI.openDoor();
    }

    private void onClickMute() {
        // Works as a toggle: when talk is on it stops talk on the device and locally; when talk is
        // off it starts talk.
        if (mTalk != null) {
            mTalkLock.lock();

            showLoading();
            mAPI.stopTalk();

            mTalk.stop();
            mTalk = null;

            setMicrophoneOn(false);

            mTalkLock.unlock();
        } else {
            // With the permission already granted, talk starts at once; otherwise the launcher
            // callback registered in onCreate decides.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                doStartTalk();
            } else {
                mPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            }
            // The icon turns on before the permission answer arrives.
            setMicrophoneOn(true);
        }
    }

    private void onClickSettings() {
        // Stops both streams the same way cancel does before leaving; onResume restarts the
        // preview on return.
        if (mPreview != null) {
            mAPI.stopPreview();
            mPreview.stop();
            mPreview = null;
        }

        mTalkLock.lock();
        if (mTalk != null) {
            mAPI.stopTalk();
            mTalk.stop();
            mTalk = null;
            setMicrophoneOn(false);
        }
        mTalkLock.unlock();

        startActivity(new Intent(getActivity(), D26VSettingsActivity.class));
    }

    private void onClickFull() {
        // Switches orientation based on the requested orientation, not on the current screen size.
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getRequestedOrientation()) {
            setLandscape();
        } else {
            setPortrait();
        }
    }

    private void setMicrophoneOn(boolean isOn) {
        if (isOn) {
            binding.muteTextView.setText(getString(R.string.mute));
            binding.muteView.setImageDrawable(ActivityCompat.getDrawable(this, R.drawable.microphone_mutex));
        } else {
            binding.muteTextView.setText(getString(R.string.talk));
            binding.muteView.setImageDrawable(ActivityCompat.getDrawable(this, R.drawable.microphone));
        }
    }

    private void doStartTalk() {
        showLoading();
        // The local talk object is created at once, without waiting for the StartTalk reply,
        // unlike preview.
        mAPI.startTalk();

        mTalkLock.lock();

        mTalk = new TMSDKTalk(this, mAPI.getSDK());
        mTalk.start();

        mTalkLock.unlock();
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only returns to portrait; a second back leaves the screen.
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != getRequestedOrientation()) {
            setPortrait();
            return;
        }
        // Both streams are stopped before the screen closes.
        cancel();
        super.onBackPressed();
    }

    /*
    ** APIResponse Methods
     */
    private void handleResponse(JSONObject json) {
        // Any reply hides the overlay, whatever method it answers.
        hideLoading();
        String method = JSONOP.getJsonString(json, "method");

        if ("StartPreview".equalsIgnoreCase(method)) {
            // A reply that comes after the screen paused stops the stream instead.
            if (isOnResume()) {
                openPreview();
            } else {
                mAPI.stopPreview();
            }
        } else if ("StopPreview".equalsIgnoreCase(method)) {
            closePreview();
        } else if ("OpenDoor".equalsIgnoreCase(method)) {

        } else if ("StartTalk".equalsIgnoreCase(method)) {

        } else if ("StopTalk".equalsIgnoreCase(method)) {

        }
    }

    @Override
    public void onAPIResponse(final JSONObject response) {
        // Posts to the main thread because handleResponse touches views.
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
                // Ignored while the screen is not in front.
                if (isOnResume()) {
                    // Back from landscape only turns to portrait; the screen leaves either way.
                    setPortrait();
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
        } else if (v == binding.openDoorView) {
            onClickOpenDoor();
        } else if (v == binding.muteView) {
            onClickMute();
        } else if (v == binding.settingsImageView) {
            onClickSettings();
        } else if (v == binding.fullButton) {
            onClickFull();
        }
    }

    @Override
    public void onAudioStarted(int sampleRate, int dataBits) {

    }

    @Override
    public void onAudioStopped() {

    }

    @Override
    public void onAudioPlayPcm(byte[] data, int offset, int len) {
        // Received audio is written into the talk object for playback and is dropped while talk is
        // off.
        mTalkLock.lock();
        if (mTalk != null) {
            mTalk.writePlayPcm(data, offset, len);
        }
        mTalkLock.unlock();
    }
}
