/*
 * Holds a device record with an integer status and a username and converts it to and from JSON and
 * Parcel. Static helpers parse and emit device arrays, find a device by id, and sync a device
 * list's status from a list of online devices. The JSON keys in the constructor and toJsonObject
 * are paired, as are the Parcel read and write orders, and each pair must change together.
 */
package com.evvalia.tmapp.data.papro;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAProDevice implements Parcelable {


    /**
     * Integer status codes. A new device starts at STATUS_NONE, and updateDevicesStatus resets a
     * device to it when the device is absent from the online list.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_CALLING = 2;

    public int id = 0;
    public String name = null;
    public String number = null;
    public String password = null;
    public int status = STATUS_NONE;
    public String username = null;

    public PAProDevice() {

    }

    /**
     * Status is read as an int here, alongside the five other keys that toJsonObject writes back.
     */
    public PAProDevice(JSONObject jsonObject) {

        id = JSONOP.getJsonInt(jsonObject, "id", 0);
        name = JSONOP.getJsonString(jsonObject, "name");
        number = JSONOP.getJsonString(jsonObject, "number");
        password = JSONOP.getJsonString(jsonObject, "password");
        status = JSONOP.getJsonInt(jsonObject, "status", 0);
        username = JSONOP.getJsonString(jsonObject, "username");
    }

    public JSONObject toJsonObject() {

        JSONObject jsonObject = new JSONObject();

        JSONOP.putJsonInt(jsonObject, "id", id);
        JSONOP.putJsonString(jsonObject, "name", name);
        JSONOP.putJsonString(jsonObject, "number", number);
        JSONOP.putJsonString(jsonObject, "password", password);
        JSONOP.putJsonInt(jsonObject, "status", status);
        JSONOP.putJsonString(jsonObject, "username", username);

        return jsonObject;
    }

    /**
     * Returns an empty list, never null, for a null array; an index for which
     * JSONOP.getJsonArrayObject returns null is skipped, so the list can be shorter than the
     * array.
     */
    public static ArrayList<PAProDevice> devicesFromJsonArray(JSONArray jsonArray) {

        ArrayList<PAProDevice> devices = new ArrayList<PAProDevice>();

        int size = jsonArray != null ? jsonArray.length() : 0;

        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = JSONOP.getJsonArrayObject(jsonArray, i);

            if (jsonObject != null) {
                PAProDevice item = new PAProDevice(jsonObject);

                devices.add(item);
            }

        }

        return devices;
    }

    /**
     * A null list gives an empty array; each entry must be non-null, since toJsonObject is called
     * on it.
     */
    public static JSONArray devicesToJsonArray(ArrayList<PAProDevice> devices) {
        JSONArray jsonArray = new JSONArray();

        if (devices != null ) {
            for (int i = 0; i < devices.size(); i++) {
                PAProDevice device = devices.get(i);
                jsonArray.put(device.toJsonObject());
            }
        }

        return jsonArray;
    }

    /**
     * First match wins: returns the first non-null device with this id, or null for a null or
     * empty list or when nothing matches.
     */
    public static PAProDevice findDeviceById(ArrayList<PAProDevice> devices, int deviceId) {

        if (devices != null && devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                PAProDevice item = devices.get(i);
                if (item != null && item.id == deviceId) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Changes each non-null device in place. Example: devices with ids 5 and 7, and an online list
     * holding only id 7 at status 2 (STATUS_CALLING): device 5 becomes 0 (STATUS_NONE) and device
     * 7 becomes 2. A null online list resets every device to STATUS_NONE.
     */
    public static void updateDevicesStatus(ArrayList<PAProDevice> devices, ArrayList<PAProDevice> onlineDevices) {

        if (devices != null && devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                PAProDevice item = devices.get(i);
                if (item != null) {
                    PAProDevice onlineItem = PAProDevice.findDeviceById(onlineDevices, item.id);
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
     * Reads id, three strings, the int status, then username, in the exact order writeToParcel
     * writes them; a mismatch would shift every later field.
     */
    protected PAProDevice(Parcel in) {

        id = in.readInt();
        name = in.readString();
        number = in.readString();
        password = in.readString();
        status = in.readInt();
        username = in.readString();
    }

    public static final Creator<PAProDevice> CREATOR = new Creator<PAProDevice>() {
        @Override
        public PAProDevice createFromParcel(Parcel in) {
            return new PAProDevice(in);
        }

        @Override
        public PAProDevice[] newArray(int size) {
            return new PAProDevice[size];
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
        dest.writeString(number);
        dest.writeString(password);
        dest.writeInt(status);
        dest.writeString(username);
    }
}
