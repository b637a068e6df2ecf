/*
 * Wraps a native audio decoder instance that is held as an opaque handle in mJni, created by the
 * constructor and freed by release. Callers set the output format and start the decoder, push
 * encoded data with sendBuffer and pull results with readBuffer. Each of these calls forwards the
 * handle and its arguments to a native method of the FFCodec library and returns its status
 * unchanged.
 */
package com.evvalia.ffcodec;

public class FFAudioDecoder
{
    /**
     * Handle returned by initNative; it is 0 after release, and the forwarding methods then pass 0
     * to native code.
     */
    private long mJni = 0;
    
    public FFAudioDecoder()
    {
        mJni = initNative();
    }

    public void release()
    {
        if (mJni != 0)
        {
            uninitNative(mJni);
            // Cleared so that a repeated release skips uninitNative instead of freeing the same
            // handle twice.
            mJni = 0;
        }
    }

    public void setOutputFormat(int outSampleRate, int outChannels, int outFormat)
    {
        setOutputFormatNative(mJni, outSampleRate, outChannels, outFormat);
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
    private native void setOutputFormatNative(long jni, int outSampleRate, int outChannels, int outFormat);
    
    static 
    {
        System.loadLibrary("FFCodec");
    }
}
