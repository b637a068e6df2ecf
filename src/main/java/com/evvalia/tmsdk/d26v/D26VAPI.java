/*
 * Builds JSON requests for preview, door, talk, audio-settings, status, relay, output and
 * date-time operations and sends them through a TMSDK. Replies and disconnects come back through
 * the TMSDKCallback methods and are passed to every registered listener. buildJson stamps each
 * request with the next counter value under "id", and each sender returns that value. Registration
 * with the SDK happens in the constructor and is undone in finalize. Connection success and
 * failure reach no listener.
 */
package com.evvalia.tmsdk.d26v;

import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.TMCode;
import com.evvalia.tmapp.data.d26v.D26VAudio;
import com.evvalia.tmapp.data.d26v.D26VDateTime;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class D26VAPI implements TMSDK.TMSDKCallback {
    public static final String KEY_METHOD           = "method";
    public static final String KEY_INDEX            = "id";
    public static final String KEY_RESULT           = "result";

    public static final String METHOD_AUTH          = "Auth";
    public static final String METHOD_START_PREVIEW = "StartPreview";
    public static final String METHOD_STOP_PREVIEW  = "StopPreview";
    public static final String METHOD_OPEN_DOOR     = "OpenDoor";
    public static final String METHOD_START_TALK    = "StartTalk";
    public static final String METHOD_STOP_TALK     = "StopTalk";
    public static final String METHOD_GET_AUDIO_SETTINGS = "GetAudioSettings";
    public static final String METHOD_SET_AUDIO_SETTINGS = "SetAudioSettings";
    public static final String METHOD_GET_DEVICE_STATUS  = "GetDeviceStatus";
    public static final String METHOD_GET_RELAY_OUTPUT   = "GetRelayOutput";
    public static final String METHOD_SET_RELAY     = "SetRelay";
    public static final String METHOD_SET_OUTPUT    = "SetOutput";
    public static final String METHOD_GET_DATE_TIME = "GetDateTime";
    public static final String METHOD_SET_DATE_TIME = "SetDateTime";

    public static String encryptionPassword(String password)
    {
        return TMCode.encryptionPassword(password);
    }

    public interface D26VAPIListener{
        void onAPIResponse(JSONObject obj);
        void onAPIDisconnected();
    }

    /**
     * Holds the id of the most recent request, with 0 before any is sent; the first request
     * therefore gets 1.
     */
    private int mIndex = 0;
    private TMSDK mSDK = null;
    /**
     * Guards mListeners. Being reentrant, it lets a listener add or remove listeners from inside a
     * callback on the same thread.
     */
    private ReentrantLock   mListenerLock = new ReentrantLock();
    private ArrayList<D26VAPIListener> mListeners = new ArrayList<>();

    /**
     * With a null SDK nothing is registered, yet every sender dereferences mSDK, so a non-null SDK
     * is required before sending.
     */
    public D26VAPI(TMSDK sdk)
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

    // Device Operation
    public int sendAuth(String user, String pwd)
    {
        // The password goes into the request exactly as passed; sendAuth does not apply
        // encryptionPassword.
        JSONObject body = buildJson(METHOD_AUTH);
        JSONOP.putJsonString(body, "username", user);
        JSONOP.putJsonString(body, "password", pwd);

        mSDK.sendJson(body);

        // The value returned is the id carried by this request.
        return mIndex;
    }

    public int startPreview() {
        mSDK.sendJson(buildJson(METHOD_START_PREVIEW));
        return mIndex;
    }

    public int stopPreview() {
        mSDK.sendJson(buildJson(METHOD_STOP_PREVIEW));
        return mIndex;
    }

    public int openDoor() {
        mSDK.sendJson(buildJson(METHOD_OPEN_DOOR));
        return mIndex;
    }

    public int startTalk() {
        mSDK.sendJson(buildJson(METHOD_START_TALK));
        return mIndex;
    }

    public int stopTalk() {
        mSDK.sendJson(buildJson(METHOD_STOP_TALK));
        return mIndex;
    }

    // Settings
    public int getAudioSettings() {
        mSDK.sendJson(buildJson(METHOD_GET_AUDIO_SETTINGS));
        return mIndex;
    }

    public int setAudioSettings(D26VAudio audio) {
        JSONObject json = buildJson(METHOD_SET_AUDIO_SETTINGS);
        // The settings are nested under "audio" as the object audio.toJson() returns; audio must
        // not be null.
        JSONOP.putJsonObject(json, "audio", audio.toJson());
        mSDK.sendJson(json);
        return mIndex;
    }

    public int getDeviceStatus() {
        mSDK.sendJson(buildJson(METHOD_GET_DEVICE_STATUS));
        return mIndex;
    }

    public int getRelayOutput() {
        mSDK.sendJson(buildJson(METHOD_GET_RELAY_OUTPUT));
        return mIndex;
    }

    public int setRelay(String state, int index) {
        // Relay and output requests share one shape: "state" and "index" beside id and method.
        mSDK.sendJson(buildSwitchJson(METHOD_SET_RELAY, state, index));
        return mIndex;
    }

    public int setOutput(String state, int index) {
        mSDK.sendJson(buildSwitchJson(METHOD_SET_OUTPUT, state, index));
        return mIndex;
    }

    public int getDateTime() {
        mSDK.sendJson(buildJson(METHOD_GET_DATE_TIME));
        return mIndex;
    }

    public int setDateTime(D26VDateTime dateTime) {
        JSONObject json = buildJson(METHOD_SET_DATE_TIME);
        // The date and time are nested under "dateTime" as the object dateTime.toJson() returns.
        JSONOP.putJsonObject(json, "dateTime", dateTime.toJson());
        mSDK.sendJson(json);
        return mIndex;
    }

    //
    // Below are private helper methods section
    //

    private JSONObject buildJson(String method) {
        JSONObject json = new JSONObject();
        // Pre-incrementing makes the value stored in the request and the value the sender returns
        // the same number.
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, method);

        return json;
    }

    private JSONObject buildSwitchJson(String method, String state, int index) {
        JSONObject json = buildJson(method);
        // Example: if this is the fifth request, setRelay(state, 2) yields id 5, method
        // "SetRelay", the given state and index 2.
        JSONOP.putJsonString(json, "state", state);
        JSONOP.putJsonInt(json, "index", index);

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
            // A copy of the list is walked so a listener leaving during onAPIDisconnected does not
            // disturb the loop. Null entries are skipped.
            for(D26VAPIListener l : new ArrayList<>(mListeners))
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
        // The frame is converted once and shared by all listeners, in the order they were added.
        JSONObject obj = frame.toJson();
        mListenerLock.lock();
        try {
            for(D26VAPIListener l : new ArrayList<>(mListeners))
            {
                if(l != null)
                    l.onAPIResponse(obj);
            }
        } finally {
            mListenerLock.unlock();
        }

    }

    public void addListener(D26VAPIListener listener) {
        mListenerLock.lock();
        // Adding the same listener twice makes it receive every event twice.
        mListeners.add(listener);
        mListenerLock.unlock();
    }

    public void removeListener(D26VAPIListener listener) {
        mListenerLock.lock();
        mListeners.remove(listener);
        mListenerLock.unlock();
    }
}
