/*
 * Holds the sample-format codes shared with the native library and static helpers that turn raw
 * PCM bytes into float samples. The toXArray helpers view a byte range in native byte order as a
 * typed array. normalization picks one of them by format, keeps every channels-th sample starting
 * at the first, and maps it through a normalizeX method. getFormatBytes gives the per-sample byte
 * size for packed formats.
 */
package com.evvalia.ffcodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public class FFCodec 
{
	/**
	 * The codes are plain ints shared with native code; FLTP and DBLP are 8 and 9, while S64 and
	 * S64P take 10 and 11.
	 */
	public static final int FORMAT_PCM_U8  	= 0;
	public static final int FORMAT_PCM_S16 	= 1;
	public static final int FORMAT_PCM_S32 	= 2;
	public static final int FORMAT_PCM_FLT 	= 3;
	public static final int FORMAT_PCM_DBL 	= 4;

	public static final int FORMAT_PCM_U8P   = 5; /**< unsigned 8 bits, planar */
	public static final int FORMAT_PCM_S16P  = 6; /**< signed 16 bits, planar */
	public static final int FORMAT_PCM_S32P  = 7; /**< signed 32 bits, planar */
	public static final int FORMAT_PCM_S64   = 10; /**< signed 64 bits */
	public static final int FORMAT_PCM_S64P  = 11; /**< signed 64 bits, planar */
	public static final int FORMAT_PCM_FLTP  = 8; /**< float, planar */
	public static final int FORMAT_PCM_DBLP  = 9; /**< double, planar */
	

	public static native int getCodec(String codecName);
	public static native void init();
	public static native void uninit();

	/**
	 * Views len bytes from offset as 16-bit values in the platform's native byte order; a trailing
	 * odd byte is dropped, so len 7 yields 3 shorts.
	 */
	public static short[] toShortArray(byte[] data, int offset, int len)
	{
		ByteBuffer buf = ByteBuffer.wrap(data, offset, len);
		buf.order(ByteOrder.nativeOrder());

		ShortBuffer sBuf = buf.asShortBuffer();
		short[] out = new short[sBuf.remaining()];
		sBuf.get(out);

		return out;
	}

	public static int[] toIntArray(byte[] data, int offset, int len)
	{
		ByteBuffer buf = ByteBuffer.wrap(data, offset, len);
		buf.order(ByteOrder.nativeOrder());

		IntBuffer iBuf = buf.asIntBuffer();
		int[] out = new int[iBuf.remaining()];
		iBuf.get(out);

		return out;
	}

	public static long[] toLongArray(byte[] data, int offset, int len)
	{
		ByteBuffer buf = ByteBuffer.wrap(data, offset, len);
		buf.order(ByteOrder.nativeOrder());

		LongBuffer lBuf = buf.asLongBuffer();
		long[] out = new long[lBuf.remaining()];
		lBuf.get(out);

		return out;
	}

	public static float[] toFloatArray(byte[] data, int offset, int len)
	{
		ByteBuffer buf = ByteBuffer.wrap(data, offset, len);
		buf.order(ByteOrder.nativeOrder());

		FloatBuffer fBuf = buf.asFloatBuffer();
		float[] out = new float[fBuf.remaining()];
		fBuf.get(out);

		return out;
	}

	public static double[] toDoubleArray(byte[] data, int offset, int len)
	{
		ByteBuffer buf = ByteBuffer.wrap(data, offset, len);
		buf.order(ByteOrder.nativeOrder());

		DoubleBuffer dBuf = buf.asDoubleBuffer();
		double[] out = new double[dBuf.remaining()];
		dBuf.get(out);

		return out;
	}
	
	/**
	 * Returns one float per frame, taken from the first sample of each group of channels values,
	 * or null for an unknown format. len is in bytes and channels must be non-zero because it
	 * divides integers. Example: S16 with channels 2 and len 8 gives 4 shorts, and indices 0 and 2
	 * become floatData[0] and floatData[1].
	 */
	public static float[] normalization(int format, int channels, byte[] data, int offset, int len)
	{
		switch(format){
		case FORMAT_PCM_U8:
		case FORMAT_PCM_U8P:
			{
				float[] floatData = new float[len/channels];
				for (int i=0; i<len; i+=channels){
					// Flipping the top bit maps unsigned to signed: 0x80 becomes 0, 0xFF becomes
					// 127 and 0x00 becomes -128.
					floatData[i/channels] = normalizeByte((byte) (data[offset+i] ^ 0x80)); /*unsigned, 128 is silence*/
				}
				return floatData;
			}
		case FORMAT_PCM_S16:
		case FORMAT_PCM_S16P:
			{
				short[] dataShort = FFCodec.toShortArray(data, offset, len);
				float[] floatData = new float[len/channels/2];
				for (int i=0; i<dataShort.length; i+=channels){
					floatData[i/channels] = normalizeShort(dataShort[i]);
				}
				return floatData;
			}
		case FORMAT_PCM_S32:
		case FORMAT_PCM_S32P:
			{
				int[] dataInt = FFCodec.toIntArray(data, offset, len);
				float[] floatData = new float[len/channels/4];
				for (int i=0; i<dataInt.length; i+=channels){
					floatData[i/channels] = normalizeInt(dataInt[i]);
				}
				return floatData;
			}
		case FORMAT_PCM_S64:
		case FORMAT_PCM_S64P:
			{
				long[] dataLong = FFCodec.toLongArray(data, offset, len);
				float[] floatData = new float[len/channels/8];
				for (int i=0; i<dataLong.length; i+=channels){
					floatData[i/channels] = normalizeLong(dataLong[i]);
				}
				return floatData;
			}
		case FORMAT_PCM_FLT:
		case FORMAT_PCM_FLTP:
			{
				float[] dataFloat = FFCodec.toFloatArray(data, offset, len);
				float[] floatdata = new float[len/channels/4];
				for (int i=0; i<dataFloat.length; i+=channels){
					floatdata[i/channels] = dataFloat[i];   /*this is original float data*/
				}
				return floatdata;
			}
		case FORMAT_PCM_DBL:
		case FORMAT_PCM_DBLP:
			{
				double[] dataDouble = FFCodec.toDoubleArray(data, offset, len);
				float[] floatdata = new float[len/channels/8];
				for (int i=0; i<dataDouble.length; i+=channels){
					// Doubles are only narrowed to float, not rescaled.
					floatdata[i/channels] = normalizeDouble(dataDouble[i]);
				}
				return floatdata;
			}
		}
		return null;
	}

	/**
	 * A separate divisor per sign puts both extremes exactly at the ends: 127 gives 1.0 and -128
	 * gives -1.0.
	 */
	public static float normalizeByte(byte audioSample) {
		if (audioSample >= 0) {
			return ((float) audioSample) / 127;
		} else {
			return ((float) audioSample) / 128;
		}
	}

	public static float normalizeShort(short audioSample) {
		if (audioSample >= 0) {
			return ((float) audioSample) / 32767;
		} else {
			return ((float) audioSample) / 32768;
		}
	}

	/**
	 * Integer.MAX_VALUE gives 1.0 and Integer.MIN_VALUE gives -1.0.
	 */
	public static float normalizeInt(int audioSample) {
		if (audioSample >= 0) {
			return ((float) audioSample) / 2147483647;
		} else {
			return ((float) audioSample) / 2147483648f;
		}
	}

	public static float normalizeLong(long audioSample) {
		if (audioSample >= 0) {
			return ((float) audioSample) / 9223372036854775807L;
		} else {
			// -Long.MIN_VALUE wraps back to Long.MIN_VALUE, so the divisor is negative and the
			// leading minus restores the sign; Long.MIN_VALUE yields -1.0.
			return -((float) audioSample) / (float) -Long.MIN_VALUE;
		}
	}

	public static float normalizeDouble(double audioSample) {
			return (float) audioSample;
	}
	
	/**
	 * Only packed format codes have sizes here; planar codes and unknown values return 0.
	 */
	public static int getFormatBytes(int format){
		switch(format){
		case FORMAT_PCM_U8:
			return 1;
		case FORMAT_PCM_S16:
			return 2;
		case FORMAT_PCM_S32:
			return 4;
		case FORMAT_PCM_S64:
			return 8;
		case FORMAT_PCM_FLT:
			return 4;
		case FORMAT_PCM_DBL:
			return 8;
		default:
			return 0;
		}
	}

	/**
	 * Loads the native FFCodec library when the class initializes, before getCodec, init or uninit
	 * can run.
	 */
	static 
	{
		System.loadLibrary("FFCodec");
	}
}
