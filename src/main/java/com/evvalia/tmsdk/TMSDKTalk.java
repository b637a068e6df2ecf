/*
 * Captures microphone audio on a background thread, optionally passes it through WebRTC echo
 * cancellation, gain control and noise suppression, encodes it with an FFAudioEncoder and hands
 * each encoded chunk to the SDK as an audio frame. start launches the worker thread. The worker
 * opens the DSP, the recorder and the encoder in that order, then loops reading and encoding while
 * the shared atomic flag stays set, and finally tears everything down. stop clears the flag and
 * joins the worker. Playback PCM passed to writePlayPcm reaches the DSP as the far-end reference
 * for echo cancellation. The expected format is read only when the worker starts, so changes take
 * effect on the next start.
 */
package com.evvalia.tmsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evvalia.ffcodec.FFAudioEncoder;
import com.evvalia.ffcodec.FFBufferInfo;
import com.evvalia.ffcodec.FFCodec;
import com.evvalia.ffcodec.WebRtcDsp;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class TMSDKTalk {

    /**
     * These methods are invoked on the worker thread. onTalkStart fires after the recorder opens,
     * onTalkWave fires once per captured chunk, and onTalkStop fires during teardown, including
     * after a failed start.
     */
    public interface TMSDKTalkCallback {
        void onTalkStart(int sampleRate, int channels);

        void onTalkWave(float[] wave, int offset, int len);

        void onTalkStop();

    }

    private Context mContext;
    private TMSDK mSDK;

    private byte[] mRecordBuf = null;
    private int mRecordBufSize = 0;
    private AudioRecord mAudioRecord = null;

    private FFAudioEncoder mAudioEncoder = null;

    /**
     * The caller's thread and the worker share this flag; the worker checks it once per loop pass.
     */
    private AtomicBoolean mTalking = new AtomicBoolean(false);

    /**
     * A value of -1 means nothing was requested, and startTalk then falls back to 8 kHz mono PCMU.
     */
    private int mExpectedSampleRate = -1;
    private int mExpectedChannels = -1;
    private int mExpectedFormat = -1;

    /**
     * These are the values actually used for the session, and they are stamped onto every outgoing
     * frame.
     */
    private int mRealSampleRate = 0;
    private int mRealChannels = 0;
    private int mRealFormat = 0;

    /**
     * The DSP exists only at 8000 or 16000 Hz while it started successfully; when it is null, raw
     * captured audio is encoded.
     */
    private WebRtcDsp mWebRtcDsp = null;

    public TMSDKTalk(Context context, TMSDK sdk) {
        mContext = context;
        mSDK = sdk;
    }

    private TMSDKTalkThread mThread = null;

    private TMSDKTalkCallback mCallback = null;

    public void setExpectedFormat(int sampleRate, int channels, int format) {
        mExpectedSampleRate = sampleRate;
        mExpectedChannels = channels;
        mExpectedFormat = format;
    }

    /**
     * Playback audio is dropped silently when no DSP session is active.
     */
    public void writePlayPcm(byte[] data, int offset, int len) {
        if (mWebRtcDsp != null) {
            mWebRtcDsp.render(data, offset, len);
        }
    }

    /**
     * All setup happens on the worker, so the 0 returned here does not mean capture began; a
     * failed setup shows up only through onTalkStop.
     */
    public int start() {
        mTalking.set(true);
        mThread = new TMSDKTalkThread(this);
        mThread.start();
        return 0;
    }


    /**
     * This blocks until the worker has torn everything down. With no worker running it does
     * nothing.
     */
    public void stop() {
        if (mThread != null) {
            mThread.cancel();
            mThread.waitUntilDone();
            mThread = null;
        }
    }

    private static class TMSDKTalkThread extends Thread {
        /**
         * A WeakReference does not keep the TMSDKTalk reachable by itself.
         */
        private WeakReference<TMSDKTalk> mTalkRef = null;

        public TMSDKTalkThread(TMSDKTalk talk) {
            super();
            mTalkRef = new WeakReference<>(talk);
        }

        @Override
        public void run() {
            TMSDKTalk talk = mTalkRef.get();

            // On a setup failure, stopTalk still runs, which releases whatever was partly opened
            // and fires onTalkStop.
            if (talk.startTalk() < 0) {
                talk.stopTalk();
                return;
            }

            while (talk.mTalking.get()) {
                int ret = talk.readAndEncode();
                // When a read returns nothing or an error, the worker sleeps 1 ms instead of
                // spinning on the recorder.
                if (ret <= 0) {
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            talk.stopTalk();
        }

        public void cancel() {
            TMSDKTalk talk = mTalkRef.get();
            if (talk != null) {
                talk.mTalking.set(false);
            }
        }

        /**
         * If interrupted while joining, the wait is abandoned, and stop can return while the
         * worker is still running.
         */
        public void waitUntilDone() {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setup order is DSP, recorder, onTalkStart, then encoder. For example,
     * setExpectedFormat(16000, 1, FORMAT_G722) yields a 16 kHz DSP and a G722 encoder at 16000
     * bit/s, while the defaults give PCMU at 8000 bit/s.
     */
    private int startTalk() {
        mRealSampleRate = mExpectedSampleRate;
        mRealChannels = mExpectedChannels;
        mRealFormat = mExpectedFormat;

        // no valid format requested: fall back to 8 kHz mono PCMU
        if (mRealSampleRate <= 0 || mRealChannels <= 0 || mRealFormat == -1) {
            mRealSampleRate = 8000;
            mRealChannels = 1;
            mRealFormat = TMSDK.FORMAT_PCMU;
        }

        if (mRealSampleRate == 8000 || mRealSampleRate == 16000) {
            mWebRtcDsp = new WebRtcDsp();
            mWebRtcDsp.setAEC(1);
            mWebRtcDsp.setAGC(1);
            mWebRtcDsp.setNS(1, 1);

            // If the DSP fails to start, it is discarded and capture continues without processing.
            if(mWebRtcDsp.start(mRealSampleRate, 200) < 0) {
                 mWebRtcDsp.stop();
                 mWebRtcDsp.release();
                 mWebRtcDsp = null;
            }
        }

        // Capture is always 16-bit PCM, which matches the FORMAT_PCM_S16 input given to the
        // encoder.
        if (startRecord(mRealSampleRate, mRealChannels, AudioFormat.ENCODING_PCM_16BIT) < 0) {
            stopRecord();
            return -1;
        }

        if (mCallback != null) {
            mCallback.onTalkStart(mRealSampleRate, mRealChannels);
        }

        int codec;
        // PCMU and PCMA keep this 8000 bit/s rate; G722 and MP3 override it.
        int bitRate = 8000;
        if (mRealFormat == TMSDK.FORMAT_PCMU) {
            codec = FFCodec.getCodec("PCMU");
        } else if (mRealFormat == TMSDK.FORMAT_PCMA) {
            codec = FFCodec.getCodec("PCMA");
        } else if (mRealFormat == TMSDK.FORMAT_G722) {
            codec = FFCodec.getCodec("G722");
            bitRate = 16000;
        } else if (mRealFormat == TMSDK.FORMAT_MP3) {
            codec = FFCodec.getCodec("MP3");
            bitRate = 64000;
        } else {
            // Any other format aborts here; the DSP is left for stopTalk, which run calls on
            // failure.
            stopRecord();
            return -1;
        }

        if (startEncode(codec, mRealSampleRate, mRealChannels, FFCodec.FORMAT_PCM_S16, bitRate) < 0) {
            stopEncode();
            stopRecord();
            return -1;
        }

        return 0;
    }

    /**
     * Teardown runs in reverse order of setup, and each step is null-guarded, so it works after a
     * partial setup.
     */
    private void stopTalk() {
        stopEncode();
        stopRecord();

        if (mWebRtcDsp != null) {
            mWebRtcDsp.stop();
            mWebRtcDsp.release();
            mWebRtcDsp = null;
        }

        if (mCallback != null) {
            mCallback.onTalkStop();
        }
    }

    private int startRecord(int sampleRate, int channels, int format) {
        // Without the runtime permission, this returns -1 before allocating anything.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }

        // Buffer is sized to the minimum, so each read returns at most that many bytes; the
        // `channels` count becomes a mono or stereo channel config.
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        mRecordBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, format);
        Log.e("TALK", "AudioRecord.getMinBufferSize(" + sampleRate + ", " + channels + ", " + format + ") = " + mRecordBufSize);

        mRecordBuf = new byte[mRecordBufSize];

        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelConfig, format, mRecordBufSize);

        try {
            mAudioRecord.startRecording();
        } catch (Exception e) {
            // Recorder is released and dropped here; stopRecord then finds it null.
            mAudioRecord.release();
            mAudioRecord = null;
            mRecordBuf = null;

            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    private void stopRecord() {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }

        mRecordBuf = null;
        mRecordBufSize = 0;
    }

    /**
     * On failure the encoder is released here, leaving the field null so a later stopEncode does
     * nothing.
     */
    private int startEncode(int codec, int sampleRate, int channels, int format, int bitRate) {
        mAudioEncoder = new FFAudioEncoder();
        int ret = mAudioEncoder.start(codec, sampleRate, channels, format, bitRate);
        if (ret < 0) {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
        return ret;
    }

    private void stopEncode() {
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
    }


    /**
     * The method returns the byte count read, and zero or negative values tell the loop to back
     * off. Each pass sends one chunk to the encoder and makes one attempt to read output; when the
     * encoder has nothing ready, no frame is sent that pass.
     */
    private int readAndEncode() {
        int len = mAudioRecord.read(mRecordBuf, 0, mRecordBufSize);
        if (len <= 0) {
            return len;
        }

        byte[] data = mRecordBuf;

        // DSP output replaces the chunk for encoding, while len stays as the length that was read.
        if (mWebRtcDsp != null)
            data = mWebRtcDsp.run(data, 0, len);

        if (mCallback != null) {
            // The waveform is computed from mRecordBuf using the session channel count.
            float[] outData = FFCodec.normalization(FFCodec.FORMAT_PCM_S16, mRealChannels, mRecordBuf, 0, len);
            mCallback.onTalkWave(outData, 0, outData.length);
        }

        FFBufferInfo bufferInfo = new FFBufferInfo();
        bufferInfo.offset = 0;
        bufferInfo.len = len;
        bufferInfo.data = data;

        mAudioEncoder.sendBuffer(bufferInfo);
        // Clearing the buffer info lets the same object receive the encoder output.
        bufferInfo.clear();

        mAudioEncoder.readBuffer(bufferInfo);
        if (bufferInfo.len > 0) {
            sendAudio(bufferInfo.data, bufferInfo.offset, bufferInfo.len);
        }

        return len;
    }

    /**
     * Each encoded chunk is wrapped with the session format, channels and sample rate; the method
     * always returns 0.
     */
    private int sendAudio(byte[] data, int offset, int len) {
        TMAudioFrame audioFrame = new TMAudioFrame();
        audioFrame.format = mRealFormat;
        audioFrame.channels = mRealChannels;
        audioFrame.sampleRate = mRealSampleRate;
        audioFrame.data = data;
        audioFrame.offset = offset;
        audioFrame.len = len;

        mSDK.sendAudioFrame(audioFrame);
        return 0;
    }

    /**
     * The callback may be null, since every call site checks it first.
     */
    public void setCallback(TMSDKTalkCallback callback) {
        mCallback = callback;
    }

}
