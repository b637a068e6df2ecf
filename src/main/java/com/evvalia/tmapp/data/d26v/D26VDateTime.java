/*
 * Holds date and time settings, a mode, daylight-saving flag, time zone offset and name, NTP
 * server, port and interval, and a manual time, plus a reported current time, and maps them to and
 * from JSON.
 */
package com.evvalia.tmapp.data.d26v;

import com.evvalia.tmapp.data.JSONOP;

import org.json.JSONObject;

public class D26VDateTime {
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Values for mode; both constructors default mode to 0, which is MODE_NTP.
     */
    public static final int MODE_NTP = 0;
    public static final int MODE_MANUAL = 1;

    public int id;
    public int mode;
    public int daylightSaving;
    public int timeZoneMinute;
    public String timeZoneName;
    public String ntpServer;
    public int ntpPort;
    public int ntpInterval;
    public String manualTime;
    public String currentTime;

    public D26VDateTime() {
        id = 0;
        mode = 0;
        daylightSaving = 0;
        timeZoneMinute = 0;
        timeZoneName = null;
        ntpServer = null;
        ntpPort = 0;
        ntpInterval = 0;
        manualTime = null;
        currentTime = null;
    }

    /**
     * ntpInterval falls back to 10 here while the no-argument constructor sets 0; the other
     * numbers fall back to 0.
     */
    public D26VDateTime(JSONObject datetime) {
        id = JSONOP.getJsonInt(datetime, "id", 0);
        mode = JSONOP.getJsonInt(datetime, "mode", 0);
        daylightSaving = JSONOP.getJsonInt(datetime, "daylightSaving", 0);
        timeZoneMinute = JSONOP.getJsonInt(datetime, "timeZoneMinute", 0);
        timeZoneName = JSONOP.getJsonString(datetime, "timeZoneName");
        ntpServer = JSONOP.getJsonString(datetime, "ntpServer");
        ntpPort = JSONOP.getJsonInt(datetime, "ntpPort", 0);
        ntpInterval = JSONOP.getJsonInt(datetime, "ntpInterval", 10);
        manualTime = JSONOP.getJsonString(datetime, "manualTime");
        currentTime = JSONOP.getJsonString(datetime, "currentTime");
    }

    /**
     * currentTime is read from JSON but never written here, so it flows only inbound; every other
     * field is sent.
     */
    public JSONObject toJson() {
        JSONObject datetime = new JSONObject();

        JSONOP.putJsonInt(datetime, "id", id);
        JSONOP.putJsonInt(datetime, "mode", mode);
        JSONOP.putJsonInt(datetime, "daylightSaving", daylightSaving);
        JSONOP.putJsonInt(datetime, "timeZoneMinute", timeZoneMinute);
        JSONOP.putJsonString(datetime, "timeZoneName", timeZoneName);
        JSONOP.putJsonString(datetime, "ntpServer", ntpServer);
        JSONOP.putJsonInt(datetime, "ntpPort", ntpPort);
        JSONOP.putJsonInt(datetime, "ntpInterval", ntpInterval);
        JSONOP.putJsonString(datetime, "manualTime", manualTime);

        return datetime;
    }

    /**
     * Returns currentTime as is, which stays null after the no-argument constructor until
     * something assigns it.
     */
    public String getCurrentTime() {
        if (currentTime != null) {
            return currentTime;
        }

        return null;
    }
}
