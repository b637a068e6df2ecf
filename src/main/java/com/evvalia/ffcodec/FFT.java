/*
 * Wraps a native FFT instance. start creates it from bits and stores the handle, calc passes the
 * input and output arrays with that handle to native code, and stop frees it.
 */
package com.evvalia.ffcodec;

public class FFT
{
    private long mJni = 0;

    static {
        System.loadLibrary("FFCodec");
    }

    /**
     * Always returns 0, whatever initNative produced.
     */
    public int start(int bits)
    {
        mJni = initNative(bits);
        return 0;
    }

    public void stop()
    {
        uninitNative(mJni);
    }

    public int calc(float[] dataIn, int offset, int len, float[] dataOut)
    {
        return calcNative(mJni, dataIn, offset, len, dataOut);
    }

    private native long  initNative(int bits);
    private native void  uninitNative(long jni);
    private native int   calcNative(long jni, float[] dataIn, int offset, int len, float[] dataOut);
}
