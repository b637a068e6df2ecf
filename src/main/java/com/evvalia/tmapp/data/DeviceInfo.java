/*
 * Holds a device's name, type and version and converts them to and from JSON through JSONOP. A
 * missing key leaves the matching field null, and toJson writes each field under the same key it
 * was read from.
 */
package com.evvalia.tmapp.data;

import org.json.JSONObject;

public class DeviceInfo {
    public String name;
    public String type;
    public String version;

    public DeviceInfo(JSONObject json) {
        this.name = JSONOP.getJsonString(json, "name");
        this.type = JSONOP.getJsonString(json, "type");
        this.version = JSONOP.getJsonString(json, "version");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONOP.putJsonString(json, "name", name);
        JSONOP.putJsonString(json, "type", type);
        JSONOP.putJsonString(json, "version", version);
        return json;
    }
}
