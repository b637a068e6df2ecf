/*
 * Audio frame held as a slice of a byte buffer, with a header describing the encoding; the parsing
 * constructor and fill read and write the same 8-byte layout.
 */
package com.evvalia.tmsdk;

public class TMAudioFrame {
    public int format = 0;
    public int channels = 0;
    public int sampleRate = 0;
    public int duration = 0;

    public byte[] data = null;
    public int offset = 0;
    public int len = 0;

    public TMAudioFrame() {

    }

    // Parses an 8-byte header (format, channels, sample rate, duration) followed by the payload
    public TMAudioFrame(byte[] buf, int offset, int len) {
        // Format and channels are single bytes read without masking, so values above 127 come out
        // negative.
        format = buf[offset];
        channels = buf[offset + 1];
        // Sample rate is 16-bit big-endian, so bytes 0x3E 0x80 give 16000; duration is a 32-bit
        // big-endian int.
        sampleRate = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
        duration = ((buf[offset + 4] & 0xFF) << 24) | ((buf[offset + 5] & 0xFF) << 16) | ((buf[offset + 6] & 0xFF) << 8) | (buf[offset + 7] & 0xFF);
        // Keeps a reference to the caller's buffer; the payload starts after the header, and len
        // excludes it.
        this.data = buf;
        this.offset = offset + 8;
        this.len = len - 8;
    }

    public void clear() {
        format = 0;
        channels = 0;
        sampleRate = 0;
    }

    public int fill(byte[] buf, int index, int buflen) {
        // Returns the needed size without writing when the buffer is too small; a 320-byte payload
        // needs 328, so callers compare the result with buflen.
        int totalLen = len + 8;
        if (totalLen > buflen) {
            return totalLen;
        }

        buf[index] = (byte) format;
        buf[index + 1] = (byte) channels;
        buf[index + 2] = (byte) ((sampleRate & 0xFF00) >> 8);
        buf[index + 3] = (byte) (sampleRate & 0xFF);
        buf[index + 4] = (byte) ((duration & 0xFF000000) >> 24);
        buf[index + 5] = (byte) ((duration & 0xFF0000) >> 16);
        buf[index + 6] = (byte) ((duration & 0xFF00) >> 8);
        buf[index + 7] = (byte) (duration & 0xFF);
        System.arraycopy(data, offset, buf, index + 8, len);
        return totalLen;
    }
}
