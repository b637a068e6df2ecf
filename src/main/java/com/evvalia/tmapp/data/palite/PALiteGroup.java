/*
 * Holds a group with a conference name, a started flag, an audio source with its media or stream
 * details, a playlist of strings and its member devices, and converts it to and from JSON and
 * Parcel. Device lists are delegated to PALiteDevice's array helpers, so group JSON nests a
 * "devices" array of device objects. The is...Source checks compare the source string to the
 * SOURCE constants case-insensitively. Parcel reading mirrors writeToParcel field by field, ending
 * with the string list and the typed device list.
 */
package com.evvalia.tmapp.data.palite;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PALiteGroup implements Parcelable {

    /**
     * Values that source is compared against by the is...Source methods.
     */
    public static final String SOURCE_MEDIA = "media";
    public static final String SOURCE_STREAM = "stream";
    public static final String SOURCE_MICROPHONE = "microphone";
    public static final String SOURCE_SPEAKER = "speaker";
    public static final String SOURCE_PRAY = "pray";

    /**
     * Named values for startType, which is otherwise stored and copied as plain text.
     */
    public static final String START_TYPE_NONE = "none";
    public static final String START_TYPE_API = "api";
    public static final String START_TYPE_HTTP = "http";
    public static final String START_TYPE_USER = "user";
    public static final String START_TYPE_CALL_CONFERENCE = "call conference";
    public static final String START_TYPE_SIP_TRUNK = "sipTrunk";
    public static final String START_TYPE_SCHEDULE = "schedule";
    public static final String START_TYPE_PRAY = "pray";

    public int id = 0;
    public String name = null;
    public String conference = null;
    /**
     * Kept as an int so it goes straight to JSON and Parcel; any non-zero value counts as started.
     */
    public int started = 0;
    public String source = null;
    public String audioId = null;
    public String audioName = null;
    public String streamUrl = null;
    public String startType = null;

    /**
     * Stays null unless the JSON holds a playlist array; once parsed, it holds only non-empty
     * entries.
     */
    public ArrayList<String> playlist = null;

    /**
     * Set from PALiteDevice.devicesFromJsonArray, which passes null through when given a null
     * array.
     */
    public ArrayList<PALiteDevice> devices = null;

    public PALiteGroup() {

    }

    public PALiteGroup(JSONObject jsonObject) {
        id = JSONOP.getJsonInt(jsonObject, "id", 0);
        name = JSONOP.getJsonString(jsonObject, "name");
        conference = JSONOP.getJsonString(jsonObject, "conference");
        started = JSONOP.getJsonInt(jsonObject, "started", 0);
        source = JSONOP.getJsonString(jsonObject, "source");
        audioId = JSONOP.getJsonString(jsonObject, "audioId");
        audioName = JSONOP.getJsonString(jsonObject, "audioName");
        streamUrl = JSONOP.getJsonString(jsonObject, "streamUrl");
        startType = JSONOP.getJsonString(jsonObject, "startType");

        // Builds playlist only when an array is present; entries that cannot be read as strings
        // are logged, and null or empty ones are dropped, so ["a", "", "b"] becomes [a, b].
        JSONArray jsonArray = JSONOP.getJsonArray(jsonObject, "playlist");
        if (jsonArray != null) {
            playlist = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String item = null;
                try {
                    item = jsonArray.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (item != null && !item.isEmpty()) {
                    playlist.add(item);
                }
            }
        }

        devices = PALiteDevice.devicesFromJsonArray(JSONOP.getJsonArray(jsonObject, "devices"));
        // Falls back to conference when name is null or empty; for example, name "" with
        // conference "c1" leaves name "c1". This runs after every other read, so conference is
        // already set.
        if (name == null || name.isEmpty()) {
            name = conference;
        }
    }

    /**
     * Any non-zero value reads as true, so 2 or -1 also report started; setStarted only ever
     * stores 1 or 0.
     */
    public boolean isStarted() {
        return started != 0;
    }

    public void setStarted(boolean started) {
        this.started = started ? 1 : 0;
    }
    /**
     * equalsIgnoreCase matches "Media" or "MEDIA" and returns false for a null source, so none of
     * these checks throw.
     */
    public boolean isMediaSource() {
        return SOURCE_MEDIA.equalsIgnoreCase(source);
    }

    public boolean isStreamSource() {
        return SOURCE_STREAM.equalsIgnoreCase(source);
    }

    public boolean isMicrophoneSource() {
        return SOURCE_MICROPHONE.equalsIgnoreCase(source);
    }

    public boolean isSpeakerSource() {
        return SOURCE_SPEAKER.equalsIgnoreCase(source);
    }

    public boolean isPraySource() {
        return SOURCE_PRAY.equalsIgnoreCase(source);
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        JSONOP.putJsonInt(jsonObject, "id", id);

        JSONOP.putJsonString(jsonObject, "name", name);
        JSONOP.putJsonString(jsonObject, "conference", conference);
        JSONOP.putJsonInt(jsonObject, "started", started);
        JSONOP.putJsonString(jsonObject, "source", source);
        JSONOP.putJsonString(jsonObject, "audioId", audioId);
        JSONOP.putJsonString(jsonObject, "audioName", audioName);
        JSONOP.putJsonString(jsonObject, "streamUrl", streamUrl);
        JSONOP.putJsonString(jsonObject, "startType", startType);

        // A playlist array is always written, empty when playlist is null, and null or empty
        // entries are left out.
        JSONArray playlistArray = new JSONArray();
        if (playlist != null) {
            for (int i = 0; i < playlist.size(); i++) {
                String item = playlist.get(i);
                if (item != null && !item.isEmpty()) {
                    playlistArray.put(item);
                }
            }
        }

        JSONOP.putJsonArray(jsonObject, "playlist", playlistArray);

        // devicesToJsonArray turns a null devices list into an empty array.
        JSONOP.putJsonArray(jsonObject, "devices", PALiteDevice.devicesToJsonArray(devices));


        return jsonObject;
    }

    /**
     * Expects a non-null array, since length() is called on it; each element that is not a JSON
     * object is logged and skipped.
     */
    public static ArrayList<PALiteGroup> groupsFromJsonArray(JSONArray jsonArray) {

        ArrayList<PALiteGroup> groups = new ArrayList<PALiteGroup>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                PALiteGroup item = new PALiteGroup(jsonObject);
                groups.add(item);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return groups;
    }

    /**
     * Expects a non-null list with non-null entries, since each entry has toJson called on it.
     */
    public static JSONArray groupsToJsonArray(ArrayList<PALiteGroup> groups) {

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < groups.size(); i++) {
            PALiteGroup item = groups.get(i);
            jsonArray.put(item.toJson());
        }

        return jsonArray;
    }

    /**
     * Field order must match writeToParcel exactly; the two lists come last, playlist through
     * createStringArrayList and devices through PALiteDevice.CREATOR.
     */
    protected PALiteGroup(Parcel in) {

        id = in.readInt();
        name = in.readString();
        conference = in.readString();
        started = in.readInt();
        source = in.readString();
        audioId = in.readString();
        audioName = in.readString();
        streamUrl = in.readString();
        startType = in.readString();
        playlist = in.createStringArrayList();
        devices = in.createTypedArrayList(PALiteDevice.CREATOR);
    }

    public static final Creator<PALiteGroup> CREATOR = new Creator<PALiteGroup>() {
        @Override
        public PALiteGroup createFromParcel(Parcel in) {
            return new PALiteGroup(in);
        }

        @Override
        public PALiteGroup[] newArray(int size) {
            return new PALiteGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(conference);
        dest.writeInt(started);
        dest.writeString(source);
        dest.writeString(audioId);
        dest.writeString(audioName);
        dest.writeString(streamUrl);
        dest.writeString(startType);
        // A null list is written as a null marker, so createStringArrayList and
        // createTypedArrayList give back null rather than an empty list.
        dest.writeStringList(playlist);
        dest.writeTypedList(devices);
    }
}
