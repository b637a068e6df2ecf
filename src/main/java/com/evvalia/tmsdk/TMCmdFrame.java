/*
 * Command payload held as a byte slice, built from UTF-8 text, a JSON object or a caller's buffer,
 * and read back as text or as parsed JSON.
 */
package com.evvalia.tmsdk;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class TMCmdFrame {
    public byte[] data = null;
    public int offset = 0;
    public int len = 0;

    public TMCmdFrame() {
        data = null;
        offset = 0;
        len = 0;
    }

    public TMCmdFrame(String text) {
        if (text != null) {
            data = text.getBytes(StandardCharsets.UTF_8);
            offset = 0;
            len = data.length;
        }
    }

    /**
     * Keeps the caller's array as is; offset and len select the command bytes.
     */
    public TMCmdFrame(byte[] buf, int offset, int len) {
        this.data = buf;
        this.offset = offset;
        this.len = len;
    }

    public TMCmdFrame(JSONObject obj) {
        this(obj.toString());
    }


    /**
     * Returns null when the bytes are not a JSON object; decoding uses the platform default
     * charset, which on Android is UTF-8, matching the text constructors.
     */
    public JSONObject toJson() {
        JSONObject obj = null;
        try {
            String str = new String(data, offset, len);
            obj = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        return new String(data, offset, len);
    }

    public void clear() {
        data = null;
        offset = 0;
        len = 0;
    }
}
