package com.evvalia.tmsdk.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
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
}
