/*
 * Null-tolerant wrappers around org.json lookups. Each helper either reads a field from a
 * JSONObject or first parses a JSON string into one. A JSONException becomes a fallback value
 * after its stack trace is printed. Fallbacks differ by helper: an empty string for text, -1 or 0
 * for the plain int readers, the caller's default for the OrDefault forms, and null for arrays and
 * objects. Only JSONException is caught, so getJSONObjectAt, getJSONObjectString and
 * getChildJSONObject, which have no null guard, throw NullPointerException on a null receiver.
 * Helpers that take a string reparse the whole text on every call, so reading several keys from
 * one string parses it once per key.
 */
package com.vivo.demovideo.store.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json tool
 */
public class JsonUtils {

    /**
     * 从JsonObject 获取String 属性
     */
    public static String getString(JSONObject object, String key) {
        // A null object or key short-circuits to the empty string, which is the same value
        // returned for a missing key, so callers cannot tell the two cases apart.
        if (object == null || key == null) {
            return "";
        }

        try {
            return object.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, for example when the key is absent; the trace has
        // already been printed.
        return "";
    }

    /**
     * 从String 获取属性String
     */
    public static String getStringFromJson(String json, String key) {
        if (json == null || key == null) {
            return "";
        }

        try {
            // The text is parsed afresh on each call, and malformed text raises JSONException
            // here, falling through to the empty-string return.
            JSONObject object = new JSONObject(json);
            return object.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 从String 获取属性int
     */
    public static int getIntFromJson(String json, String key) {
        if (json == null || key == null) {
            // -1 doubles as the failure marker, so a stored value of -1 is indistinguishable from
            // a missing key, invalid JSON or null input.
            return -1;
        }

        try {
            JSONObject object = new JSONObject(json);
            return object.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 从String 获取属性int，key不存在时返回默认值
     */
    public static int getIntOrDefaultFromJson(String json, String key, int defaultValue) {
        // This works like getIntFromJson but with a fallback the caller chooses; for example, json
        // "{}" with default 5 returns 5 because getInt throws for the absent key.
        if (json == null || key == null) {
            return defaultValue;
        }

        try {
            JSONObject object = new JSONObject(json);
            return object.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }


    /**
     * 从JsonObject 获得属性int
     */
    public static int getInt(JSONObject object, String key) {
        if (object == null || key == null) {
            // Falls back to 0 here, unlike the -1 of getIntFromJson, so the two readers disagree
            // on what failure looks like.
            return 0;
        }

        try {
            return object.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 从JsonObject 获取int 属性，key不存在时返回默认值
     */
    public static int getIntOrDefault(JSONObject object, String key, int defaultValue) {
        if (object == null || key == null) {
            return defaultValue;
        }

        try {
            return object.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * 从JsonObject 获取Long 属性，key不存在时返回默认值
     */
    public static long getLongOrDefault(JSONObject object, String key, long defaultValue) {
        if (object == null || key == null) {
            return defaultValue;
        }

        try {
            // Reads through getLong, so a stored long outside the int range comes back at full
            // width.
            return object.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * 从JsonObject 获取boolean 属性，key不存在时返回默认值
     */
    public static boolean getBooleanOrDefault(JSONObject object, String key, boolean defaultValue) {
        if (object == null || key == null) {
            return defaultValue;
        }

        try {
            return object.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * 从JsonObject 获取JsonArray 属性
     */
    public static JSONArray getJSONArray(JSONObject object, String key) {
        if (object == null || key == null) {
            // null, not an empty array, signals a null input, a missing key, or a value that is
            // not an array, so callers must null-check before iterating.
            return null;
        }

        try {
            return object.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从json 字符串直接得到JsonArray
     */
    public static JSONArray getJSONArrayFromJson(String json, String key) {
        if (json == null || key == null) {
            return null;
        }

        try {
            JSONObject object = new JSONObject(json);
            return object.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 输入JsonArray 给定下标，取出下标JsonObject
     */
    public static JSONObject getJSONObjectAt(JSONArray array, int index) {
        // An index outside 0..length-1 is reported by org.json as JSONException and yields null,
        // while a null array throws NullPointerException.
        try {
            return array.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从JsonObject 获取JsonObject 的字符串
     */
    public static String getJSONObjectString(JSONObject object, String key) {
        try {
            // Returns the child object re-serialised by toString rather than the input's original
            // text, so formatting can differ from the source.
            return object.getJSONObject(key).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 转换成JSONArray
     */
    public static JSONArray parseJSONArray(String str) {
        try {
            // A null result means the text is not a JSON array; for example, an object literal
            // "{}" fails here.
            return new JSONArray(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取JSONObject 的子JSONObject
     */
    public static JSONObject getChildJSONObject(JSONObject object, String key) {
        try {
            return object.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
