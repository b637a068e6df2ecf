/*
 * Holds a device record as plain public fields and moves it between a JSONObject (through the
 * JSONOP helpers), an Android Parcel, and lists of either. Static helpers parse and emit device
 * arrays, find a device by id, and overwrite the status of a device list from a second list of
 * online devices. The JSON constructor and toJson share the same five keys, and the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.evvalia.tmapp.data.palite;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PALiteDevice implements Parcelable {


    /**
     * Status is kept as plain text; these are its known values, and updateDevicesStatus falls back
     * to STATUS_NONE.
     */
    public static final String STATUS_NONE = "none";
    public static final String STATUS_ONLINE = "online";
    public static final String STATUS_CALLING = "calling";

    public int id = 0;
    public String name = null;
    public String number = null;
    public String password = null;
    public String status = null;

    public PALiteDevice() {

    }

    /**
     * Uses the same keys that toJson writes, so the two stay paired: renaming a key in one means
     * renaming it in the other.
     */
    public PALiteDevice(JSONObject jsonObject) {

        id = JSONOP.getJsonInt(jsonObject, "id", 0);
        name = JSONOP.getJsonString(jsonObject, "name");
        number = JSONOP.getJsonString(jsonObject, "number");
        password = JSONOP.getJsonString(jsonObject, "password");
        status = JSONOP.getJsonString(jsonObject, "status");
    }

    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();

        JSONOP.putJsonInt(jsonObject, "id", id);
        JSONOP.putJsonString(jsonObject, "name", name);
        JSONOP.putJsonString(jsonObject, "number", number);
        JSONOP.putJsonString(jsonObject, "password", password);
        JSONOP.putJsonString(jsonObject, "status", status);

        return jsonObject;
    }

    public static ArrayList<PALiteDevice> devicesFromJsonArray(JSONArray jsonArray) {

        // A null array yields null rather than an empty list, so callers must null-check the
        // result.
        if (jsonArray == null) {
            return null;
        }

        ArrayList<PALiteDevice> devices = new ArrayList<PALiteDevice>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // An element that is not a JSON object is logged and skipped, so the result can be
            // shorter than the array and positions no longer line up.
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                PALiteDevice item = new PALiteDevice(jsonObject);

                devices.add(item);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return devices;
    }

    public static JSONArray devicesToJsonArray(ArrayList<PALiteDevice> devices) {
        JSONArray jsonArray = new JSONArray();

        // A null list produces an empty JSON array, never null.
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                PALiteDevice device = devices.get(i);
                jsonArray.put(device.toJson());
            }
        }

        return jsonArray;
    }

    /**
     * Linear scan that returns the first device with a matching id, passing over null entries; a
     * later duplicate id is never reached. Returns null for a null or empty list or when nothing
     * matches.
     */
    public static PALiteDevice findDeviceById(ArrayList<PALiteDevice> devices, int deviceId) {

        if (devices != null && devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                PALiteDevice item = devices.get(i);
                if (item != null && item.id == deviceId) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * For each non-null device, copies status from the online device with the same id, else resets
     * it to STATUS_NONE, changing the passed objects in place. Example: devices with ids 1 and 2,
     * online list holding only id 2 with "calling": device 1 becomes "none" and device 2
     * "calling". A null onlineDevices resets every device to "none".
     */
    public static void updateDevicesStatus(ArrayList<PALiteDevice> devices, ArrayList<PALiteDevice> onlineDevices) {

        if (devices != null && devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                PALiteDevice item = devices.get(i);
                if (item != null) {
                    PALiteDevice onlineItem = PALiteDevice.findDeviceById(onlineDevices, item.id);
                    if (onlineItem != null) {
                        item.status = onlineItem.status;
                    } else {
                        item.status = STATUS_NONE;
                    }
                }
            }
        }
    }

    /**
     * Reads the int id, then four strings, in the exact order writeToParcel writes them; adding a
     * field means changing both sides.
     */
    protected PALiteDevice(Parcel in) {

        id = in.readInt();
        name = in.readString();
        number = in.readString();
        password = in.readString();
        status = in.readString();
    }

    public static final Creator<PALiteDevice> CREATOR = new Creator<PALiteDevice>() {
        @Override
        public PALiteDevice createFromParcel(Parcel in) {
            return new PALiteDevice(in);
        }

        @Override
        public PALiteDevice[] newArray(int size) {
            return new PALiteDevice[size];
        }
    };

    /**
     * 0 means no special objects such as file descriptors are part of the flattened data.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(password);
        dest.writeString(status);
    }
}
