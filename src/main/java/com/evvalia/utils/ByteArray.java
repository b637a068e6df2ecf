/*
 * Holds a growable byte buffer whose unread part runs from offset to the end of data. Appends and
 * reads both copy that unread part into a fresh array and reset offset to zero.
 */
package com.evvalia.utils;

public class ByteArray {
	public byte[] data = null;
	public int offset = 0;

	public ByteArray() {
	}
	public ByteArray(int length) {
		data = new byte[length];
		offset = 0;
	}
	
	public void clear() {
		data = null;
		offset = 0;
	}
	
	public int length() {
		return data == null ? 0 : data.length - offset;
	}
	
	public void appendData(byte[] buf, int off, int len) {
		int nData = length();
		
		byte[] newData = new byte[nData + len];
		if (nData > 0) {
			System.arraycopy(data, offset, newData, 0, nData);
		}
		if (len > 0) {
			System.arraycopy(buf, off, newData, nData, len);
		}
		
		data = newData;
		offset = 0;
	}
	
	public int readData(byte[] buf, int off, int len) {
		if (data == null) {
			return 0;
		}
		
		int nAvai = length();
		// All or nothing: with 3 bytes left and len 4, nothing is consumed and 0 is returned; a
		// null buf just discards.
		if (nAvai < len) {
			return 0;
		}
		if (buf != null) {
			System.arraycopy(data, offset, buf, off, len);
		}
		
		offset += len;

		// maybe realloc?
		if (offset > (data.length / 2)) {
			// Appending zero bytes copies the unread tail to a new array at offset 0.
			appendData(null, 0, 0);
		} else {
			appendData(null, 0, 0);
		}

		return len;
	}
}
