/*
 * Plays the video track of output.mp4, taken from the app's external "video" files directory, onto
 * a TextureView. When the SurfaceTexture becomes available, a Surface wrapping it goes to a
 * PlayerThread. The thread feeds MediaExtractor samples into a MediaCodec decoder that renders
 * straight to that Surface, pacing frames by presentation time. On destroy, the activity
 * interrupts and joins the thread before releasing the Surface.
 */
package com.evvalia.tmapp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.evvalia.tmapp.ui.activity.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MainActivity extends BaseActivity {

    private TextureView textureView = null;
    /**
     * Set on the UI thread when the surface appears and cleared after the thread is joined; null
     * means no playback is running.
     */
    private PlayerThread mPlayThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupViews();
        setListeners();
    } // onCreate()

    private void setupViews() {
        textureView = findViewById(R.id.textureview);
    } // setupViews()

    private void setListeners() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Surface s = new Surface(surface);
                mPlayThread = new PlayerThread(getApplicationContext(), s);
                mPlayThread.start();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The interrupt ends the decode loop, and join waits until run has stopped and
                // released the codec, so the Surface is released only once nothing renders into
                // it.
                if (mPlayThread != null) {
                    mPlayThread.interrupt();
                    try {
                        mPlayThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mPlayThread.surface.release();
                    mPlayThread = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    } // setListeners()

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private class PlayerThread extends Thread {
        private MediaExtractor extractor;
        private MediaCodec decoder;
        private Surface surface;
        private String path = null;
        public PlayerThread(Context context, Surface surface) {
            this.surface = surface;
            File externalFilesDir = context.getExternalFilesDir("video");
            if (null != externalFilesDir) {
                File destFile = new File(externalFilesDir, "output.mp4");
                path = destFile.getAbsolutePath();
                Log.e("Path", path);
            } else {
                path = null;
            }
        }

        @Override
        public void run() {
            extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            //选择轨道
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = extractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type starts with video/ is chosen, and the loop
                // breaks right after configuring it.
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    try {
                        decoder = MediaCodec.createDecoderByType(mime);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    // Passing the Surface makes the codec render frames to it, so this code never
                    // reads output buffer contents and only releases them with render set.
                    decoder.configure(mediaFormat, surface, null, 0);
                    break;
                }
            }

            // Reached with null when no video track exists or the codec could not be created; the
            // extractor is still released before returning.
            if (decoder == null) {
                Log.e("DecodeActivity", "Can't find video info!");
                extractor.release();
                return;
            }
            decoder.start();
            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            ByteBuffer[] outputBuffers = decoder.getOutputBuffers();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean isEOS = false;      //是否结束

            // Wall-clock origin for pacing: a frame with presentation time T microseconds is shown
            // no earlier than T/1000 ms after this point.
            long startMs = System.currentTimeMillis();

            // Thread.interrupted clears the flag as it tests it, so one interrupt from the UI
            // thread ends the loop.
            while (!Thread.interrupted()) {
                //送入流数据
                if (!isEOS) {
                    int inIndex = decoder.dequeueInputBuffer(10000);   //取出可存放数据的缓冲区，返回-1表示暂无可用的待填充的缓冲区
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        if (sampleSize < 0) {
                            Log.d("DecodeActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            // An empty buffer carrying BUFFER_FLAG_END_OF_STREAM tells the codec
                            // that no more input follows; isEOS stops further input while output
                            // keeps draining.
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;//通知结束了
                        } else {
                            //取一些数据的内容来看看~
                            int num = sampleSize > 100 ? 100 : sampleSize;
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < num; i++) {
                                // The absolute get reads bytes without moving the buffer position,
                                // so the sample queued next is left intact.
                                sb.append(buffer.get(i)).append(",");
                            }
                            Log.e("Buffer", sb.toString());

                            // The sample's timestamp goes with it; the pacing below uses the output
                            // bufferInfo timestamp.
                            decoder.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                // Waits up to 10000 µs (10 ms) for decoded output; negative results are the INFO
                // codes handled below.
                int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
                        // Indices returned after this event refer to the new array, so it is
                        // fetched again.
                        outputBuffers = decoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.e("DecodeActivity", "New format " + decoder.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
                        break;
                    default:
                        Log.v("DecodeActivity", "We can't use this"
                                + " buffer but render it due to the API limit, " + outputBuffers[outIndex]);

                        //等待到当前帧的显示时间
                        while (bufferInfo.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) {
                            // Example: presentationTimeUs 500000 is 500 ms; if 320 ms have passed
                            // since startMs, this sleeps in 10 ms steps for about 180 ms.
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // Thread.sleep clears the interrupt flag when it throws, so the
                                // flag is set again for the outer loop test to see and end
                                // playback.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                        decoder.releaseOutputBuffer(outIndex, true);

                        break;
                }

                // All decoded frames have been rendered, we can stop playing now
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Reached once the codec marks an output buffer with end of stream, after the
                    // empty input buffer queued earlier.
                    Log.d("DecodeActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
            }

            // Runs on both exits of the loop, end of stream or interrupt, so the codec and
            // extractor are freed before join returns in the destroy callback.
            decoder.stop();
            decoder.release();
            extractor.release();
        }
    }

}
