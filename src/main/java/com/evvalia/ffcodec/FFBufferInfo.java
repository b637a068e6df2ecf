/*
 * Mutable carrier for one chunk of audio with its timing and format fields, passed to the native
 * send and read calls; clear resets every field to null or zero.
 */
package com.evvalia.ffcodec;

public class FFBufferInfo
{
    public byte[] data  = null;
    public int offset   = 0;
    public int len      = 0;
    public long duration = 0;
    public long timestamp = 0;
    public int sampleRate   = 0;	
    public int channels = 0;
    public int format   = 0;
    
    public void clear()
    {
    	data = null;
    	offset = 0;
    	len = 0;
    	duration = 0;
    	timestamp = 0;
    	sampleRate = 0;
    	channels = 0;
    	format = 0;
    }
}
