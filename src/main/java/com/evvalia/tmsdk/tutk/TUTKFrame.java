/*
 * Reassembles frames from fragments that each start with an 8-byte header. Builder takes the
 * header off each appended fragment and adds the payload to a ByteArray. It takes the frame type
 * from a fragment whose header has the start flag set. BuilderHeader reads and writes that header
 * big-endian: a version byte, a flags byte (start 0x02, end 0x01), a 16-bit length and a 32-bit
 * type. Callers append fragments until isEnd reports the end flag of the last header, then call
 * build.
 */
package com.evvalia.tmsdk.tutk;

import com.evvalia.utils.ByteArray;

import java.util.Arrays;

public class TUTKFrame {

	public static final int TYPE_NONE = 0;
	public static final int TYPE_CMD = 1;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_VIDEO = 3;
	
	public int type = TYPE_NONE;
	public int channel = 0;
	public byte[] data = null;
	public int offset = 0;
	public int len = 0;
	
	public void clear(){
		type = TYPE_NONE;
		channel = 0;
		data = null;
		offset = 0;
		len = 0;
	}
	
	public static class Builder{
		
		private BuilderHeader mHeader = new BuilderHeader();
		private ByteArray mByteArray = new ByteArray();
		private int mType = TYPE_NONE;
		private int mChannel = 0;
		
		/**
		 * Ignores fragments shorter than the header and returns 0; otherwise it consumes all len
		 * bytes. A 108-byte fragment adds 100 payload bytes.
		 */
		public int append(byte[] data, int offset, int len){
			if(len < BuilderHeader.HEADER_LEN){
				return 0;
			}
			mHeader.setData(data, offset);
			if(mHeader.isStart()){
				mType = mHeader.getType();
			}
			mByteArray.appendData(data, offset + BuilderHeader.HEADER_LEN, len - BuilderHeader.HEADER_LEN);
			return len;
		}
		
		public void setChannel(int channel){
			mChannel = channel;
		}
		
		public boolean isEnd(){
			return mHeader.isEnd();
		}
		
		public TUTKFrame build(){
			TUTKFrame frame = new TUTKFrame();
			frame.type = mType;
			// The frame refers to the same array held by the builder's ByteArray, and offset and
			// len pick out the payload.
			frame.data = mByteArray.data;
			frame.offset = mByteArray.offset;
			frame.len = mByteArray.length();
			return frame;
		}
	}
	
	
	public static class BuilderHeader{
		public static final int HEADER_LEN = 8;
		
		// byte 0 : version
		// byte 1 : flags (start / end)
		// bytes 2-3 : length
		// bytes 4-7 : type
		
		public byte[] data = null;
		
		public BuilderHeader(){
			data = new byte[HEADER_LEN];
			Arrays.fill(data, (byte)0);
		}
		
		public BuilderHeader(byte[] data, int offset){
			this.data = new byte[HEADER_LEN];
			setData(data, offset);
		}
		
		public void setData(byte[] data, int offset){
			System.arraycopy(data, offset, this.data, 0, this.data.length);
		}
		
		public void set(int version, boolean isStart, boolean isEnd, int len, int type){
			// d = version + 8b flag + len + type
			data[1] = 0;
			setVersion(version);
			setStart(isStart);
			setEnd(isEnd);
			setLen(len);
			setType(type);
		}
		
		public void setVersion(int version){
			data[0] = (byte) version;
		}
		
		public void setFlag(int flag){
			data[1] = (byte) flag;
		}
		public void setStart(boolean isStart){
			if(isStart){
				data[1] |= 2;
			}else{
				data[1] &= ~2;
			}
		}
		public void setEnd(boolean isEnd){
			if(isEnd){
				data[1] |= 1;
			}else{
				data[1] &= ~1;
			}
		}
		public void setLen(int len){
			// H
			TUTKFrame.short2bytes((short) len, data, 2);
		}
		public void setType(int type){
			// I
			TUTKFrame.int2bytes(type, data, 4);
		}
		
		public int getVersion(){
			return  data[0];
		}
		public int getFlag(){
			return data[1];
		}
		public boolean isStart(){
			// A flags byte of 3 marks a fragment that both starts and ends a frame.
			return (data[1] & 0x02) != 0;
		}
		public boolean isEnd(){
			return (data[1] & 1) != 0;
		}
		public int getLen(){
			// Sign-extends through short, so bytes 0x80 0x00 read as -32768.
			return TUTKFrame.bytes2short(data, 2);
		}
		public int getType(){
			return TUTKFrame.bytes2int(data, 4);
		}
	}
	
	public static int bytes2int(byte[] data, int offset){
		// The top byte is left unmasked because shifting it left by 24 drops its sign-extension
		// bits.
		return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}
	public static short bytes2short(byte[] data, int offset){
		return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
	}
	
	public static void int2bytes(int num, byte[] dst, int offset){
		dst[offset] = (byte) ((num >> 24) & 0xff);
		dst[offset + 1] = (byte)((num >> 16) & 0xff);
		dst[offset + 2] = (byte)((num >> 8) & 0xff);
		dst[offset + 3] = (byte)(num & 0xff);
	} 
	
	public static void short2bytes(short num, byte[] dst, int offset){
		// Writes the high byte first, matching bytes2short.
		dst[offset] = (byte) ((num >> 8) & 0xff);
		dst[offset + 1] = (byte)(num & 0xff);
	}
}
