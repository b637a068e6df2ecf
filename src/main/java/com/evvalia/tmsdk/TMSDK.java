/*
 * Abstract connection that carries command, audio and video frames. Subclasses implement
 * connecting and frame transfer. This base turns text and JSON into UTF-8 command frames for
 * sendCmd and fans connection and command events out to registered callbacks. One lock guards the
 * callback list and is held both while the list changes and for the whole of each dispatch.
 */
package com.evvalia.tmsdk;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public abstract class TMSDK {
    public static final int CHANNEL_CMD = 0;
    public static final int CHANNEL_AUDIO = 1;
    public static final int CHANNEL_VIDEO = 2;
    public static final int CHANNEL_DATA = 3;

    /**
     * Wire format ids; TMAudioPlayer maps these to decoder codecs by name.
     */
    public static final int FORMAT_PCMU = 0;
    public static final int FORMAT_PCMA = 8;
    public static final int FORMAT_G722 = 9;
    public static final int FORMAT_MP3 = 14;
    public static final int FORMAT_L16_MONO = 11;
    public static final int FORMAT_L16_STEREO = 10;

    public interface TMSDKCallback {
        void onConnectSuccess(TMSDK sdk);
        void onConnectFailure(TMSDK sdk);
        void onDisconnected(TMSDK sdk);
        void onReadCmd(TMSDK sdk, TMCmdFrame frame);
    }

    public abstract boolean isValid();
    public abstract void connect();
    public abstract void disconnect();

    public abstract void sendAudioFrame(TMAudioFrame frame);
    public abstract void sendVideoFrame(TMVideoFrame frame);
    public abstract void sendCmd(TMCmdFrame frame);

    /**
     * Audio and video are pulled by the caller, while commands arrive through onReadCmd callbacks.
     */
    public abstract TMAudioFrame readAudioFrame();
    public abstract TMVideoFrame readVideoFrame();

    public void sendJson(JSONObject json) {
        sendText(json.toString());
    }

    /**
     * Logs the full text, then sends it as a UTF-8 frame covering the whole array.
     */
    public void sendText(String text) {
        Log.e("SDK", "Send Cmd " + text);
        TMCmdFrame frame = new TMCmdFrame();
        frame.data = text.getBytes(StandardCharsets.UTF_8);
        frame.len = frame.data.length;
        frame.offset = 0;
        sendCmd(frame);
    }

    /**
     * Only stored and returned here; any effect on connecting is up to subclasses.
     */
    private boolean mTryConnectOnly = false;

    private ReentrantLock mCallbackLock = new ReentrantLock();
    private ArrayList<TMSDKCallback> mCallbacks = new ArrayList<>();

    public void setTryConnectOnly(boolean value) {
        mTryConnectOnly = value;
    }

    public boolean isTryConnectOnly() {
        return mTryConnectOnly;
    }

    /**
     * The list accepts duplicates, so a callback added twice is called twice; remove drops one
     * occurrence.
     */
    public void addCallback(TMSDKCallback callback) {
        mCallbackLock.lock();
        mCallbacks.add(callback);
        mCallbackLock.unlock();
    }

    public void removeCallback(TMSDKCallback callback) {
        mCallbackLock.lock();
        mCallbacks.remove(callback);
        mCallbackLock.unlock();
    }

    /**
     * Holds the lock for the whole dispatch, so callbacks run on the caller's thread, and add or
     * remove calls from other threads wait until it ends; null entries are skipped.
     */
    protected void doConnectSuccessCallback(TMSDK sdk) {
        mCallbackLock.lock();
        try {
            for (int i = 0; i < mCallbacks.size(); i++) {
                TMSDKCallback callback = mCallbacks.get(i);
                if (callback != null) {
                    callback.onConnectSuccess(sdk);
                }
            }
        } finally {
            mCallbackLock.unlock();
        }
    }

    protected void doConnectFailureCallback(TMSDK sdk) {
        mCallbackLock.lock();
        try {
            for (int i = 0; i < mCallbacks.size(); i++) {
                TMSDKCallback callback = mCallbacks.get(i);
                if (callback != null) {
                    callback.onConnectFailure(sdk);
                }
            }
        } finally {
            mCallbackLock.unlock();
        }
    }

    protected void doDisconnectedCallback(TMSDK sdk) {
        mCallbackLock.lock();
        try {
            for (int i = 0; i < mCallbacks.size(); i++) {
                TMSDKCallback callback = mCallbacks.get(i);
                if (callback != null) {
                    callback.onDisconnected(sdk);
                }
            }
        } finally {
            mCallbackLock.unlock();
        }
    }

    protected void doReadCmdCallback(TMSDK sdk, TMCmdFrame frame) {
        // Logs the frame decoded as text before any callback sees it; every callback receives the
        // same frame object.
        Log.e("SDK", "Read Cmd " + frame.toString());
        mCallbackLock.lock();
        try {
            for (int i = 0; i < mCallbacks.size(); i++) {
                TMSDKCallback callback = mCallbacks.get(i);
                if (callback != null) {
                    callback.onReadCmd(sdk, frame);
                }
            }
        } finally {
            mCallbackLock.unlock();
        }
    }
}
