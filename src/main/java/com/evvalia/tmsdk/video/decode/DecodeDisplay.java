/*
 * Connects a video decoder to an on-screen SurfaceTexture through a render thread. start launches
 * a DecodeRenderThread on the target texture. When that thread reports its render, a VideoDecoder
 * is started writing into a Surface over the render's own SurfaceTexture. decode forwards encoded
 * buffers to that decoder, and format changes pass frame and crop sizes to the render. View size
 * and render mode are kept here so they can be set before the render exists.
 */
package com.evvalia.tmsdk.video.decode;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

public class DecodeDisplay implements DecodeRenderThread.DecodeRenderListener,VideoDecoder.VideoDecoderListener {
    private DecodeRenderThread mDecodeRenderThread = null;
    private DecodeRender mDecodeRender = null;
    private volatile VideoDecoder mVideoDecoder = null;
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private int mRenderMode = 0;
    /**
     * Stored even when no render exists yet; onDecodeRenderCreated applies the stored values
     * later.
     */
    public void setViewSize(int width,int height) {
        mViewWidth = width;
        mViewHeight = height;
        if (mDecodeRender != null) {
            mDecodeRender.setSize(mViewWidth,mViewHeight);
        }
    }
    public void setRenderMode(int mode) {
        mRenderMode = mode;
        if (mDecodeRender != null) {
            mDecodeRender.setRenderMode(mode);
        }
    }
    public int getViewWidth() {
        return mViewWidth;
    }
    public int getViewHeight() {
        return mViewHeight;
    }
    public void start(SurfaceTexture surfaceTexture) {
        mDecodeRenderThread = new DecodeRenderThread(surfaceTexture);
        mDecodeRenderThread.setDecodeRenderListener(this);
        mDecodeRenderThread.start();
        // If the render is not built yet, this only sets the thread's update flag, so the first
        // pass of its loop draws once.
        mDecodeRenderThread.clear();// 清理屏幕
    }
    public void stop() {
        if (this.mDecodeRenderThread != null) {
            this.mDecodeRenderThread.cancel();
            try {
                // Once the thread has run through its teardown, onDecodeRenderDestroyed has
                // already stopped the decoder by the time this returns.
                this.mDecodeRenderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.mDecodeRenderThread = null;
        }
    }
    public void decode(byte[] buffer,int offset,int len,long pts) {
        // Read once into a local so a concurrent stopVideoDecoder cannot null it between check and
        // call; buffers arriving while no decoder exists are dropped.
        VideoDecoder videoDecoder = mVideoDecoder;
        if (videoDecoder != null) {
            videoDecoder.decode(buffer,offset,len,pts);
        }
    }
    private void startVideoDecoder(SurfaceTexture surfaceTexture) {
        this.mVideoDecoder = new VideoDecoder();
        this.mVideoDecoder.setVideoDecoderListener(this);
        this.mVideoDecoder.start(new Surface(surfaceTexture));
    }
    private void stopVideoDecoder() {
        if (this.mVideoDecoder != null) {
            this.mVideoDecoder.stop();
            this.mVideoDecoder = null;
        }
    }
    /**
     * Runs on the render thread; the decoder starts only now because its output is the render's
     * SurfaceTexture.
     */
    @Override
    public void onDecodeRenderCreated(DecodeRender render) {
        mDecodeRender = render;
        startVideoDecoder(mDecodeRender.getSurfaceTexture());
        mDecodeRender.setSize(mViewWidth, mViewHeight);
        mDecodeRender.setRenderMode(mRenderMode);
    }
    @Override
    public void onDecodeRenderDestroyed(DecodeRender render) {
        stopVideoDecoder();
        mDecodeRender = null;
    }

    @Override
    public void onDecoderFormatChanged(VideoDecoder videoDecoder, MediaFormat format) {
        if (format == null) {
            return;
        }
        // Missing width or height stays 0, and a missing crop pair stays -1; DecodeRender treats
        // either as using the whole frame.
        int width = 0;
        int height = 0;
        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
        }
        if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        int cropTop = -1;
        int cropBottom = -1;
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            cropTop = format.getInteger("crop-top");
            cropBottom = format.getInteger("crop-bottom");
        }
        int cropLeft = -1;
        int cropRight = -1;
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            cropLeft = format.getInteger("crop-left");
            cropRight = format.getInteger("crop-right");
        }
        if (mDecodeRender != null) {
            mDecodeRender.updateTextureSize(cropLeft,cropTop,cropRight,cropBottom,width,height);
        }
    }
}
