/*
 * Lookup helpers that turn a null object, a missing key or an unconvertible value into the given
 * default. They print the JSONException's stack trace instead of throwing it.
 */
package com.baidu.taxicomponent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json转换工具类
 */
public class JsonUtils {

    public static int getIntOrDefault(JSONObject jsonobject, String key,
                                      int defaultValue) {
        // Example: for {} and key "flag" with default 0, getInt throws, the catch prints the
        // trace, and 0 is returned.
        int value = defaultValue;
        if (jsonobject != null) {
            try {
                value = jsonobject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;

    }

    public static String getStringOrDefault(JSONObject jsonobject, String key,
                                            String defaultValue) {
        String value = defaultValue;
        if (jsonobject != null) {
            try {
                value = jsonobject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
