/*
 * connect() starts a ConnectThread that opens an IOTC session to mUID and turns on the command,
 * audio and video channels. It starts one ReadThread per channel, then runs the send loop itself
 * until mRunning is cleared by disconnect() or by a read or write error. Outgoing data is copied
 * and queued on the caller's thread, and the send loop cuts it into header-prefixed packets.
 * Readers rebuild frames per channel. Commands go straight to the read callback, while audio and
 * video land in bounded queues polled by readAudioFrame and readVideoFrame.
 */
package com.evvalia.tmsdk.tutk;

import android.util.Log;

import com.evvalia.tmsdk.TMAudioFrame;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.TMVideoFrame;
import com.tutk.IOTC.IOTCAPIs;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reaches a device by UID over a TUTK IOTC session. Commands, audio and video travel on their own
 * channels, each payload split into TUTKFrame packets and put together again on the other side.
 */
public class TUTKSDK extends TMSDK {
    /**
     * The queues hold at most 30 video and 120 audio frames; the oldest is dropped when a new one
     * would exceed the limit.
     */
    private static final int MAX_CACHE_VIDEO_SIZE = 30;
    private static final int MAX_CACHE_AUDIO_SIZE = 120;
    /**
     * Sets the payload bytes per packet. A 2500-byte frame goes out as 1024, 1024 and 452 bytes,
     * the first flagged as start and the last as end.
     */
    private static final int MAX_CHUNK_SIZE = 1024;
    /**
     * Passed to every session read, so a reader regularly gets IOTC_ER_TIMEOUT back and can notice
     * mRunning being cleared.
     */
    private static final int READ_TIMEOUT = 100;
    private static final int VERSION = 1;
    /**
     * These channels are switched on when connecting, with one reader thread each.
     */
    private static final int[] CHANNELS = {CHANNEL_CMD, CHANNEL_AUDIO, CHANNEL_VIDEO};

    private String mUID;
    /**
     * Holds the session id, or -1 when there is none. It is volatile because the connect thread
     * writes it while isValid and the readers read it from other threads.
     */
    private volatile int mSID;
    /**
     * This one stop flag is shared by the send loop and every reader, so clearing it anywhere ends
     * the whole session.
     */
    private AtomicBoolean mRunning;
    private ReentrantLock mSendLock;
    /**
     * The outgoing queue is guarded by mSendLock. It is not emptied on disconnect, so frames
     * queued with no session up go out on the next session.
     */
    private LinkedList<TUTKFrame> mRequests;
    /**
     * This single lock guards both mAudios and mVideos.
     */
    private ReentrantLock mReadLock;
    private LinkedList<TMAudioFrame> mAudios;
    private LinkedList<TMVideoFrame> mVideos;
    private ConnectThread mConnectThread;

    public TUTKSDK() {
        super();
        mUID = null;
        mSID = -1;
        mRunning = new AtomicBoolean(false);
        mSendLock = new ReentrantLock();
        mRequests = new LinkedList<TUTKFrame>();
        mReadLock = new ReentrantLock();
        mAudios = new LinkedList<TMAudioFrame>();
        mVideos = new LinkedList<TMVideoFrame>();
        mConnectThread = null;
    }

    ///// library /////
    public static void init() {
        int ret = IOTCAPIs.IOTC_Initialize2(0);
        // The result is only logged; connect does not check it.
        Log.e("TUTKSDK", "IOTC_Initialize2 = " + ret);
    }

    public static void uninit() {
        IOTCAPIs.IOTC_DeInitialize();
    }

    public void setUID(String uid) {
        mUID = uid;
    }

    ///// TMSDK /////
    @Override
    public void connect() {
        // Ending any previous session first keeps at most one ConnectThread running.
        disconnect();
        mRunning.set(true);
        mConnectThread = new ConnectThread(this);
        mConnectThread.start();
    }

    @Override
    public void disconnect() {
        // Blocks until runConnect returns, which covers closing the session and the disconnected
        // callback. With no thread, this does nothing.
        if (mConnectThread != null) {
            mRunning.set(false);
            mConnectThread.waitUntilDone();
            mConnectThread = null;
        }
    }

    @Override
    public boolean isValid() {
        return mSID >= 0;
    }

