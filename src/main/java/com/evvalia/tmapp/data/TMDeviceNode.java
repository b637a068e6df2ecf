/*
 * Wraps a TMDevice with a display title, a checked flag and one of four connection status values.
 * The whole node can be written to a Parcel and rebuilt from one.
 */
package com.evvalia.tmapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.db.TMDevice;

public class TMDeviceNode implements Parcelable {
    public static final int STATUS_NONE             = 0;
    public static final int STATUS_ONLINE           = 1;
    public static final int STATUS_OFFLINE          = 2;
    public static final int STATUS_CONNECTING       = 3;

    public TMDevice device = null;
    public String title = null;
    public boolean checked = false;
    public int status = STATUS_NONE;

    /**
     * title is not set by any constructor except the Parcel one, so it stays null until assigned.
     */
    public TMDeviceNode(TMDevice device, boolean checked, int status) {
        this.device = device;
        this.checked = checked;
        this.status = status;
    }

    public TMDeviceNode() {
        this(null, false, STATUS_NONE);
    }

    public TMDeviceNode(TMDevice d) {
        this(d, false, STATUS_NONE);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: device, checked as a byte,
     * status, then title. Changing one side without the other corrupts every later field.
     */
    protected TMDeviceNode(Parcel in) {
        device = in.readParcelable(TMDevice.class.getClassLoader());
        checked = in.readByte() != 0;
        status = in.readInt();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeInt(status);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the static field Parcel looks up to rebuild nodes; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<TMDeviceNode> CREATOR = new Creator<TMDeviceNode>() {
        @Override
        public TMDeviceNode createFromParcel(Parcel in) {
            return new TMDeviceNode(in);
        }

        @Override
        public TMDeviceNode[] newArray(int size) {
            return new TMDeviceNode[size];
        }
    };
}
