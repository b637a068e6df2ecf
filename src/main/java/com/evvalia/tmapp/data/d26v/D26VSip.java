/*
 * Holds one SIP account's settings as public fields: username, auth id and password, display name,
 * server and proxy addresses with ports, registration expiry, ringtone and file id, auto-answer
 * with its delay, and codec and encryption names.
 */
package com.evvalia.tmapp.data.d26v;

import org.json.JSONObject;

public class D26VSip {
    public int id;
    public int enable;
    public String protocol;
    public String username;
    public String authId;
    public String password;
    public String displayName;
    public String server;
    public int serverPort;
    public int proxyEnable;
    public String proxyServer;
    public int proxyPort;
    public int expireTime;
    public String ringtone;
    public int fileId;
    public int autoAnswer;
    public int autoAnswerDelay;
    public String audioCodec;
    public String videoCodec;
    public String encryption;

    /**
     * Every int, including enable and proxyEnable, starts at 0, and every string, password
     * included, starts as null.
     */
    public D26VSip() {
        id = 0;
        enable = 0;
        protocol = null;
        username = null;
        authId = null;
        password = null;
        displayName = null;
        server = null;
        serverPort = 0;
        proxyEnable = 0;
        proxyServer = null;
        proxyPort = 0;
        expireTime = 0;
        ringtone = null;
        fileId = 0;
        autoAnswer = 0;
        autoAnswerDelay = 0;
        audioCodec = null;
        videoCodec = null;
        encryption = null;
    }

    public D26VSip(JSONObject sip) {

    }

    public JSONObject toJson() {
        JSONObject sip = new JSONObject();

        return sip;
    }
}
