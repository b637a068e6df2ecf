/*
 * Owns the EGL context and the DecodeRender for one target SurfaceTexture, all on its own thread.
 * It waits until a valid Surface can be made on the target, creates EGL and the render, and
 * reports the render to the listener. It then sleeps on mSyncObject and draws and swaps once per
 * wake-up from requestRender, clear or a new decoded frame. After cancel it draws one black frame,
 * reports destruction, and releases the render and then EGL.
 */
package com.evvalia.tmsdk.video.decode;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.evvalia.tmsdk.video.opengl.EGLManager;

import java.lang.ref.WeakReference;

public class DecodeRenderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {
    public interface DecodeRenderListener {
        void onDecodeRenderCreated(DecodeRender render);
        void onDecodeRenderDestroyed(DecodeRender render);
    }
    private final Object mSyncObject = new Object();
    private boolean mThreadExited = false;
    /**
     * A weak reference does not by itself keep the target SurfaceTexture reachable.
     */
    private WeakReference<SurfaceTexture> mSurfaceTextureRef = null;
    private EGLManager mEGLManager = null;
    private DecodeRender mDecodeRender = null;
    /**
     * Pending-draw flag guarded by mSyncObject; several requests before the thread wakes collapse
     * into one draw.
     */
    private boolean mUpdate = false;
    private DecodeRenderListener mDecodeRenderListener = null;
    public DecodeRenderThread(SurfaceTexture surfaceTexture) {
        mSurfaceTextureRef = new WeakReference<SurfaceTexture>(surfaceTexture);
    }
    public void cancel() {
        this.exits();
    }
    /**
     * Notifying before setting the flag is harmless, since the waiter cannot resume until this
     * lock is released.
     */
    public void requestRender() {
        synchronized (mSyncObject) {
            mSyncObject.notifyAll();
            mUpdate = true;
        }
    }
    private void runImpl() throws InterruptedException {
        SurfaceTexture surfaceTexture = mSurfaceTextureRef.get();
        // Polls every 10 ms until the target SurfaceTexture yields a valid Surface before creating
        // EGL; a cancel during the wait creates nothing.
        while(!mThreadExited) {
            Surface surface = new Surface(surfaceTexture);
            if (surface.isValid()) {
                surface.release();
                break;
            }
            try {
                sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            surface.release();
        }
        if (mThreadExited) {
            return;
        }
        mEGLManager = new EGLManager();
        mEGLManager.createEGL(surfaceTexture);
        mDecodeRender = new DecodeRender();
        mDecodeRender.getSurfaceTexture().setOnFrameAvailableListener(this);
        // The listener runs on this thread, so whatever it sets up, such as starting the decoder,
        // is done before the loop's first draw.
        if (mDecodeRenderListener != null) {
            mDecodeRenderListener.onDecodeRenderCreated(mDecodeRender);
        }
        // 渲染画面
        while(!mThreadExited) {
            synchronized (mSyncObject) {
                // Sleeps until a draw is requested or exits wakes it.
                while (!mUpdate && !mThreadExited) {
                    mSyncObject.wait();
                }
                mUpdate = false;
            }
            // Drawing under mSyncObject makes requestRender and exits wait until the current frame
            // is swapped.
            synchronized (mSyncObject) {
                mEGLManager.makeCurrent();
                mDecodeRender.draw();
                mEGLManager.swapBuffers();
            }
        }
        // 最后执行一次
        synchronized (mSyncObject) {
            // Marks the render cleared so the last swapped frame is black before teardown.
            mDecodeRender.clear();
            mEGLManager.makeCurrent();
            mDecodeRender.draw();
            mEGLManager.swapBuffers();
        }
        // Destroy gl
        try {
            if (mDecodeRender != null) {
                // The listener hears of it before destroy, so DecodeDisplay stops the decoder
                // while the render's SurfaceTexture still exists.
                if (mDecodeRenderListener != null) {
                    mDecodeRenderListener.onDecodeRenderDestroyed(mDecodeRender);
                }
                mDecodeRender.destroy();
                mDecodeRender = null;
            }
            if (mEGLManager != null) {
                mEGLManager.releaseEGL();
                mEGLManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void run() {
        try {
            runImpl();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs even when runImpl throws, so the exited flag is set once the thread ends.
            exits();
        }
    }
    public void exits() {
        mThreadExited = true;
        synchronized (mSyncObject) {
            mUpdate = false;
            mSyncObject.notifyAll();
        }
    }
    public DecodeRender getRender() { return mDecodeRender;}

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mDecodeRender != null) {
            mDecodeRender.updateTexture();
        }
        this.requestRender();
    }
    public void clear() {
        if (mDecodeRender != null) {
            mDecodeRender.clear();
        }
        this.requestRender();
    }
    public void setDecodeRenderListener(DecodeRenderListener listener) {
        mDecodeRenderListener = listener;
    }
}
