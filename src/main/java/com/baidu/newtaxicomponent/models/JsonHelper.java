/*
 * Static helpers that read one field from a JSONObject and fall back to a caller-given default
 * instead of throwing. A null object or a missing key gives the default, and so does a value that
 * can't be read as the wanted type; the last two cases also print a stack trace.
 */
package com.baidu.newtaxicomponent.models;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    /**
     * 根据name值转换为整型，如name值不存在，返回defaultValue值
     * 
     * @return 值
     */
    public static int getIntOrDefault(JSONObject jsonobject, String name, int defaultValue) {

        int value = defaultValue;
        if (jsonobject != null) {
            try {
                value = jsonobject.getInt(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
    
    /**
     * Works like getIntOrDefault for strings; JSONObject.getString turns a non-string value into
     * its string form rather than failing.
     */
    public static String getStringOrDefault(JSONObject jsonobject, String name, String defaultValue) {

        String value = defaultValue;
        if (jsonobject != null) {
            try {
                value = jsonobject.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
    
}
