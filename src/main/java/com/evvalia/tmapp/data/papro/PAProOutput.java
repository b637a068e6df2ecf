/*
 * Holds one output entry (three ints and four strings) and converts it to and from JSON objects,
 * JSON arrays and Android Parcels. The JSON constructor and toJsonObject use the same key names,
 * so a JSON object built by one can be read back by the other. The Parcel constructor and
 * writeToParcel must handle the fields in the same order: id, type, volume, then username, name,
 * argument1 and argument2. The two static helpers apply these per-object conversions across a
 * JSONArray or an ArrayList.
 */
package com.evvalia.tmapp.data.papro;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAProOutput implements Parcelable {
    public int  id = 0;
    public int  type = 0;   // 输出类型
    public int volume = 0;  // 音量
    public String username = null;
    public String name = null;
    public String argument1 = null;
    public String argument2 = null;

    public PAProOutput() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping any two reads would
     * put values into the wrong fields.
     */
    protected PAProOutput(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        volume = in.readInt();
        username = in.readString();
        name = in.readString();
        argument1 = in.readString();
        argument2 = in.readString();
    }

    /**
     * Each int lookup passes 0 as its fallback, matching the field initialisers.
     */
    public PAProOutput(JSONObject object) {
        id = JSONOP.getJsonInt(object, "id", 0);
        type = JSONOP.getJsonInt(object, "type", 0);
        volume = JSONOP.getJsonInt(object, "volume", 0);
        username = JSONOP.getJsonString(object, "username");
        name = JSONOP.getJsonString(object, "name");
        argument1 = JSONOP.getJsonString(object, "argument1");
        argument2 = JSONOP.getJsonString(object, "argument2");
    }

    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        JSONOP.putJsonInt(object, "id", id);
        JSONOP.putJsonInt(object, "type", type);
        JSONOP.putJsonInt(object, "volume", volume);
        JSONOP.putJsonString(object, "username", username);
        JSONOP.putJsonString(object, "name", name);
        JSONOP.putJsonString(object, "argument1", argument1);
        JSONOP.putJsonString(object, "argument2", argument2);
        return object;
    }


    /**
     * A null array yields an empty list, never null. An entry for which getJsonArrayObject returns
     * null is skipped, so a three-entry array with a null middle entry gives a two-element list.
     */
    public static ArrayList<PAProOutput> outputsFromJsonArray(JSONArray array) {
        ArrayList<PAProOutput> outputs = new ArrayList<PAProOutput>();
        int size = array != null ? array.length() : 0;
        for(int i=0; i<size; i++) {
            JSONObject object = JSONOP.getJsonArrayObject(array, i);
            if(object == null)
                continue;
            PAProOutput output = new PAProOutput(object);
            outputs.add(output);
        }
        return outputs;
    }

    /**
     * A null list gives an empty JSONArray; elements must be non-null, because toJsonObject is
     * called on each one.
     */
    public static JSONArray outputsToJsonArray(ArrayList<PAProOutput> outputs) {
        JSONArray array = new JSONArray();
        if(outputs != null) {
            for(int i=0; i<outputs.size(); i++) {
                array.put(outputs.get(i).toJsonObject());
            }
        }
        return array;
    }

    /**
     * Android uses this to rebuild instances through the protected Parcel constructor and to size
     * typed arrays.
     */
    public static final Creator<PAProOutput> CREATOR = new Creator<PAProOutput>() {
        @Override
        public PAProOutput createFromParcel(Parcel in) {
            return new PAProOutput(in);
        }

        @Override
        public PAProOutput[] newArray(int size) {
            return new PAProOutput[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcelled form carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeInt(type);
        parcel.writeInt(volume);
        parcel.writeString(username);
        parcel.writeString(name);
        parcel.writeString(argument1);
        parcel.writeString(argument2);
    }
}
