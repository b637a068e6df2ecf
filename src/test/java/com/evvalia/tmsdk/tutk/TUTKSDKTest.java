package com.evvalia.tmsdk.tutk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvalia.tmapp.Waits;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.device.DeviceStandIn;

/** TUTKSDK by UID, through the IOTC stand-in, to a device stand-in (RDApplication starts IOTC). */
@RunWith(RobolectricTestRunner.class)
public class TUTKSDKTest {
    private DeviceStandIn mDevice;
    private final TUTKSDK mSDK = new TUTKSDK();
    private final BlockingQueue<JSONObject> mReplies = new LinkedBlockingQueue<>();
    private final AtomicInteger mFailures = new AtomicInteger();
    private final AtomicInteger mDisconnects = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        mDevice = new DeviceStandIn("PAPro").setPort(-1).setSearchPorts(-1, 0).setTutkPort(0).start();
        System.setProperty("com.tutk.IOTC.server", "127.0.0.1:" + mDevice.getTutkPort());
        mSDK.addCallback(new TMSDK.TMSDKCallback() {
            public void onConnectSuccess(TMSDK sdk) { }
            public void onConnectFailure(TMSDK sdk) { mFailures.incrementAndGet(); }
            public void onDisconnected(TMSDK sdk) { mDisconnects.incrementAndGet(); }
            public void onReadCmd(TMSDK sdk, TMCmdFrame frame) {
                try {
                    mReplies.add(new JSONObject(new String(frame.data, frame.offset, frame.len, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    @After
    public void tearDown() {
        mSDK.disconnect();
        mDevice.close();
    }

    private JSONObject request(String method) throws Exception {
        mSDK.sendJson(new JSONObject().put("id", 1).put("method", method));
        JSONObject reply = mReplies.poll(10, TimeUnit.SECONDS);
        assertNotNull(method, reply);
        return reply;
    }

    @Test
    public void getDeviceInfoByUid() throws Exception {
        mSDK.setUID(mDevice.getUid());
        Waits.connect(mSDK);
        JSONObject info = request("GetDeviceInfo");
        assertEquals("PAPro", info.getString("type"));
        assertEquals(mDevice.getUid(), info.getString("uid"));
    }

    @Test
    public void framesLargerThanOnePacketArriveWhole() throws Exception {
        mSDK.setUID(mDevice.getUid());
        Waits.connect(mSDK);
        // The session list is several packets long.
        JSONObject sessions = request("GetSession");
        assertTrue(sessions.toString().length() > 2048);
        assertTrue(sessions.getJSONArray("sessions").length() > 0);
        // And so is a long command to the device.
        StringBuilder name = new StringBuilder();
        while (name.length() < 3000) {
            name.append("long name ");
        }
        JSONObject session = sessions.getJSONArray("sessions").getJSONObject(0).put("name", name.toString());
        mSDK.sendJson(new JSONObject().put("id", 2).put("method", "UpdateSession").put("session", session));
        Waits.until(5000, () -> mDevice.getLastCommand("UpdateSession") != null);
        assertEquals(name.toString(), mDevice.getLastCommand("UpdateSession").getJSONObject("session").getString("name"));
    }

    @Test
    public void deviceClosingDisconnectsOnce() throws Exception {
        mSDK.setUID(mDevice.getUid());
        Waits.connect(mSDK);
        assertTrue(mSDK.isValid());
        mDevice.close();
        Waits.until(5000, () -> mDisconnects.get() > 0);
        Thread.sleep(300);
        assertEquals(1, mDisconnects.get());
        assertFalse(mSDK.isValid());
    }

    @Test
    public void unservedUidFailsToConnect() throws Exception {
        mSDK.setUID("NOBODY0000");
        mSDK.connect();
        Waits.until(5000, () -> mFailures.get() == 1);
        assertFalse(mSDK.isValid());
        assertEquals(0, mDisconnects.get());
    }
}
