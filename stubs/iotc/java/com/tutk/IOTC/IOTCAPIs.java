// Stand-in for TUTK's IOTC library (its jar and native .so can't be had here). Own code, written
// from what TUTKSDK calls; it is not TUTK's protocol. An IOTC session is carried over one loopback
// TCP connection to the device stand-in (stubs/device, TutkLink.java has the framing): a hello line
// naming the UID, then packets [channel u8][length i32 BE][bytes], one per Session_Write.
// Which address a UID reaches is the setting com.tutk.IOTC.server ("host:port"); unset, no UID
// is found.
package com.tutk.IOTC;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class IOTCAPIs {
    public static final int IOTC_ER_NOERROR = 0;
    public static final int IOTC_ER_NOT_INITIALIZED = -12;
    public static final int IOTC_ER_TIMEOUT = -13;
    public static final int IOTC_ER_INVALID_SID = -14;
    public static final int IOTC_ER_FAIL_CONNECT_SEARCH = -19;
    public static final int IOTC_ER_SESSION_CLOSE_BY_REMOTE = -22;

    private static final int CHANNELS = 32;
    private static final int MAX_PACKET = 1024 * 1024;

    private static volatile boolean sInitialized = false;
    private static final AtomicInteger sNextSID = new AtomicInteger();
    private static final Map<Integer, Session> sSessions = new ConcurrentHashMap<>();

    private static class Session {
        Socket mSocket;
        DataOutputStream mOut;
        volatile boolean mClosed;
        final BlockingQueue<byte[]>[] mChannels;

        @SuppressWarnings("unchecked")
        Session() {
            mChannels = new BlockingQueue[CHANNELS];
            for (int i = 0; i < CHANNELS; i++) {
                mChannels[i] = new LinkedBlockingQueue<>();
            }
        }

        void close() {
            mClosed = true;
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        }

        /** Sorts incoming packets by channel until the remote end closes. */
        void readLoop(DataInputStream in) {
            try {
                while (true) {
                    int channel = in.readUnsignedByte();
                    int length = in.readInt();
                    if (channel >= CHANNELS || length < 1 || length > MAX_PACKET) {
                        break;
                    }
                    byte[] packet = new byte[length];
                    in.readFully(packet);
                    mChannels[channel].add(packet);
                }
            } catch (IOException e) {
                // End of the session.
            }
            close();
        }
    }

    /**
     * The UDP port is ignored and nothing is bound in this stub, unlike the real IOTC_Initialize2,
     * which binds the given local UDP port for session traffic.
     */
    public static int IOTC_Initialize2(int udpPort) {
        sInitialized = true;
        return IOTC_ER_NOERROR;
    }

    public static int IOTC_DeInitialize() {
        sInitialized = false;
        for (Session session : sSessions.values()) {
            session.close();
        }
        sSessions.clear();
        return IOTC_ER_NOERROR;
    }

    public static int IOTC_Get_SessionID() {
        if (!sInitialized) {
            return IOTC_ER_NOT_INITIALIZED;
        }
        int sid = sNextSID.getAndIncrement();
        sSessions.put(sid, new Session());
        return sid;
    }

    /** Returns the session id, or a negative error when no device answers for the UID. */
    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        Session session = sSessions.get(sid);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        String server = System.getProperty("com.tutk.IOTC.server");
        int colon = server != null ? server.lastIndexOf(':') : -1;
        if (colon < 0 || uid == null) {
            return IOTC_ER_FAIL_CONNECT_SEARCH;
        }
        try {
            Socket socket = new Socket();
            session.mSocket = socket;
            socket.connect(new InetSocketAddress(server.substring(0, colon),
                    Integer.parseInt(server.substring(colon + 1))), 3000);
            socket.setTcpNoDelay(true);
            session.mOut = new DataOutputStream(socket.getOutputStream());
            session.mOut.write(("HELLO " + uid + "\n").getBytes(StandardCharsets.US_ASCII));
            session.mOut.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] ok = new byte[3];
            in.readFully(ok);
            if (!"OK\n".equals(new String(ok, StandardCharsets.US_ASCII))) {
                throw new IOException("refused");
            }
            Thread reader = new Thread(() -> session.readLoop(in), "IOTC-read-" + sid);
            reader.setDaemon(true);
            reader.start();
            return sid;
        } catch (IOException | NumberFormatException e) {
            session.close();
            return IOTC_ER_FAIL_CONNECT_SEARCH;
        }
    }

    /**
     * In this stub every channel below 32 is open as soon as the session exists, so this only
     * checks the id and range; in the real library a channel other than 0 carries no data until it
     * is turned on.
     */
    public static int IOTC_Session_Channel_ON(int sid, int channel) {
        return sSessions.containsKey(sid) && channel >= 0 && channel < CHANNELS
                ? IOTC_ER_NOERROR : IOTC_ER_INVALID_SID;
    }

    /** Returns size, or a negative error once the session has ended. */
    public static int IOTC_Session_Write(int sid, byte[] buf, int size, int channel) {
        Session session = sSessions.get(sid);
        if (session == null || session.mOut == null) {
            return IOTC_ER_INVALID_SID;
        }
        if (session.mClosed) {
            return IOTC_ER_SESSION_CLOSE_BY_REMOTE;
        }
        try {
            synchronized (session) {
                session.mOut.writeByte(channel);
                session.mOut.writeInt(size);
                session.mOut.write(buf, 0, size);
                session.mOut.flush();
            }
            return size;
        } catch (IOException e) {
            session.close();
            return IOTC_ER_SESSION_CLOSE_BY_REMOTE;
        }
    }

    /**
     * Returns the length of one packet (cut to maxSize), IOTC_ER_TIMEOUT when none arrived in
     * timeoutMs, or IOTC_ER_SESSION_CLOSE_BY_REMOTE once the session has ended and is drained.
     */
    public static int IOTC_Session_Read(int sid, byte[] buf, int maxSize, int timeoutMs, int channel) {
        Session session = sSessions.get(sid);
        if (session == null || channel < 0 || channel >= CHANNELS) {
            return IOTC_ER_INVALID_SID;
        }
        byte[] packet = session.mChannels[channel].poll();
        try {
            if (packet == null && !session.mClosed) {
                packet = session.mChannels[channel].poll(timeoutMs, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (packet == null) {
            return session.mClosed ? IOTC_ER_SESSION_CLOSE_BY_REMOTE : IOTC_ER_TIMEOUT;
        }
        int len = Math.min(packet.length, maxSize);
        System.arraycopy(packet, 0, buf, 0, len);
        return len;
    }

    public static void IOTC_Session_Close(int sid) {
        Session session = sSessions.remove(sid);
        if (session != null) {
            session.close();
        }
    }
}
