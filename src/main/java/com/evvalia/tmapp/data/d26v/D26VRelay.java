/*
 * Holds one relay port's number and status, both read from JSON with 0 as fallback or zeroed by
 * default.
 */
package com.evvalia.tmapp.data.d26v;

import com.evvalia.tmapp.data.JSONOP;

import org.json.JSONObject;

public class D26VRelay {
    public int port;
    public int status;

    public D26VRelay() {
        port = 0;
        status = 0;
    }

    public D26VRelay(JSONObject relay) {
        port = JSONOP.getJsonInt(relay, "port", 0);
        status = JSONOP.getJsonInt(relay, "status", 0);
    }
}
