/*
 * Holds a media item with an integer duration and name, path, full path, upload time and url
 * strings, and converts it to and from JSON and Parcel. mediumFromJsonArray and mediumToJsonArray
 * wrap the per-item constructor and toJsonObject for whole lists. JSON read and write share the
 * same keys, and the Parcel constructor reads in the order writeToParcel writes.
 */
package com.evvalia.tmapp.data.papro;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAProMedia implements Parcelable {

    public int duration = 0;
    public String name = null;
    public String path = null;
    /**
     * Both JSON directions use the lower-case key "fullpath", so the JSON key differs from the
     * field name.
     */
    public String fullPath = null;
    /**
     * Kept as the raw string from JSON; no date parsing is done here.
     */
    public String uploadTime = null;
    public String url = null;

    public PAProMedia() {

    }

    public PAProMedia(JSONObject jsonObject) {

        duration = JSONOP.getJsonInt(jsonObject, "duration", 0);
        name = JSONOP.getJsonString(jsonObject, "name");
        path = JSONOP.getJsonString(jsonObject, "path");
        fullPath = JSONOP.getJsonString(jsonObject, "fullpath");
        uploadTime = JSONOP.getJsonString(jsonObject, "uploadTime");
        url = JSONOP.getJsonString(jsonObject, "url");
    }

    public JSONObject toJsonObject() {

        JSONObject jsonObject = new JSONObject();

        JSONOP.putJsonInt(jsonObject, "duration", duration);
        JSONOP.putJsonString(jsonObject, "name", name);
        JSONOP.putJsonString(jsonObject, "path", path);
        JSONOP.putJsonString(jsonObject, "fullpath", fullPath);
        JSONOP.putJsonString(jsonObject, "uploadTime", uploadTime);
        JSONOP.putJsonString(jsonObject, "url", url);
        return jsonObject;
    }

    /**
     * A null array gives an empty list, never null; an index for which JSONOP.getJsonArrayObject
     * returns null is skipped, so the list can be shorter than the array.
     */
    public static ArrayList<PAProMedia> mediumFromJsonArray(JSONArray jsonArray) {
        ArrayList<PAProMedia> medium = new ArrayList<PAProMedia>();

        int size = jsonArray != null ? jsonArray.length() : 0;

        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = JSONOP.getJsonArrayObject(jsonArray, i);
            if (jsonObject != null) {
                PAProMedia item = new PAProMedia(jsonObject);

                medium.add(item);
            }
        }

        return medium;
    }

    /**
     * A null list gives an empty array; each entry must be non-null, since toJsonObject is called
     * on it.
     */
    public static JSONArray mediumToJsonArray(ArrayList<PAProMedia> medium) {

        JSONArray jsonArray = new JSONArray();

        if (medium != null) {
            for (int i = 0; i < medium.size(); i++) {
                PAProMedia media = medium.get(i);
                jsonArray.put(media.toJsonObject());
            }
        }

        return jsonArray;
    }

    /**
     * Reads the int duration first and then the five strings, the exact order writeToParcel uses;
     * adding a field means changing both.
     */
    protected PAProMedia(Parcel in) {

        duration = in.readInt();
        name = in.readString();
        path = in.readString();
        fullPath = in.readString();
        uploadTime = in.readString();
        url = in.readString();
    }

    public static final Creator<PAProMedia> CREATOR = new Creator<PAProMedia>() {
        @Override
        public PAProMedia createFromParcel(Parcel in) {
            return new PAProMedia(in);
        }

        @Override
        public PAProMedia[] newArray(int size) {
            return new PAProMedia[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(duration);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(fullPath);
        dest.writeString(uploadTime);
        dest.writeString(url);
    }
}
