package com.evvalia.tmapp;

import static org.junit.Assert.assertNotNull;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.device.DeviceStandIn;

/** The developer screen previews the D26V that answers for its UID, over TUTK, with MediaCodec. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void previewsTheDeviceByUid() throws Exception {
        DeviceStandIn device = new DeviceStandIn("D26V").setUid("YOUR_DEVICE_UID")
                .setPort(-1).setSearchPorts(-1, 0).setTutkPort(0).start();
        System.setProperty("com.tutk.IOTC.server", "127.0.0.1:" + device.getTutkPort());
        List<byte[]> codecInput = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            if (unit.length > 0) {
                codecInput.add(unit);
            }
        }));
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
            controller.pause().stop().destroy();
        } finally {
            device.close();
        }
    }
}
