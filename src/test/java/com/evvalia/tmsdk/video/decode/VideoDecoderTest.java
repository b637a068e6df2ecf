package com.evvalia.tmsdk.video.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    /** The first keyframe can be lost before the decoder exists: it starts at the next SPS. */
    @Test
    public void startsAtAFrameWithSpsAndReportsTheOutputFormat() {
        List<byte[]> codecInput = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            codecInput.add(unit);
        }));
        List<MediaFormat> formats = new CopyOnWriteArrayList<>();
        byte[] delta = {0, 0, 0, 1, 0x41, 1, 2, 3};
        byte[] key = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, 0x4e, 0, 0, 1, 0x65, 9, 9};

        VideoDecoder decoder = new VideoDecoder();
        decoder.setVideoDecoderListener((d, format) -> formats.add(format));
        decoder.start(new Surface(new SurfaceTexture(0)));
        decoder.decode(delta, 0, delta.length, 0);
        assertEquals(0, codecInput.size());
        decoder.decode(key, 0, key.length, 100);
        decoder.decode(delta, 4, 4, 200);
        decoder.stop();

        assertEquals(2, codecInput.size());
        assertArrayEquals(key, codecInput.get(0));
        assertArrayEquals(new byte[] {0x41, 1, 2, 3}, codecInput.get(1));
        assertEquals(1, formats.size());
        assertEquals("video/avc", formats.get(0).getString(MediaFormat.KEY_MIME));
    }

    /** A render thread cancelled before it has its surface makes no render and so no decoder. */
    @Test
    public void renderThreadCancelledBeforeItsSurfaceMakesNoRender() throws Exception {
        List<DecodeRender> renders = new CopyOnWriteArrayList<>();
        SurfaceTexture texture = new SurfaceTexture(0);
        DecodeRenderThread thread = new DecodeRenderThread(texture);
        thread.setDecodeRenderListener(new DecodeRenderThread.DecodeRenderListener() {
            public void onDecodeRenderCreated(DecodeRender render) { renders.add(render); }
            public void onDecodeRenderDestroyed(DecodeRender render) { }
        });
        thread.cancel();
        thread.start();
        thread.join(5000);
        assertEquals(0, renders.size());
        texture.release();
    }
}
