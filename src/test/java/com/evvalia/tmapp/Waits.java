package com.evvalia.tmapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: waiting on the main looper, and a connected SDK as HomeDeviceView gets one. */
public class Waits {
    /** Runs the main looper until the condition holds, failing after timeoutMs. */
    public static void until(long timeoutMs, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Answers the activity's last permission request with a refusal, as the user's Deny does. */
    public static void refusePermission(Activity activity) {
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action on another thread and fails if it has not ended in 3 s, as on a held lock. */
    public static void endsOnAnotherThread(Runnable action) throws InterruptedException {
        Thread other = new Thread(action);
        other.setDaemon(true);
        other.start();
        other.join(3000);
        assertFalse("blocked", other.isAlive());
    }

    /** Connects the SDK and waits for its success callback. */
    public static <T extends TMSDK> T connect(T sdk) throws InterruptedException {
        CountDownLatch connected = new CountDownLatch(1);
        sdk.addCallback(new TMSDK.TMSDKCallback() {
            public void onConnectSuccess(TMSDK s) { connected.countDown(); }
            public void onConnectFailure(TMSDK s) { }
            public void onDisconnected(TMSDK s) { }
            public void onReadCmd(TMSDK s, TMCmdFrame frame) { }
        });
        sdk.connect();
        assertTrue("connected", connected.await(10, TimeUnit.SECONDS));
        return sdk;
    }
}