    @Override
    public void sendCmd(TMCmdFrame cmd) {
        // Only the cmd.offset to offset+len slice is copied, so the caller's buffer is not held in
        // the queue.
        byte[] data = new byte[cmd.len];
        System.arraycopy(cmd.data, cmd.offset, data, 0, cmd.len);
        sendFrame(CHANNEL_CMD, TUTKFrame.TYPE_CMD, data);
    }

    @Override
    public void sendAudioFrame(TMAudioFrame frame) {
        // The first fill, given no buffer, supplies the required size; the second writes into an
        // array of that size.
        byte[] data = new byte[frame.fill(null, 0, 0)];
        frame.fill(data, 0, data.length);
        sendFrame(CHANNEL_AUDIO, TUTKFrame.TYPE_AUDIO, data);
    }

    @Override
    public void sendVideoFrame(TMVideoFrame frame) {
        byte[] data = new byte[frame.fill(null, 0, 0)];
        frame.fill(data, 0, data.length);
        sendFrame(CHANNEL_VIDEO, TUTKFrame.TYPE_VIDEO, data);
    }

    @Override
    public TMAudioFrame readAudioFrame() {
        TMAudioFrame frame = null;
        mReadLock.lock();
        // Returns null when nothing is queued; frames come out oldest first.
        if (mAudios.size() > 0) {
            frame = mAudios.remove(0);
        }
        mReadLock.unlock();
        return frame;
    }

    @Override
    public TMVideoFrame readVideoFrame() {
        TMVideoFrame frame = null;
        mReadLock.lock();
        if (mVideos.size() > 0) {
            frame = mVideos.remove(0);
        }
        mReadLock.unlock();
        return frame;
    }

    ///// session /////
    private void sendFrame(int channel, int type, byte[] data) {
        TUTKFrame frame = new TUTKFrame();
        frame.channel = channel;
        frame.type = type;
        frame.data = data;
        frame.len = data.length;
        mSendLock.lock();
        // Frames are queued whether or not a session is up.
        mRequests.add(frame);
        mSendLock.unlock();
    }

    private void runConnect() {
        int sid = IOTCAPIs.IOTC_Get_SessionID();
        // sid ends up negative if no session id was available or the UID connect failed; in the
        // failed case the id is closed first.
        if (sid >= 0 && IOTCAPIs.IOTC_Connect_ByUID_Parallel(mUID, sid) < 0) {
            IOTCAPIs.IOTC_Session_Close(sid);
            sid = -1;
        }
        if (sid < 0) {
            Log.e("TUTKSDK", "connect " + mUID + " failed");
            // A failure gets only the failure callback; no disconnected callback follows.
            doConnectFailureCallback(this);
            return;
        }
        for (int channel : CHANNELS) {
            IOTCAPIs.IOTC_Session_Channel_ON(sid, channel);
        }
        // mSID is set before the success callback, so isValid is already true inside it.
        mSID = sid;
        doConnectSuccessCallback(this);
        // In try-connect-only mode the session is closed right after success, and the disconnected
        // callback is still sent.
        if (!isTryConnectOnly()) {
            ReadThread[] readThreads = new ReadThread[CHANNELS.length];
            for (int i = 0; i < CHANNELS.length; i++) {
                readThreads[i] = new ReadThread(this, CHANNELS[i]);
                readThreads[i].start();
            }
            // The send loop runs on this thread and returns only once mRunning is cleared. The
            // readers watch the same flag and are joined afterwards.
            runSend(sid);
            for (ReadThread readThread : readThreads) {
                readThread.waitUntilDone();
            }
        }
        // mSID is reset before closing, so isValid is false by the time the disconnected callback
        // runs.
        mSID = -1;
        IOTCAPIs.IOTC_Session_Close(sid);
        doDisconnectedCallback(this);
    }

