/*
 * Holds a playlist: ten int playback fields, a name and a username, a list of PAProMedia entries
 * and a local read timestamp. It converts a playlist to and from JSON objects, JSON arrays and
 * Android Parcels. The JSON constructor and toJsonObject share lower-case keys such as "loopmode",
 * and the media list goes through PAProMedia's array helpers. readTime is stamped from the clock
 * when a playlist is parsed from JSON and is carried through Parcels. It has no JSON key, so a
 * JSON round trip stamps it again. The Parcel constructor and writeToParcel must keep the same
 * field order.
 */
package com.evvalia.tmapp.data.papro;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAProPlaylist implements Parcelable {
    /**
     * Values used for playMode.
     */
    public static final int  PLAY_MODE_NORMAL = 0;   // 顺序播放
    public static final int  PLAY_MODE_RANDOM = 1;   // 随机播放

    public int  id = 0;
    public int  level = 0;
    public int  loopMode = 0;       // 循环模式
    public int  loopTimes = 0;      // 循环次数
    public int  playDuration = 0;   // 播放时长
    public int  playMode = 0;       // 播放列表的播放模式[0:顺序播放,1:随机播放]
    public int  position = 0;       // 当前播放到哪首歌
    public int  status = 0;         // 当前播放状态
    public int  volume = 0;         // 播放音量
    public int  file = 0;
    public String name = null;
    public String username = null;
    public ArrayList<PAProMedia> medium = null;
    /**
     * Milliseconds since the epoch when this object was parsed from JSON; stays 0 for the
     * no-argument and JSON-less paths unless a Parcel supplies it.
     */
    public long readTime = 0;

    public PAProPlaylist() {}

    /**
     * The order must mirror writeToParcel: ten ints, two strings, the typed media list, then the
     * long readTime.
     */
    protected PAProPlaylist(Parcel in) {
        id = in.readInt();
        level = in.readInt();
        loopMode = in.readInt();
        loopTimes = in.readInt();
        playDuration = in.readInt();
        playMode = in.readInt();
        position = in.readInt();
        status = in.readInt();
        volume = in.readInt();
        file = in.readInt();
        name = in.readString();
        username = in.readString();
        // Pairs with writeTypedList; Android's createTypedArrayList returns null when a null list
        // was written, so medium can come back null.
        medium = in.createTypedArrayList(PAProMedia.CREATOR);
        readTime = in.readLong();
    }

    public PAProPlaylist(JSONObject object) {
        id = JSONOP.getJsonInt(object, "id", 0);
        level = JSONOP.getJsonInt(object, "level", 0);
        // The JSON keys are lower-case and differ from the camel-case field names; renaming either
        // side here also requires the matching change in toJsonObject.
        loopMode = JSONOP.getJsonInt(object, "loopmode", 0);
        loopTimes = JSONOP.getJsonInt(object, "looptimes", 0);
        playDuration = JSONOP.getJsonInt(object, "playduration", 0);
        playMode = JSONOP.getJsonInt(object, "playmode", 0);
        position = JSONOP.getJsonInt(object, "position", 0);
        status = JSONOP.getJsonInt(object, "status", 0);
        volume = JSONOP.getJsonInt(object, "volume", 0);
        file = JSONOP.getJsonInt(object, "file", 0);
        name = JSONOP.getJsonString(object, "name");
        username = JSONOP.getJsonString(object, "username");
        medium = PAProMedia.mediumFromJsonArray(JSONOP.getJsonArray(object, "medium"));
        // Set from the device clock, not from the JSON data, so two parses of the same object get
        // different values.
        readTime = System.currentTimeMillis();
    }

    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        JSONOP.putJsonInt(object, "id", id);
        JSONOP.putJsonInt(object, "level", level);
        JSONOP.putJsonInt(object, "loopmode", loopMode);
        JSONOP.putJsonInt(object, "looptimes", loopTimes);
        JSONOP.putJsonInt(object, "playduration", playDuration);
        JSONOP.putJsonInt(object, "playmode", playMode);
        JSONOP.putJsonInt(object, "position", position);
        JSONOP.putJsonInt(object, "status", status);
        JSONOP.putJsonInt(object, "volume", volume);
        JSONOP.putJsonInt(object, "file", file);
        JSONOP.putJsonString(object, "name", name);
        JSONOP.putJsonString(object, "username", username);
        // medium is passed through even when null; PAProMedia decides the array produced.
        JSONOP.putJsonArray(object, "medium", PAProMedia.mediumToJsonArray(medium));
        return object;
    }


    /**
     * A null array yields an empty list. Entries that getJsonArrayObject returns as null are
     * skipped, and each parsed playlist gets its own readTime from the moment it is built.
     */
    public static ArrayList<PAProPlaylist> playlistsFromJsonArray(JSONArray array) {
        ArrayList<PAProPlaylist> playlists = new ArrayList<PAProPlaylist>();
        int size = array != null ? array.length() : 0;
        for(int i=0; i<size; i++) {
            JSONObject object = JSONOP.getJsonArrayObject(array, i);
            if(object == null)
                continue;
            PAProPlaylist playlist = new PAProPlaylist(object);
            playlists.add(playlist);
        }
        return playlists;
    }

    /**
     * A null list gives an empty JSONArray; elements must be non-null. readTime is not part of the
     * output.
     */
    public static JSONArray playlistsToJsonArray(ArrayList<PAProPlaylist> playlists) {
        JSONArray array = new JSONArray();
        if(playlists != null) {
            for(int i=0; i<playlists.size(); i++) {
                array.put(playlists.get(i).toJsonObject());
            }
        }
        return array;
    }

    public static final Creator<PAProPlaylist> CREATOR = new Creator<PAProPlaylist>() {
        @Override
        public PAProPlaylist createFromParcel(Parcel in) {
            return new PAProPlaylist(in);
        }

        @Override
        public PAProPlaylist[] newArray(int size) {
            return new PAProPlaylist[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeInt(level);
        parcel.writeInt(loopMode);
        parcel.writeInt(loopTimes);
        parcel.writeInt(playDuration);
        parcel.writeInt(playMode);
        parcel.writeInt(position);
        parcel.writeInt(status);
        parcel.writeInt(volume);
        parcel.writeInt(file);
        parcel.writeString(name);
        parcel.writeString(username);
        // writeTypedList accepts a null list and marks it so the reader restores null.
        parcel.writeTypedList(medium);
        // Written last, as a long, to match readLong in the Parcel constructor.
        parcel.writeLong(readTime);
    }
}
