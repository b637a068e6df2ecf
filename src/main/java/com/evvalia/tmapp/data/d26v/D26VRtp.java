/*
 * Holds one RTP entry's id, enable flag, volume, priority, name and address as public fields; the
 * no-argument constructor sets numbers to 0 and strings to null.
 */
package com.evvalia.tmapp.data.d26v;

import org.json.JSONObject;

public class D26VRtp {
    public int id;
    public int enable;
    public int volume;
    public int priority;
    public String name;
    public String address;

    public D26VRtp() {
        id = 0;
        enable = 0;
        volume = 0;
        priority = 0;
        name = null;
        address = null;
    }

    public D26VRtp(JSONObject rtp) {

    }

    public JSONObject toJson() {
        JSONObject rtp = new JSONObject();

        return rtp;
    }
}
