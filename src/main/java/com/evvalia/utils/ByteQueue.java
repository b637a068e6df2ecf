package com.evvalia.utils;

/**
 * Fixed-capacity ring buffer that overwrites the oldest unread bytes when full.
 */
public class ByteQueue {
	private int mCapacity = 0;
	private byte[] mBuf = null;
	private int mOffset = 0;
	private int mLen = 0;
	
	/**
	 * 
	 * @param size : Buffer Size, 缓存大小
	 */
	public ByteQueue(int size) {
		resize(size);
	}
	public ByteQueue() {
		this(8*1024);
	}

	/** 
	 * 向队列中写数据
	 * @param src
	 * @param offSrc
	 * @param writeLen
	 * @return int, 实际写入字节数
	 */
	public int write(byte[] src, int offSrc, int writeLen) {
		// A queue resized to 0 has mCapacity 0, so the modulo below would throw
		// ArithmeticException; only writes with writeLen 0 or a null src avoid it.
		if (src == null || writeLen == 0) return 0;

		// 去掉要写入的数据超过最大长度的部分
		if (writeLen > mCapacity) writeLen = mCapacity;
		
		int start = (mOffset+mLen) % mCapacity; // 带写数据的起始位置
		// 用两段内存表示，决不夸缓冲区边界
		int nWrite0, nWrite1;
		// 剩余空间不够了直接截断
		nWrite0 = mCapacity - start;
		if (nWrite0 > writeLen) nWrite0 = writeLen;
		nWrite1 = writeLen - nWrite0;
		
		if (nWrite0 > 0) System.arraycopy(src, offSrc, mBuf, start, nWrite0);
		if (nWrite1 > 0) System.arraycopy(src, offSrc+nWrite0, mBuf, 0, nWrite1);

		// More bytes than the free space, so the oldest data is overwritten: reading
		// resumes just after the new bytes and the queue counts as full.
		if (mLen + writeLen > mCapacity) {
			// 队列满了，把之前的没读出的数据冲掉
			mOffset = (start + writeLen) % mCapacity;
			mLen = mCapacity;
		} else {
			mLen += writeLen;
			if (mLen > mCapacity) mLen = mCapacity;
		}
		
		return writeLen;
	}

	/** 
	 * 从队列中读数据
	 * @param dst
	 * @param offDst
	 * @param readLen
	 * @return int, 实际读到的字节数
	 */
	public int read(byte[] dst, int offDst, int readLen) {
		if (dst == null || readLen == 0) return 0;

		// Returns fewer than readLen when less is queued, and 0 when empty.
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
		
		// An offset exactly equal to mCapacity is kept as is; the next read then computes nRead0
		// as 0 and takes everything from index 0.
		if (mOffset > mCapacity) mOffset = mOffset % mCapacity;
		
		return nRead;
	}

	public byte[] buffer() {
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
		
		byte[] newBuf = new byte[newCapacity];
		// Keeps at most newCapacity of the oldest queued bytes, read in order from mOffset.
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
