/*
 * Runs a two-way audio session with two pipelines. A capture thread reads microphone PCM, cuts it
 * into 20 ms frames, optionally runs them through a WebRtcDsp processor, reports them to the
 * listener as floats and encodes each frame for TMSDK.sendAudioFrame. A read thread polls
 * TMSDK.readAudioFrame and restarts the decoder whenever a frame's rate, channels or format
 * change. It then pushes the decoded PCM into a play queue guarded by mPlayLock. A play thread,
 * created by the read thread on the first decoded buffer, drains that queue to an AudioTrack and
 * feeds the played audio to the DSP's render side. setSDK, setCaptureFormat and setListener are
 * meant to be called before start.
 */
package com.evvalia.tmsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evvalia.ffcodec.FFAudioDecoder;
import com.evvalia.ffcodec.FFAudioEncoder;
import com.evvalia.ffcodec.FFBufferInfo;
import com.evvalia.ffcodec.FFCodec;
import com.evvalia.ffcodec.WebRtcDsp;
import com.evvalia.utils.ByteQueue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class TMSDKTwoWayAudio {
    /**
     * Callbacks run on the capture and play threads, not on the caller's thread; data holds
     * samples converted by FFCodec.normalization, passed with offset 0 and the full array length.
     */
    public interface TMSDKTwoWayAudioListener {
        void onCaptureStarted(int sampleRate, int channels);
        void onCaptureData(float[] data, int offset, int len);
        void onCaptureStopped();
        void onPlayStarted(int sampleRate, int channels);
        void onPlayData(float[] data, int offset, int len);
        void onPlayStopped();
    }

    // Maps a sample format id (packed and planar variants) to an AudioFormat encoding.
    private static int getAudioFormat(int format) {
        switch (format) {
            case FFCodec.FORMAT_PCM_U8:
            case FFCodec.FORMAT_PCM_U8P:
                return AudioFormat.ENCODING_PCM_8BIT;
            case FFCodec.FORMAT_PCM_S16:
            case FFCodec.FORMAT_PCM_S16P:
                return AudioFormat.ENCODING_PCM_16BIT;
            case FFCodec.FORMAT_PCM_FLT:
            case FFCodec.FORMAT_PCM_FLTP:
                return AudioFormat.ENCODING_PCM_FLOAT;
            case FFCodec.FORMAT_PCM_S32:
            case FFCodec.FORMAT_PCM_S32P:
                // 32-bit integer PCM is only mapped from Android S on; on older releases S32 falls
                // through to -1, which startCapture treats as unsupported and replaces with the
                // 8000 Hz mono 16-bit default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return AudioFormat.ENCODING_PCM_32BIT;
                }
                break;
        }
        return -1;
    }

    /**
     * Returns the byte count for duration milliseconds of audio, computed as bytes per sample
     * times channels times sampleRate times duration divided by 1000. For 20 ms of 8000 Hz mono
     * 16-bit PCM that is 2*1*8000*20/1000 = 320 bytes. Encodings not listed, including
     * ENCODING_PCM_FLOAT, leave the sample size at 0, so the result is 0.
     */
    private static int getBufferSize(int duration, int sampleRate, int channels, int audioFormat) {
        int frameSize = 0;
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_32BIT:
                frameSize = 4;
                break;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                frameSize = 3;
                break;
            case AudioFormat.ENCODING_PCM_16BIT:
                frameSize = 2;
                break;
            case AudioFormat.ENCODING_PCM_8BIT:
                frameSize = 1;
                break;
        }

        // Multiplying before dividing keeps durations that are not whole seconds exact, for
        // example 20 ms at 8000 Hz gives 160 samples rather than 0.
        return frameSize * channels * sampleRate * duration / 1000;
    }

    /**
     * Maps a TMSDK payload type to an FFCodec codec id for the decoder; any other payload type
     * gives -1.
     */
    private static int getFFCodec(int payloadType) {
        if (payloadType == TMSDK.FORMAT_PCMU) {
            return FFCodec.getCodec("PCMU");
        } else if (payloadType == TMSDK.FORMAT_PCMA) {
            return FFCodec.getCodec("PCMA");
        } else if (payloadType == TMSDK.FORMAT_G722) {
            return FFCodec.getCodec("G722");
        } else if (payloadType == TMSDK.FORMAT_MP3) {
            return FFCodec.getCodec("MP3");
        }

        return -1;
    }

    private Context mContext = null;
    private TMSDK mSDK = null;

    /**
     * Guards mPlayBufferQueue, which the read thread writes and the play thread drains.
     */
    private ReentrantLock mPlayLock = new ReentrantLock();
    /**
     * The two capture queues are used only by the capture thread, so they take no lock:
     * mCaptureBufQueue rebuffers raw reads and mDspBufferQueue rebuffers DSP output, each sized
     * for one second of audio.
     */
    private ByteQueue mCaptureBufQueue = null;
    private ByteQueue mDspBufferQueue = null;
    private ByteQueue mPlayBufferQueue = null;
    /**
     * Scratch buffer for one AudioRecord read, sized to the recorder's minimum buffer size.
     */
    private byte[] mCaptureBuf = null;
    private int mCaptureBufSize = 0;
    /**
     * Holds one AudioTrack write; doPlay only takes data from the queue when a full mPlayBufSize
     * chunk is available.
     */
    private byte[] mPlayBuf = null;
    private int mPlayBufSize = 0;
    private AudioRecord mAudioRecord = null;
    private AudioTrack mAudioTrack = null;

    /**
     * Created only for 8000 or 16000 Hz capture, and used by both the capture thread and the play
     * thread.
     */
    private WebRtcDsp mWebRtcDsp = null;
    private FFAudioEncoder mAudioEncoder = null;
    private FFAudioDecoder mAudioDecoder = null;

    /**
     * Loop flags for the three worker threads: each thread's constructor sets its flag before
     * start, and cancel clears it.
     */
    private AtomicBoolean mCapturing = new AtomicBoolean(false);
    private AtomicBoolean mReading = new AtomicBoolean(false);
    private AtomicBoolean mPlaying = new AtomicBoolean(false);

    /**
     * Requested capture settings; startCapture replaces unusable values with 8000 Hz, mono, 16-bit
     * PCM and PCMU, and sendAudio stamps outgoing frames with them.
     */
    private int mCaptureSampleRate = 0;
    private int mCaptureChannels = 0;
    private int mCaptureFormat = -1;
    private int mCaptureCodec = 0;

    /**
     * Parameters of the running decoder, compared with each incoming frame to decide whether to
     * restart it.
     */
    private int mDecodeSampleRate = 0;
    private int mDecodeChannels = 0;
    private int mDecodeFormat = -1;

    /**
     * Decoded output parameters that the current AudioTrack and play thread were started for.
     */
    private int mPlaySampleRate = 0;
    private int mPlayChannels = 0;
    private int mPlayFormat = -1;

    /**
     * Percent volumes passed to setVolume: 100 leaves samples untouched and 0 silences them.
     */
    private int mCaptureVolume = 100;
    private int mPlayVolume = 100;

    private CaptureThread mCaptureThread = null;
    private ReadThread mReadThread = null;
    private PlayThread mPlayThread = null;

    private TMSDKTwoWayAudioListener mListener = null;

    public TMSDKTwoWayAudio(Context context) {
        super();

        mContext = context;
    }

    /**
     * Must be set before start, since sendAudio and readAudioData call it without a null check.
     */
    public void setSDK(TMSDK sdk) {
        mSDK = sdk;
    }

    /**
     * Takes effect on the next start; codec is a TMSDK payload type and format an FFCodec sample
     * format id.
     */
    public void setCaptureFormat(int codec, int sampleRate, int channels, int format) {
        mCaptureCodec = codec;
        mCaptureSampleRate = sampleRate;
        mCaptureChannels = channels;
        mCaptureFormat = format;
    }

    public void setCaptureVolume(int volume) {
        mCaptureVolume = volume;
    }

    public void setPlayVolume(int volume) {
        mPlayVolume = volume;
    }

    /**
     * Starts capture, then the receive path; if either fails, stop tears down whatever was started
     * and -1 is returned. Playback itself starts later, on the first decoded buffer.
     */
    public int start() {
        if (startCapture() < 0) {
            stop();
            return -1;
        }

        if (startRead() < 0) {
            stop();
            return -1;
        }

        return 0;
    }

    /**
     * The read side goes first: stopRead ends the play thread, whose doPlay uses mWebRtcDsp,
     * before stopCapture releases that processor.
     */
    public void stop() {
        stopRead();
        stopCapture();
    }

    /**
     * Returns -1 without the RECORD_AUDIO permission. Otherwise it allocates a read buffer of the
     * recorder's minimum size and two one-second queues; for 8000 Hz mono 16-bit each queue holds
     * 2*1*8000 = 16000 bytes.
     */
    private int startAudioRecord(int sampleRate, int channels, int format) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }

        int audioFormat = getAudioFormat(format);
        mCaptureBufSize = AudioRecord.getMinBufferSize(
                sampleRate,
                getInputChannelConfig(channels),
                audioFormat
        );

        Log.e("Capture", "AudioRecord.getMinBufferSize(" +
                sampleRate + ", " + channels + ", " + audioFormat + ") = " + mCaptureBufSize);

        mCaptureBuf = new byte[mCaptureBufSize];
        mAudioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                getInputChannelConfig(channels),
                audioFormat,
                mCaptureBufSize
        );

        int bufSize = getBufferSize(1000, sampleRate, channels, audioFormat);
        mCaptureBufQueue = new ByteQueue(bufSize);
        mDspBufferQueue = new ByteQueue(bufSize);

        try {
            mAudioRecord.startRecording();
        } catch (Exception e) {
            // The recorder is released and cleared before cleanup, so stopAudioRecord will not
            // call stop on a recorder that failed to start; it only drops the buffers and queues.
            mAudioRecord.release();
            mAudioRecord = null;
            stopAudioRecord();
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Also drops the capture buffers and queues, so it must run only after the capture thread has
     * been joined.
     */
    private void stopAudioRecord() {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }

        mCaptureBuf = null;
        mCaptureBufSize = 0;
        mCaptureBufQueue = null;
        mDspBufferQueue = null;
    }

    /**
     * On failure the encoder is stopped and released here, leaving mAudioEncoder null so that
     * encode does nothing.
     */
    private int startEncode(int ffCodec, int sampleRate, int channels, int format, int bitRate) {
        int result = 0;
        mAudioEncoder = new FFAudioEncoder();
        result = mAudioEncoder.start(ffCodec, sampleRate, channels, format, bitRate);
        if (result < 0) {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }

        return result;
    }

    private void stopEncode() {
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
    }

    private int startDecoder(int ffCodec, int sampleRate, int channels, int format, int bitRate) {
        int result = 0;

        mAudioDecoder = new FFAudioDecoder();
        // Decoded output is requested as 16-bit PCM; the AudioTrack is then opened for whatever
        // format the decoder reports in readAudioData.
        mAudioDecoder.setOutputFormat(0, 0, FFCodec.FORMAT_PCM_S16);
        result = mAudioDecoder.start(ffCodec, sampleRate, channels, format, bitRate);
        if (result < 0) {
            mAudioDecoder.stop();
            mAudioDecoder.release();
            mAudioDecoder = null;
        }

        return result;
    }

    private void stopDecoder() {
        if (mAudioDecoder != null) {
            mAudioDecoder.stop();
            mAudioDecoder.release();
            mAudioDecoder = null;
        }

        mDecodeSampleRate = 0;
        mDecodeChannels = 0;
        mDecodeFormat = 0;
    }

    /**
     * Opens a streaming AudioTrack with its minimum buffer size, plus a one-second play queue. If
     * the stream-type constructor throws, it retries with the attributes-and-format constructor
     * using 16-bit PCM. If that also throws, the buffers are dropped and -1 is returned.
     */
    private int startAudioTrack(int sampleRate, int channels, int format) {
        int result = 0;
        int encoding = getAudioFormat(format);
        int channelConfig = getOutputChannelConfig(channels);
        int bufSize = 0;
        bufSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelConfig,
                encoding
        );

        Log.e("Play", "AudioTrack.getMinBufferSize(" +
                sampleRate + ", " + channelConfig + ", " + encoding + ") = " + bufSize);

        mPlayBufSize = bufSize;
        mPlayBuf = new byte[bufSize];

        // The queue holds one second of output, for example 2*2*16000 = 64000 bytes for 16000 Hz
        // stereo 16-bit.
        bufSize = getBufferSize(1000, sampleRate, channels, encoding);
        mPlayBufferQueue = new ByteQueue(bufSize);

        try {
            mAudioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    encoding,
                    mPlayBufSize,
                    AudioTrack.MODE_STREAM
            );
        } catch (Exception e) {
            final AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);

            final AudioFormat.Builder formatBuilder = new AudioFormat.Builder();
            formatBuilder.setSampleRate(sampleRate);
            formatBuilder.setChannelMask(channelConfig);
            formatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);

            try {
                mAudioTrack = new AudioTrack(
                        attrBuilder.build(),
                        formatBuilder.build(),
                        mPlayBufSize,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE
                );
            } catch (Exception ee) {
                mAudioTrack = null;
                stopAudioTrack();
            }
        }

        if (mAudioTrack == null) {
            result = -1;
        } else {
            // Playback starts at once; samples arrive later from doPlay.
            mAudioTrack.play();
        }

        return result;
    }

    /**
     * All callers run on the read thread, and stopPlay joins the play thread before calling it, so
     * doPlay never sees the queue or the track cleared under it.
     */
    private void stopAudioTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }

        mPlaySampleRate = 0;
        mPlayChannels = 0;
        mPlayFormat = 0;
        mPlayBufSize = 0;
        mPlayBuf = null;
        mPlayBufferQueue = null;
    }

    /**
     * The constructor raises mCapturing before start so that doCapture's loop sees it set; cancel
     * lowers it and waitUntilDone joins. An interrupt during the join ends the wait early.
     */
    private class CaptureThread extends Thread {
        public CaptureThread() {
            mCapturing.set(true);
        }

        @Override
        public void run() {
            doCapture();
        }

        public void cancel() {
            mCapturing.set(false);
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
     * Falls back to 8000 Hz mono 16-bit PCM if any capture setting is missing or cannot be mapped
     * by getAudioFormat. It then opens the recorder, starts the encoder with a codec-specific bit
     * rate, tries to start the DSP and launches the capture thread. A recorder or encoder failure
     * undoes the earlier steps and returns -1.
     */
    private int startCapture() {
        if (mCaptureSampleRate <= 0 || mCaptureChannels <= 0 || mCaptureFormat <= -1
                || getAudioFormat(mCaptureFormat) == -1) {
            mCaptureSampleRate = 8000;
            mCaptureChannels = 1;
            mCaptureFormat = FFCodec.FORMAT_PCM_S16;
        }
        // AudioRecord reads no float into the byte buffers used here: float is captured as 16-bit.
        if (getAudioFormat(mCaptureFormat) == AudioFormat.ENCODING_PCM_FLOAT) {
            mCaptureFormat = FFCodec.FORMAT_PCM_S16;
        }

        if (startAudioRecord(mCaptureSampleRate, mCaptureChannels, mCaptureFormat) < 0) {
            stopAudioRecord();
            return -1;
        }

        if (mCaptureCodec < 0) {
            mCaptureCodec = TMSDK.FORMAT_PCMU;
        }

        int ffCodec = -1;
        int bitRate = 8000;
        // Unknown codec ids fall back to PCMU, and so does mCaptureCodec, which sendAudio reports
        // as the frame format.
        if (mCaptureCodec == TMSDK.FORMAT_PCMU) {
            ffCodec = FFCodec.getCodec("PCMU");
            bitRate = 8000;
        } else if (mCaptureCodec == TMSDK.FORMAT_PCMA) {
            ffCodec = FFCodec.getCodec("PCMA");
            bitRate = 8000;
        } else if (mCaptureCodec == TMSDK.FORMAT_G722) {
            ffCodec = FFCodec.getCodec("G722");
            bitRate = 16000;
        } else if (mCaptureCodec == TMSDK.FORMAT_MP3) {
            ffCodec = FFCodec.getCodec("MP3");
            bitRate = 64000;
        } else {
            ffCodec = FFCodec.getCodec("PCMU");
            mCaptureCodec = TMSDK.FORMAT_PCMU;
        }

        if (startEncode(ffCodec, mCaptureSampleRate, mCaptureChannels, mCaptureFormat, bitRate) < 0) {
            stopEncode();
            stopAudioRecord();
            return -1;
        }

        // The DSP is only tried at 8000 or 16000 Hz, with echo cancellation, gain control and
        // noise suppression on; if it fails to start, capture goes on without it and runDsp passes
        // frames through.
        if (mCaptureSampleRate == 8000 || mCaptureSampleRate == 16000) {
            mWebRtcDsp = new WebRtcDsp();
            mWebRtcDsp.setAEC(1);
            mWebRtcDsp.setAGC(1);
            mWebRtcDsp.setNS(1, 1);
            if (mWebRtcDsp.start(mCaptureSampleRate, 200) < 0) {
                mWebRtcDsp.stop();
                mWebRtcDsp.release();
                mWebRtcDsp = null;
            }
        }

        mCaptureThread = new CaptureThread();
        mCaptureThread.start();

        return 0;
    }

    /**
     * Joins the capture thread before releasing the DSP, encoder and recorder, because doCapture
     * uses all three until its loop exits.
     */
    private void stopCapture() {
        if (mCaptureThread != null) {
            mCaptureThread.cancel();
            mCaptureThread.waitUntilDone();
            mCaptureThread = null;
        }

        if (mWebRtcDsp != null) {
            mWebRtcDsp.stop();
            mWebRtcDsp.release();
            mWebRtcDsp = null;
        }

        stopEncode();

        stopAudioRecord();
    }

    /**
     * Without a DSP the input array itself is returned; with one, the processor's own output array
     * comes back, and its length may differ from len, which is why doCapture rebuffers it.
     */
    private byte[] runDsp(byte[] data, int offset, int len) {
        if (mWebRtcDsp != null) {
            return mWebRtcDsp.run(data, offset, len);
        }

        return data;
    }

    /**
     * Feeds one frame and reads back at most one encoded packet; if the encoder has none ready
     * yet, nothing is sent on this call. Returns len whether or not a packet came out, or 0 when
     * there is no encoder.
     */
    private int encode(byte[] data, int offset, int len) {
        if (mAudioEncoder == null) {
            return 0;
        }

        FFBufferInfo bufferInfo = new FFBufferInfo();
        bufferInfo.offset = offset;
        bufferInfo.len = len;
        bufferInfo.data = data;

        mAudioEncoder.sendBuffer(bufferInfo);

        bufferInfo.clear();
        mAudioEncoder.readBuffer(bufferInfo);
        if (bufferInfo.len > 0) {
            sendAudio(bufferInfo.data, bufferInfo.offset, bufferInfo.len);
        }

        return len;
    }

    /**
     * Wraps an encoded packet in a TMAudioFrame labeled with the capture codec, channels and rate,
     * and gives every packet the same duration value of 20000.
     */
    private int sendAudio(byte[] data, int offset, int len) {
        TMAudioFrame audioFrame = new TMAudioFrame();

        audioFrame.format = mCaptureCodec;
        audioFrame.channels = mCaptureChannels;
        audioFrame.sampleRate = mCaptureSampleRate;
        audioFrame.duration = 20000;

        audioFrame.data = data;
        audioFrame.offset = offset;
        audioFrame.len = len;

        mSDK.sendAudioFrame(audioFrame);

        return 0;
    }

    /**
     * Capture loop in three stages. Each recorder read is volume-adjusted and appended to
     * mCaptureBufQueue. Whole 20 ms frames taken from it go through the DSP into mDspBufferQueue.
     * Whole frames taken from that go to the listener as floats and to the encoder. At 8000 Hz
     * mono 16-bit a frame is 320 bytes, so a 1000-byte read yields three frames and leaves 40
     * bytes queued for the next read.
     */
    private void doCapture() {
        if (mListener != null) {
            mListener.onCaptureStarted(mCaptureSampleRate, mCaptureChannels);
        }

        int frameDuration = 20;
        int frameBufSize = getBufferSize(frameDuration, mCaptureSampleRate, mCaptureChannels, getAudioFormat(mCaptureFormat));
        byte[] framebuf = new byte[frameBufSize];

        while (mCapturing.get()) {
            // A non-positive result, either nothing read or an error code, sleeps 1 ms and retries
            // while mCapturing is set.
            int len = mAudioRecord.read(mCaptureBuf, 0, mCaptureBufSize);
            if (len <= 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            setVolume(mCaptureBuf, 0, len, mCaptureVolume);
            mCaptureBufQueue.write(mCaptureBuf, 0, len);

            while (mCapturing.get()) {
                // A partial frame stays queued until later reads complete it.
                if (mCaptureBufQueue.length() < frameBufSize) {
                    break;
                }

                len = mCaptureBufQueue.read(framebuf, 0, frameBufSize);
                if (len <= 0) {
                    break;
                }

                byte[] result = runDsp(framebuf, 0, len);
                if (result == null || result.length == 0) {
                    break;
                }

                if (result == framebuf) {
                    mDspBufferQueue.write(result, 0, result.length);
                } else {
                    mDspBufferQueue.write(result, 0, result.length);
                }
            }

            while (mCapturing.get()) {
                if (mDspBufferQueue.length() < frameBufSize) {
                    break;
                }

                len = mDspBufferQueue.read(framebuf, 0, frameBufSize);
                if (len <= 0) {
                    break;
                }

                if (mListener != null) {
                    float[] result = FFCodec.normalization(mCaptureFormat, mCaptureChannels, framebuf, 0, len);
                    if (result != null) {
                        mListener.onCaptureData(result, 0, result.length);
                    }
                }

                encode(framebuf, 0, len);
            }
        }

        // Fires on the capture thread after the loop exits, before stopCapture releases anything.
        if (mListener != null) {
            mListener.onCaptureStopped();
        }
    }

    /**
     * Same pattern as CaptureThread, using the mReading flag.
     */
    private class ReadThread extends Thread {
        public ReadThread() {
            mReading.set(true);
        }

        @Override
        public void run() {
            doRead();
        }

        public void cancel() {
            mReading.set(false);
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
     * The read thread starts with no decoder and no player; readAudioData creates both once frames
     * arrive.
     */
    private int startRead() {
        mReadThread = new ReadThread();
        mReadThread.start();

        return 0;
    }

    /**
     * Joining the read thread also ends playback, because doRead calls stopPlay on exit; the
     * decoder is released only after that join.
     */
    private void stopRead() {
        if (mReadThread != null) {
            mReadThread.cancel();
            mReadThread.waitUntilDone();
            mReadThread = null;
        }
        stopDecoder();

        mDecodeSampleRate = 0;
        mDecodeChannels = 0;
        mDecodeFormat = 0;
    }

    /**
     * Pulls one frame from TMSDK, decodes it and queues the PCM for playback. Returns -1 when
     * nothing is usable (no frame, empty data, bad parameters, no decoder or no player), which
     * makes doRead sleep 1 ms. Otherwise it returns 0, including when the decoder has produced no
     * output yet.
     */
    private int readAudioData() {
        TMAudioFrame audioFrame = mSDK.readAudioFrame();
        if (audioFrame == null) {
            return -1;
        }

        if (audioFrame.data == null || audioFrame.len <= 0) {
            return -1;
        }

        int ffCodec = getFFCodec(audioFrame.format);
        int format = audioFrame.format;
        int channels = audioFrame.channels;
        int sampleRate = audioFrame.sampleRate;
        if (sampleRate <= 0 || channels <= 0 || format == -1) {
            return -1;
        }

        // A change in rate, channels or format restarts the decoder. The cached values are set
        // only on success, so after a failed start they no longer match and the next frame
        // retries.
        if (mDecodeSampleRate != sampleRate || mDecodeChannels != channels || mDecodeFormat != format) {
            stopDecoder();
            if (startDecoder(ffCodec, sampleRate, channels, format, 0) < 0) {
                stopDecoder();
            } else {
                mDecodeSampleRate = sampleRate;
                mDecodeChannels = channels;
                mDecodeFormat = format;
            }
        }

        if (mAudioDecoder == null) {
            return -1;
        }

        FFBufferInfo bufferInfo = new FFBufferInfo();
        bufferInfo.data = audioFrame.data;
        bufferInfo.offset = audioFrame.offset;
        bufferInfo.len = audioFrame.len;

        mAudioDecoder.sendBuffer(bufferInfo);

        bufferInfo.clear();
        mAudioDecoder.readBuffer(bufferInfo);
        if (bufferInfo.len <= 0) {
            return 0;
        }

        if (bufferInfo.sampleRate <= 0 || bufferInfo.channels <= 0
                || bufferInfo.format < 0) {
            return 0;
        }

        // The play thread is created on the first decoded buffer and recreated when the decoder's
        // output parameters change, so the AudioTrack matches the queued PCM. The cached play
        // values are set even if startPlay fails; mPlayThread then stays null, and the next buffer
        // tries again.
        if (mPlayThread == null) {
            startPlay(bufferInfo.sampleRate, bufferInfo.channels, bufferInfo.format);

            mPlaySampleRate = bufferInfo.sampleRate;
            mPlayChannels = bufferInfo.channels;
            mPlayFormat = bufferInfo.format;
        } else if (mPlaySampleRate != bufferInfo.sampleRate
                || mPlayChannels != bufferInfo.channels
                || mPlayFormat != bufferInfo.format) {
            stopPlay();
            startPlay(bufferInfo.sampleRate, bufferInfo.channels, bufferInfo.format);

            mPlaySampleRate = bufferInfo.sampleRate;
            mPlayChannels = bufferInfo.channels;
            mPlayFormat = bufferInfo.format;
        }

        if (mPlayThread == null) {
            return -1;
        }

        // Taken so that this write cannot interleave with doPlay's length check and read.
        mPlayLock.lock();
        mPlayBufferQueue.write(bufferInfo.data, bufferInfo.offset, bufferInfo.len);
        mPlayLock.unlock();

        return 0;
    }

    /**
     * Runs until cancelled, then stops playback itself, so the play thread's whole lifetime lies
     * within the read thread's.
     */
    private void doRead() {
        while (mReading.get()) {
            if (readAudioData() < 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        stopPlay();
    }

    /**
     * Same pattern as CaptureThread, using the mPlaying flag.
     */
    private class PlayThread extends Thread {
        public PlayThread() {
            mPlaying.set(true);
        }

        @Override
        public void run() {
            doPlay();
        }

        public void cancel() {
            mPlaying.set(false);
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
     * Called only from the read thread, after any previous play thread has been stopped.
     */
    private int startPlay(int sampleRate, int channels, int format) {
        if (startAudioTrack(sampleRate, channels, format) < 0) {
            stopAudioTrack();
            return -1;
        }

        mPlayThread = new PlayThread();
        mPlayThread.start();

        return 0;
    }

    private void stopPlay() {
        if (mPlayThread != null) {
            mPlayThread.cancel();
            mPlayThread.waitUntilDone();
            mPlayThread = null;
        }

        stopAudioTrack();
    }

    /**
     * Drains the play queue in chunks of exactly mPlayBufSize bytes, the AudioTrack minimum buffer
     * size; a smaller remainder waits for more data. Each chunk is volume-adjusted, given to the
     * DSP's render side, reported to the listener as floats and written to the track.
     */
    private void doPlay() {
        if (mListener != null) {
            mListener.onPlayStarted(mAudioTrack.getSampleRate(), mAudioTrack.getChannelCount());
        }

        while (mPlaying.get()) {
            int len = 0;
            mPlayLock.lock();
            if (mPlayBufferQueue.length() >= mPlayBufSize) {
                len = mPlayBufferQueue.read(mPlayBuf, 0, mPlayBufSize);
            }
            mPlayLock.unlock();

            if (len <= 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            setVolume(mPlayBuf, 0, len, mPlayVolume);

            // The capture-side DSP, started with echo cancellation on, receives the played samples
            // here; it stays valid because stop joins this thread before stopCapture releases it.
            if (mWebRtcDsp != null) {
                mWebRtcDsp.render(mPlayBuf, 0, len);
            }

            if (mListener != null) {
                float[] result = FFCodec.normalization(mPlayFormat, mPlayChannels, mPlayBuf, 0, len);
                if (result != null) {
                    mListener.onPlayData(result, 0, result.length);
                }
            }

            mAudioTrack.write(mPlayBuf, 0, len);
        }

        if (mListener != null) {
            mListener.onPlayStopped();
        }
    }

    /**
     * Volume 100 returns at once; volume 0 zeroes the given range, which is silence for signed PCM
     * such as the 16-bit default.
     */
    private static void setVolume(byte[] data, int offset, int len, int volume) {
        if (volume == 100) {
            return;
        }

        if (volume == 0) {
            Arrays.fill(data, offset, offset + len, (byte)0x00);
            return;
        }
    }

    public void setListener(TMSDKTwoWayAudioListener listener) {
        mListener = listener;
    }

    /**
     * Any channel count other than 1 or 2 is opened as mono.
     */
    private static int getInputChannelConfig(int channels) {
        if (channels == 1) {
            return AudioFormat.CHANNEL_IN_MONO;
        } else if (channels == 2) {
            return AudioFormat.CHANNEL_IN_STEREO;
        }
        return AudioFormat.CHANNEL_IN_MONO;
    }

    /**
     * Any channel count other than 1 or 2 is played as mono.
     */
    private static int getOutputChannelConfig(int channels) {
        if (channels == 1) {
            return (AudioFormat.CHANNEL_OUT_MONO);
        } else if (channels == 2) {
            return (AudioFormat.CHANNEL_OUT_STEREO);
        }
        return (AudioFormat.CHANNEL_OUT_MONO);
    }
}