    /**
     * Writes queued frames until disconnect() or the end of the session.
     */
    private void runSend(int sid) {
        TUTKFrame.BuilderHeader header = new TUTKFrame.BuilderHeader();
        byte[] packet = new byte[TUTKFrame.BuilderHeader.HEADER_LEN + MAX_CHUNK_SIZE];
        while (mRunning.get()) {
            TUTKFrame frame = null;
            mSendLock.lock();
            if (mRequests.size() > 0) {
                frame = mRequests.remove(0);
            }
            mSendLock.unlock();
            if (frame == null) {
                try {
                    // While the queue is empty, it is polled about once a millisecond.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            int offset = 0;
            // The do-while sends even a zero-length frame, as one header-only packet flagged both
            // start and end.
            do {
                int len = Math.min(MAX_CHUNK_SIZE, frame.len - offset);
                header.set(VERSION, offset == 0, offset + len == frame.len, len, frame.type);
                System.arraycopy(header.data, 0, packet, 0, TUTKFrame.BuilderHeader.HEADER_LEN);
                System.arraycopy(frame.data, offset, packet, TUTKFrame.BuilderHeader.HEADER_LEN, len);
                // A failed write stops every loop and drops the rest of this frame.
                if (IOTCAPIs.IOTC_Session_Write(sid, packet, TUTKFrame.BuilderHeader.HEADER_LEN + len, frame.channel) < 0) {
                    mRunning.set(false);
                    break;
                }
                offset += len;
            } while (offset < frame.len);
        }
    }

    /**
     * Reads one channel's packets, putting each frame together with a new builder; any error but a
     * timeout ends the session.
     */
    private void runRead(int channel) {
        byte[] packet = new byte[TUTKFrame.BuilderHeader.HEADER_LEN + MAX_CHUNK_SIZE];
        TUTKFrame.Builder builder = new TUTKFrame.Builder();
        while (mRunning.get()) {
            int ret = IOTCAPIs.IOTC_Session_Read(mSID, packet, packet.length, READ_TIMEOUT, channel);
            if (ret == IOTCAPIs.IOTC_ER_TIMEOUT) {
                continue;
            }
            if (ret < 0) {
                Log.e("TUTKSDK", "session read " + channel + " ended: " + ret);
                mRunning.set(false);
                break;
            }
            // Reading continues while append returns 0 or the builder has not reached a frame's
            // end.
            if (builder.append(packet, 0, ret) == 0 || !builder.isEnd()) {
                continue;
            }
            TUTKFrame frame = builder.build();
            // A fresh builder starts each frame. Every channel has its own builder, so chunks from
            // different channels never mix.
            builder = new TUTKFrame.Builder();
            onReadFrame(frame);
        }
    }

    private void onReadFrame(TUTKFrame frame) {
        if (frame.type == TUTKFrame.TYPE_CMD) {
            TMCmdFrame cmd = new TMCmdFrame();
            cmd.data = frame.data;
            cmd.offset = frame.offset;
            cmd.len = frame.len;
            // Commands are delivered on this reader thread rather than queued.
            doReadCmdCallback(this, cmd);
        } else if (frame.type == TUTKFrame.TYPE_AUDIO) {
            mReadLock.lock();
            mAudios.add(new TMAudioFrame(frame.data, frame.offset, frame.len));
            // Example: with 120 audio frames queued, one more makes 121 and the head is removed,
            // leaving the newest 120.
            if (mAudios.size() > MAX_CACHE_AUDIO_SIZE) {
                mAudios.remove(0);
            }
            mReadLock.unlock();
        } else if (frame.type == TUTKFrame.TYPE_VIDEO) {
            mReadLock.lock();
            mVideos.add(new TMVideoFrame(frame.data, frame.offset, frame.len));
            if (mVideos.size() > MAX_CACHE_VIDEO_SIZE) {
                mVideos.remove(0);
            }
            mReadLock.unlock();
        }
    }

    private static class ConnectThread extends Thread {
        private TUTKSDK mSDK;

        public ConnectThread(TUTKSDK sdk) {
            super();
            mSDK = sdk;
        }

        @Override
        public void run() {
            mSDK.runConnect();
        }

        public void waitUntilDone() {
            try {
                // If the waiting thread is interrupted, join ends early, and this returns while
                // the connect thread may still be running.
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static class ReadThread extends Thread {
        private TUTKSDK mSDK;
        private int mChannel;

        public ReadThread(TUTKSDK sdk, int channel) {
            super();
            mSDK = sdk;
            mChannel = channel;
        }

        @Override
        public void run() {
            mSDK.runRead(mChannel);
        }

        public void waitUntilDone() {
            try {
                // As with ConnectThread, an interrupt ends the wait early, and the reader may
                // still be running.
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
