/*
 * Plays live H.264 video from a remote device on a TextureView. When the surface becomes
 * available, a background thread connects through TUTKSDK, starts preview with D26VAPI and sets up
 * a hardware AVC decoder from fixed parameter sets at 1920x1080. It then loops, copying SDK video
 * frames into decoder input buffers and rendering decoded output straight to the surface. When the
 * surface is destroyed, the activity interrupts and joins that thread before releasing the
 * Surface, so the codec stops before its output target goes away.
 */
package com.evvalia.tmapp;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.evvalia.tmapp.ui.activity.BaseActivity;
import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.TMVideoFrame;
import com.evvalia.tmsdk.d26v.D26VAPI;
import com.evvalia.tmsdk.tutk.TUTKSDK;

import java.nio.ByteBuffer;

public class TestActivity  extends BaseActivity {
    private TextureView mTextureView = null;
    /**
     * Set while a surface exists and cleared only after the thread has been joined on surface
     * destruction.
     */
    private PlayThread mPlayThread = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupViews();
        setListeners();
    }

    private void setupViews() {
        mTextureView = findViewById(R.id.textureview);
    }

    private void setListeners() {
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The Surface wraps the texture and is released in onSurfaceTextureDestroyed after
                // the thread has ended, not by the thread itself.
                mPlayThread = new PlayThread(new Surface(surface));
                mPlayThread.start();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if(mPlayThread != null) {
                    // The interrupt ends the decode loop, which checks Thread.interrupted() on
                    // each pass; join then waits for codec release and disconnect before the
                    // Surface is released below.
                    mPlayThread.interrupt();
                    try {
                        mPlayThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mPlayThread.mSurface.release();
                    mPlayThread = null;
                }
                // Returning true lets TextureView release the SurfaceTexture itself once this
                // callback returns.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    private static class PlayThread extends Thread {
        private Surface mSurface;
        private TMSDK mSDK = null;
        private D26VAPI mAPI = null;

        public PlayThread(Surface surface) {
            mSurface = surface;
        }

        /**
         * Reads one audio frame, whose result is not used, and one video frame from the SDK, then
         * appends the video bytes at the buffer's current position. Returns the position after
         * writing, or 0 when no video frame is ready.
         */
        private int readData(ByteBuffer buffer) {
            mSDK.readAudioFrame();
            TMVideoFrame frame = mSDK.readVideoFrame();
            if(frame == null) {
                return 0;
            }

            // for key frames, skip everything before the IDR slice
            if(frame.flags != 0) {
                // Type 5 is the IDR slice NAL type. For example, with offset 10, len 100 and the
                // IDR start code at 40, the copy is 100 - 30 = 70 bytes starting at 40.
                int offset = findType(frame.data, frame.offset, frame.offset + frame.len, 5);
                if(offset != -1) {
                    buffer.put(frame.data, offset, frame.len - (offset - frame.offset));
                } else {
                    buffer.put(frame.data, frame.offset, frame.len);
                }
            } else {
                buffer.put(frame.data, frame.offset, frame.len);
            }
            return buffer.position();
        }

        /**
         * Returns the index of the first 00 00 00 01 start code at or after offset, or -1 if there
         * is none; only the 4-byte form is matched. The bound limit-4 keeps index+4, the NAL
         * header byte that findType reads, below limit.
         */
        private int findStartCode(byte[] data, int offset, int limit) {
            while (offset < limit - 4) {
                if (data[offset] == 0x00 && data[offset + 1] == 0x00 && data[offset + 2] == 0x00 && data[offset + 3] == 0x01) {
                    return offset;
                }
                offset++;
            }
            return -1;
        }

        /**
         * Walks start codes from offset and returns the index of the first one whose NAL header
         * has low five bits equal to type, or -1. After a miss, the search resumes 4 bytes past
         * that start code.
         */
        private int findType(byte[] data, int offset, int limit, int type) {
            int start = -1;
            while (true) {
                int index = findStartCode(data, offset, limit);
                if (index == -1) {
                    break;
                }
                if ((data[index + 4] & 0x1f) == type) {
                    start = index;
                    break;
                }
                offset = index + 4;
            }
            return start;
        }

        private byte[] mSPS = null;
        private byte[] mPPS = null;
        private MediaCodec mMediaCodec = null;
        /**
         * Copies the SPS (type 7) and PPS (type 8) units, start codes included, into mSPS and
         * mPPS. Each unit runs to the next start code, or to limit if none follows. Returns 0 with
         * no SPS, 1 if only the SPS was captured and 2 if both were.
         */
        private int findSPSPPS(byte[] data, int offset, int limit) {
            int sps = findType(data, offset, limit, 7);
            if(sps == -1) {
                return 0;
            }
            int pps = findStartCode(data, sps + 4, limit);
            if(pps == -1) {
                mSPS = new byte[limit - sps];
                System.arraycopy(data, sps, mSPS, 0, limit - sps);
                return 1;
            }
            mSPS = new byte[pps - sps];
            System.arraycopy(data, sps, mSPS, 0, pps - sps);
            // The PPS search starts again from offset, not from the end of the SPS.
            pps = findType(data, offset, limit, 8);
            if(pps == -1) {
                return 1;
            }
            int end = findStartCode(data, pps + 4, limit);
            if(end == -1) {
                mPPS = new byte[limit - pps];
                System.arraycopy(data, pps, mPPS, 0, limit - pps);
                return 2;
            }
            mPPS = new byte[end - pps];
            System.arraycopy(data, pps, mPPS, 0, end - pps);
            return 2;
        }

        private void createMediaCodec(int w, int h) {
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);

                // Sets the input buffer size; a frame larger than a buffer's remaining space makes
                // buffer.put in readData throw.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1280000);

                // csd-0 and csd-1 give the decoder the SPS and PPS before configure, so it can
                // start on stream data without finding them in-band.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(mSPS));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(mPPS));

                mMediaCodec = MediaCodec.createDecoderByType("video/avc");
                // With a Surface given, decoded frames are rendered directly, so output buffers
                // are only released with render set to true and never read.
                mMediaCodec.configure(format, mSurface, null, 0);
                mMediaCodec.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void startPreview() {
            mAPI.startPreview();
        }

        private void stopPreview() {
            mAPI.stopPreview();
        }

        @Override
        public void run() {
            TUTKSDK sdk = new TUTKSDK();
            sdk.setUID("YOUR_DEVICE_UID");
            sdk.connect();

            mSDK = sdk;
            mAPI = new D26VAPI(mSDK);

            try {
                // The one-second pause after connect comes before preview starts. An interrupt
                // here sets the flag again, so the decode loop below exits at once.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }

            startPreview();

            // Fixed SPS and PPS bytes, each prefixed with a 4-byte start code, used as the
            // decoder's codec-specific data.
            mSPS = new byte[] {
                    0x00 , 0x00 , 0x00 , 0x01,
                    0x67 , 0x42 , 0x00 , 0x29,
                    (byte) 0x8D ,
                    (byte) 0x8D ,(byte) 0x40 ,0x3C , 0x01 , 0x13 ,
                    (byte) 0xF2 ,(byte) 0xCD , (byte)0xC0 ,0x40 ,
                    0x40 , 0x50 , 0x00 , 0x00 ,
                    0x5D , (byte) 0xC0 , 0x00 , 0x15 ,
                    (byte) 0xF9 , 0x00 , 0x40
            };

            mPPS = new byte[] {
                    0x00 , 0x00 , 0x00 , 0x01,
                    0x68, (byte)0xCE , 0x3C , (byte)0x80
            };

            createMediaCodec(1920, 1080);
            // mMediaCodec is null only if creating the decoder threw; preview and the connection
            // are undone before returning.
            if(mMediaCodec == null) {
                stopPreview();
                mSDK.disconnect();
                return;
            }

            // These are buffer arrays indexed by dequeue results; the output array must be fetched
            // again on INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int inIndex = -1;
            // inIndex keeps a dequeued input buffer across passes when no data was ready, so the
            // same buffer is filled later instead of being dequeued again. Timeouts of 0 keep both
            // dequeue calls non-blocking.
            while (!Thread.interrupted()) {
                //输入buffer
                inIndex = inIndex >= 0 ? inIndex : mMediaCodec.dequeueInputBuffer(0);
                if (inIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inIndex];

                    int len = readData(buffer);

                    // With no frame, the thread sleeps 1 ms and retries with the same buffer. An
                    // interrupt during the sleep sets the flag again, so the loop condition ends
                    // playback.
                    if(len <= 0) {
                        try {
                            Thread.sleep(1);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        {
                            // Logs up to the first 100 queued bytes as signed decimal values,
                            // using absolute reads that leave the position unchanged.
                            StringBuffer sb = new StringBuffer();
                            for(int i = 0; i < len && i < 100; ++i) {
                                sb.append(buffer.get(i));
                                sb.append(",");
                            }
                            Log.e("Buffer", sb.toString());
                        }

                        // queue input data
                        mMediaCodec.queueInputBuffer(inIndex, 0, len, 0, 0);
                        // Once queued, the index belongs to the codec, so the next pass must
                        // dequeue a fresh buffer. Presentation time and flags are 0 for every
                        // frame.
                        inIndex = -1;
                    }
                }

                //输出buffer
                int outIndex = mMediaCodec.dequeueOutputBuffer(info, 0);
                // Negative results are status codes; only a non-negative index names a real
                // buffer, which is rendered and handed back.
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
                        outputBuffers = mMediaCodec.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.e("DecodeActivity", "New format " + mMediaCodec.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
                        break;
                    default:
                        Log.v("DecodeActivity", "We can't use this buffer but render it due to the API limit, " + outputBuffers[outIndex]);
                        mMediaCodec.releaseOutputBuffer(outIndex, true);
                        break;
                }

                // All decoded frames have been rendered, we can stop playing now
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d("DecodeActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
            }

            // Reached on interrupt or end of stream. The activity is blocked in join here, so the
            // codec is stopped and released before the Surface is released.
            mMediaCodec.stop();
            mMediaCodec.release();

            stopPreview();

            if(mSDK != null) {
                mSDK.disconnect();
            }
        }
    }
}
