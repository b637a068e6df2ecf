/*
 * Holds one video frame and converts it to and from a 12-byte big-endian header followed by the
 * payload. The header holds the format at byte 0, flags at 1, width at 2–3, height at 4–5, zero at
 * 6–7 and duration at 8–11. The parsing constructor points data into the source array, and fill
 * writes header and payload into a caller's buffer.
 */
package com.evvalia.tmsdk;

public class TMVideoFrame {
    public int format = 0;
    public int flags = 0;
    public int width = 0;
    public int height = 0;
    public int duration = 0;
    public byte[] data = null;
    public int offset = 0;
    public int len = 0;

    public TMVideoFrame() {
        super();

        format = 0;
        flags = 0;
        width = 0;
        height = 0;
        duration = 0;
        data = null;
        offset = 0;
        len = 0;
    }

    public TMVideoFrame(byte[] src, int offset, int len) {
        super();

        // Input shorter than the header or running past the array leaves every field at its
        // default, with data null and len 0.
        if (src == null || offset < 0 || len < 12 || offset > src.length - len) {
            return;
        }

        this.format = src[offset];
        this.flags = src[offset + 1];
        this.width = TMVideoFrame.getInt16(src, offset + 2);
        this.height = TMVideoFrame.getInt16(src, offset + 4);
        this.duration = TMVideoFrame.getInt32(src, offset + 8);
        this.data = src;
        this.offset = offset + 12;
        this.len = len - 12;
    }

    /**
     * Resets only the header fields; data, offset and len are kept.
     */
    public void clear() {
        format = 0;
        flags = 0;
        width = 0;
        height = 0;
        duration = 0;
    }

    /**
     * Returns the byte count needed, 12 plus the payload length; if that exceeds len, nothing is
     * written and the same count is returned, so the caller can retry with a larger buffer.
     */
    public int fill(byte[] dest, int offset, int len) {
        int sizeNeed = 12 + this.len;
        if (sizeNeed > len) {
            return sizeNeed;
        }

        dest[offset] = (byte)this.format;
        dest[offset + 1] = (byte)this.flags;
        TMVideoFrame.setInt16(this.width, dest, offset + 2);
        TMVideoFrame.setInt16(this.height, dest, offset + 4);
        TMVideoFrame.setInt16(0, dest, offset + 6);
        TMVideoFrame.setInt32(this.duration, dest, offset + 8);
        if (this.data != null) {
            System.arraycopy(this.data, this.offset, dest, offset + 12, this.len);
        }

        return sizeNeed;
    }

    private static int getInt16(final byte[] src, final int offset) {
        // Big-endian order, so the bytes 0x01 0x40 give 320.
        return (src[offset] & 0xff) << 8 | src[offset + 1] & 0xff;
    }

    private static int getInt32(final byte[] src, final int offset) {
        return (src[offset] & 0xff) << 24 |
                (src[offset+1] & 0xff) << 16 |
                (src[offset+2] & 0xff) << 8 |
                (src[offset+3] & 0xff);
    }

    private static void setInt16(int src, final byte[] dest, final int offset) {
        dest[offset] = (byte)((src & 0xff00) >> 8);
        dest[offset + 1] = (byte)(src & 0x00ff);
    }

    private static void setInt32(int src, final byte[] dest, final int offset) {
        // The byte cast keeps only the low 8 bits, so the sign extension from shifting the masked
        // top byte does not change the result.
        dest[offset] = (byte)((src & 0xff000000) >> 24);
        dest[offset + 1] = (byte)((src & 0x00ff0000) >> 16);
        dest[offset + 2] = (byte)((src & 0x0000ff00) >> 8);
        dest[offset + 3] = (byte)(src & 0x000000ff);
    }
}
