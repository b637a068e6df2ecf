/*
 * Holds one WebSocket message for P2PSDK: an opcode from the WSOP_ constants and a payload slice
 * of len bytes in data starting at offset. The no-argument constructor and clear() both use type
 * -1 to mean "no opcode yet".
 */
package com.evvalia.tmsdk.p2p;

public class P2PFrame {
    public static final int WSOP_DATA   = 0x0;  //-分片数据
    public static final int WSOP_TEXT   = 0x1;  //-文本数据
    public static final int WSOP_BINARY = 0x2;  //-二进制数据
    //3 ~ 7分别保留
    public static final int WSOP_CLOSE  = 0x8;  //-关闭连接
    public static final int WSOP_PING   = 0x9;  //-心跳检测
    public static final int WSOP_PONG   = 0xA;

    /**
     * readWS checks for -1 to tell that it is reading the first fragment of a message.
     */
    public int type = -1;
    public byte[] data = null;
    public int offset = 0;
    public int len = 0;

    public P2PFrame() {
        this.type = -1;
        this.data = null;
        this.offset = 0;
        this.len = 0;
    }

    public P2PFrame(int type, byte[] data, int offset, int len) {
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.len = len;
    }

    public void clear() {
        this.type = -1;
        this.data = null;
        this.offset = 0;
        this.len = 0;
    }
}
