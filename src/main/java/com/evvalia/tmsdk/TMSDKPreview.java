/*
 * Plays a live preview. A video thread feeds SDK video frames to a decoder drawing on a
 * TextureView, and an audio thread feeds SDK audio frames to an audio player. Video frames are
 * dropped until the first keyframe, and audio frames are discarded until that keyframe has
 * arrived, so sound starts with the picture. stop cancels and joins the audio thread before the
 * video thread. Player start, stop and PCM events are forwarded to an optional callback.
 */
package com.evvalia.tmsdk;

import android.content.Context;
import android.util.Log;
import android.view.TextureView;

import com.evvalia.tmsdk.video.decode.DecodeDisplay;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class TMSDKPreview implements  TMAudioPlayer.TMAudioPlayerCallback {
    private Context mContext = null;
    private TMSDK mSDK = null;

    public static final int RENDER_MODE_CENTER = 0;
    public static final int RENDER_MODE_CROP = 1;

    /**
     * Held weakly so the preview does not keep the view alive; runVideo reads it once at its
     * start.
     */
    private WeakReference<TextureView> mTextureViewRef = null;

    private DecodeDisplay mDecodeDisplay = null;

    private TMAudioPlayer mAudioPlayer = null;

    private VideoThread mVideoThread = null;
    private AudioThread mAudioThread = null;

    private int mRenderMode = RENDER_MODE_CENTER;

    /**
     * Set by the video thread on the first keyframe and read by the audio thread to gate audio.
     * start clears it.
     */
    private AtomicBoolean mVideoStarted = new AtomicBoolean(false);

    private TMSDKPreviewCallback mCallback = null;

    public TMSDKPreview(Context context, TMSDK sdk) {
        mContext = context;
        mSDK = sdk;
    }

    /**
     * From here on, video and audio each run on their own thread.
     */
    public void start(TextureView textureView) {
        mTextureViewRef = new WeakReference<TextureView>(textureView);

        mVideoStarted.set(false);

        mVideoThread = new VideoThread(this);
        mVideoThread.start();

        mAudioThread = new AudioThread(this);
        mAudioThread.start();
    }

    /**
     * Each cancel only sets a flag, so each join waits for that thread to notice it at the next
     * loop check.
     */
    public void stop() {
        if (mAudioThread != null) {
            mAudioThread.cancel();
            mAudioThread.waitUntilDone();
            mAudioThread = null;
        }

        if (mVideoThread != null) {
            mVideoThread.cancel();
            mVideoThread.waitUntilDone();
            mVideoThread = null;
        }
    }

    /**
     * A size given before the decoder exists is not stored. runVideo sizes the decoder from the
     * view when it creates it.
     */
    public void updateViewSize(int width, int height) {
        if (mDecodeDisplay != null) {
            mDecodeDisplay.setViewSize(width, height);
        }
    }

    /**
     * The mode is stored so a decoder created later picks it up, and it is applied at once if a
     * decoder already exists.
     */
    public void setRenderMode(int mode) {
        mRenderMode = mode;
        if (mDecodeDisplay != null) {
            mDecodeDisplay.setRenderMode(mode);
        }
    }

    /**
     * Carries a cancel flag that runVideo polls. The thread returns at once if the preview has
     * already been collected.
     */
    private static class VideoThread extends Thread {
        private AtomicBoolean mCancel = new AtomicBoolean(false);
        private WeakReference<TMSDKPreview> mPreviewRef = null;

        public VideoThread(TMSDKPreview preview) {
            mCancel.set(false);
            mPreviewRef = new WeakReference<TMSDKPreview>(preview);
        }

        @Override
        public void run() {
            TMSDKPreview preview = mPreviewRef.get();
            if (preview == null) {
                return;
            }
            preview.runVideo();
        }

        public boolean isCancelled() {
            return mCancel.get();
        }

        public void cancel() {
            mCancel.set(true);
        }

        public void waitUntilDone() {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls every millisecond until the view's surface is available or the thread is cancelled. It
     * then starts the decoder on that surface and decodes frames until cancelled.
     */
    private void runVideo() {
        TextureView textureView = mTextureViewRef.get();

        while(mVideoThread != null && !mVideoThread.isCancelled() && !textureView.isAvailable()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached after a cancel while the surface was never ready, in which case no decoder is
        // created.
        if (!textureView.isAvailable()) {
            return;
        }

        mDecodeDisplay = new DecodeDisplay();
        mDecodeDisplay.setViewSize(textureView.getWidth(), textureView.getHeight());
        mDecodeDisplay.setRenderMode(mRenderMode);
        mDecodeDisplay.start(textureView.getSurfaceTexture());

        // Timestamp passed to the decoder, accumulated from frame durations. Each duration is
        // divided by 1000, so a duration of 40000 adds 40.
        long timeMs = 0;

        while(mVideoThread != null && !mVideoThread.isCancelled()) {
            TMVideoFrame frame = mSDK.readVideoFrame();
            if (frame == null) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Until a keyframe arrives, frames are discarded, so decoding begins from a frame that
            // needs no earlier one.
            if (!mVideoStarted.get()) {
                Log.e("TMSDK", "drop non keyframe");
                // bit 0 marks a keyframe
                if ((frame.flags & 1) == 0) {
                    continue;
                }
                Log.e("TMSDK", "start with keyframe, len = " + frame.len);
                mVideoStarted.set(true);
            }
            mDecodeDisplay.decode(frame.data, frame.offset, frame.len, timeMs);
            timeMs += (frame.duration / 1000);
        }

        if (mDecodeDisplay != null) {
            mDecodeDisplay.stop();
            mDecodeDisplay = null;
        }
    }

    private static class AudioThread extends Thread {
        private AtomicBoolean mCancel = new AtomicBoolean(false);
        private WeakReference<TMSDKPreview> mPreviewRef = null;

        public AudioThread(TMSDKPreview preview) {
            mCancel.set(false);
            mPreviewRef = new WeakReference<TMSDKPreview>(preview);
        }

        @Override
        public void run() {
            TMSDKPreview preview = mPreviewRef.get();
            if (preview == null) {
                return;
            }
            preview.runAudio();
        }

        public boolean isCancelled() {
            return mCancel.get();
        }

        public void cancel() {
            mCancel.set(true);
        }

        public void waitUntilDone() {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the player with this preview as its callback, then hands each non-empty frame to it
     * until cancelled. After that the player is stopped and cleared.
     */
    private void runAudio() {
        mAudioPlayer = new TMAudioPlayer();
        mAudioPlayer.setCallback(this);
        mAudioPlayer.start();

        while(mAudioThread != null && !mAudioThread.isCancelled()) {
            TMAudioFrame frame = mSDK.readAudioFrame();
            if (frame == null || frame.len == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Frames are still read while video waits, so they are consumed and discarded rather
            // than kept for later.
            if (!mVideoStarted.get()) {
                continue;
            }

            mAudioPlayer.writeAudio(frame);
        }

        mAudioPlayer.stop();

        mAudioPlayer = null;
    }

    public void setCallback(TMSDKPreviewCallback callback) {
        mCallback = callback;
    }

    /**
     * Player events are forwarded only when a preview callback is set.
     */
    @Override
    public void onPlayStart(int sampleRate, int channelCount) {
        if (mCallback != null) {
            mCallback.onAudioStarted(sampleRate, channelCount);
        }
    }

    @Override
    public void onPlayStop() {
        if (mCallback != null) {
            mCallback.onAudioStopped();
        }
    }

    @Override
    public void onPlayPcm(byte[] data, int offset, int len) {
        if (mCallback != null) {
            mCallback.onAudioPlayPcm(data, offset, len);
        }
    }

    /**
     * Float sample data from the player is ignored.
     */
    @Override
    public void onPlayData(float[] data, int offset, int len) {

    }

    public interface TMSDKPreviewCallback {
        void onAudioStarted(int sampleRate, int channelCount);
        void onAudioStopped();
        void onAudioPlayPcm(byte[] data, int offset, int len);
    }
}
