package com.evvalia.ffcodec;

/**
 * start() creates the native FFT state. stop() frees it but leaves mJni set, so calling stop()
 * twice, or calc() after stop(), reuses a freed handle.
 */
public class FFT
{
    private long mJni = 0;

    static {
        System.loadLibrary("FFCodec");
    }

    /**
     * Always returns 0, whatever initNative produced. Calling start() again without stop()
     * overwrites the previous handle without freeing it.
     */
    public int start(int fftSize)
    {
        mJni = initNative(fftSize);
        return 0;
    }

    public void stop()
    {
        uninitNative(mJni);
    }

    public int calc(float[] dataIn, int inLen, int intervalLen, float[] dataOut)
    {
        return calcNative(mJni, dataIn, inLen, intervalLen, dataOut);
    }

    private native long  initNative(int fftSize);
    private native void  uninitNative(long jni);
    private native int   calcNative(long jni, float[] dataIn, int inLen, int intervalLen, float[] dataOut);
}
