/*
 * Holds one output port's number and status, both read from JSON with 0 as fallback or zeroed by
 * default.
 */
package com.evvalia.tmapp.data.d26v;

import com.evvalia.tmapp.data.JSONOP;

import org.json.JSONObject;

public class D26VOutput {
    public int port;
    public int status;

    public D26VOutput() {
        port = 0;
        status = 0;
    }

    public D26VOutput(JSONObject output) {
        port = JSONOP.getJsonInt(output, "port", 0);
        status = JSONOP.getJsonInt(output, "status", 0);
    }
}
