/*
 * Handle-based wrapper like the decoder, but for a native audio encoder. The constructor obtains
 * the handle, and start passes codec, rate, channels, sample format and bit rate. sendBuffer and
 * readBuffer hand FFBufferInfo objects to native code, and release frees the handle once.
 */
package com.evvalia.ffcodec;

public class FFAudioEncoder
{
    private long mJni = 0;
    
    public FFAudioEncoder()
    {
        mJni = initNative();
    }

    public void release()
    {
        if (mJni != 0)
        {
            uninitNative(mJni);
            // Zeroed so that later release calls do nothing.
            mJni = 0;
        }
    }

    public int start(int codec, int sampleRate, int channels, int format, int bitRate)
    {
        return startNative(mJni, codec, sampleRate, channels, format, bitRate);
    }

    public void stop()
    {
        stopNative(mJni);
    }

    public int sendBuffer(FFBufferInfo buffer)
    {
        return sendBufferNative(mJni, buffer);
    }

    public int readBuffer(FFBufferInfo buffer)
    {
        return readBufferNative(mJni, buffer);
    }

    private native long initNative();
    private native void uninitNative(long jni);
    private native int startNative(long jni, int codec, int sampleRate, int channels, int format, int bitRate);
    private native void stopNative(long jni);
    private native int sendBufferNative(long jni, FFBufferInfo buffer);
    private native int readBufferNative(long jni, FFBufferInfo buffer);
    
    static 
    {
        System.loadLibrary("FFCodec");
    }
}
