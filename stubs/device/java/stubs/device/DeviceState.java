// Stand-in for the real TM devices (hardware that can't be had here): the in-memory state of one
// device and its answers to the JSON commands of shared/PROTOCOL.md. Own code, a test/run aid.
// Every reply is computed from this state and the request; changes are kept, so reading again
// shows them, and the pushes the app's screens wait for are returned to the caller to broadcast.
package stubs.device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;

final class DeviceState {
    private static final int FAILED = 1;
    private static final int OFFLINE_DEVICE_ID = 4;   // one device of PALite/PAPro is offline

    final String mType;
    String mUid;
    String mName;
    String mVersion = "1.0.0";
    boolean mAuth = false;
    String mUser = "admin";
    String mPasswordMd5 = DeviceStandIn.md5("123");

    private final DeviceStandIn mDevice;
    private JSONArray mItems;                                  // AM rtps, PALite groups, PAPro sessions
    private final Map<Integer, String> mTalkSources = new HashMap<>();   // PALite group -> source before talk
    private final Set<Integer> mCalls = new HashSet<>();       // PAPro devices in a call
    private JSONObject mAudio;                                 // D26V
    private JSONObject mRelay;
    private JSONObject mOutput;
    private JSONObject mDateTime;
    private long mClockOffset;                                 // D26V manual time - real time, ms

