package com.evvalia.utils;

/**
 * Fixed-capacity float ring buffer that overwrites the oldest unread values when full.
 */
public class FloatQueue {
	private int mCapacity = 0;
	private float[] mBuf = null;
	private int mOffset = 0;
	private int mLen = 0;
	
	/**
	 * 
	 * @param size : Buffer Size, 缓存大小
	 */
	public FloatQueue(int size) {
		resize(size);
	}
	public FloatQueue() {
		this(8*1024);
	}

	/** 
	 * 向队列中写数据
	 * @param src
	 * @param offSrc
	 * @param writeLen
	 * @return int, 实际写入float数
	 */
	public int write(float[] src, int offSrc, int writeLen) {
		// A queue resized to 0 has mCapacity 0, so the modulo below would throw
		// ArithmeticException; only writes with writeLen 0 or a null src avoid it.
		if (src == null || writeLen == 0) return 0;

		// 去掉要写入的数据超过最大长度的部分
		if (writeLen > mCapacity) writeLen = mCapacity;
		int start = mOffset + mLen; // 带写数据的起始位置
		boolean overload = mLen + writeLen > mCapacity;
		
		// Write position has wrapped; landing at or past mOffset means a full ring, so writing
		// overwrites the oldest values.
		if (start >= mCapacity) {
			start = start % mCapacity;
			if (start >= mOffset) {
				overload = true;
			}
		}

		// 用两段内存表示，决不夸缓冲区边界
		int nWrite0, nWrite1;
		// 剩余空间不够了直接截断
		nWrite0 = mCapacity - start;
		if (nWrite0 > writeLen) nWrite0 = writeLen;
		nWrite1 = writeLen - nWrite0;
		
		if (nWrite0 > 0) {
			System.arraycopy(src, offSrc, mBuf, start, nWrite0);
			if (overload == true) {
				mOffset = (start + nWrite0) % mCapacity;
			}
			mLen += nWrite0;
		}
		
		if (nWrite1 > 0) {
			System.arraycopy(src, offSrc+nWrite0, mBuf, 0, nWrite1);
			
			// After wrapping into a full ring, reading resumes just past the new values.
			if (overload == true) mOffset = nWrite1;
			mLen += nWrite1;
		}

		// Overwriting can push the count past capacity, so it is clamped to mCapacity.
		if (mLen > mCapacity) mLen = mCapacity;
		
		return writeLen;
	}

	/** 
	 * 从队列中读数据
	 * @param dst
	 * @param offDst
	 * @param readLen
	 * @return int, 实际读到的float数
	 */
	public int read(float[] dst, int offDst, int readLen) {
		if (dst == null || readLen == 0) return 0;

		int nRead = Math.min(mLen, readLen);

		// 用两段内存表示，决不夸缓冲区边界
		int nRead0, nRead1;
		nRead0 = mCapacity - mOffset;
		if (nRead0 > nRead) nRead0 = nRead;
		nRead1 = nRead - nRead0;
		
		if (nRead0 > 0) System.arraycopy(mBuf, mOffset, dst, offDst, nRead0);
		if (nRead1 > 0) System.arraycopy(mBuf, 0, dst, offDst+nRead0, nRead1);
		
		mOffset += nRead;
		mLen -= nRead;
		
		// An offset exactly equal to mCapacity is kept; the next read then takes everything from
		// index 0.
		if (mOffset > mCapacity) mOffset = mOffset % mCapacity;
	
		return nRead;
	}

	public float[] buffer() {
		return mBuf;
	}
	
	public int offset() {
		return mOffset;
	}
	
	public int length() {
		return mLen;
	}
	
	public int capacity() {
		return mCapacity;
	}
	
	public void resize(int newCapacity) {
		if (newCapacity <= 0) {
			mCapacity = 0;
			mBuf = null;
			mOffset = 0;
			mLen = 0;
			
			return;
		}
		
		float[] newBuf = new float[newCapacity];
		// Keeps at most newCapacity of the oldest queued values, read in order from mOffset.
		if (mBuf == null || mLen <= 0) {
			mLen = 0;
		} else {
			int nCopy = newCapacity;
			if (nCopy > mLen) nCopy = mLen;

			read(newBuf, 0, nCopy);
			mLen = nCopy;
		}
		
		mCapacity = newCapacity;
		mBuf = newBuf;
		mOffset = 0;
	}
}
