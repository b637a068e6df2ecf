/*
 * Pulls encoded audio frames from the SDK on a listen thread and decodes them into PCM with an
 * FFCodec audio decoder. It plays that PCM through an AudioTrack on a separate play thread. The
 * listen thread calls readAudioData in a loop, which restarts the decoder whenever a frame's
 * sample rate, channel count or format differs from the cached mDecode values. It restarts the
 * play thread whenever the decoded output layout changes. The threads share a byte queue guarded
 * by the play thread's lock, and two AtomicBoolean flags end their loops. Callers pair start with
 * stop, and stop joins the listen thread, which shuts down playback and the decoder before
 * exiting.
 */
package com.evvalia.tmsdk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.evvalia.ffcodec.FFAudioDecoder;
import com.evvalia.ffcodec.FFBufferInfo;
import com.evvalia.ffcodec.FFCodec;
import com.evvalia.utils.ByteArray;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class TMSDKListen {

    private Context mContext;
    private TMSDK mSDK = null;

    /**
     * The listen loop runs while this is true. The play thread's inner write loop also stops
     * draining once it goes false.
     */
    private AtomicBoolean mListening = new AtomicBoolean(false);
    /**
     * Lives on this object, so it is shared by every play thread created. It is set true in a play
     * thread's constructor and false by its cancel.
     */
    private AtomicBoolean mPlaying = new AtomicBoolean(false);
    /**
     * These are the parameters of the frames the current decoder was started for. Because
     * readAudioData rejects a sample rate of zero, the first accepted frame after a reset always
     * differs from them and starts a decoder.
     */
    private int mDecodeSampleRate = 0;
    private int mDecodeChannels = 0;
    private int mDecodeFormat = 0;
    private FFAudioDecoder mDecoder = null;

    private TMSDKListenPlayThread mPlayThread = null;

    private TMSDKListenThread mThread = null;

    private TMSDKListenCallback mCallback = null;

    public TMSDKListen(Context context, TMSDK sdk) {
        mContext = context;
        mSDK = sdk;
    }

    /**
     * Sets the flag before the thread starts, so the loop in run does not see false and exit at
     * once. It always returns 0.
     */
    public int start() {
        mListening.set(true);

        mThread = new TMSDKListenThread(this);
        mThread.start();

        return 0;
    }

    /**
     * Clears the listening flag, then blocks until the listen thread has finished stopListen. As a
     * result, playback and the decoder are released by the time this returns.
     */
    public void stop() {
        if (mThread != null) {
            mThread.cancel();
            mThread.waitUntilDone();
            mThread = null;
        }
    }

    /**
     * Runs on the listen thread before its loop, so the first frame read starts a fresh decoder.
     */
    private int startListen() {
        mDecodeSampleRate = 0;
        mDecodeChannels = 0;
        mDecodeFormat = 0;
        return 0;
    }

    /**
     * The play thread is cancelled and joined first, then the decoder is released.
     */
    private void stopListen() {
        stopPlay();
        stopDecoder();
    }

    /**
     * Returns the decoder's start result. On a negative result the decoder is stopped, released
     * and cleared, and with mDecoder null readAudioData returns -1 for that frame.
     */
    private int startDecoder(int ffcodec, int sampleRate, int channels, int format, int bitrate) {
        mDecoder = new FFAudioDecoder();
        // decode to 16-bit PCM
        mDecoder.setOutputFormat(0, 0, FFCodec.FORMAT_PCM_S16);
        int ret = mDecoder.start(ffcodec, sampleRate, channels, format, bitrate);
        if (ret < 0) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }
        return ret;
    }

    /**
     * Also zeroes the cached parameters, so after a failure the next frame tries to start a
     * decoder again.
     */
    private void stopDecoder() {
        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }
        mDecodeSampleRate = 0;
        mDecodeChannels = 0;
        mDecodeFormat = 0;
    }

    /**
     * The new thread opens its AudioTrack itself in run, and this returns 0 without waiting for
     * that.
     */
    private int startPlay(int sampleRate, int channels, int format) {
        mPlayThread = new TMSDKListenPlayThread(this, sampleRate, channels, format);
        mPlayThread.start();
        return 0;
    }

    /**
     * Clears mPlaying and then joins. By the time it returns, the thread's stopPlay and
     * onListenStop have run.
     */
    private void stopPlay() {
        if (mPlayThread != null) {
            mPlayThread.cancel();
            mPlayThread.waitUntilDone();
            mPlayThread = null;
        }
    }

    /**
     * Maps an SDK audio format constant to the id FFCodec gives for a codec name. Any other
     * constant yields -1, which is passed on unchanged to the decoder's start.
     */
    private int tutk2FFCodec(int codec) {
        if (codec == TMSDK.FORMAT_PCMU) {
            return FFCodec.getCodec("PCMU");
        } else if (codec == TMSDK.FORMAT_PCMA) {
            return FFCodec.getCodec("PCMA");
        } else if (codec == TMSDK.FORMAT_G722) {
            return FFCodec.getCodec("G722");
        } else if (codec == TMSDK.FORMAT_MP3) {
            return FFCodec.getCodec("MP3");
        } else if (codec == TMSDK.FORMAT_L16_MONO) {
            return FFCodec.getCodec("L16 Mono");
        } else if (codec == TMSDK.FORMAT_L16_STEREO) {
            return FFCodec.getCodec("L16 Stereo");
        }
        return -1;
    }

    /**
     * Maps an FFCodec sample format, planar or packed, to an AudioTrack encoding. 32-bit integer
     * is mapped only on API level S and later. On older versions, and for any format not listed,
     * it returns -1.
     */
    private static int format2audioFormat(int format) {
        if (format == FFCodec.FORMAT_PCM_U8 ||
                format == FFCodec.FORMAT_PCM_U8P
        ) {
            return AudioFormat.ENCODING_PCM_8BIT;
        } else if (format == FFCodec.FORMAT_PCM_S16 ||
                format == FFCodec.FORMAT_PCM_S16P
        ) {
            return AudioFormat.ENCODING_PCM_16BIT;
        } else if (format == FFCodec.FORMAT_PCM_S32 ||
                format == FFCodec.FORMAT_PCM_S32P
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return AudioFormat.ENCODING_PCM_32BIT;
            }
        } else if (format == FFCodec.FORMAT_PCM_FLT ||
                format == FFCodec.FORMAT_PCM_FLTP ||
                format == FFCodec.FORMAT_PCM_DBL ||
                format == FFCodec.FORMAT_PCM_DBLP
        ) {
            return AudioFormat.ENCODING_PCM_FLOAT;
        }
        return -1;
    }

    /**
     * Handles one frame per call and is called back to back by the listen thread. It returns 0
     * when there is no frame, no usable output or the PCM was queued. It returns -1 for a frame
     * with invalid parameters or when no decoder could be started.
     */
    private int readAudioData() {
        TMAudioFrame frame = mSDK.readAudioFrame();
        if (frame == null) {
            return 0;
        }

        if (frame.data == null || frame.len <= 0) {
            return 0;
        }

        int format = frame.format;
        int channels = frame.channels;
        int sampleRate = frame.sampleRate;

        // Only format -1 is rejected here. Other unknown formats reach tutk2FFCodec and yield
        // codec -1.
        if (sampleRate <= 0 || channels <= 0 || format == -1) {
            return -1;
        }

        // Any change in frame parameters tears down the decoder and starts a new one. For example,
        // a stream switching from 8000 Hz to 16000 Hz restarts the decoder on its first 16000 Hz
        // frame.
        if (mDecodeSampleRate != sampleRate ||
                mDecodeChannels != channels ||
                mDecodeFormat != format
        ) {
            stopDecoder();
            int ret = startDecoder(tutk2FFCodec(format), sampleRate, channels, format, 0);
            // The extra stopDecoder keeps the cache zeroed, so the next frame counts as changed
            // and retries the start.
            if (ret < 0) {
                stopDecoder();
            } else {
                mDecodeSampleRate = sampleRate;
                mDecodeChannels = channels;
                mDecodeFormat = format;
            }
        }

        if (mDecoder == null) {
            return -1;
        }

        // One buffer object carries the input and then, after clear, receives the output.
        FFBufferInfo bufInfo = new FFBufferInfo();

        bufInfo.data = frame.data;
        bufInfo.offset = frame.offset;
        bufInfo.len = frame.len;
        mDecoder.sendBuffer(bufInfo);

        bufInfo.clear();
        // Only one output read is made per frame sent.
        mDecoder.readBuffer(bufInfo);
        if (bufInfo.len <= 0) {
            return 0;
        }

        // Output without a valid sample rate, channel count or format is skipped rather than
        // played.
        if (bufInfo.sampleRate <= 0 ||
                bufInfo.channels <= 0 ||
                bufInfo.format < 0
        ) {
            return 0;
        }

        // The play thread is keyed to the decoder's output layout, not the input one. A codec
        // change that keeps the same PCM layout therefore keeps the same play thread and
        // AudioTrack.
        if (mPlayThread == null) {
            startPlay(bufInfo.sampleRate, bufInfo.channels, bufInfo.format);
        } else {
            if (!mPlayThread.match(bufInfo.sampleRate, bufInfo.channels, bufInfo.format)) {
                stopPlay();
                startPlay(bufInfo.sampleRate, bufInfo.channels, bufInfo.format);
            }
        }

        if (mPlayThread == null) {
            return 0;
        }

        // Queues the PCM for the play thread; the AudioTrack write happens on that thread.
        mPlayThread.writeData(bufInfo.data, bufInfo.offset, bufInfo.len);

        return 0;
    }

    /**
     * Runs the listen loop while holding the owner only through a weak reference.
     */
    private static class TMSDKListenThread extends Thread {
        private WeakReference<TMSDKListen> mListenRef = null;

        public TMSDKListenThread(TMSDKListen listen) {
            mListenRef = new WeakReference<>(listen);
        }

        /**
         * startListen, the read loop and stopListen all run on this thread, so decoder and
         * play-thread setup stay off the caller's thread.
         */
        public void run() {
            TMSDKListen listen = mListenRef.get();
            listen.startListen();
            while (listen.mListening.get()) {
                listen.readAudioData();
            }
            listen.stopListen();
        }

        public void cancel() {
            TMSDKListen listen = mListenRef.get();
            if (listen != null) {
                listen.mListening.set(false);
            }
        }

        /**
         * An interrupt during the join is printed and ends the wait early.
         */
        void waitUntilDone() {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Owns the AudioTrack and a byte queue. readAudioData appends PCM through writeData, and run
     * drains the queue into the track in chunks of the track's minimum buffer size. mLock guards
     * the queue and the track's setup and teardown.
     */
    private static class TMSDKListenPlayThread extends Thread {
        private WeakReference<TMSDKListen> mListenRef = null;

        private ReentrantLock mLock = new ReentrantLock();
        private int mPlaySampleRate = 0;
        private int mPlayChannels = 0;
        private int mPlayFormat = 0;
        private int mPlayBufSize = 0;
        private byte[] mPlayBuf = null;
        private ByteArray mPlayQueue = null;

        private AudioTrack mAudioTrack = null;

        public TMSDKListenPlayThread(TMSDKListen listen, int sampleRate, int channels, int format) {
            mListenRef = new WeakReference<>(listen);
            mPlaySampleRate = sampleRate;
            mPlayChannels = channels;
            mPlayFormat = format;
            mPlayQueue = new ByteArray();
            // Marks playing before the thread starts, so run's outer loop does not exit on its
            // first check.
            listen.mPlaying.set(true);
        }

        /**
         * Opens a streaming AudioTrack on the music stream, sized to the platform minimum buffer.
         * It also allocates a scratch buffer of that size, which run uses for each write. If the
         * legacy constructor throws, it retries with the builder constructor using 16-bit
         * encoding. It returns -1 when both attempts fail.
         */
        public int startPlay(int sampleRate, int channels, int format) {
            int audioFormat = format2audioFormat(format);
            int channelConfig;

            // Any channel count above one is played as stereo.
            if (channels > 1) {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            } else {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            }

            int minBufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

            Log.e("Listen", "AudioTrack.getMinBufferSize(" + sampleRate + ", " + channelConfig + ", " + audioFormat + ") = " + minBufSize);

            mPlayBufSize = minBufSize;
            mPlayBuf = new byte[minBufSize];

            try {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRate, channelConfig, audioFormat,
                        minBufSize, AudioTrack.MODE_STREAM
                );
            } catch (Exception e) {
                AudioAttributes.Builder audioAttributeBuilder = new AudioAttributes.Builder();
                audioAttributeBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder();
                audioFormatBuilder.setSampleRate(sampleRate);
                audioFormatBuilder.setChannelMask(channelConfig);
                audioFormatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
                try {
                    mAudioTrack = new AudioTrack(
                            audioAttributeBuilder.build(),
                            audioFormatBuilder.build(),
                            minBufSize,
                            AudioTrack.MODE_STREAM,
                            AudioManager.AUDIO_SESSION_ID_GENERATE
                    );
                } catch (Exception e2) {
                    mAudioTrack = null;
                }
            }

            if (mAudioTrack == null) {
                return -1;
            }

            mAudioTrack.play();

            return 0;
        }

        /**
         * Releases the track and zeroes the parameters. Nulling the queue makes later writeData
         * calls drop their data.
         */
        public void stopPlay() {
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

            mPlayQueue = null;
        }

        /**
         * Appends under the lock, so run never reads a half-appended queue. When a callback is
         * set, it also passes values computed by FFCodec.normalization to onListenWave on the
         * calling thread, which is the listen thread.
         */
        public void writeData(byte[] data, int offset, int length) {
            mLock.lock();
            if (mPlayQueue != null) {
                mPlayQueue.appendData(data, offset, length);

                TMSDKListen listen = mListenRef.get();
                if (listen.mCallback != null) {
                    float[] volumes = FFCodec.normalization(mPlayFormat, mPlayChannels, data, offset, length);
                    listen.mCallback.onListenWave(volumes, 0, volumes.length);
                }
            }
            mLock.unlock();
        }

        /**
         * Returns true only when all three parameters equal the ones this thread plays. After
         * stopPlay they are zero, so a matching call no longer succeeds.
         */
        public boolean match(int sampleRate, int channels, int format) {
            return mPlaySampleRate == sampleRate && mPlayChannels == channels && mPlayFormat == format;
        }

        public int getSampleRate() {
            return mPlaySampleRate;
        }

        public int getChannels() {
            return mPlayChannels;
        }

        public int getFormat() {
            return mPlayFormat;
        }

        /**
         * If the track cannot be opened, the thread ends without calling either callback.
         * Otherwise it waits for the prebuffer, writes full chunks until less than one chunk is
         * queued, and then goes back to waiting.
         */
        public void run() {
            TMSDKListen listen = mListenRef.get();

            mLock.lock();
            if (startPlay(mPlaySampleRate, mPlayChannels, mPlayFormat) < 0) {
                stopPlay();
                mLock.unlock();
                return;
            }
            mLock.unlock();

            if (listen.mCallback != null) {
                listen.mCallback.onListenStart(mPlaySampleRate, mPlayChannels);
            }

            // Waits until four track buffers are queued before the first write, then for one. For
            // example, a 3840-byte minimum needs 15360 bytes queued at first.
            int prebuffer = mPlayBufSize * 4;
            while (listen.mPlaying.get()) {
                mLock.lock();
                if (mPlayQueue.length() < prebuffer) {
                    mLock.unlock();
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                mLock.unlock();
                // After the first fill, only one chunk needs to be queued before writing resumes.
                prebuffer = mPlayBufSize;

                Log.e("Listen", "Loop");
                // Writes only whole mPlayBufSize chunks, leaving any remainder queued for the next
                // pass. In stream mode AudioTrack.write blocks until there is room, which paces
                // this loop.
                while (listen.mListening.get()) {
                    int writeLen = 0;
                    mLock.lock();
                    if (mPlayQueue.length() >= mPlayBufSize) {
                        writeLen = mPlayQueue.readData(mPlayBuf, 0, mPlayBufSize);
                    }
                    mLock.unlock();
                    if (writeLen <= 0) {
                        break;
                    }
                    mAudioTrack.write(mPlayBuf, 0, writeLen);
                }
            }

            // Reached only after onListenStart was called, since a failed track start returns
            // earlier.
            if (listen.mCallback != null) {
                listen.mCallback.onListenStop();
            }

            mLock.lock();
            stopPlay();
            mLock.unlock();
        }

        public void cancel() {
            TMSDKListen listen = mListenRef.get();
            if (listen != null) {
                listen.mPlaying.set(false);
            }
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
     * The callback is read from both threads without locking.
     */
    public void setCallback(TMSDKListenCallback callback) {
        mCallback = callback;
    }

    /**
     * onListenStart and onListenStop are called from the play thread, and onListenWave from the
     * listen thread.
     */
    public interface TMSDKListenCallback {
        void onListenStart(int samplerate, int channels);
        void onListenStop();
        void onListenWave(float[] data, int offset, int length);
    }
}
