/*
 * Builds JSON request objects for a session-based API, sends them over a TMSDK connection, and
 * passes disconnects and incoming frames on to registered listeners. Each public method hands its
 * arguments to a private builder, sends the result with mSDK.sendJson, and returns mIndex. The
 * builder has already incremented mIndex and written it as "id", so the return value lets a caller
 * match the response that later arrives through onReadCmd. Requests carry either plain ids
 * ("sessionId", "playlistId") or whole objects serialized by their own toJsonObject. The listener
 * list is shared between request-side registration and SDK callback threads, and mListenerLock
 * guards it.
 */
package com.evvalia.tmsdk.papro;

import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.papro.PAProDevice;
import com.evvalia.tmapp.data.papro.PAProInput;
import com.evvalia.tmapp.data.papro.PAProPlaylist;
import com.evvalia.tmapp.data.papro.PAProSession;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PAProAPI implements TMSDK.TMSDKCallback {
    public static final String KEY_METHOD           = "method";
    public static final String KEY_INDEX            = "id";
    public static final String KEY_RESULT           = "result";

    public static final String METHOD_LOGIN         = "Login";
    public static final String METHOD_GET_DEVICE_INFO   = "GetDeviceInfo";

    public static final String METHOD_GET_SESSION                   = "GetSession";
    public static final String METHOD_GET_SESSION_BY_ID             = "GetSessionById";

    public static final String METHOD_START_SESSION                 = "StartSession";
    public static final String METHOD_STOP_SESSION                  = "StopSession";
    public static final String METHOD_START_SESSION_TALK            = "StartSessionTalk";
    public static final String METHOD_STOP_SESSION_TALK             = "StopSessionTalk";
    public static final String METHOD_START_SESSION_LISTEN          = "StartSessionListen";
    public static final String METHOD_STOP_SESSION_LISTEN           = "StopSessionListen";

    public static final String METHOD_START_CALL_DEVICE             = "StartCallDevice";
    public static final String METHOD_STOP_CALL_DEVICE              = "StopCallDevice";

    public static final String METHOD_UPDATE_SESSION                = "UpdateSession";
    public static final String METHOD_UPDATE_SESSION_VOLUME         = "UpdateSessionVolume";
    public static final String METHOD_UPDATE_SESSION_INPUT          = "UpdateSessionInput";
    public static final String METHOD_UPDATE_SESSION_PLAYLIST          = "UpdateSessionPlaylist";
    public static final String METHOD_UPDATE_SESSION_PLAYLIST_FILE_POSITION          = "UpdateSessionPlaylistFilePosition";

    public static final String METHOD_DEVICE_STATUS_CHANGED = "DeviceStatusChanged";
    public static final String METHOD_SESSION_STARTED = "SessionStarted";
    public static final String METHOD_SESSION_STOPPED = "SessionStopped";
    public static final String METHOD_SESSION_INFO_CHANGED = "SessionInfoChanged";

    /**
     * Returns the lowercase hex MD5 digest of the password's UTF-8 bytes. Each of the 16 digest
     * bytes becomes two characters, giving a 32-character string. A missing MD5 algorithm returns
     * null after printing the stack trace, and a null password throws at getBytes.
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
                // A negative byte is formatted as its unsigned value, so -1 gives "ff" and 10
                // gives "0a".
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
     * Both callbacks are invoked with mListenerLock held, on the thread the SDK uses for
     * TMSDKCallback.
     */
    public interface PAProAPIListener{
        void onAPIDisconnected();
        void onAPIResponse(JSONObject obj);
    }

    /**
     * Shared request counter. Each builder adds one before writing it, so after three requests the
     * next one is stamped id 4.
     */
    private int mIndex = 0;
    private TMSDK mSDK = null;
    /**
     * Reentrant, so a listener may call addListener or removeListener from within its own callback
     * without deadlocking.
     */
    private ReentrantLock   mListenerLock = new ReentrantLock();
    private ArrayList<PAProAPIListener> mListeners = new ArrayList<>();

    /**
     * Registration makes this object receive the SDK's disconnect and frame callbacks. A null sdk
     * skips it, and later request methods then throw at mSDK.
     */
    public PAProAPI(TMSDK sdk)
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

    //
    // Device operation
    //
    public int login(String user, String pwd)
    {
        mSDK.sendJson(buildLoginJson(user, pwd));
        return mIndex;
    }

    //
    // About Session
    //

    public int getAllSessions() {
        mSDK.sendJson(buildGetAllSessionsJson());
        return mIndex;
    }

    /**
     * The id argument is a session id, sent under "sessionId". The returned value is the request
     * id, not this session id.
     */
    public int getSessionById(int id){
        mSDK.sendJson(buildGetSessionByIdJson(id));
        return mIndex;
    }

    /**
     * Start and stop send only session.id under "sessionId". The rest of the session object is not
     * transmitted.
     */
    public int startSession(PAProSession session) {
        mSDK.sendJson(buildStartSessionJson(session));
        return mIndex;
    }

    public int stopSession(PAProSession session) {
        mSDK.sendJson(buildStopSessionJson(session));
        return mIndex;
    }

    /**
     * Sends the entire session as serialized by PAProSession.toJsonObject under the "session" key.
     */
    public int updateSession(PAProSession session) {
        mSDK.sendJson(buildUpdateSessionJson(session));
        return mIndex;
    }

    /**
     * Sends the same full session payload as updateSession and differs only in the method name.
     * The receiver is left to pick the volume fields out of the session object.
     */
    public int updateSessionVolume(PAProSession session) {
        mSDK.sendJson(buildUpdateSessionVolumeJson(session));
        return mIndex;
    }

    /**
     * Both the session and the input are fully serialized, under "session" and "input".
     */
    public int updateSessionInput(PAProSession session, PAProInput input) {
        mSDK.sendJson(buildUpdateSessionInputJson(session, input));
        return mIndex;
    }

    public int updateSessionPlaylist(PAProSession session, PAProPlaylist playlist) {
        mSDK.sendJson(buildUpdateSessionPlaylistJson(session, playlist));
        return mIndex;
    }

    /**
     * The playlist contributes only its id, while the file and position ints are sent as given.
     * Contrast updateSessionPlaylist, which serializes the whole playlist.
     */
    public int updateSessionPlaylistFilePosition(PAProSession session, PAProPlaylist playlist, int file, int position) {
        mSDK.sendJson(buildUpdateSessionPlaylistFilePositionJson(session, playlist, file, position));
        return mIndex;
    }

    public int startSessionTalk(PAProSession session) {
        mSDK.sendJson(buildStartSessionTalkJson(session));
        return mIndex;
    }

    public int stopSessionTalk(PAProSession session) {
        mSDK.sendJson(buildStopSessionTalkJson(session));
        return mIndex;
    }

    public int startSessionListen(PAProSession session) {
        mSDK.sendJson(buildStartSessionListenJson(session));
        return mIndex;
    }

    public int stopSessionListen(PAProSession session) {
        mSDK.sendJson(buildStopSessionListenJson(session));
        return mIndex;
    }

    /**
     * The whole device is serialized under "device", not just an id.
     */
    public int startCallDevice(PAProDevice device) {
        mSDK.sendJson(buildStartCallDeviceJson(device));
        return mIndex;
    }

    public int stopCallDevice(PAProDevice device) {
        mSDK.sendJson(buildStopCallDeviceJson(device));
        return mIndex;
    }

    //
    // Below are private helper methods section
    //
    private JSONObject buildLoginJson(String user, String pwd) {
        JSONObject json = new JSONObject();
        // Incrementing before writing keeps every built request on a fresh id. Any exception later
        // in a builder, such as a null argument, still leaves the counter advanced.
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_LOGIN);
        JSONOP.putJsonString(json, "username", user);
        JSONOP.putJsonString(json, "password", pwd);

        return json;
    }

    private JSONObject buildGetAllSessionsJson() {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_GET_SESSION);

        return json;
    }

    private JSONObject buildGetSessionByIdJson(int id) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_GET_SESSION_BY_ID);
        JSONOP.putJsonInt(json, "sessionId", id);

        return json;
    }

    private JSONObject buildStartSessionJson(PAProSession session) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_START_SESSION);
        JSONOP.putJsonInt(json, "sessionId", session.id);

        return json;
    }

    private JSONObject buildStopSessionJson(PAProSession session) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_STOP_SESSION);
        JSONOP.putJsonInt(json, "sessionId", session.id);

        return json;
    }

    private JSONObject buildStartSessionInputJson(PAProSession session, PAProInput input) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_START_SESSION);
        JSONOP.putJsonInt(json, "sessionId", session.id);
        JSONOP.putJsonInt(json, "inputId", input.id);

        return json;
    }

    private JSONObject buildStopSessionInputJson(PAProSession session, PAProInput input) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_STOP_SESSION);
        JSONOP.putJsonInt(json, "sessionId", session.id);
        JSONOP.putJsonInt(json, "inputId", input.id);

        return json;
    }

    private JSONObject buildStartSessionTalkJson(PAProSession session) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_START_SESSION_TALK);
        JSONOP.putJsonInt(json, "sessionId", session.id);

        return json;
    }

    private JSONObject buildStopSessionTalkJson(PAProSession session) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_STOP_SESSION_TALK);
        JSONOP.putJsonInt(json, "sessionId", session.id);

        return json;
    }

    private JSONObject buildStartSessionListenJson(PAProSession session) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_START_SESSION_LISTEN);
        JSONOP.putJsonInt(json, "sessionId", session.id);

        return json;
    }

    private JSONObject buildStopSessionListenJson(PAProSession session) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_STOP_SESSION_LISTEN);
        JSONOP.putJsonInt(json, "sessionId", session.id);

        return json;
    }

    private JSONObject buildStartCallDeviceJson(PAProDevice device) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_START_CALL_DEVICE);
        // device.toJsonObject() runs after the increment, so a null device throws with that id
        // already used up and nothing sent.
        JSONOP.putJsonObject(json, "device", device.toJsonObject());

        return json;
    }

    private JSONObject buildStopCallDeviceJson(PAProDevice device) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_STOP_CALL_DEVICE);
        JSONOP.putJsonObject(json, "device", device.toJsonObject());

        return json;
    }

    private JSONObject buildUpdateSessionJson(PAProSession session) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_UPDATE_SESSION);
        // The nested session object is whatever toJsonObject produces. Fields added to
        // PAProSession's serialization are sent here automatically.
        JSONOP.putJsonObject(json, "session", session.toJsonObject());

        return json;
    }

    private JSONObject buildUpdateSessionVolumeJson(PAProSession session) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_UPDATE_SESSION_VOLUME);
        JSONOP.putJsonObject(json, "session", session.toJsonObject());

        return json;
    }

    private JSONObject buildUpdateSessionInputJson(PAProSession session, PAProInput input) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_UPDATE_SESSION_INPUT);
        JSONOP.putJsonObject(json, "session", session.toJsonObject());
        JSONOP.putJsonObject(json, "input", input.toJsonObject());

        return json;
    }

    private JSONObject buildUpdateSessionPlaylistJson(PAProSession session, PAProPlaylist playlist) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_UPDATE_SESSION_PLAYLIST);
        JSONOP.putJsonObject(json, "session", session.toJsonObject());
        JSONOP.putJsonObject(json, "playlist", playlist.toJsonObject());

        return json;
    }

    private JSONObject buildUpdateSessionPlaylistFilePositionJson(PAProSession session, PAProPlaylist playlist, int file, int position) {
        JSONObject json = new JSONObject();
        mIndex += 1;
        JSONOP.putJsonInt(json, KEY_INDEX, mIndex);
        JSONOP.putJsonString(json, KEY_METHOD, METHOD_UPDATE_SESSION_PLAYLIST_FILE_POSITION);
        JSONOP.putJsonObject(json, "session", session.toJsonObject());
        // For session s, playlist p, file 2 and position 30, the body is
        // {"id":n,"method":"UpdateSessionPlaylistFilePosition","session":{...},"playlistId":p.id,"file":2,"position":30}.
        JSONOP.putJsonInt(json, "playlistId", playlist.id);
        JSONOP.putJsonInt(json, "file", file);
        JSONOP.putJsonInt(json, "position", position);

        return json;
    }

    /**
     * Connection success and failure are not forwarded to listeners.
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
            // The loop runs over a copy, so listeners that change registration during the callback
            // do not affect this pass. Null entries are skipped.
            for(PAProAPIListener l : new ArrayList<>(mListeners))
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
        // One JSONObject is built per frame and shared by all listeners, so a mutation by one
        // listener is visible to those notified after it.
        JSONObject obj = frame.toJson();
        mListenerLock.lock();
        try {
            for(PAProAPIListener l : new ArrayList<>(mListeners))
            {
                if(l != null)
                    l.onAPIResponse(obj);
            }
        } finally {
            mListenerLock.unlock();
        }

    }

    /**
     * There is no duplicate check: adding the same listener twice stores it twice, and each event
     * then reaches it twice.
     */
    public void addListener(PAProAPIListener listener) {
        mListenerLock.lock();
        mListeners.add(listener);
        mListenerLock.unlock();
    }

    public void removeListener(PAProAPIListener listener) {
        mListenerLock.lock();
        // ArrayList.remove drops only the first matching entry, so a listener added twice needs
        // two calls to be fully removed.
        mListeners.remove(listener);
        mListenerLock.unlock();
    }
}
