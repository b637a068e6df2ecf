/*
 * Plays encoded audio frames: writeAudio decodes each frame with an FFAudioDecoder that asks for
 * signed 16-bit PCM, then hands the decoded bytes to a background PlayThread that feeds an
 * AudioTrack. The decoder is rebuilt whenever a frame's format, channels or sample rate differ
 * from the last ones. The play thread is replaced whenever the decoded output configuration
 * changes. The caller's thread and the play thread share the thread's byte queue, guarded by its
 * lock, and the cancel flag. The thread reports start, each PCM chunk, float samples and stop
 * through the optional callback, and stop() ends playback before releasing the decoder.
 */
package com.evvalia.tmsdk;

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

public class TMAudioPlayer {

    public interface TMAudioPlayerCallback {
        void onPlayStart(int sampleRate, int channels);
        void onPlayPcm(byte[] buf, int offset, int len);
        void onPlayData(float[] buf, int offset, int len);
        void onPlayStop();
    };

    /**
     * Owns one AudioTrack for a single output configuration; the caller appends PCM with writeData
     * while run drains the queue in chunks the size of the AudioTrack buffer.
     */
    private static class PlayThread extends Thread {
        /**
         * Weak so the thread does not keep the player reachable; run reads the player's callback
         * through it.
         */
        private WeakReference<TMAudioPlayer> mPlayerRef = null;
        /**
         * Guards mPlayQueue and the track set-up and tear-down that create or null it.
         */
        private ReentrantLock mLock = new ReentrantLock();
        private AtomicBoolean mCancel = new AtomicBoolean(false);

        private int mPlaySampleRate = 0;
        private int mPlayChannels = 0;
        private int mPlayFormat = 0;
        private int mPlayBufSize = 0;
        private byte[] mPlayBuf = null;
        private ByteArray mPlayQueue = null;
        private AudioTrack mAudioTrack = null;

        public PlayThread(TMAudioPlayer player, int sampleRate, int channels, int format) {
            mPlayerRef = new WeakReference<>(player);
            mPlaySampleRate = sampleRate;
            mPlayChannels = channels;
            mPlayFormat = format;
            // Created here rather than in run, so data written before the thread starts is kept.
            mPlayQueue = new ByteArray();
            mCancel.set(false);
        }

        public int startPlay(int sampleRate, int channels, int format) {
            int audioFormat = format2audioFormat(format);
            int channelConfig = channels > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            // The minimum buffer size also becomes the chunk size for every queue read and track
            // write.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            Log.e("Listen", "AudioTrack.getMinBufferSize("+
                    sampleRate + ", " + channelConfig + ", " + audioFormat + ") = " + bufferSize);

            mPlayBufSize = bufferSize;
            mPlayBuf = new byte[bufferSize];

            try {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
            } catch (Exception e) {
                // Fall back to the attributes-based constructor
                AudioAttributes.Builder attrsBuilder = new AudioAttributes.Builder();
                attrsBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);

                AudioFormat.Builder formatBuilder = new AudioFormat.Builder();
                formatBuilder.setSampleRate(sampleRate);
                formatBuilder.setChannelMask(channelConfig);
                formatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);

