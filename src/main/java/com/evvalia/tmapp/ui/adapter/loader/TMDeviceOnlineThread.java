/*
 * Checks in the background which devices are reachable by making trial connections. Each device is
 * tried at most once per 30 seconds, with no more than five attempts running at a time. Public
 * methods and SDK callbacks do not touch the worker's state directly; they queue messages under
 * mMsgLock, and the worker thread handles one message per loop. The worker keeps one ConnectObject
 * per device under mLock. Results are kept per device id in mOnlineInfoMap under mOnlineInfoLock
 * and also sent to the listener. Call start, then updateDeviceNodes, to begin checking; pause,
 * resume and stop control the loop.
 */
package com.evvalia.tmapp.ui.adapter.loader;

import android.util.Log;

import com.evvalia.tmapp.data.TMDeviceNode;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.p2p.P2PSDK;
import com.evvalia.tmsdk.tutk.TUTKSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class TMDeviceOnlineThread {

    /**
     * Message types, handled by handleMsg in first-in, first-out order.
     */
    private static final int MSG_TYPE_UPDATE_NODES  = 1;
    private static final int MSG_TYPE_UPDATE_OBJECT = 2;
    private static final int MSG_TYPE_RESUME        = 3;
    private static final int MSG_TYPE_PAUSE         = 4;


    /**
     * Per-device states. CONNECTING counts toward the limit on attempts running at once.
     */
    private static final int STATUS_NONE            = 0;
    private static final int STATUS_CONNECTED       = 1;
    private static final int STATUS_CONNECT_FAIL    = 2;
    private static final int STATUS_CONNECTING      = 3;


    private static final int MAX_TRYING_COUNT       = 5;

    /**
     * The 30-second gap is measured from the start of the last attempt, which OnlineInfo.time
     * records.
     */
    private static final int UPDATE_INTERVAL        = 30 * 1000;


    /**
     * Keyed by device id and kept across node-list updates, so a device's last status and last try
     * time survive when the list is rebuilt.
     */
    private static class OnlineInfo {
        public OnlineInfo() {

        }

        public OnlineInfo(int status, long time) {
            this.status = status;
            this.time   = time;
        }

        public int      status = STATUS_NONE;
        public long     time = 0;
    }

    private ReentrantLock mOnlineInfoLock = new ReentrantLock();
    private HashMap<Long, OnlineInfo> mOnlineInfoMap = new HashMap<>();

    private ReentrantLock mMsgLock = new ReentrantLock();
    private ArrayList<MsgObject> mMsgList = new ArrayList<>();


    /**
     * Read and written only by the worker thread, with mLock held.
     */
    private ArrayList<ConnectObject> mConnectObjects = null;



    private ReentrantLock mLock = new ReentrantLock();


    /**
     * mRunning is cleared by OnlineThread.cancel. mPause is changed only on the worker thread,
     * when it handles a pause or resume message.
     */
    private AtomicBoolean mRunning = new AtomicBoolean(false);
    private AtomicBoolean mPause = new AtomicBoolean(false);

    /**
     * Queues an UPDATE_OBJECT message that carries only the SDK instance and its outcome. The
     * worker matches it to a device by SDK identity. Disconnects and incoming commands are
     * ignored.
     */
    private TMSDK.TMSDKCallback mSDKCallback = new TMSDK.TMSDKCallback() {
        @Override
        public void onConnectSuccess(TMSDK sdk) {
            MsgObject msgObject = new MsgObject(MSG_TYPE_UPDATE_OBJECT);
            msgObject.object = new ConnectObject();
            msgObject.object.status = STATUS_CONNECTED;
            msgObject.object.sdk = sdk;
            lockMsg();
            mMsgList.add(msgObject);
            unlockMsg();
        }

        @Override
        public void onConnectFailure(TMSDK sdk) {
            MsgObject msgObject = new MsgObject(MSG_TYPE_UPDATE_OBJECT);
            msgObject.object = new ConnectObject();
            msgObject.object.status = STATUS_CONNECT_FAIL;
            msgObject.object.sdk = sdk;
            lockMsg();
            mMsgList.add(msgObject);
            unlockMsg();
        }

        @Override
        public void onDisconnected(TMSDK sdk) {
        }

        @Override
        public void onReadCmd(TMSDK sdk, TMCmdFrame cmd) {
        }
    };


    private OnlineThread mThread = null;
    private OnlineThreadListener mOnlineThreadListener = null;


    /**
     * The list is used as given and takes effect when the worker dequeues the message: every
     * in-progress SDK is dropped and one entry is rebuilt per device.
     */
    public void updateDeviceNodes(ArrayList<TMDeviceNode> nodes) {
        MsgObject object = new MsgObject(MSG_TYPE_UPDATE_NODES);
        object.nodes = nodes;
        lockMsg();
        mMsgList.add(object);
        unlockMsg();
    }


    /**
     * Dereferences node.device, so the node must have a device. Returns 1 for connected, 2 for
     * failed, and 0 otherwise, including while connecting.
     */
    public int getDeviceStatus(TMDeviceNode node) {
        int status = STATUS_NONE;
        status = getOnlineInfoStatus(node.device.id);
        if (status == STATUS_CONNECTED) {
            return 1;
        }
        if (status == STATUS_CONNECT_FAIL) {
            return 2;
        }
        return 0;
    }


    /**
     * Copies each node's stored status into node.status, using the same 1/2/0 codes. Nodes without
     * a device are skipped, and ids never seen get 0.
     */
    public void updateDeviceNodeStatus(ArrayList<TMDeviceNode> nodes) {
        mOnlineInfoLock.lock();
        if (nodes != null && nodes.size() > 0) {
            for (int i = 0; i < nodes.size(); i ++) {
                TMDeviceNode node = nodes.get(i);

                if (node == null || node.device == null) {
                    continue;
                }

                OnlineInfo info = mOnlineInfoMap.get(node.device.id);
                if (info == null) {
                    node.status = 0;
                } else {
                    if (info.status == STATUS_CONNECTED) {
                        node.status = 1;
                    } else if (info.status == STATUS_CONNECT_FAIL) {
                        node.status = 2;
                    } else {
                        node.status = 0;
                    }
                }
            }
        }
        mOnlineInfoLock.unlock();
    }




    /**
     * Any running worker is cancelled and joined before the new one starts, so two loops never run
     * at once.
     */
    public void start() {
        if (mThread != null) {
            mThread.cancel();
            mThread.waitUntilDone();
            mThread = null;
        }

        mThread = new OnlineThread(this);

        mThread.start();
    }


    /**
     * Blocks until the worker exits. On exit the worker disconnects every SDK it holds.
     */
    public void stop() {
        if (mThread != null) {
            mThread.cancel();
            mThread.waitUntilDone();
            mThread = null;
        }
    }


    public boolean isStarted() {
        return mThread != null;
    }


    /**
     * Takes effect only when the worker dequeues the message, after any earlier queued messages.
     */
    public void resume() {
        MsgObject object = new MsgObject(MSG_TYPE_RESUME);
        mMsgLock.lock();
        mMsgList.add(object);
        mMsgLock.unlock();
    }


    public void pause() {
        MsgObject object = new MsgObject(MSG_TYPE_PAUSE);
        mMsgLock.lock();
        mMsgList.add(object);
        mMsgLock.unlock();
    }




    /**
     * Handles at most one message per call. Because run calls this once per loop, a backlog drains
     * at one message every 10 to 100 ms.
     */
    private void handleMsg() {
        MsgObject msg = null;
        lockMsg();
        if (mMsgList.size() > 0)
            msg = mMsgList.remove(0);
        unlockMsg();

        if (msg == null)
            return;

        if (msg.type == MSG_TYPE_UPDATE_NODES) {
            handleUpdateNodes(msg.nodes);
        } else if (msg.type == MSG_TYPE_UPDATE_OBJECT) {
            handleUpdateObject(msg.object);
        } else if (msg.type == MSG_TYPE_RESUME) {
            handleResume();
        } else if (msg.type == MSG_TYPE_PAUSE) {
            handlePause();
        }
    }

    /**
     * Unregisters and disconnects every SDK from the old list. A result that arrives later for one
     * of those SDKs finds no match, because the new entries start with no SDK. Try times in
     * mOnlineInfoMap are kept, so a device tried in the last 30 seconds is not retried right away.
     */
    private void handleUpdateNodes(ArrayList<TMDeviceNode> nodes) {
        lock();
        if (mConnectObjects != null) {
            for (int i = 0; i < mConnectObjects.size(); i ++) {
                ConnectObject object = mConnectObjects.get(i);
                if (object == null || object.sdk == null) {
                    continue;
                }
                object.sdk.removeCallback(mSDKCallback);
                object.sdk.disconnect();
                object.sdk = null;
            }
        }
        mConnectObjects = new ArrayList<>();
        if (nodes != null) {
            for (int i = 0; i < nodes.size(); i ++) {
                TMDeviceNode node = nodes.get(i);
                if (node == null || node.device == null) {
                    continue;
                }
                ConnectObject object = new ConnectObject();
                object.node = node;
                object.status = STATUS_NONE;
                mConnectObjects.add(object);
            }
        }
        unlock();
    }

    /**
     * Finds the entry whose SDK is the same instance as the reported one, then records the status
     * in the map and tells the listener. That call runs on the worker thread with mLock held.
     */
    private void handleUpdateObject(ConnectObject connectObject) {
        if (connectObject == null) {
            return;
        }

        lock();
        if (mConnectObjects != null) {
            for (int i = 0; i < mConnectObjects.size(); i ++) {
                ConnectObject object = mConnectObjects.get(i);
                if (object == null || object.sdk == null || object.sdk != connectObject.sdk) {
                    continue;
                }

                object.status = connectObject.status;
                setOnlineInfoStatus(object, object.status);
                doListener(object.node, object.status);
            }
        }
        unlock();
    }

    private void handleResume() {
        mPause.set(false);
    }

    private void handlePause() {
        mPause.set(true);
    }






    /**
     * Only final outcomes are reported: 1 for connected, 2 for failed. The NONE and CONNECTING
     * states are never sent.
     */
    private void doListener(TMDeviceNode node, int status) {
        if (mOnlineThreadListener == null)
            return;

        if (status == STATUS_CONNECTED) {
            mOnlineThreadListener.onGetDeviceStatus(node, 1);
        } else if (status == STATUS_CONNECT_FAIL) {
            mOnlineThreadListener.onGetDeviceStatus(node, 2);
        }
    }










    private void lock() {
        mLock.lock();
    }


    private void unlock() {
        mLock.unlock();
    }



    private void lockMsg() {
        mMsgLock.lock();
    }

    private void unlockMsg() {
        mMsgLock.unlock();
    }




    /**
     * Each loop handles one message, then does one of three things. While paused, it only resets
     * finished entries and sleeps 100 ms. When five attempts are running, it resets entries and
     * sleeps 10 ms. Otherwise, it starts up to 5 minus the running count: with 3 connecting, at
     * most 2 more. tryIndex carries over between loops so the scan continues where it stopped.
     */
    private void run() {
        int tryIndex = 0;
        while (mRunning.get()) {
            handleMsg();

            if (mPause.get()) {
                lock();
                resetConnectObjectStatus();
                unlock();

                try {
                    // The interrupt from waitUntilDone ends this sleep early. The exception is
                    // caught and the loop checks mRunning again.
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                continue;
            }


            lock();
            int tryingCount = getTryingCount();
            unlock();

            if (tryingCount >= MAX_TRYING_COUNT) {
                lock();
                resetConnectObjectStatus();
                unlock();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            lock();
            resetConnectObjectStatus();
            tryIndex = connectObjects(tryIndex, MAX_TRYING_COUNT - tryingCount);
            unlock();


            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        lock();
        clearConnectObjects();
        unlock();

        Log.e("Online", "Connect Thread Done");
    }














    /**
     * A new entry starts as STATUS_NONE with the given time.
     */
    private void setOnlineInfoTime(long id, long time) {
        mOnlineInfoLock.lock();
        OnlineInfo info = mOnlineInfoMap.get(id);
        if (info == null) {
            info = new OnlineInfo(STATUS_NONE, time);
        } else {
            info.time = time;
        }
        mOnlineInfoMap.put(id, info);
        mOnlineInfoLock.unlock();
    }

    /**
     * A new entry gets time 0, which is more than 30 seconds in the past, so that device is
     * immediately eligible for a try.
     */
    private void setOnlineInfoStatus(long id, int status) {
        mOnlineInfoLock.lock();
        OnlineInfo info = mOnlineInfoMap.get(id);
        if (info == null) {
            info = new OnlineInfo(status, 0);
        } else {
            info.status = status;
        }
        mOnlineInfoMap.put(id, info);
        mOnlineInfoLock.unlock();
    }

    /**
     * Returns 0 for an id never seen, so a device never tried passes the 30-second check.
     */
    private long getOnlineInfoTime(long id) {
        long time = 0;
        mOnlineInfoLock.lock();
        OnlineInfo info = mOnlineInfoMap.get(id);
        if (info != null) {
            time = info.time;
        }
        mOnlineInfoLock.unlock();
        return time;
    }

    private int getOnlineInfoStatus(long id) {
        int status = STATUS_NONE;
        mOnlineInfoLock.lock();
        OnlineInfo info = mOnlineInfoMap.get(id);
        if (info != null) {
            status = info.status;
        }
        mOnlineInfoLock.unlock();
        return status;
    }




    /**
     * These wrappers skip or return defaults when the entry has no node or device.
     */
    private void setOnlineInfoTime(ConnectObject object, long time) {
        if (object == null || object.node == null || object.node.device == null) {
            return;
        }
        setOnlineInfoTime(object.node.device.id, time);
    }

    private long getOnlineInfoTime(ConnectObject object) {
        if (object == null || object.node == null || object.node.device == null) {
            return 0;
        }
        return getOnlineInfoTime(object.node.device.id);
    }


    private void setOnlineInfoStatus(ConnectObject object, int status) {
        if (object == null || object.node == null || object.node.device == null) {
            return;
        }
        setOnlineInfoStatus(object.node.device.id, status);
    }

    private int getOnlineInfoStatus(ConnectObject object) {
        if (object == null || object.node == null || object.node.device == null) {
            return STATUS_NONE;
        }
        return getOnlineInfoStatus(object.node.device.id);
    }




























    /**
     * The caller holds mLock. Only entries in the CONNECTING state are counted.
     */
    private int getTryingCount() {
        int count = 0;
        if (mConnectObjects != null) {
            for (int i = 0; i < mConnectObjects.size(); i ++) {
                ConnectObject object = mConnectObjects.get(i);
                if (object == null)
                    continue;
                if (object.status == STATUS_CONNECTING) {
                    count ++;
                }
            }
        }
        return count;
    }

    /**
     * Returns true only when a new attempt was started. Example: after a try started at t=0, a
     * call at t=20000 ms gets 20000 < 30000 and returns false; a call at t=30000 ms goes ahead.
     */
    private boolean tryConnectDevice(ConnectObject object) {
        if (object == null || object.node == null || object.node.device == null) {
            return false;
        }

        if (object.sdk != null) {
            return false;
        }


        if (System.currentTimeMillis() - getOnlineInfoTime(object) < UPDATE_INTERVAL) {
            return false;
        }


        // The sdk code is compared ignoring case. For "00" the device data is a TUTK UID, and for
        // "01" it is a P2P URL. Any other code is never tried.
        if ("00".equalsIgnoreCase(object.node.device.sdk)) {
            TUTKSDK sdk = new TUTKSDK();
            sdk.setTryConnectOnly(true);
            sdk.setUID(object.node.device.data);
            sdk.addCallback(mSDKCallback);
            object.sdk = sdk;
            sdk.connect();

            return true;
        } else if ("01".equalsIgnoreCase(object.node.device.sdk)) {
            P2PSDK sdk = new P2PSDK();
            sdk.setTryConnectOnly(true);
            sdk.setUrl(object.node.device.data);
            sdk.addCallback(mSDKCallback);
            object.sdk = sdk;
            sdk.connect();
            return true;
        }

        return false;
    }


    /**
     * An entry with a result has its SDK released as soon as the result is seen. It stays
     * CONNECTED or CONNECT_FAIL until 30 seconds after its attempt started, then drops back to
     * NONE so it can be tried again. A CONNECTING entry with no SDK is also set back to NONE.
     */
    private void resetConnectObjectStatus() {
        long time = System.currentTimeMillis();
        if (mConnectObjects != null) {
            for (int i = 0; i < mConnectObjects.size(); i ++) {
                ConnectObject object = mConnectObjects.get(i);

                if (object.status == STATUS_CONNECTED || object.status == STATUS_CONNECT_FAIL) {
                    if (object.sdk != null) {
                        object.sdk.removeCallback(mSDKCallback);
                        object.sdk.disconnect();
                        object.sdk = null;
                    }

                    long elapsed = time - getOnlineInfoTime(object);
                    if (elapsed >= UPDATE_INTERVAL) {
                        object.status = STATUS_NONE;
                    }

                } else if (object.status == STATUS_CONNECTING) {
                    if (object.sdk == null) {
                        object.status = STATUS_NONE;
                    }
                }
            }
        }
    }


    /**
     * Runs when the worker exits. It releases every SDK and resets each state, but keeps the list.
     */
    private void clearConnectObjects() {
        if (mConnectObjects != null) {
            for (int i = 0; i < mConnectObjects.size(); i ++) {
                ConnectObject object = mConnectObjects.get(i);

                if (object.sdk != null) {
                    object.sdk.removeCallback(mSDKCallback);
                    object.sdk.disconnect();
                    object.sdk = null;
                }
                object.status = STATUS_NONE;
            }
        }
    }


    // Starts at tryIndex and wraps around, so each pass continues where the previous one stopped.
    private int connectObjects(int tryIndex, int canCount) {
        // tryIndex may be larger than a list rebuilt to a smaller size; the modulo below keeps the
        // index in range.
        if (mConnectObjects == null || mConnectObjects.size() == 0) {
            return tryIndex;
        }

        int i = 0;
        for (i = 0; i < mConnectObjects.size() && canCount > 0; i ++) {
            int index = (i + tryIndex) % mConnectObjects.size();

            ConnectObject object = mConnectObjects.get(index);

            if (object.status != STATUS_NONE) {
                continue;
            }

            if (tryConnectDevice(object)) {
                // Stamps the attempt's start time, which both the 30-second gate and the reset
                // timer measure from.
                setOnlineInfoTime(object.node.device.id, System.currentTimeMillis());

                canCount --;
                object.status = STATUS_CONNECTING;
            }
        }
        // The next scan starts where this one stopped. Example: size 4, tryIndex 1, canCount 2,
        // and entries 1 and 2 both start; the loop ends with i=2, so the next tryIndex is (2+1)%4
        // = 3. If nothing starts, i equals the size and tryIndex stays the same.
        tryIndex = (i + tryIndex) % mConnectObjects.size();

        return tryIndex;
    }






    public void setListener(OnlineThreadListener listener) {
        mOnlineThreadListener = listener;
    }






    /**
     * Called on the worker thread with mLock held, with status 1 for connected and 2 for failed.
     */
    public interface OnlineThreadListener {
        public void onGetDeviceStatus(TMDeviceNode node, int status);
    }



    /**
     * One device in the current list: its node, its SDK while an attempt or its result is pending,
     * and its state. It also carries the SDK and status in UPDATE_OBJECT messages, where node is
     * left unset.
     */
    private static class ConnectObject {
        public ConnectObject() {

        }

        public ConnectObject(TMDeviceNode node) {
            this.node = node;
        }


        public TMDeviceNode node = null;
        public TMSDK        sdk = null;
        public int          status = STATUS_NONE;
    }


    /**
     * nodes is used by UPDATE_NODES messages and object by UPDATE_OBJECT messages. The other
     * message types carry only their type.
     */
    private static class MsgObject {
        public MsgObject() {

        }
        public MsgObject(int type) {
            this.type = type;
        }


        public int                          type = 0;
        public ArrayList<TMDeviceNode>      nodes = null;
        public ConnectObject                object = null;
    }







    /**
     * Holds the owner weakly and runs its loop. The constructor sets mRunning before the thread
     * starts, so cancel works even if it is called before run begins.
     */
    private static class OnlineThread extends Thread {
        private WeakReference<TMDeviceOnlineThread> mRef = null;

        public OnlineThread(TMDeviceOnlineThread thread) {
            super();
            mRef = new WeakReference<TMDeviceOnlineThread>(thread);
            thread.mRunning.set(true);
        }

        @Override
        public void run() {
            TMDeviceOnlineThread thread = mRef.get();
            if (thread != null) {
                thread.run();
            }
        }

        public void cancel() {
            TMDeviceOnlineThread thread = mRef.get();
            if (thread != null) {
                Log.e("Online", "cancel");
                thread.mRunning.set(false);
            }
        }

        /**
         * The interrupt cuts short any sleep in the loop, so join does not wait out a full sleep.
         */
        public void waitUntilDone() {
            try {
                interrupt();
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
