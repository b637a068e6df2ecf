/*
 * Wraps org.json reads and writes so that no exception reaches the caller; each method prints the
 * stack trace instead. The int and long getters return the supplied default when the key is absent
 * or the value cannot be converted. The string, object and array getters return null in those
 * cases.
 */
package com.evvalia.tmapp.data;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONOP {
    public static void putJsonInt(JSONObject json, String key, int value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putJsonLong(JSONObject json, String key, long value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void  putJsonString(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putJsonObject(JSONObject json, String key, JSONObject obj) {
        try {
            json.put(key, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putJsonArray(JSONObject json, String key, JSONArray array) {
        try {
            json.put(key, array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * has() covers a missing key. A present value that getInt cannot convert, such as a
     * non-numeric string, throws and also yields defaultValue. A null json ends in the catch as
     * well.
     */
    public static int getJsonInt(JSONObject json, String key, int defaultValue) {
        try {
            if(json.has(key)) {
                return json.getInt(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static long getJsonLong(JSONObject json, String key, long defaultValue) {
        try {
            if(json.has(key)) {
                return json.getLong(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * null means the key is absent or the value could not be read as a string; callers cannot tell
     * these apart.
     */
    public static String getJsonString(JSONObject json, String key) {
        try {
            if(json.has(key)) {
                return json.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        try {
            if(json.has(key)) {
                return json.getJSONArray(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        try {
            if(json.has(key)) {
                return json.getJSONObject(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An out-of-range position or an element that is not an object prints a trace and returns
     * null.
     */
    public static JSONObject getJsonArrayObject(JSONArray array, int position) {
        try {
            return array.getJSONObject(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
