/*
 * Carries one RTP stream's settings and run state between JSON, Android parcels and the app. The
 * JSON constructor and getRtpFromJsonArray build instances from server data, toJson turns the
 * configuration back into an object, and writeToParcel with CREATOR moves an instance between
 * components. The constant groups list the values for codec, source and the started fields, and
 * the is...Source helpers and isStarted read those fields.
 */
package com.evvalia.tmapp.data.am;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AMRtpInfo implements Parcelable {
    public static final int RTP_CODEC_PCMU = 0;
    public static final int RTP_CODEC_PCMA = 1;
    public static final int RTP_CODEC_G722 = 2;
    public static final int RTP_CODEC_MP3 = 3;
    public static final int RTP_CODEC_L16_MONO = 4;
    public static final int RTP_CODEC_L16_STEREO = 5;

    /**
     * Source values are distinct powers of two, but each is...Source check compares with ==, so a
     * source of 3 answers false to all five.
     */
    public static final int RTP_SOURCE_PLAYLIST = 1;
    public static final int RTP_SOURCE_MICROPHONE = 2;
    public static final int RTP_SOURCE_SPEAKER = 4;
    public static final int RTP_SOURCE_STREAM = 16;
    public static final int RTP_SOURCE_BELL = 32;

    public static final int RTP_START_TYPE_NONE = 0;
    public static final int RTP_START_TYPE_USER = 1;
    public static final int RTP_START_TYPE_HTTP = 2;
    public static final int RTP_START_TYPE_SCHEDULE = 3;
    public static final int RTP_START_TYPE_SIP = 4;
    public static final int RTP_START_TYPE_API = 5;

    public static final int RTP_STOP_TYPE_NONE = 0;
    public static final int RTP_STOP_TYPE_USER = 1;
    public static final int RTP_STOP_TYPE_HTTP = 2;
    public static final int RTP_STOP_TYPE_SCHEDULE = 3;
    public static final int RTP_STOP_TYPE_SIP = 4;
    public static final int RTP_STOP_TYPE_RESOURCE = 5;
    public static final int RTP_STOP_TYPE_API = 6;



    public int id;
    public String name;
    public String address;
    public int codec;
    public int source;
    public int startedSource;
    public int startedType;

    public boolean isPlaylistSource() {
        return source == RTP_SOURCE_PLAYLIST;
    }
    public boolean isMicrophoneSource() {
        return source == RTP_SOURCE_MICROPHONE;
    }
    public boolean isSpeakerSource() {
        return source == RTP_SOURCE_SPEAKER;
    }
    public boolean isStreamSource() {
        return source == RTP_SOURCE_STREAM;
    }
    public boolean isBellSource() {
        return source == RTP_SOURCE_BELL;
    }

    /**
     * startedType starts at 0 here, while the JSON constructor falls back to -1; isStarted treats
     * both as not started.
     */
    public AMRtpInfo() {
        id = 0;
        name = null;
        address = null;
        codec = 0;
        source = 0;
        startedSource = 0;
        startedType = 0;
    }

    /**
     * Reads in the exact order writeToParcel writes, so changing one without the other shifts
     * every later value.
     */
    protected AMRtpInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        address = in.readString();
        codec = in.readInt();
        source = in.readInt();
        startedSource = in.readInt();
        startedType = in.readInt();
    }

    /**
     * Numeric keys pass 0 as fallback except the two started fields, which pass -1; toJson never
     * writes those two, so they arrive only from incoming JSON.
     */
    public AMRtpInfo(JSONObject rtp) {
        id = JSONOP.getJsonInt(rtp, "id", 0);
        name = JSONOP.getJsonString(rtp, "name");
        address = JSONOP.getJsonString(rtp, "address");
        codec = JSONOP.getJsonInt(rtp, "codec", 0);
        source = JSONOP.getJsonInt(rtp, "source", 0);

        startedSource = JSONOP.getJsonInt(rtp, "startedSource", -1);
        startedType = JSONOP.getJsonInt(rtp, "startedType", -1);
    }

    /**
     * Writes id, name, address, codec and source; started state travels through parcels but not
     * through this object.
     */
    public JSONObject toJson() {
        JSONObject rtp = new JSONObject();

        JSONOP.putJsonInt(rtp, "id", id);
        JSONOP.putJsonString(rtp, "name", name);
        JSONOP.putJsonString(rtp, "address", address);
        JSONOP.putJsonInt(rtp, "codec", codec);
        JSONOP.putJsonInt(rtp, "source", source);

        return rtp;
    }

    /**
     * Only a positive startedType counts: RTP_START_TYPE_SCHEDULE (3) gives true,
     * RTP_START_TYPE_NONE (0) or the -1 fallback gives false.
     */
    public boolean isStarted() {
        return startedType > 0;
    }

    /**
     * Returns null for a null array and an empty list for an empty one. An element that is not an
     * object makes getJSONObject throw; the exception is printed and that element skipped, so
     * three entries with one bad yield two objects in order.
     */
    public static ArrayList<AMRtpInfo> getRtpFromJsonArray(JSONArray array) {
        if (array == null) {
            return null;
        }

        ArrayList<AMRtpInfo> rtps = new ArrayList<AMRtpInfo>();

        AMRtpInfo rtp;
        JSONObject rtpJson;

        int size = array.length();
        for (int i = 0; i < size; i++) {
            try {
                rtpJson = array.getJSONObject(i);
                rtp = new AMRtpInfo(rtpJson);
                rtps.add(rtp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rtps;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(codec);
        dest.writeInt(source);
        dest.writeInt(startedSource);
        dest.writeInt(startedType);
    }

    /**
     * Required by Parcelable; createFromParcel uses the Parcel constructor and newArray returns a
     * null-filled array of the asked size.
     */
    public static final Creator<AMRtpInfo> CREATOR = new Creator<AMRtpInfo>() {
        @Override
        public AMRtpInfo createFromParcel(Parcel in) {
            return new AMRtpInfo(in);
        }

        @Override
        public AMRtpInfo[] newArray(int size) {
            return new AMRtpInfo[size];
        }
    };
}
