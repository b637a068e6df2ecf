/*
 * Pairs a type with a name and value string. The TYPE_ constants list the values for type, from
 * TYPE_SIP (0) to TYPE_DEVICE_ID (6); nothing here checks that type lies in that range.
 */
package com.evvalia.tmapp.data.d26v;

public class D26VSettings {
    public static final int TYPE_SIP = 0;
    public static final int TYPE_RTP = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_IO = 3;
    public static final int TYPE_VERSION = 4;
    public static final int TYPE_DATE_TIME = 5;
    public static final int TYPE_DEVICE_ID = 6;

    public int type;
    public String name;
    public String value;

    public D26VSettings() {
        type = 0;
        name = null;
        value = null;
    }

    public D26VSettings(int type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

}
