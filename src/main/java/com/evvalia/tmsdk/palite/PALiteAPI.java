/*
 * Builds JSON request objects for a group-based API, sends them over a TMSDK connection, and
 * passes disconnects and incoming frames on to registered listeners. Each public request method
 * calls a private builder that increments the shared counter mIndex and stamps it as "id" next to
 * a "method" name. It then sends the object and returns that counter, so a caller can match a
 * later response by id. The constructor registers the object as an SDK callback. From then on,
 * onDisconnected and onReadCmd fan out to the listener list, which a ReentrantLock guards.
 */
package com.evvalia.tmsdk.palite;

import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.palite.PALiteGroup;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PALiteAPI implements TMSDK.TMSDKCallback {
    public static final String KEY_METHOD           = "method";
    public static final String KEY_INDEX            = "id";
    public static final String KEY_RESULT           = "result";
    public static final String METHOD_GET_GROUP     = "GetGroup";
    public static final String METHOD_GET_GROUP_BY_ID  = "GetGroupById";

    public static final String METHOD_START_GROUP   = "StartGroup";
    public static final String METHOD_STOP_GROUP    = "StopGroup";

    public static final String METHOD_START_TALK_GROUP = "StartTalkGroup";
    public static final String METHOD_STOP_TALK_GROUP  = "StopTalkGroup";
    public static final String METHOD_START_LISTEN_GROUP = "StartListenGroup";
    public static final String METHOD_STOP_LISTEN_GROUP  = "StopListenGroup";

    public static final String METHOD_DEVICES_STATUS_CHANGED = "devicesStatusChanged";
    public static final String METHOD_GROUP_STARTED = "GroupStarted";
    public static final String METHOD_GROUP_STOPPED = "GroupStopped";
    public static final String METHOD_GROUP_INFO_CHANGED = "GroupInfoChanged";

    /**
     * Returns the lowercase hex MD5 digest of the password's UTF-8 bytes, two characters per byte,
     * so the 16-byte digest becomes a 32-character string. It returns null if the MD5 algorithm is
     * unavailable, and a null password throws at getBytes.
     */
    public static String encryptionPassword(String password)
    {
        MessageDigest md5 = null;
        String encryStr = "";
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bin = md5.digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for(int i = 0; i < bin.length; i++)
            {
                // %02x pads to two digits and formats a negative byte as unsigned, so 5 becomes
                // "05" and -1 becomes "ff".
                hex.append(String.format(Locale.getDefault(), "%02x", bin[i]));

            }
            encryStr = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        return encryStr;
    }

    /**
     * Callbacks run on whatever thread the SDK uses for TMSDKCallback, and they run while
     * mListenerLock is held.
     */
    public interface PALiteAPIListener{
        void onAPIDisconnected();
        void onAPIResponse(JSONObject obj);
    }

    /**
     * Request counter shared by every builder and by sendAuth. It is incremented before each
     * request is built, so the first request carries id 1, the next id 2, and so on.
     */
    private int mIndex = 0;
    private TMSDK mSDK = null;
    /**
     * Reentrant, so a listener that calls addListener or removeListener from inside a callback on
     * the same thread does not block on itself.
     */
    private ReentrantLock   mListenerLock = new ReentrantLock();
    private ArrayList<PALiteAPIListener> mListeners = new ArrayList<>();

    /**
     * With a null sdk nothing is registered, and every request method then throws when it reaches
     * mSDK.sendJson.
     */
    public PALiteAPI(TMSDK sdk)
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

    // Group Operation
    public int sendAuth(String user, String pwd)
    {
        JSONObject body = new JSONObject();
        mIndex++;
        JSONOP.putJsonInt(body, KEY_INDEX, mIndex);
        JSONOP.putJsonString(body, KEY_METHOD, "Auth");
        JSONOP.putJsonString(body, "username", user);
        JSONOP.putJsonString(body, "password", pwd);

        mSDK.sendJson(body);

        return mIndex;
    }

    /**
     * All public request methods follow this order: the builder increments and stamps mIndex,
     * sendJson sends the object, then mIndex is read back as the return value.
     */
    public int getAllGroup() {
        mSDK.sendJson(buildGetGroupJson());
        return mIndex;
    }

    public int getGroupById(int id) {
        mSDK.sendJson(buildGetGroupByIdJson(id));
        return mIndex;
    }

    public int startGroup(PALiteGroup group) {
        mSDK.sendJson(buildStartGroupJson(group));
        return mIndex;
    }

    public int stopGroup(PALiteGroup group) {
        mSDK.sendJson(buildStopGroupJson(group));
        return mIndex;
    }

    public int startTalkGroup(PALiteGroup group) {
        mSDK.sendJson(buildStartTalkGroupJson(group));
        return mIndex;
    }

    public int stopTalkGroup(PALiteGroup group) {
        mSDK.sendJson(buildStopTalkGroupJson(group));
        return mIndex;
    }

    public int startListenGroup(PALiteGroup group) {
        mSDK.sendJson(buildStartListenGroupJson(group));
        return mIndex;
    }

    public int stopListenGroup(PALiteGroup group) {
        mSDK.sendJson(buildStopListenGroupJson(group));
        return mIndex;
    }

    //
    // Below are private helper methods section
    //

    private JSONObject buildGetGroupJson() {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_GET_GROUP);

        return json;
    }

    private JSONObject buildGetGroupByIdJson(int id) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_GET_GROUP_BY_ID);
        JSONOP.putJsonInt(json, "groupId", id);

        return json;
    }

    private JSONObject buildStartGroupJson(PALiteGroup group) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_START_GROUP);
        // group.id is read after mIndex has been incremented, so a null group throws before
        // sending but still uses up one id.
        JSONOP.putJsonInt(json, "groupId", group.id);

        return json;
    }

    private JSONObject buildStopGroupJson(PALiteGroup group) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_STOP_GROUP);
        JSONOP.putJsonInt(json, "groupId", group.id);

        return json;
    }

    private JSONObject buildStartTalkGroupJson(PALiteGroup group) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_START_TALK_GROUP);
        JSONOP.putJsonInt(json, "groupId", group.id);

        return json;
    }

    private JSONObject buildStopTalkGroupJson(PALiteGroup group) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_STOP_TALK_GROUP);
        JSONOP.putJsonInt(json, "groupId", group.id);

        return json;
    }

    private JSONObject buildStartListenGroupJson(PALiteGroup group) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_START_LISTEN_GROUP);
        JSONOP.putJsonInt(json, "groupId", group.id);

        return json;
    }

    private JSONObject buildStopListenGroupJson(PALiteGroup group) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_STOP_LISTEN_GROUP);
        JSONOP.putJsonInt(json, "groupId", group.id);

        return json;
    }

    /**
     * Connection success and failure are not forwarded; listeners only hear about disconnects and
     * incoming frames.
     */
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
            // Iterates over a copy so that a listener adding or removing listeners during the
            // callback does not disturb the loop. Null entries are skipped.
            for(PALiteAPIListener l : new ArrayList<>(mListeners))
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
        // The frame is converted once, and the same JSONObject goes to every listener in list
        // order, so a change made by one listener is seen by those after it.
        JSONObject obj = frame.toJson();
        mListenerLock.lock();
        try {
            for(PALiteAPIListener l : new ArrayList<>(mListeners))
            {
                if(l != null)
                    l.onAPIResponse(obj);
            }
        } finally {
            mListenerLock.unlock();
        }

    }

    /**
     * contains uses equals, so a listener registered twice is stored once and gets one
     * notification per event.
     */
    public void addListener(PALiteAPIListener listener) {
        mListenerLock.lock();
        if (!mListeners.contains(listener))
            mListeners.add(listener);
        mListenerLock.unlock();
    }

    public void removeListener(PALiteAPIListener listener) {
        mListenerLock.lock();
        // Removing a listener that is not registered leaves the list unchanged.
        mListeners.remove(listener);
        mListenerLock.unlock();
    }
}