                try {
                    mAudioTrack = new AudioTrack(attrsBuilder.build(), formatBuilder.build(), bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                } catch (Exception e2) {
                    mAudioTrack = null;
                }
            }
            // Returns -1 only when both constructors threw; otherwise the track is started before
            // any data is written.
            if (mAudioTrack == null) {
                return -1;
            }
            mAudioTrack.play();
            return 0;
        }

        /**
         * Zeroes the configuration so match() fails against this thread afterwards; run calls this
         * while holding mLock.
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
         * Data written before startPlay is queued for it; after stopPlay it is dropped because the
         * queue is null then.
         */
        public void writeData(byte[] buf, int offset, int len) {
            mLock.lock();
            if (mPlayQueue != null) {
                mPlayQueue.appendData(buf, offset, len);
            }
            mLock.unlock();
        }

        /**
         * Used by the player to decide whether decoded output can go to this thread or needs a new
         * one.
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

        @Override
        public void run() {
            TMAudioPlayer player = mPlayerRef.get();
            mLock.lock();
            // Run under the lock so writeData cannot append while the track is being created.
            int ret = startPlay(mPlaySampleRate, mPlayChannels, mPlayFormat);
            // On failure the thread exits without calling onPlayStart or onPlayStop.
            if (ret < 0) {
                stopPlay();
                mLock.unlock();
                return;
            }
            mLock.unlock();

            if (player.mCallback != null) {
                player.mCallback.onPlayStart(mPlaySampleRate, mPlayChannels);
            }

            int prebuffer = mPlayBufSize * 4;
            while (!isCancelled()) {
                // Wait until enough data is buffered before draining the queue
                mLock.lock();
                // Pre-buffers four AudioTrack buffers before playing, e.g. a 3528-byte minimum
                // waits for 14112 queued bytes at first; after that one buffer is enough.
                if (mPlayQueue.length() < prebuffer) {
                    mLock.unlock();
                    try {
                        // Polls every millisecond while the queue is short, checking cancellation
                        // each time so stop() is not held up.
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                mLock.unlock();
                prebuffer = mPlayBufSize;

                int len = 0;
                Log.e("Listen", "Loop");
                while (!isCancelled()) {
                    mLock.lock();
                    // Only whole buffers are read; a remainder waits in the outer loop for one
                    // whole buffer.
                    if (mPlayQueue.length() >= mPlayBufSize) {
                        len = mPlayQueue.readData(mPlayBuf, 0, mPlayBufSize);
                    } else {
                        len = 0;
                    }
                    mLock.unlock();

                    // A read of zero or less ends this inner loop and returns to waiting for one
                    // buffer.
                    if (len <= 0) {
                        break;
                    }

                    if (player.mCallback != null) {
                        // The callback sees the raw PCM chunk and then, when FFCodec.normalization
                        // returns an array, its float form; both run on this thread before the
                        // chunk is written.
                        player.mCallback.onPlayPcm(mPlayBuf, 0, mPlayBufSize);
                        float[] dbuf = FFCodec.normalization(mPlayFormat, mPlayChannels, mPlayBuf, 0, mPlayBufSize);
                        if (dbuf != null) {
                            player.mCallback.onPlayData(dbuf, 0, dbuf.length);
                        }
                    }

                    // A stream-mode write blocks until the track accepts the bytes, which paces
                    // this loop at the playback rate.
                    mAudioTrack.write(mPlayBuf, 0, len);
                }
            }

            // Reached only after cancellation, so onPlayStop follows every successful onPlayStart.
            if (player.mCallback != null) {
                player.mCallback.onPlayStop();
            }

            // Torn down under the lock so a concurrent writeData sees either the live queue or
            // null.
            mLock.lock();
            stopPlay();
            mLock.unlock();
        }

        public boolean isCancelled() {
            return mCancel.get();
        }

        /**
         * Only raises the flag; both loops notice it at their next check, and waitUntilDone joins
         * the thread.
         */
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

    private FFAudioDecoder mDecoder = null;
    private PlayThread mPlayThread = null;

    private int mDecodeSampleRate = 0;
    private int mDecodeChannels = 0;
    private int mDecodeFormat = 0;
    private TMAudioPlayerCallback mCallback = null;

    /**
     * No set-up is needed here: writeAudio creates the decoder and play thread when the first
     * usable frame arrives.
     */
    public int start() {
        return 0;
    }

    /**
     * Playback stops first, joining the thread, and then the decoder is released.
     */
    public void stop() {
        stopPlay();
        stopDecoder();
    }

    /**
     * Returns 0 for empty frames, when no PCM came out, and after queueing decoded data; returns
     * -1 for an invalid header or when no decoder could be started.
     */
    public int writeAudio(TMAudioFrame frame) {
        if (frame.data == null || frame.len <= 0) {
            return 0;
        }

        int format = frame.format;
        int channels = frame.channels;
        int sampleRate = frame.sampleRate;

        if (sampleRate <= 0 || channels <= 0 || format == -1) {
            return -1;
        }

        // The recorded configuration is zeroed by stopDecoder, and the sample rate must be
        // positive here, so the first frame, and the next one after a failed start, always start a
        // decoder.
        if (mDecodeSampleRate != sampleRate || mDecodeChannels != channels || mDecodeFormat != format) {
            stopDecoder();
            int ffcodec = format2FFCodec(format);
            int ret = startDecoder(ffcodec, sampleRate, channels, format, 0);
            if (ret < 0) {
                // Already released by startDecoder on failure; this call also resets the recorded
                // configuration.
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

        // One buffer is sent and at most one decoded buffer is read back per frame.
        FFBufferInfo info = new FFBufferInfo();
        info.data = frame.data;
        info.offset = frame.offset;
        info.len = frame.len;
        mDecoder.sendBuffer(info);

        info.clear();
        mDecoder.readBuffer(info);
        if (info.len <= 0) {
            return 0;
        }

        // Output without a usable sample rate, channel count or format is skipped rather than
        // played.
        if (!(info.sampleRate > 0 && info.channels > 0 && info.format >= 0)) {
            return 0;
        }

        // Restart playback when the decoded output format changes
        if (mPlayThread == null) {
            startPlay(info.sampleRate, info.channels, info.format);
        } else if (!mPlayThread.match(info.sampleRate, info.channels, info.format)) {
            // Joins the old thread before starting a new one; bytes still in its queue are
            // discarded with it.
            stopPlay();
            startPlay(info.sampleRate, info.channels, info.format);
        }

        if (mPlayThread == null) {
            return 0;
        }

        // Only the queue append happens on this thread; the AudioTrack write happens later on the
        // play thread.
        mPlayThread.writeData(info.data, info.offset, info.len);
        return 0;
    }

    private int startDecoder(int ffcodec, int sampleRate, int channels, int format, int bitRate) {
        mDecoder = new FFAudioDecoder();
        // Requests signed 16-bit PCM output whatever the input codec.
        mDecoder.setOutputFormat(0, 0, FFCodec.FORMAT_PCM_S16);
        int ret = mDecoder.start(ffcodec, sampleRate, channels, format, bitRate);
        // On failure the decoder is stopped and released here, leaving mDecoder null.
        if (ret < 0) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }
        return ret;
    }

    private void stopDecoder() {
        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }

        // Zeroing these forces the next writeAudio to start a fresh decoder.
        mDecodeSampleRate = 0;
        mDecodeChannels = 0;
        mDecodeFormat = 0;
    }

    private int startPlay(int sampleRate, int channels, int format) {
        mPlayThread = new PlayThread(this, sampleRate, channels, format);
        mPlayThread.start();
        return 0;
    }

    private void stopPlay() {
        if (mPlayThread != null) {
            mPlayThread.cancel();
            mPlayThread.waitUntilDone();
            mPlayThread = null;
        }
    }

    /**
     * Maps TMSDK format ids to FFCodec codec ids by name; any other id yields -1.
     */
    private int format2FFCodec(int format) {
        if (format == TMSDK.FORMAT_PCMU) {
            return FFCodec.getCodec("PCMU");
        } else if (format == TMSDK.FORMAT_PCMA) {
            return FFCodec.getCodec("PCMA");
        } else if (format == TMSDK.FORMAT_G722) {
            return FFCodec.getCodec("G722");
        } else if (format == TMSDK.FORMAT_MP3) {
            return FFCodec.getCodec("MP3");
        } else if (format == TMSDK.FORMAT_L16_MONO) {
            return FFCodec.getCodec("L16 Mono");
        } else if (format == TMSDK.FORMAT_L16_STEREO) {
            return FFCodec.getCodec("L16 Stereo");
        }
        return -1;
    }

    // Maps the decoder's sample format to an AudioTrack encoding
    private static int format2audioFormat(int format) {
        // Packed and planar layouts share one encoding, and double samples map to the float
        // encoding. 32-bit integer PCM is mapped only on API level S or later, and unmapped
        // formats yield -1.
        if (format == FFCodec.FORMAT_PCM_U8 || format == FFCodec.FORMAT_PCM_U8P) {
            return AudioFormat.ENCODING_PCM_8BIT;
        } else if (format == FFCodec.FORMAT_PCM_S16 || format == FFCodec.FORMAT_PCM_S16P) {
            return AudioFormat.ENCODING_PCM_16BIT;
        } else if (format == FFCodec.FORMAT_PCM_S32 || format == FFCodec.FORMAT_PCM_S32P) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return AudioFormat.ENCODING_PCM_32BIT;
            } else {
                return -1;
            }
        } else if (format == FFCodec.FORMAT_PCM_FLT || format == FFCodec.FORMAT_PCM_FLTP || format == FFCodec.FORMAT_PCM_DBL || format == FFCodec.FORMAT_PCM_DBLP) {
            return AudioFormat.ENCODING_PCM_FLOAT;
        } else {
            return -1;
        }
    }

    /**
     * Read by the play thread for every event; null turns notifications off.
     */
    public void setCallback(TMAudioPlayerCallback callback) {
        mCallback = callback;
    }
}
