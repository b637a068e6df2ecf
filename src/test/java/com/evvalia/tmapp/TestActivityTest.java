package com.evvalia.tmapp;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.device.DeviceStandIn;

/** The developer screen previews the D26V that answers for its UID, over TUTK, with MediaCodec. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void previewsTheDeviceByUid() throws Exception {
        // The stand-in's clip with four-byte start codes, so key frames are cut at their IDR slice.
        byte[] clip = new String(Files.readAllBytes(Paths.get("stubs/device/clip.h264")), ISO_8859_1)
                .replace("\0\0\1", "\0\0\0\1").replace("\0\0\0\0\1", "\0\0\0\1").getBytes(ISO_8859_1);
        File clipFile = File.createTempFile("clip", ".h264");
        Files.write(clipFile.toPath(), clip);
        List<byte[]> codecInput = new CopyOnWriteArrayList<>();
        DeviceStandIn device = startDevice(clipFile.getPath(), codecInput);
        try {
            ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
            // What the system does once the view's surface exists.
            TextureView view = controller.get().findViewById(R.id.textureview);
            SurfaceTexture texture = new SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1920, 1080);
            Waits.until(10000, () -> codecInput.size() >= 3);
            assertNotNull(device.getLastCommand("StartPreview"));
            view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
            // Only what a frame holds reaches the decoder: no empty packets, nothing stale after it.
            for (byte[] unit : codecInput) {
                assertTrue("empty packet", unit.length > 0);
                assertTrue("stale bytes", inClip(unit, clip));
            }
            controller.pause().stop().destroy();
        } finally {
            device.close();
            clipFile.delete();
        }
    }

    @Test
    public void surfaceGoneInTheFirstSecondEndsThePreview() throws Exception {
        DeviceStandIn device = startDevice("stubs/device/clip.h264", new CopyOnWriteArrayList<>());
        try {
            ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
            TextureView.SurfaceTextureListener listener =
                    ((TextureView) controller.get().findViewById(R.id.textureview)).getSurfaceTextureListener();
            SurfaceTexture texture = new SurfaceTexture(0);
            listener.onSurfaceTextureAvailable(texture, 1920, 1080);
            Thread destroy = new Thread(() -> listener.onSurfaceTextureDestroyed(texture));
            destroy.start();
            destroy.join(5000);
            assertFalse("the play thread never ends", destroy.isAlive());
            controller.pause().stop().destroy();
        } finally {
            device.close();
        }
    }

    private static DeviceStandIn startDevice(String clip, List<byte[]> codecInput) throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            codecInput.add(unit);
        }));
        DeviceStandIn device = new DeviceStandIn("D26V").setUid("YOUR_DEVICE_UID").setClip(clip)
                .setPort(-1).setSearchPorts(-1, 0).setTutkPort(0).start();
        System.setProperty("com.tutk.IOTC.server", "127.0.0.1:" + device.getTutkPort());
        return device;
    }

    private static boolean inClip(byte[] unit, byte[] clip) {
        for (int i = 0; i + unit.length <= clip.length; i++) {
            if (Arrays.equals(clip, i, i + unit.length, unit, 0, unit.length)) {
                return true;
            }
        }
        return false;
    }
}