    DeviceState(DeviceStandIn device, String type) {
        mDevice = device;
        mType = type;
        mUid = "TMSI" + type.toUpperCase(Locale.ROOT) + "0001";
        mName = type + " stand-in";
        try {
            switch (type) {
                case "AM":
                    mItems = new JSONArray("["
                            + "{'id':1,'name':'Lobby','address':'239.1.1.1:5004','codec':0,'source':1,'startedSource':1,'startedType':1},"
                            + "{'id':2,'name':'Paging','address':'239.1.1.2:5004','codec':1,'source':2,'startedSource':0,'startedType':0},"
                            + "{'id':3,'name':'Radio','address':'239.1.1.3:5004','codec':3,'source':16,'startedSource':0,'startedType':0}]");
                    break;
                case "PALite":
                    mItems = new JSONArray("["
                            + "{'id':1,'name':'Hall','conference':'9001','started':0,'source':'media','audioId':'3',"
                            + "'audioName':'welcome.mp3','streamUrl':'','startType':'none',"
                            + "'playlist':['/media/welcome.mp3','/media/bell.mp3','/media/news.mp3'],'devices':["
                            + "{'id':1,'name':'Hall Left','number':'1001','password':'1001'},"
                            + "{'id':2,'name':'Hall Right','number':'1002','password':'1002'}]},"
                            + "{'id':2,'name':'Office','conference':'9002','started':1,'source':'stream','audioId':'',"
                            + "'audioName':'','streamUrl':'rtsp://127.0.0.1/live','startType':'schedule',"
                            + "'playlist':['/media/music.mp3'],'devices':["
                            + "{'id':3,'name':'Office 1','number':'1003','password':'1003'},"
                            + "{'id':4,'name':'Office 2','number':'1004','password':'1004'}]}]");
                    break;
                case "PAPro":
                    mItems = new JSONArray("[" + session(1, "Morning Music", 0, 1, 2, 3) + ","
                            + session(2, "Paging", 1, 3, 4, 2) + "]");
                    break;
                case "D26V":
                    mAudio = new JSONObject("{'id':1,'audioVolume':80,'audioAutoMute':0,'audioJitterBuffer':60,"
                            + "'audioHpf':1,'audioNr':1,'audioNrLevel':2,'micEnable':1,'micVolume':70,'micGain':20,"
                            + "'micAec':1,'micAgc':1,'micAgcTarget':3,'micHpf':1,'micNr':1,'micNrLevel':2}");
                    mRelay = new JSONObject("{'port':0,'status':0}");
                    mOutput = new JSONObject("{'port':0,'status':0}");
                    mDateTime = new JSONObject("{'id':1,'mode':0,'daylightSaving':0,'timeZoneMinute':0,"
                            + "'timeZoneName':'UTC+00:00','ntpServer':'ntp.local','ntpPort':123,'ntpInterval':60,"
                            + "'manualTime':''}");
                    break;
                default:
                    throw new IllegalArgumentException("type must be AM, PALite, PAPro or D26V: " + type);
            }
            refreshDevices();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PAPro session: two devices, a file and a mic input, one playlist of 'files' media. */
    private static String session(int id, String name, int status, int dev1, int dev2, int files) {
        StringBuilder medium = new StringBuilder();
        for (int i = 1; i <= files; i++) {
            String file = "track" + id + i + ".mp3";
            medium.append(i > 1 ? "," : "").append("{'name':'").append(file).append("','duration':")
                    .append(60000 * (i + 1)).append(",'path':'/media/").append(file).append("','fullpath':'/data/media/")
                    .append(file).append("','url':'/media/").append(file).append("','uploadTime':'2024-01-0")
                    .append(i).append(" 08:00:00'}");
        }
        return "{'id':" + id + ",'name':'" + name + "','conference':'800" + id + "','username':'admin',"
                + "'priority':" + id + ",'meeting':0,'sortIndex':" + id + ",'startType':" + status + ",'status':" + status
                + ",'volume':60,'devices':[" + proDevice(dev1) + "," + proDevice(dev2) + "],'inputs':["
                + "{'id':" + (id * 10 + 1) + ",'level':1,'status':1,'type':3,'volume':80,'name':'Files','username':'admin'},"
                + "{'id':" + (id * 10 + 2) + ",'level':2,'status':0,'type':6,'volume':70,'name':'Microphone','username':'admin'}],"
                + "'outputs':[],'playlists':[{'id':" + id + ",'name':'" + name + " list','level':1,'status':1,'playmode':0,"
                + "'loopmode':0,'looptimes':0,'playduration':0,'position':0,'file':0,'volume':80,'username':'admin',"
                + "'medium':[" + medium + "]}],'videos':[],'rtp':{'status':0,'address':'239.2.2." + id + ":5004'},"
                + "'http':{'status':0,'address':''},'siptrunk':{'account':'','username':'','password':'','server':'',"
                + "'port':5060,'status':0,'expire':3600},'schedule':{'status':0,'type':0,'value':'','items':[]}}";
    }

    private static String proDevice(int id) {
        return "{'id':" + id + ",'name':'Speaker " + id + "','number':'100" + id + "','password':'100" + id
                + "','status':1,'username':'admin'}";
    }

    ///// commands /////
    /** Answers one request; pushes for every app are added to 'pushes'. */
    synchronized String handle(JSONObject req, DeviceStandIn.Peer peer, List<String> pushes) {
        String method = req.optString("method", "");
        JSONObject reply = new JSONObject();
        try {
            reply.put("method", method);
            if (req.has("id")) {
                reply.put("id", req.get("id"));
            }
            boolean ok;
            if (method.equals("GetDeviceInfo")) {
                reply.put("type", mType).put("uid", mUid).put("version", mVersion).put("name", mName);
                reply.put("auth", mAuth ? 1 : 0);
                ok = true;
            } else if (method.equals(mType.equals("PAPro") ? "Login" : "Auth")) {
                ok = mUser.equals(req.optString("username"))
                        && mPasswordMd5.equalsIgnoreCase(req.optString("password"));
            } else if (mType.equals("AM")) {
                ok = am(method, req, reply, peer, pushes);
            } else if (mType.equals("PALite")) {
                ok = palite(method, req, reply, peer, pushes);
            } else if (mType.equals("PAPro")) {
                ok = papro(method, req, reply, peer, pushes);
            } else {
                ok = d26v(method, req, reply, peer);
            }
            reply.put("result", ok ? 0 : FAILED);   // unknown methods and ids fail too
        } catch (JSONException e) {
            return "{\"method\":" + JSONObject.quote(method) + ",\"result\":" + FAILED + "}";
        }
        return reply.toString();
    }

    private boolean am(String m, JSONObject req, JSONObject r, DeviceStandIn.Peer peer, List<String> pushes)
            throws JSONException {
        if (m.equals("GetRtp")) {
            r.put("rtps", mItems);
            return true;
        }
        int id = req.optInt("rtpId", -1);
        JSONObject rtp = find(mItems, id);
        if (rtp == null) {
            return false;
        }
        r.put("rtpId", id);
        boolean started = rtp.getInt("startedType") > 0;
        switch (m) {
            case "GetRtpById":
                r.put("rtp", rtp);
                return true;
            case "StartRtp":
                if (!started) {
                    rtp.put("startedType", 1).put("startedSource", rtp.getInt("source"));
                    pushes.add(push("RtpStarted", "rtpId", id));
                }
                return true;
            case "StopRtp":
                if (started) {
                    rtp.put("startedType", 0).put("startedSource", 0);
                    pushes.add(push("RtpStopped", "rtpId", id));
                    mDevice.stopStream("rtp:" + id);
                }
                return true;
            case "StartTalkRtp":   // the phone's microphone feeds the stream while talking
            case "StopTalkRtp":
                rtp.put("startedSource", m.equals("StartTalkRtp") ? 2 : started ? rtp.getInt("source") : 0);
                pushes.add(push("RtpInfoChanged", "rtpId", id));
                return true;
            case "StartListenRtp":
                peer.mStreams.add("rtp:" + id);
                return true;
            case "StopListenRtp":
                peer.mStreams.remove("rtp:" + id);
                return true;
            default:
                return false;
        }
    }

    private boolean palite(String m, JSONObject req, JSONObject r, DeviceStandIn.Peer peer, List<String> pushes)
            throws JSONException {
        if (m.equals("GetGroup")) {
            r.put("groups", mItems);
            return true;
        }
        int id = req.optInt("groupId", -1);
        JSONObject group = find(mItems, id);
        if (group == null) {
            return false;
        }
        r.put("groupId", id);
        switch (m) {
            case "GetGroupById":
                r.put("group", group);
                return true;
            case "StartGroup":
            case "StopGroup":
                boolean start = m.equals("StartGroup");
                if ((group.getInt("started") != 0) != start) {
                    group.put("started", start ? 1 : 0).put("startType", start ? "user" : "none");
                    pushes.add(push(start ? "GroupStarted" : "GroupStopped", "groupId", id));
                    pushes.add(refreshDevices());
                    if (!start) {
                        mDevice.stopStream("group:" + id);
                    }
                }
                return true;
            case "StartTalkGroup":   // the phone's microphone is the group's source while talking
                if (!mTalkSources.containsKey(id)) {
                    mTalkSources.put(id, group.getString("source"));
                    group.put("source", "microphone");
                    pushes.add(push("GroupInfoChanged", "groupId", id));
                }
                return true;
            case "StopTalkGroup":
                if (mTalkSources.containsKey(id)) {
                    group.put("source", mTalkSources.remove(id));
                    pushes.add(push("GroupInfoChanged", "groupId", id));
                }
                return true;
            case "StartListenGroup":
                peer.mStreams.add("group:" + id);
                return true;
            case "StopListenGroup":
                peer.mStreams.remove("group:" + id);
                return true;
            default:
                return false;
        }
    }

    private boolean papro(String m, JSONObject req, JSONObject r, DeviceStandIn.Peer peer, List<String> pushes)
            throws JSONException {
        if (m.equals("GetSession")) {
            r.put("sessions", mItems);
            return true;
        }
        if (m.equals("StartCallDevice") || m.equals("StopCallDevice")) {
            JSONObject d = req.optJSONObject("device");
            int deviceId = d == null ? -1 : d.optInt("id", -1);
            if (findDevice(deviceId) == null || deviceId == OFFLINE_DEVICE_ID) {
                return false;
            }
            if (m.equals("StartCallDevice")) {
                mCalls.add(deviceId);
                peer.mStreams.add("call:" + deviceId);
            } else {
                mCalls.remove(deviceId);
                mDevice.stopStream("call:" + deviceId);
            }
            pushes.add(refreshDevices());
            r.put("device", findDevice(deviceId));
            return true;
        }
        JSONObject sreq = req.optJSONObject("session");
        int id = req.has("sessionId") ? req.optInt("sessionId", -1) : sreq != null ? sreq.optInt("id", -1) : -1;
        JSONObject s = find(mItems, id);
        if (s == null) {
            return false;
        }
        r.put("sessionId", id);
        switch (m) {
            case "GetSessionById":
                break;
            case "StartSession":
            case "StopSession":
                boolean start = m.equals("StartSession");
                if ((s.getInt("status") != 0) != start) {
                    s.put("status", start ? 1 : 0).put("startType", start ? 1 : 0);
                    pushes.add(push(start ? "SessionStarted" : "SessionStopped", "sessionId", id));
                    pushes.add(refreshDevices());
                    if (!start) {
                        mDevice.stopStream("session:" + id);
                    }
                }
                break;
            case "UpdateSessionVolume":
                if (sreq == null || !sreq.has("volume")) {
                    return false;
                }
                s.put("volume", Math.max(0, Math.min(100, sreq.optInt("volume"))));
                pushes.add(push("SessionInfoChanged", "sessionId", id));
                break;
            case "UpdateSession":
                merge(sreq, s, "name", "conference", "priority", "meeting", "sortIndex", "volume");
                pushes.add(push("SessionInfoChanged", "sessionId", id));
                break;
            case "UpdateSessionInput":
                JSONObject in = req.optJSONObject("input");
                JSONObject input = in == null ? null : find(s.getJSONArray("inputs"), in.optInt("id", -1));
                if (input == null) {
                    return false;
                }
                merge(in, input, "level", "status", "volume", "name", "argument1", "argument2", "argument3");
                pushes.add(push("SessionInfoChanged", "sessionId", id));
                break;
            case "UpdateSessionPlaylist":
            case "UpdateSessionPlaylistFilePosition":
                return playlist(m, req, r, s, pushes);
            case "StartSessionTalk":
            case "StopSessionTalk":
                return true;
            case "StartSessionListen":
                peer.mStreams.add("session:" + id);
                return true;
            case "StopSessionListen":
                peer.mStreams.remove("session:" + id);
                return true;
            default:
                return false;
        }
        r.put("session", s);
        return true;
    }

    private boolean playlist(String m, JSONObject req, JSONObject r, JSONObject s, List<String> pushes)
            throws JSONException {
        JSONObject preq = req.optJSONObject("playlist");
        int playlistId = preq != null ? preq.optInt("id", -1) : req.optInt("playlistId", -1);
        JSONObject pl = find(s.getJSONArray("playlists"), playlistId);
        if (pl == null) {
            return false;
        }
        if (m.equals("UpdateSessionPlaylist")) {
            merge(preq, pl, "status", "playmode", "loopmode", "looptimes", "playduration", "volume", "name");
            if (pl.getInt("status") == 0) {
                pl.put("position", 0);
            }
        } else {
            JSONArray medium = pl.getJSONArray("medium");
            if (medium.length() == 0 || !req.has("file")) {
                return false;
            }
            int file = Math.floorMod(req.optInt("file"), medium.length());
            int duration = medium.getJSONObject(file).getInt("duration");
            pl.put("file", file).put("position", Math.max(0, Math.min(duration, req.optInt("position", 0))));
        }
        r.put("playlist", pl);
        pushes.add(push("SessionInfoChanged", "sessionId", s.getInt("id")));
        return true;
    }

    private boolean d26v(String m, JSONObject req, JSONObject r, DeviceStandIn.Peer peer) throws JSONException {
        switch (m) {
            case "StartPreview":
                peer.mVideoIndex = 0;   // the clip starts with a keyframe
                peer.mStreams.add(DeviceStandIn.PREVIEW);
                return true;
            case "StopPreview":
                peer.mStreams.remove(DeviceStandIn.PREVIEW);
                return true;
            case "OpenDoor":
            case "StartTalk":
            case "StopTalk":
                return true;
            case "GetAudioSettings":
                r.put("audio", mAudio);
                return true;
            case "SetAudioSettings":
                JSONObject audio = req.optJSONObject("audio");
                if (audio == null) {
                    return false;
                }
                for (Iterator<String> it = mAudio.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("id") && audio.has(key)) {
                        mAudio.put(key, audio.getInt(key));
                    }
                }
                r.put("audio", mAudio);
                return true;
            case "GetDeviceStatus":
                r.put("datetime", now()).put("deviceID", mUid).put("version", mVersion);
                return true;
            case "GetRelayOutput":
                r.put("relay", mRelay).put("output", mOutput);
                return true;
            case "SetRelay":
            case "SetOutput":
                return setSwitch(m.equals("SetRelay") ? mRelay : mOutput, req);
            case "GetDateTime":
                mDateTime.put("currentTime", now());
                r.put("dateTime", mDateTime);
                return true;
            case "SetDateTime":
                JSONObject dt = req.optJSONObject("dateTime");
                if (dt == null) {
                    return false;
                }
                long offset = 0;
                if (dt.optInt("mode", 0) == 1) {
                    try {
                        offset = format(dt.optInt("timeZoneMinute", 0)).parse(dt.optString("manualTime")).getTime()
                                - System.currentTimeMillis();
                    } catch (ParseException e) {
                        return false;
                    }
                }
                mClockOffset = offset;
                merge(dt, mDateTime, "mode", "daylightSaving", "timeZoneMinute", "timeZoneName", "ntpServer",
                        "ntpPort", "ntpInterval", "manualTime");
                return true;
            default:
                return false;
        }
    }

    /** SetRelay/SetOutput: state "on"/"off" (or status 1/0), index (or port) 0. */
    private static boolean setSwitch(JSONObject target, JSONObject req) throws JSONException {
        Object state = req.has("state") ? req.opt("state") : req.opt("status");
        int index = req.has("index") ? req.optInt("index", -1) : req.optInt("port", 0);
        if (state == null || index != target.getInt("port")) {
            return false;
        }
        String s = String.valueOf(state);
        target.put("status", s.equalsIgnoreCase("on") || s.equals("1") || s.equalsIgnoreCase("true") ? 1 : 0);
        return true;
    }

    ///// helpers /////
    /** The device clock ("yyyy-MM-dd HH:mm:ss") in its time zone (timeZoneMinute is UTC - local). */
    private String now() {
        return format(mDateTime.optInt("timeZoneMinute", 0)).format(new Date(System.currentTimeMillis() + mClockOffset));
    }

    private static SimpleDateFormat format(int timeZoneMinute) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(new SimpleTimeZone(-timeZoneMinute * 60000, "device"));
        f.setLenient(false);
        return f;
    }

