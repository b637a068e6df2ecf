package com.evvalia.tmapp;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The developer screen plays the video track of video/output.mp4 in the app's external files;
 * Robolectric's extractor stands in for the file's demuxing, with the stand-in's H.264 clip.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void playsTheVideoTrackOfOutputMp4() throws Exception {
        File mp4 = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("video"), "output.mp4");
        byte[] clip = Files.readAllBytes(Paths.get("stubs/device/clip.h264"));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp4.getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 120), clip);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        CopyOnWriteArrayList<byte[]> units = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            units.add(unit);
        }));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // What the system does once the view's surface exists.
        TextureView view = controller.get().findViewById(R.id.textureview);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 160, 120);
        Waits.until(10000, () -> units.stream().mapToInt(u -> u.length).sum() >= clip.length);
        for (byte[] unit : units) {
            decoded.write(unit);
        }
        assertArrayEquals(clip, decoded.toByteArray());
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        controller.pause().stop().destroy();
    }
}
