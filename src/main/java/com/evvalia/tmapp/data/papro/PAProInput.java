/*
 * Holds an input with integer id, level, status, type and volume, a name, three argument strings
 * and a username, and converts it to and from JSON and Parcel. inputsFromJsonArray and
 * inputsToJsonArray handle whole lists, building on the single-object constructor and
 * toJsonObject. Both JSON directions use the same ten keys. The Parcel constructor reads the five
 * ints and then the five strings in the order writeToParcel writes them.
 */
package com.evvalia.tmapp.data.papro;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAProInput implements Parcelable {

    /**
     * Values for type; the field starts at TYPE_NONE, which is 0, the same value the JSON
     * constructor passes to JSONOP for "type".
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_HTTP = 1;
    public static final int TYPE_RTP = 2;
    public static final int TYPE_FILE = 3;
    public static final int TYPE_STREAM = 4;
    public static final int TYPE_TTS = 5;
    public static final int TYPE_MICROPHONE = 6;
    public static final int TYPE_SPEAKER = 7;

    public int id = 0;
    public int level = 0;
    public int status = 0;
    public int type = TYPE_NONE;
    public int volume = 0;
    public String name = null;
    /**
     * Stored and copied as opaque strings; nothing here reads them or ties them to type.
     */
    public String argument1 = null;
    public String argument2 = null;
    public String argument3 = null;
    public String username = null;

    public PAProInput() {

    }

    /**
     * Each int read passes 0 to JSONOP, the same value each int field starts with.
     */
    public PAProInput(JSONObject jsonObject) {

        id = JSONOP.getJsonInt(jsonObject, "id", 0);
        level = JSONOP.getJsonInt(jsonObject, "level", 0);
        status = JSONOP.getJsonInt(jsonObject, "status", 0);
        type = JSONOP.getJsonInt(jsonObject, "type", 0);
        volume = JSONOP.getJsonInt(jsonObject, "volume", 0);
        name = JSONOP.getJsonString(jsonObject, "name");
        argument1 = JSONOP.getJsonString(jsonObject, "argument1");
        argument2 = JSONOP.getJsonString(jsonObject, "argument2");
        argument3 = JSONOP.getJsonString(jsonObject, "argument3");
        username = JSONOP.getJsonString(jsonObject, "username");
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        JSONOP.putJsonInt(jsonObject, "id", id);
        JSONOP.putJsonInt(jsonObject, "level", level);
        JSONOP.putJsonInt(jsonObject, "status", status);
        JSONOP.putJsonInt(jsonObject, "type", type);
        JSONOP.putJsonInt(jsonObject, "volume", volume);
        JSONOP.putJsonString(jsonObject, "name", name);
        JSONOP.putJsonString(jsonObject, "argument1", argument1);
        JSONOP.putJsonString(jsonObject, "argument2", argument2);
        JSONOP.putJsonString(jsonObject, "argument3", argument3);
        JSONOP.putJsonString(jsonObject, "username", username);

        return jsonObject;
    }

    /**
     * A null array gives an empty list; an index for which JSONOP.getJsonArrayObject returns null
     * is skipped. For example, an array of three whose middle element comes back null yields two
     * inputs.
     */
    public static ArrayList<PAProInput> inputsFromJsonArray(JSONArray jsonArray) {
        ArrayList<PAProInput> inputs = new ArrayList<PAProInput>();

        int size = jsonArray != null ? jsonArray.length() : 0;

        for (int i = 0; i < size; i++) {

            JSONObject jsonObject = JSONOP.getJsonArrayObject(jsonArray, i);

            if (jsonObject != null) {

                PAProInput item = new PAProInput(jsonObject);

                inputs.add(item);

            }
        }

        return inputs;
    }

    /**
     * A null list gives an empty array; each entry must be non-null, since toJsonObject is called
     * on it.
     */
    public static JSONArray inputsToJsonArray(ArrayList<PAProInput> inputs) {

        JSONArray jsonArray = new JSONArray();

        if (inputs != null) {
            for (int i = 0; i < inputs.size(); i++) {
                PAProInput input = inputs.get(i);
                jsonArray.put(input.toJsonObject());
            }
        }

        return jsonArray;
    }

    /**
     * Reads five ints (id, level, status, type, volume) and then five strings (name, argument1 to
     * argument3, username), mirroring writeToParcel; reordering either side scrambles the fields.
     */
    protected PAProInput(Parcel in) {

        id = in.readInt();
        level = in.readInt();
        status = in.readInt();
        type = in.readInt();
        volume = in.readInt();
        name = in.readString();
        argument1 = in.readString();
        argument2 = in.readString();
        argument3 = in.readString();
        username = in.readString();
    }

    public static final Creator<PAProInput> CREATOR = new Creator<PAProInput>() {
        @Override
        public PAProInput createFromParcel(Parcel in) {
            return new PAProInput(in);
        }

        @Override
        public PAProInput[] newArray(int size) {
            return new PAProInput[size];
        }
    };

    /**
     * 0 means no file descriptors are part of the flattened data.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(level);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeInt(volume);
        dest.writeString(name);
        dest.writeString(argument1);
        dest.writeString(argument2);
        dest.writeString(argument3);
        dest.writeString(username);
    }
}
