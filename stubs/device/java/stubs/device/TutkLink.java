// Stand-in for the real TM devices (hardware that can't be had here): the device's end of the TUTK
// loopback transport. Own code, a test/run aid; it is not TUTK's protocol. The IOTC library
// stand-in (stubs/iotc, package com.tutk.IOTC) carries an app's IOTC session to this device over
// one loopback TCP connection, framed as follows.
//
// TUTK loopback framing
// 1. Connect: the IOTC stand-in opens a TCP connection to the device stand-in's TUTK port on
//    127.0.0.1 (which address a UID reaches is the IOTC stand-in's setting; --tutk-port here).
// 2. Hello: it sends one ASCII line "HELLO <UID>\n" (under 256 bytes). If <UID> equals the
//    device's uid (exact match) the device answers the ASCII line "OK\n"; otherwise the device
//    closes the connection without answering, which the IOTC stand-in reports as a failed connect.
// 3. Packets: after "OK\n" both directions carry packets [channel u8][length i32 BE][length bytes],
//    1 <= length <= 1048576 (anything else: protocol error, the connection is closed). One packet
//    is the bytes of one IOTC_Session_Write / avSendIOCtrl call on that channel, and is read back
//    whole by one IOTC_Session_Read on that channel of the other side. Channels are TMSDK's:
//    0 CHANNEL_CMD, 1 CHANNEL_AUDIO, 2 CHANNEL_VIDEO (3 CHANNEL_DATA: ignored by the device).
// 4. Payloads: every packet's bytes are one TUTKFrame packet: 8-byte header [version u8 (the device
//    sends 1 and ignores it on receipt)][flags u8: 0x02 first packet of a frame, 0x01 last packet,
//    both in a one-packet frame][length i16 BE: chunk bytes][type i32 BE: 1 cmd, 2 audio, 3 video]
//    followed by the chunk. A frame's packets go in order on one channel; the receiver appends the
//    chunks from a start packet up to an end packet. The device sends chunks of at most 1024 bytes.
//    Frames are as on P2P without the tag byte: cmd = UTF-8 JSON, audio = audio frame layout
//    (format, channels, rate u16, duration i32 + data), video = video frame layout (12-byte header
//    + H.264 access unit). Commands and pushes travel on channel 0, audio on 1, video on 2.
// 5. The device sends no frame before the app's first one. Either side ends the session by closing
//    the TCP connection; there is no close packet.
package stubs.device;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class TutkLink {
    static final int MAX_PACKET = 1024 * 1024;
    static final int MAX_CHUNK = 1024;
    private static final int HEADER = 8;

    private TutkLink() {
    }

    /** Serves one IOTC session until the app or the device closes it. */
    static void serve(DeviceStandIn device, Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        StringBuilder hello = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0 || hello.length() > 255) {
                return;
            }
            hello.append((char) c);
        }
        if (!hello.toString().equals("HELLO " + device.getUid())) {
            return;
        }
        TutkPeer peer = new TutkPeer(socket);
        peer.mOut.write("OK\n".getBytes(StandardCharsets.US_ASCII));
        peer.mOut.flush();
        device.addPeer(peer);
        ByteArrayOutputStream[] frames = new ByteArrayOutputStream[4];
        int[] types = new int[4];
        try {
            while (true) {
                int channel = in.readUnsignedByte();
                int len = in.readInt();
                if (len < 1 || len > MAX_PACKET) {
                    break;
                }
                byte[] packet = new byte[len];
                in.readFully(packet);
                if (channel > 3 || len < HEADER) {
                    continue;
                }
                int flags = packet[1];
                if ((flags & 0x02) != 0 || frames[channel] == null) {
                    frames[channel] = new ByteArrayOutputStream();
                    types[channel] = ((packet[4] & 0xFF) << 24) | ((packet[5] & 0xFF) << 16)
                            | ((packet[6] & 0xFF) << 8) | (packet[7] & 0xFF);
                }
                frames[channel].write(packet, HEADER, len - HEADER);
                if ((flags & 0x01) != 0) {
                    byte[] frame = frames[channel].toByteArray();
                    frames[channel] = null;
                    int kind = types[channel] >= 1 && types[channel] <= 3 ? types[channel] - 1 : channel;
                    device.onFrame(peer, kind, frame, 0, frame.length);
                }
            }
        } finally {
            device.dropPeer(peer);
        }
    }

    private static final class TutkPeer extends DeviceStandIn.Peer {
        private final Socket mSocket;
        private final DataOutputStream mOut;

        TutkPeer(Socket socket) throws IOException {
            mSocket = socket;
            mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        /** Splits one frame into TUTKFrame packets on the kind's channel (0 cmd, 1 audio, 2 video). */
        @Override
        synchronized void send(int kind, byte[] payload) throws IOException {
            int offset = 0;
            do {
                int chunk = Math.min(MAX_CHUNK, payload.length - offset);
                mOut.writeByte(kind);
                mOut.writeInt(HEADER + chunk);
                mOut.writeByte(1);
                mOut.writeByte((offset == 0 ? 0x02 : 0) | (offset + chunk == payload.length ? 0x01 : 0));
                mOut.writeShort(chunk);
                mOut.writeInt(kind + 1);
                mOut.write(payload, offset, chunk);
                offset += chunk;
            } while (offset < payload.length);
            mOut.flush();
        }

        @Override
        void close() {
            DeviceStandIn.closeQuietly(mSocket);
        }
    }
}
