/*
 * Turns RTP commands into JSON requests sent through a TMSDK, and passes incoming frames and
 * disconnects on to registered listeners. Each request is stamped with the next counter value
 * under "id", and every sending method returns that value. The object registers itself as the SDK
 * callback when built and unregisters in finalize. Connection success and failure reach no
 * listener.
 */
package com.evvalia.tmsdk.am;

import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.TMCode;
import com.evvalia.tmapp.data.am.AMRtpInfo;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class AMAPI implements TMSDK.TMSDKCallback {
    public static final String KEY_METHOD           = "method";
    public static final String KEY_INDEX            = "id";
    public static final String KEY_RTP_ID           = "rtpId";
    public static final String METHOD_GET_RTP       = "GetRtp";
    public static final String METHOD_GET_RTP_BY_ID = "GetRtpById";

    public static final String METHOD_START_RTP     = "StartRtp";
    public static final String METHOD_STOP_RTP      = "StopRtp";

    public static final String METHOD_START_TALK_RTP   = "StartTalkRtp";
    public static final String METHOD_STOP_TALK_RTP    = "StopTalkRtp";
    public static final String METHOD_START_LISTEN_RTP = "StartListenRtp";
    public static final String METHOD_STOP_LISTEN_RTP  = "StopListenRtp";

    public static String encryptionPassword(String password)
    {
        return TMCode.encryptionPassword(password);
    }

    public interface AMAPIListener{
        void onAPIResponse(JSONObject obj);
        void onAPIDisconnected();
    }

    /**
     * Holds the last request id handed out. It starts at 0, so the first request carries id 1.
     */
    private int mIndex = 0;
    private TMSDK mSDK = null;
    /**
     * Guards mListeners. Because the lock is reentrant, a listener may call addListener or
     * removeListener from inside a callback on the same thread.
     */
    private ReentrantLock   mListenerLock = new ReentrantLock();
    private ArrayList<AMAPIListener> mListeners = new ArrayList<>();

    /**
     * A null SDK registers nothing, but every send method dereferences mSDK, so sending needs a
     * non-null SDK.
     */
    public AMAPI(TMSDK sdk)
    {
        mSDK = sdk;
        if(mSDK != null)
            mSDK.addCallback(this);
    }

    @Override
    protected void finalize() throws Throwable{
        super.finalize();
        if(mSDK != null)
            mSDK.removeCallback(this);
    }

    public TMSDK getSDK() { return mSDK; }

    // Rtp Operation
    public int sendAuth(String user, String pwd)
    {
        JSONObject body = buildJson("Auth");
        JSONOP.putJsonString(body, "username", user);
        JSONOP.putJsonString(body, "password", pwd);

        mSDK.sendJson(body);

        // Returns the id just written into body, which buildJson has already incremented.
        return mIndex;
    }

    public int getAllRtp() {
        mSDK.sendJson(buildJson(METHOD_GET_RTP));
        return mIndex;
    }

    public int getRtpById(int id) {
        mSDK.sendJson(buildRtpJson(METHOD_GET_RTP_BY_ID, id));
        return mIndex;
    }

    public int startRtp(AMRtpInfo rtp) {
        // rtp.id is sent under "rtpId", so rtp must not be null; the same holds for the other RTP
        // methods.
        mSDK.sendJson(buildRtpJson(METHOD_START_RTP, rtp.id));
        return mIndex;
    }

    public int stopRtp(AMRtpInfo rtp) {
        mSDK.sendJson(buildRtpJson(METHOD_STOP_RTP, rtp.id));
        return mIndex;
    }

    public int startTalkRtp(AMRtpInfo rtp) {
        mSDK.sendJson(buildRtpJson(METHOD_START_TALK_RTP, rtp.id));
        return mIndex;
    }

    public int stopTalkRtp(AMRtpInfo rtp) {
        mSDK.sendJson(buildRtpJson(METHOD_STOP_TALK_RTP, rtp.id));
        return mIndex;
    }

    public int startListenRtp(AMRtpInfo rtp) {
        mSDK.sendJson(buildRtpJson(METHOD_START_LISTEN_RTP, rtp.id));
        return mIndex;
    }

    public int stopListenRtp(AMRtpInfo rtp) {
        mSDK.sendJson(buildRtpJson(METHOD_STOP_LISTEN_RTP, rtp.id));
        return mIndex;
    }

    //
    // Below are private helper methods section
    //

    private JSONObject buildJson(String method) {
        JSONObject json = new JSONObject();
        // The counter is incremented before use, so ids run 1, 2, 3. It keeps its value after the
        // call, which is why the senders can return mIndex as the request's id.
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, method);

        return json;
    }

    private JSONObject buildRtpJson(String method, int id) {
        JSONObject json = buildJson(method);
        JSONOP.putJsonInt(json, KEY_RTP_ID, id);

        return json;
    }

    @Override
    public void onConnectSuccess(TMSDK sdk) {

    }

    @Override
    public void onConnectFailure(TMSDK sdk) {

    }

    @Override
    public void onDisconnected(TMSDK sdk) {
        mListenerLock.lock();
        try {
            // Iterating a copy lets a listener remove itself during the callback without
            // disturbing the loop. Null entries are skipped.
            for(AMAPIListener l : new ArrayList<>(mListeners))
            {
                if(l != null)
                    l.onAPIDisconnected();
            }
        } finally {
            mListenerLock.unlock();
        }
    }

    @Override
    public void onReadCmd(TMSDK sdk, TMCmdFrame frame) {
        // The frame is converted once, and the same JSONObject goes to every listener.
        JSONObject obj = frame.toJson();
        mListenerLock.lock();
        try {
            for(AMAPIListener l : new ArrayList<>(mListeners))
            {
                if(l != null)
                    l.onAPIResponse(obj);
            }
        } finally {
            mListenerLock.unlock();
        }

    }

    public void addListener(AMAPIListener listener) {
        mListenerLock.lock();
        // Duplicates are kept, so a listener added twice is called twice per event; removeListener
        // takes out one occurrence.
        mListeners.add(listener);
        mListenerLock.unlock();
    }

    public void removeListener(AMAPIListener listener) {
        mListenerLock.lock();
        mListeners.remove(listener);
        mListenerLock.unlock();
    }
}
