package com.evvalia.tmsdk.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvalia.tmapp.Waits;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class P2PSDKTest {
    @Test
    public void deviceClosingDisconnectsOnce() throws Exception {
        DeviceStandIn device = new DeviceStandIn("AM").setPort(0).setSearchPorts(-1, 0).start();
        CountDownLatch connected = new CountDownLatch(1);
        AtomicInteger disconnects = new AtomicInteger();
        P2PSDK sdk = new P2PSDK();
        sdk.setUrl(device.getUrl());
        sdk.addCallback(new TMSDK.TMSDKCallback() {
            public void onConnectSuccess(TMSDK s) { connected.countDown(); }
            public void onConnectFailure(TMSDK s) { }
            public void onDisconnected(TMSDK s) { disconnects.incrementAndGet(); }
            public void onReadCmd(TMSDK s, TMCmdFrame frame) { }
        });
        sdk.connect();
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        assertTrue(sdk.isValid());

        device.close();
        long deadline = System.currentTimeMillis() + 5000;
        while (disconnects.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertEquals(1, disconnects.get());
        assertFalse(sdk.isValid());
        sdk.disconnect();
    }

    private static final String UPGRADE = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
            + "Connection: Upgrade\r\nSec-WebSocket-Accept: %s\r\n\r\n";

    @Test
    public void wssUrlSendsNoCleartextUpgrade() throws Exception {
        assertEquals("failure", connect("wss://127.0.0.1:" + serve(0, UPGRADE) + "/"));
    }

    @Test
    public void lowerCaseHandshakeHeadersConnect() throws Exception {
        String upgrade = "HTTP/1.1 101 Switching Protocols\r\nupgrade: websocket\r\n"
                + "connection: Upgrade\r\nsec-websocket-accept: %s\r\n\r\n";
        assertEquals("success", connect("127.0.0.1:" + serve(0, upgrade)));
    }

    @Test
    public void closeDuringHandshakeFails() throws Exception {
        assertEquals("failure", connect("127.0.0.1:" + serve(0, null)));
    }

    @Test
    public void urlWithPathAndDefaultPortConnects() throws Exception {
        serve(9000, UPGRADE);
        assertEquals("success", connect("ws://127.0.0.1/ws"));
    }

    @Test
    public void throwingConnectCallbackReleasesTheLock() throws Exception {
        assertThrowingCallbackReleasesTheLock(false);
    }

    @Test
    public void throwingCmdCallbackReleasesTheLock() throws Exception {
        assertThrowingCallbackReleasesTheLock(true);
    }

    /** A callback throws in onConnectSuccess, or in onReadCmd for the GetDeviceInfo reply. */
    private static void assertThrowingCallbackReleasesTheLock(boolean onRead) throws Exception {
        DeviceStandIn device = new DeviceStandIn("AM").setPort(0).setSearchPorts(-1, 0).start();
        CountDownLatch thrown = new CountDownLatch(1);
        P2PSDK sdk = new P2PSDK();
        sdk.setUrl(device.getUrl());
        sdk.addCallback(new TMSDK.TMSDKCallback() {
            public void onConnectSuccess(TMSDK s) {
                if (onRead) {
                    s.sendText("{\"id\":1,\"method\":\"GetDeviceInfo\"}");
                    return;
                }
                thrown.countDown();
                throw new IllegalStateException("callback");
            }
            public void onConnectFailure(TMSDK s) { }
            public void onDisconnected(TMSDK s) { }
            public void onReadCmd(TMSDK s, TMCmdFrame frame) {
                thrown.countDown();
                throw new IllegalStateException("callback");
            }
        });
        sdk.connect();
        assertTrue(thrown.await(10, TimeUnit.SECONDS));
        Waits.endsOnAnotherThread(() -> sdk.removeCallback(null));
        sdk.disconnect();
        device.close();
    }

    /** Connects once and gives "success", "failure" or null when neither comes in 10 s. */
    private static String connect(String url) throws Exception {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        P2PSDK sdk = new P2PSDK();
        sdk.setTryConnectOnly(true);
        sdk.setUrl(url);
        sdk.addCallback(new TMSDK.TMSDKCallback() {
            public void onConnectSuccess(TMSDK s) { result.add("success"); }
            public void onConnectFailure(TMSDK s) { result.add("failure"); }
            public void onDisconnected(TMSDK s) { }
            public void onReadCmd(TMSDK s, TMCmdFrame frame) { }
        });
        sdk.connect();
        String r = result.poll(10, TimeUnit.SECONDS);
        sdk.disconnect();
        return r;
    }

    /** A one-shot device on loopback: reads the upgrade, then writes reply (%s = accept) or closes if null. */
    private static int serve(int port, String reply) throws Exception {
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                String key = "";
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                    key = line.startsWith("Sec-WebSocket-Key: ") ? line.substring(19) : key;
                }
                if (reply != null) {
                    byte[] sha = MessageDigest.getInstance("SHA-1").digest(
                            (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
                    c.getOutputStream().write(String.format(reply, Base64.getEncoder().encodeToString(sha))
                            .getBytes(StandardCharsets.ISO_8859_1));
                    in.read();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return server.getLocalPort();
    }
}
