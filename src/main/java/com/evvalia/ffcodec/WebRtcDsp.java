/*
 * Wraps a native audio processing instance whose handle lives in mJni. setAEC, setAGC and setNS
 * pass flags and a mode, and start takes the sample rate and delay. render forwards data, and run
 * returns a byte array from native code. release frees the handle once, and finalize calls it as a
 * fallback when the object is collected.
 */
package com.evvalia.ffcodec;

public class WebRtcDsp 
{
	private long mJni = 0;

	public WebRtcDsp()
	{
		mJni = initNative();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		release();
	}

	public void release()
	{
		if (mJni != 0)
		{
			uninitNative(mJni);
			// Zeroing makes release idempotent, so finalize after an explicit release does
			// nothing.
			mJni = 0;
		}
	}

	public void setAEC(int open)
	{
		setAECNative(mJni, open);
	}

	public void setAGC(int open)
	{
		setAGCNative(mJni, open);
	}

	public void setNS(int open, int mode)
	{
		setNSNative(mJni, open, mode);
	}

	public int start(int sampleRate, int delayMs)
	{
		return startNative(mJni, sampleRate, delayMs);
	}

	public void stop()
	{
		stopNative(mJni);
	}

	public boolean isStarted()
	{
		return isStartedNative(mJni);
	}

	public void render(byte[] data, int offset, int len)
	{
		renderNative(mJni, data, offset, len);
	}

	public byte[] run(byte[] data, int offset, int len)
	{
		return runNative(mJni, data, offset, len);
	}

	private native long   initNative();
	private native void   uninitNative(long jni);
	private native void   setAECNative(long jni, int open);
	private native void   setAGCNative(long jni, int open);
	private native void   setNSNative(long jni, int open, int mode);
	private native int    startNative(long jni, int sampleRate, int delayMs);
	private native void   stopNative(long jni);
	private native boolean isStartedNative(long jni);
	private native void   renderNative(long jni, byte[] data, int offset, int len);
	private native byte[] runNative(long jni, byte[] data, int offset, int len);

	static
	{
		System.loadLibrary("FFCodec");
	}
}
