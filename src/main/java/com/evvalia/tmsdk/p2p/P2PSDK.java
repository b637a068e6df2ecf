/*
 * Runs a WebSocket client that carries commands, audio and video. connect() starts a
 * ConnectThread, which opens a plain or TLS socket, does the HTTP upgrade handshake, and then
 * starts a SendThread and a ReadThread on the socket's streams. The send thread drains the
 * mRequests queue and adds pings. The read thread reassembles frames, answers pings, reports
 * commands through callbacks, and fills bounded audio and video queues that callers poll. Three
 * AtomicBooleans stop the connect, send and read loops, and closing the socket ends the session,
 * which then fires the disconnected callback.
 */
package com.evvalia.tmsdk.p2p;

import android.util.Base64;
import android.util.Log;

import com.evvalia.tmsdk.TMAudioFrame;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.TMVideoFrame;
import com.evvalia.utils.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class P2PSDK extends TMSDK {
    private static final int DEFAULT_WS_PORT = 9000;
    private static final int DEFAULT_WSS_PORT = 9000;
    /**
     * Queue caps: when a new frame pushes a queue past its cap, the oldest frame is dropped.
     */
    private static final int MAX_CACHE_VIDEO_SIZE = 30;
    private static final int MAX_CACHE_AUDIO_SIZE = 120;

    /**
     * The shared session state below is written by the caller and by the three worker threads.
     * mRequests is guarded by mSendLock, and mAudios/mVideos by mReadLock.
     */
    private boolean mUpgrade;
    private boolean mSecure;
    private String mHost;
    private int mPort;
    private String mResource;
    private String mSecKey;
    private Socket mSocket;
    private long mPingInterval;
    /**
     * mRunning keeps the connect loop and readUpgrade going, mSending keeps runSend going, and
     * mReading keeps runRead, readWS and readAll going.
     */
    private AtomicBoolean mRunning;
    private AtomicBoolean mSending;
    private AtomicBoolean mReading;
    private ReentrantLock mSendLock;
    private LinkedList<P2PFrame> mRequests;
    private ReentrantLock mReadLock;
    private LinkedList<TMAudioFrame> mAudios;
    private LinkedList<TMVideoFrame> mVideos;
    private ConnectThread mConnectThread;
    private SendThread mSendThread;
    private ReadThread mReadThread;

    public P2PSDK() {
        super();
        mUpgrade = false;
        mSecure = false;
        mHost = null;
        mPort = 0;
        mResource = null;
        mSecKey = null;
        mSocket = null;
        // Idle time in milliseconds after which runSend queues a ping; 0 or less disables pings.
        mPingInterval = 60*1000;
        mRunning = new AtomicBoolean(false);
        mSending = new AtomicBoolean(false);
        mReading = new AtomicBoolean(false);
        mSendLock = new ReentrantLock();
        mRequests = new LinkedList<P2PFrame>();
        mReadLock = new ReentrantLock();
        mAudios = new LinkedList<TMAudioFrame>();
        mVideos = new LinkedList<TMVideoFrame>();
        mConnectThread = null;
        mSendThread = null;
        mReadThread = null;
    }

    //设置url："ws://host:port/path"
    public void setUrl(String url) {
        String host = null;
        int port = 0;
        String resource = null;
        String scheme = null;
        if (url.startsWith("ws://")) {
            scheme = "ws";
            url = url.substring(5);
        } else if (url.startsWith("wss://")) {
            scheme = "wss";
            url = url.substring(6);
        }
        // The first ':' after the scheme is taken as the port separator, so a URL with no port and
        // a ':' later in the path is split at that ':'.
        int idx = url.indexOf(":");
        if (idx != -1) {
            host = url.substring(0, idx);
            int end = url.indexOf("/", idx);
            if (end != -1) {
                resource = url.substring(end);
                String str = url.substring(idx+1, end);
                try {
                    port = Integer.parseInt(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String str = url.substring(idx+1);
                try {
                    port = Integer.parseInt(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                resource = "/";
            }
        } else {
            int end = url.indexOf("/");
            host = end != -1 ? url.substring(0, end) : url;
            resource = end != -1 ? url.substring(end) : "/";
            port = DEFAULT_WS_PORT;
            if ("wss".equalsIgnoreCase(scheme)) {
                port = DEFAULT_WSS_PORT;
            }
        }
        // Only the "wss" prefix turns on TLS; a URL with neither prefix is parsed as-is and uses a
        // plain socket.
        mSecure = "wss".equalsIgnoreCase(scheme);
        setUrl(host, port, resource);
    }

    public void setUrl(String host, int port, String resource) {
        mHost = host;
        mPort = port;
        mResource = resource;
    }

    @Override
    public void connect() {
        // Any earlier session is cancelled and joined first, so only one ConnectThread runs at a
        // time.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread.waitUntilDone();
            mConnectThread = null;
        }
        // Set before the thread starts, because runConnect and readUpgrade loop only while this
        // flag is true.
        mRunning.set(true);
        mConnectThread = new ConnectThread(this);
        mConnectThread.start();
    }

    @Override
    public void disconnect() {
        // cancel() clears mRunning, so runConnect sends a close frame, stops both workers and
        // fires the disconnected callback; join blocks the caller until all of that has finished.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread.waitUntilDone();
            mConnectThread = null;
        }
    }

    @Override
    public boolean isValid() {
        // closeSocket() nulls mSocket, so this becomes false as soon as any thread closes the
        // connection.
        return mSocket != null;
    }

    @Override
    public void sendCmd(TMCmdFrame cmd) {
        // Commands go out as text frames with no tag byte, while the read side also accepts
        // commands inside binary frames tagged 0.
        P2PFrame frame = new P2PFrame(P2PFrame.WSOP_TEXT, cmd.data, cmd.offset, cmd.len);
        sendFrame(frame);
    }

    @Override
    public TMAudioFrame readAudioFrame() {
        // Non-blocking: returns the oldest queued audio frame, or null when the queue is empty.
        TMAudioFrame frame = null;
        mReadLock.lock();
        if (mAudios.size() > 0) {
            frame = mAudios.remove(0);
        }
        mReadLock.unlock();
        return frame;
    }

    @Override
    public void sendAudioFrame(TMAudioFrame frame) {
        // Calling fill with a null buffer gives the encoded size. The frame is then written after
        // a one-byte tag, so the payload is len+1 bytes with tag 1 marking audio for runRead on
        // the other side.
        int len = frame.fill(null, 0, 0);
        P2PFrame p2pframe = new P2PFrame();
        p2pframe.type = P2PFrame.WSOP_BINARY;
        p2pframe.data = new byte[len+1];
        p2pframe.data[0] = 1; //-audio
        p2pframe.offset = 0;
        p2pframe.len = p2pframe.data.length;
        frame.fill(p2pframe.data, 1, len);
        sendFrame(p2pframe);
    }

    @Override
    public TMVideoFrame readVideoFrame() {
        TMVideoFrame frame = null;
        mReadLock.lock();
        if (mVideos.size() > 0) {
            frame = mVideos.remove(0);
        }
        mReadLock.unlock();
        return frame;
    }

    @Override
    public void sendVideoFrame(TMVideoFrame frame) {
        // Same layout as sendAudioFrame, but with tag 2 for video.
        int len = frame.fill(null, 0, 0);
        P2PFrame p2pframe = new P2PFrame();
        p2pframe.type = P2PFrame.WSOP_BINARY;
        p2pframe.data = new byte[len+1];
        p2pframe.data[0] = 2; //-video
        p2pframe.offset = 0;
        p2pframe.len = p2pframe.data.length;
        frame.fill(p2pframe.data, 1, len);
        sendFrame(p2pframe);
    }

    public void sendFrame(P2PFrame frame) {
        // Only queues the frame; SendThread encodes and writes it, so frames go out in the order
        // they were queued.
        mSendLock.lock();
        mRequests.add(frame);
        mSendLock.unlock();
    }

    public void sendPing() {
        // Pings and pongs carry a two-byte CR LF payload. A non-empty payload matters, because
        // runSend skips frames with len 0.
        P2PFrame frame = new P2PFrame();
        frame.type = P2PFrame.WSOP_PING;
        frame.data = new byte[2];
        frame.data[0] = (byte)'\r';
        frame.data[1] = (byte)'\n';
        frame.offset = 0;
        frame.len = 2;
        sendFrame(frame);
    }

    public void sendPong() {
        P2PFrame frame = new P2PFrame();
        frame.type = P2PFrame.WSOP_PONG;
        frame.data = new byte[2];
        frame.data[0] = (byte)'\r';
        frame.data[1] = (byte)'\n';
        frame.offset = 0;
        frame.len = 2;
        sendFrame(frame);
    }

    /**
     * Writes straight to the stream instead of going through the queue, so the close frame goes
     * out even when the send thread is stopped or about to stop. It locks os, as runSend does, so
     * it does not interleave with a frame being written.
     */
    private void sendClose(OutputStream os) {
        P2PFrame frame = new P2PFrame();
        frame.type = P2PFrame.WSOP_CLOSE;
        frame.data = new byte[2];
        frame.data[0] = (byte)'\r';
        frame.data[1] = (byte)'\n';
        frame.offset = 0;
        frame.len = 2;
        byte[] buffer = buildWS(frame);
        try {
            synchronized (os) {
                os.write(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first two bytes as a big-endian unsigned value; for example, {0x01, 0x2C} gives
     * 300.
     */
    private static int bits2uint16(byte[] buffer) {
        int value = 0x0;
        for (int i = 0; i < 2; ++i) {
            value = (value << 8) | (buffer[i]&0xFF);
        }
        return value;
    }

    private static int bits2int32(byte[] buffer) {
        int value = 0x0;
        for (int i = 0; i < 8; ++i) {
            value = (value << 8) | (buffer[i]&0xFF);
        }
        return value;
    }

    /**
     * Big-endian over eight bytes. A top bit set yields a negative long, which readWS rejects.
     */
    private static long bits2int64(byte[] buffer) {
        long value = 0;
        for (int i = 0; i < 8; ++i) {
            value = (value << 8) | (buffer[i]&0xFF);
        }
        return value;
    }

    private static String base64encode(byte[] buffer) {
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    /**
     * Packs the current millisecond clock into 8 big-endian bytes, used as the nonce for the
     * handshake key.
     */
    private static byte[] getTimeBytes() {
        byte[] buffer = new byte[8];
        long value = System.currentTimeMillis();
        buffer[0] = (byte)((value>>56)&0xFF);
        buffer[1] = (byte)((value>>48)&0xFF);
        buffer[2] = (byte)((value>>40)&0xFF);
        buffer[3] = (byte)((value>>32)&0xFF);
        buffer[4] = (byte)((value>>24)&0xFF);
        buffer[5] = (byte)((value>>16)&0xFF);
        buffer[6] = (byte)((value>>8)&0xFF);
        buffer[7] = (byte)(value&0xFF);
        return buffer;
    }

    private void closeSocket() {
        // Also clears mRunning, so a close that starts in the read thread ends the wait loop in
        // runConnect.
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
        mRunning.set(false);
    }

    /**
     * Any previous sender is stopped and joined first, and mSending must be true before start or
     * runSend would exit at once.
     */
    private void startSendThread(OutputStream os) {
        if (mSendThread != null) {
            mSendThread.cancel();
            mSendThread.waitUntilDone();
            mSendThread = null;
        }
        mSending.set(true);
        mSendThread = new SendThread(this, os);
        mSendThread.start();
    }

    private void stopSendThread() {
        if (mSendThread != null) {
            mSendThread.cancel();
            mSendThread.waitUntilDone();
            mSendThread = null;
        }
    }

    /**
     * Mirrors startSendThread for the reader, using the mReading flag.
     */
    private void startReadThread(InputStream is) {
        if (mReadThread != null) {
            mReadThread.cancel();
            mReadThread.waitUntilDone();
            mReadThread = null;
        }
        mReading.set(true);
        mReadThread = new ReadThread(this, is);
        mReadThread.start();
    }

    private void stopReadThread() {
        if (mReadThread != null) {
            mReadThread.cancel();
            mReadThread.waitUntilDone();
            mReadThread = null;
        }
    }

    private void sendUpgrade(OutputStream os) {
        StringBuilder builder = new StringBuilder();
        // The key is the Base64 of 8 time bytes, which is 12 characters. It is kept in mSecKey
        // because checkUpgrade needs it to check the server's accept value.
        mSecKey = base64encode(getTimeBytes());
        builder.append("GET ").append(mResource).append(" HTTP/1.1\r\n")
                .append("Connection: Upgrade\r\n")
                .append("Upgrade: websocket\r\n")
                .append("Sec-WebSocket-Key: ").append(mSecKey).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n")
                .append("User-Agent: TMClient\r\n")
                .append("Host: ").append(mHost).append("\r\n")
                .append("Accept: */*\r\n")
                .append("\r\n");
        byte[] buffer = builder.toString().getBytes(StandardCharsets.UTF_8);
        try {
            os.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects bytes until the blank line that ends the HTTP headers and ignores anything after it
     * in the same read. Bytes are cast straight to char, so non-ASCII header bytes are not decoded
     * as UTF-8.
     */
    private String readUpgrade(InputStream is) {
        StringBuilder builder = new StringBuilder();
        boolean finish = false;
        byte[] buffer = new byte[1024];
        while (mRunning.get()) {
            try {
                int len = is.read(buffer, 0, 1024);
                if (len > 0) {
                    for (int i = 0; i < len; ++i) {
                        builder.append((char)buffer[i]);
                        if (builder.length() >= 4 && builder.substring(builder.length() - 4).equals("\r\n\r\n")) {
                            finish = true;
                            break;
                        }
                    }
                    if (finish) {
                        break;
                    }
                } else if (len < 0) {
                    closeSocket();
                }
            } catch (IOException e) {
                e.printStackTrace();
                closeSocket();
            }
        }
        return builder.toString();
    }

    private byte[] SHA1(String text) {
        try {
            byte[] buffer = text.getBytes(StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(buffer);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returned when SHA-1 is unavailable.
        return null;
    }

    private boolean checkUpgrade(String response) {
        // Header names are matched case-insensitively. Lines without a ':' or with an empty name
        // or value are skipped, and a repeated header keeps its last value.
        TreeMap<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        String[] lines = response.split("\r\n");
        String status[] = null;
        for (int i = 0; i < lines.length; ++i) {
            if (i == 0) {
                status = lines[i].split(" ", 3);
            } else {
                String[] splits = lines[i].split(":", 2);
                if (splits != null && splits.length == 2) {
                    String key = splits[0].trim();
                    String value = splits[1].trim();
                    if (!key.isEmpty() && !value.isEmpty()) {
                        properties.put(key, value);
                    }
                }
            }
        }
        boolean success = false;
        if (status != null && status.length == 3) {
            // The status line must split into three parts with code 101; any other response fails
            // the handshake.
            if (!status[1].equalsIgnoreCase("101")) {
                return success;
            }
            // The expected accept value is Base64(SHA-1(key + fixed WebSocket GUID)), and it must
            // match the Sec-WebSocket-Accept header. The Upgrade and Connection headers must also
            // name websocket and Upgrade.
            String secAccept = base64encode(SHA1(mSecKey+"258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
            String secWebSocketAccept = properties.get("Sec-WebSocket-Accept");
            String upgradeAccept = properties.get("Upgrade");
            String connectAccept = properties.get("Connection");
            success = secAccept.equalsIgnoreCase(secWebSocketAccept) &&
                    "websocket".equalsIgnoreCase(upgradeAccept) &&
                    "Upgrade".equalsIgnoreCase(connectAccept);
        }
        return success;
    }

    private void randomMasking4(byte[] mask) {
        mask[0] = (byte)(Math.random()*255);
        mask[1] = (byte)(Math.random()*255);
        mask[2] = (byte)(Math.random()*255);
        mask[3] = (byte)(Math.random()*255);
    }

    /**
     * Always builds a single final (FIN) frame with the mask bit set, using a fresh random 4-byte
     * mask. The header is 6, 8 or 14 bytes depending on length. For example, len 200 uses the 126
     * marker, then 0x00 0xC8 and the mask, for an 8-byte header and a 208-byte buffer.
     */
    public byte[] buildWS(P2PFrame frame) {
        byte head = (byte)frame.type;
        byte[] mask = new byte[4];
        randomMasking4(mask);
        byte[] buffer = null;
        int offset = 0;
        if (frame.len <= 125) {
            offset = 6;
            buffer = new byte[frame.len+offset];
            buffer[0] = (byte)(0x80 | (head&0x0f));  //-fin&opcode
            buffer[1] = (byte)(0x80 | (0x7f&frame.len)); //-1:1(mask)&7个bit(&0x7F)
            buffer[2] = mask[0];
            buffer[3] = mask[1];
            buffer[4] = mask[2];
            buffer[5] = mask[3];
        } else if (frame.len <= 65535) { //-1:1(mask)&7(0x7E)+16个bit
            offset = 8;
            buffer = new byte[frame.len+offset];
            buffer[0] = (byte)(0x80 | (head&0x0F));  //-fin&opcode
            buffer[1] = (byte)(0x80 | 0x7E); //-1:1(mask)&7个bit(0x7E)
            buffer[2] = (byte)((0xFF00&frame.len)>>8); //-2个字节0xFFFF
            buffer[3] = (byte)(0xFF&frame.len);
            buffer[4] = mask[0];
            buffer[5] = mask[1];
            buffer[6] = mask[2];
            buffer[7] = mask[3];
        } else { //-1:1(mask)&7(0x7F)+64个bit
            offset = 14;
            buffer = new byte[frame.len+offset];
            buffer[0] = (byte)(0x80 | (head&0x0F));  //-fin&opcode
            buffer[1] = (byte)(0x80 | 0x7F); //-1:1(mask)&7个bit(0x7F)
            //-8字节长度
            buffer[2] = (byte)(((long)frame.len>>56)&0xFF);
            buffer[3] = (byte)(((long)frame.len>>48)&0xFF);
            buffer[4] = (byte)(((long)frame.len>>40)&0xFF);
            buffer[5] = (byte)(((long)frame.len>>32)&0xFF);
            buffer[6] = (byte)((frame.len>>24)&0xFF);
            buffer[7] = (byte)((frame.len>>16)&0xFF);
            buffer[8] = (byte)((frame.len>>8)&0xFF);
            buffer[9] = (byte)((frame.len)&0xFF);
            buffer[10] = mask[0];
            buffer[11] = mask[1];
            buffer[12] = mask[2];
            buffer[13] = mask[3];
        }
        // Each payload byte is XORed with mask[i % 4], as the reader does on its side.
        for (int i = 0; i < frame.len; ++i) {
            buffer[offset+i] = (byte)(frame.data[i]^mask[i%4]);
        }
        return buffer;
    }

    /**
     * Returns len once every byte has arrived. It returns 0 after end of stream or a non-timeout
     * error (closing the socket), and a short count if mReading turns false mid-read; callers
     * treat any result other than len as failure.
     */
    private int readAll(InputStream inputStream, byte[] buffer, int len) {
        int offset = 0;
        int expect = len;
        while (mReading.get() && offset < expect) {
            len = expect - offset;
            try {
                int ret = inputStream.read(buffer, offset, len);
                if (ret > 0) {
                    offset += ret;
                } else if (ret < 0) {
                    // End of stream: the device closed the connection.
                    closeSocket();
                    offset = 0;
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The 3-second socket timeout shows up here. Retrying lets the loop check mReading
                // again without dropping the connection.
                if (e instanceof SocketTimeoutException) {
                    continue;
                }
                closeSocket();
                offset = 0;
                break;
            }
        }
        return offset;
    }

    /**
     * Reads frames until one has FIN set, concatenating fragment payloads in data. The result
     * takes the first fragment's opcode unless the final frame has a non-continuation opcode.
     * Returns null on any read failure or bad length.
     */
    private P2PFrame readWS(InputStream inputStream) {
        int length = 0;
        byte[] buffer = new byte[16];
        ByteArray data = new ByteArray();
        P2PFrame frame = new P2PFrame();
        while (mReading.get()) {
            length = 2;
            if (readAll(inputStream, buffer, length) != length) {
                frame = null;
                break;
            }
            byte fin = (byte)((buffer[0]&0x80)>>7);
            byte opcode = (byte)(buffer[0]&0x0f);
            byte masked = (byte)((buffer[1]&0x80)>>7);
            long payload = (buffer[1]&0x7f);
            // 0 to 125 is the payload length itself; 126 means a 16-bit length follows, and 127
            // means a 64-bit length follows.
            if (payload <= 125) {
                length = (int)payload;
            } else {
                if (payload == 126) {
                    length = 2;
                    if (readAll(inputStream, buffer, length) != length) {
                        frame = null;
                        break;
                    }
                    length = bits2uint16(buffer);
                } else {
                    length = 8;
                    if (readAll(inputStream, buffer, length) != length) {
                        frame = null;
                        break;
                    }
                    long size = bits2int64(buffer);
                    // Lengths that cannot be held in an int byte array close the connection.
                    if (size < 0 || size > Integer.MAX_VALUE) {
                        closeSocket();
                        frame = null;
                        break;
                    }
                    length = (int)size;
                }
            }
            // Guards against fragments whose total would overflow an int.
            if ((long)data.length() + length > Integer.MAX_VALUE) {
                closeSocket();
                frame = null;
                break;
            }
            byte[] mask = new byte[4];
            // Only when the mask bit is set does a 4-byte key follow the length; otherwise the
            // zero-filled array is left unused.
            if (masked == 1) {
                int masklen = 4;
                if (readAll(inputStream, mask, masklen) != masklen) {
                    frame = null;
                    break;
                }
            }
            byte[] chunk = new byte[length];
            if (readAll(inputStream, chunk, length) != length) {
                frame = null;
                break;
            }
            if (masked == 1) { //-use mask
                for (int i = 0; i < length; ++i) {
                    chunk[i] = (byte)(chunk[i]^mask[i%4]);
                }
            }
            data.appendData(chunk, 0, length);
            // Set only for the first fragment; later continuation frames carry opcode 0 and must
            // not overwrite it.
            if (frame.type == -1) {
                frame.type = opcode;
            }
            if (fin == 1) {
                if (opcode != P2PFrame.WSOP_DATA) {
                    frame.type = opcode;
                }
                frame.data = new byte[data.length()];
                frame.len = frame.data.length;
                frame.offset = 0;
                data.readData(frame.data, 0, frame.data.length);
                break;
            }
        }
        return frame;
    }

    private void runConnect() {
        try {
            // The connect and read timeouts are both 3 seconds, so blocked reads wake up regularly
            // to check the stop flags.
            mSocket = mSecure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            mSocket.setSoTimeout(3000);
            mSocket.connect(new InetSocketAddress(mHost, mPort),3000);
            // For TLS, the host name is checked against the session's certificate with the
            // platform's default verifier, and a mismatch is handled like a connect error.
            if (mSecure && !HttpsURLConnection.getDefaultHostnameVerifier().verify(mHost, ((SSLSocket)mSocket).getSession())) {
                throw new SSLPeerUnverifiedException(mHost);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mSocket = null;
        }
        if (mSocket == null) {
            doConnectFailureCallback(this);
            return;
        }
        OutputStream os = null;
        InputStream is = null;
        try {
            os = mSocket.getOutputStream();
            is = mSocket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            os = null;
            is = null;
        }
        if (os == null || is == null) {
            closeSocket();
            doConnectFailureCallback(this);
            return;
        }
        // The upgrade must succeed before either worker starts, because both use the raw streams
        // as WebSocket framing.
        sendUpgrade(os);
        String response = readUpgrade(is);
        boolean success = checkUpgrade(response);
        if (!success) {
            closeSocket();
            doConnectFailureCallback(this);
            return;
        }
        doConnectSuccessCallback(this);
        // In try-connect-only mode the handshake is the whole session: the close frame is sent
        // straight away and no workers start.
        if (!isTryConnectOnly()) {
            startSendThread(os);
            startReadThread(is);
            // Polls until disconnect() clears mRunning or a worker closes the socket.
            while (mRunning.get() && isValid()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A close frame is only sent when the socket is still open, that is, when the local
            // side asked for the disconnect.
            if (isValid()) {
                sendClose(os);
            }
            // Reader and sender are each stopped by half-closing the socket and joined before the
            // socket is closed and the disconnected callback fires.
            stopReadThread();
            stopSendThread();
        } else {
            sendClose(os);
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
        doDisconnectedCallback(this);
    }

    /**
     * last is the time of the last real write, and it is not changed when a frame is skipped. A
     * ping is queued once that gap reaches mPingInterval, and writing the ping resets it. Frames
     * with len 0 are dropped without being written.
     */
    private void runSend(OutputStream os) {
        long last = System.currentTimeMillis();
        while (mSending.get()) {
            P2PFrame frame = null;
            mSendLock.lock();
            if (mRequests.size() > 0) {
                frame = mRequests.remove(0);
            }
            mSendLock.unlock();
            long now = System.currentTimeMillis();
            if (frame != null && frame.len > 0) { //-send data
                byte[] buffer = buildWS(frame);
                try {
                    synchronized (os) {
                        os.write(buffer, 0, buffer.length);
                    }
                } catch (IOException e) {
                    // Write failures are only logged; the frame is lost and the loop goes on, so
                    // detecting a dead connection is left to the read side.
                    e.printStackTrace();
                }
                last = now;
            } else if (mPingInterval > 0 && now - last >= mPingInterval) {
                sendPing();
            } else {
                try {
                    // A 1 ms sleep keeps the idle loop from spinning at full speed.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void runRead(InputStream is) {
        while (mReading.get()) {
            P2PFrame frame = readWS(is);
            // A null result (read failure or stop) or an empty payload is skipped, and the loop
            // goes back to checking mReading.
            if (frame == null || frame.len == 0) {
                continue;
            }
            if (frame.type == P2PFrame.WSOP_PING) {
                sendPong();
            } else if (frame.type == P2PFrame.WSOP_PONG) {
                //-ignore
            } else if (frame.type == P2PFrame.WSOP_CLOSE) {
                closeSocket();
            } else if (frame.type == P2PFrame.WSOP_TEXT) {
                TMCmdFrame cmd = new TMCmdFrame();
                cmd.data = frame.data;
                cmd.offset = frame.offset;
                cmd.len = frame.len;
                doReadCmdCallback(this, cmd);
            } else if (frame.type == P2PFrame.WSOP_BINARY || frame.type == P2PFrame.WSOP_DATA) {
                int type = frame.data[0];
                if (type == 0) { //-cmd
                    TMCmdFrame cmd = new TMCmdFrame();
                    cmd.data = frame.data;
                    cmd.offset = frame.offset+1;
                    cmd.len = frame.len-1;
                    doReadCmdCallback(this, cmd);
                } else if (type == 1) { //-audio
                    TMAudioFrame audioFrame = new TMAudioFrame(
                            frame.data, frame.offset+1, frame.len-1);
                    mReadLock.lock();
                    mAudios.add(audioFrame);
                    // At the cap, for example 121 queued audio frames, the oldest is removed so
                    // that at most 120 remain for readAudioFrame.
                    if (mAudios.size() > MAX_CACHE_AUDIO_SIZE) {
                        mAudios.remove(0);
                        Log.e("P2PSDK", "remove audio frame cause frames > " + MAX_CACHE_AUDIO_SIZE);
                    }
                    mReadLock.unlock();
                } else if (type == 2) { //-video
                    TMVideoFrame videoFrame = new TMVideoFrame(
                            frame.data, frame.offset+1, frame.len-1);
                    mReadLock.lock();
                    mVideos.add(videoFrame);
                    if (mVideos.size() > MAX_CACHE_VIDEO_SIZE) {
                        mVideos.remove(0);
                        Log.e("P2PSDK", "remove video frame cause frames > " + MAX_CACHE_VIDEO_SIZE);
                    }
                    mReadLock.unlock();
                }
            }
        }
    }

    /**
     * Each worker thread holds the SDK weakly and calls back into one of its run methods. cancel()
     * clears that thread's loop flag and interrupts it, and waitUntilDone() joins it.
     */
    private static class ConnectThread extends Thread {
        private WeakReference<P2PSDK> mSDKRef;

        public ConnectThread(P2PSDK sdk) {
            super();
            mSDKRef = new WeakReference<P2PSDK>(sdk);
        }

        @Override
        public void run() {
            P2PSDK sdk = mSDKRef.get();
            sdk.runConnect();
        }

        public void cancel() {
            P2PSDK sdk = mSDKRef.get();
            sdk.mRunning.set(false);
            interrupt();
        }

        public void waitUntilDone() {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static class SendThread extends Thread {
        private WeakReference<P2PSDK> mSDKRef;
        private OutputStream mOutputStream;

        public SendThread(P2PSDK sdk, OutputStream os) {
            super();
            mSDKRef = new WeakReference<P2PSDK>(sdk);
            mOutputStream = os;
        }

        @Override
        public void run() {
            P2PSDK sdk = mSDKRef.get();
            sdk.runSend(mOutputStream);
        }

        /**
         * Shutting down output makes a blocked write fail, so runSend can see the cleared flag.
         */
        public void cancel() {
            P2PSDK sdk = mSDKRef.get();
            sdk.mSending.set(false);
            try {
                if (sdk.mSocket != null) {
                    sdk.mSocket.shutdownOutput();
                }
            } catch (IOException | UnsupportedOperationException e) {
                e.printStackTrace();
            }
            interrupt();
        }

        public void waitUntilDone() {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static class ReadThread extends Thread {
        private WeakReference<P2PSDK> mSDKRef;
        private InputStream mInputStream;

        public ReadThread(P2PSDK sdk, InputStream is) {
            super();
            mSDKRef = new WeakReference<P2PSDK>(sdk);
            mInputStream = is;
        }

        @Override
        public void run() {
            P2PSDK sdk = mSDKRef.get();
            sdk.runRead(mInputStream);
        }

        /**
         * Shutting down input makes a blocked read return end of stream, so readAll exits and
         * runRead sees the cleared flag.
         */
        public void cancel() {
            P2PSDK sdk = mSDKRef.get();
            sdk.mReading.set(false);
            try {
                if (sdk.mSocket != null) {
                    sdk.mSocket.shutdownInput();
                }
            } catch (IOException | UnsupportedOperationException e) {
                e.printStackTrace();
            }
            interrupt();
        }

        public void waitUntilDone() {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
