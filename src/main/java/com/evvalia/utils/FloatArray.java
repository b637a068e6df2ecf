/*
 * Keeps a growable float buffer whose unread part runs from offset to the end of data. Each append
 * or read copies that part into a new array and resets offset to zero.
 */
package com.evvalia.utils;

public class FloatArray {
	public float[] data = null;
	public int offset = 0;

	public FloatArray() {
	}
	public FloatArray(int length) {
		data = new float[length];
		offset = 0;
	}
	
	public void clear() {
		data = null;
		offset = 0;
	}
	
	public int length() {
		return data == null ? 0 : data.length - offset;
	}
	
	public void appendData(float[] buf, int off, int len) {
		int nData = length();
		
		float[] newData = new float[nData + len];
		if (nData > 0) {
			System.arraycopy(data, offset, newData, 0, nData);
		}
		if (len > 0) {
			System.arraycopy(buf, off, newData, nData, len);
		}
		
		data = newData;
		offset = 0;
	}
	
	public int readData(float[] buf, int off, int len) {
		if (data == null) {
			return 0;
		}
		
		int nAvai = length();
		// Reads are all or nothing: 3 values left and len 4 return 0 and consume nothing; a null
		// buf discards.
		if (nAvai < len) {
			return 0;
		}
		if (buf != null) {
			System.arraycopy(data, offset, buf, off, len);
		}
		
		offset += len;

		// maybe realloc?
		if (offset > (data.length / 2)) {
			// A zero-length append moves the unread tail to a new array at offset 0.
			appendData(null, 0, 0);
		} else {
			appendData(null, 0, 0);
		}

		return len;
	}
}