    /** Sets each device's status from the state and returns the status push for every device. */
    private String refreshDevices() throws JSONException {
        if (mItems == null || mType.equals("AM")) {
            return null;
        }
        boolean pro = mType.equals("PAPro");
        JSONArray all = new JSONArray();
        for (int i = 0; i < mItems.length(); i++) {
            JSONObject item = mItems.getJSONObject(i);
            boolean busy = item.optInt(pro ? "status" : "started") != 0;
            JSONArray devices = item.getJSONArray("devices");
            for (int j = 0; j < devices.length(); j++) {
                JSONObject d = devices.getJSONObject(j);
                int id = d.getInt("id");
                boolean calling = busy || mCalls.contains(id);
                if (pro) {
                    d.put("status", id == OFFLINE_DEVICE_ID ? 0 : calling ? 2 : 1);
                } else {
                    d.put("status", id == OFFLINE_DEVICE_ID ? "offline" : calling ? "calling" : "online");
                }
                all.put(new JSONObject().put("id", id).put("status", d.get("status")));
            }
        }
        return new JSONObject().put("method", pro ? "DeviceStatusChanged" : "devicesStatusChanged")
                .put("devices", all).toString();
    }

    /** The first PAPro device with this id (its status is the same in every session). */
    private JSONObject findDevice(int id) throws JSONException {
        for (int i = 0; i < mItems.length(); i++) {
            JSONObject d = find(mItems.getJSONObject(i).getJSONArray("devices"), id);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray array, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optInt("id", -1) == id) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** Copies the given plain (not object/array) keys that 'from' has into 'to'. */
    private static void merge(JSONObject from, JSONObject to, String... keys) throws JSONException {
        if (from == null) {
            return;
        }
        for (String key : keys) {
            Object v = from.opt(key);
            if (v != null && !(v instanceof JSONObject) && !(v instanceof JSONArray) && v != JSONObject.NULL) {
                to.put(key, v);
            }
        }
    }

    private static String push(String method, String key, int id) throws JSONException {
        return new JSONObject().put("method", method).put(key, id).toString();
    }
}
