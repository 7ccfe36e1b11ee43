/*
 * Maps a page tag to the PageState class that records that page, builds an instance by reflection
 * and fills it from JSON. The table is filled once in the static initializer, so isRecordable and
 * createState work from the first use of the class.
 */
package com.baidu.taxicomponent.state;

import android.text.TextUtils;

import com.baidu.taxicomponent.state.model.CountdownState;
import com.baidu.taxicomponent.state.model.EmptyPageState;
import com.baidu.taxicomponent.state.model.GetOnPageState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PageStateFactory {

    /**
     * Only tags present here count as recordable; any other tag makes createState return null.
     */
    private static Map<String, Class<? extends PageState<?>>> stateClassMap;

    static {
        registerStateClasses();
    }

    private static void registerStateClasses() {
        stateClassMap = new HashMap<String, Class<? extends PageState<?>>>();
        stateClassMap.put("waiting_taxi", CountdownState.class);
        stateClassMap.put("geton_taxi", GetOnPageState.class);
        stateClassMap.put("verify_taxi", EmptyPageState.class);
    }

    public static boolean isRecordable(String pageTag) {
        return stateClassMap.containsKey(pageTag);
    }

    public static PageState<?> createState(String pageTag, JSONObject stateJson) {
        if (TextUtils.isEmpty(pageTag)) {
            return null;
        }

        Class<? extends PageState<?>> holderClass = stateClassMap.get(pageTag);
        if (holderClass == null) {
            return null;
        }

        try {
            // This needs a public no-argument constructor. The result is whatever fromJson
            // returns, so a class whose fromJson returns null also makes this method return null.
            return holderClass.newInstance().fromJson(stateJson);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Reached only when reflection fails; callers cannot tell this apart from an unknown tag.
        return null;
    }
}
