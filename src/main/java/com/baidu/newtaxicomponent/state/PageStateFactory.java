/*
 * Maps page tags to PageState holder classes and builds holders from saved JSON. The manager asks
 * hasStateClass whether a page is recorded, and calls createState to rebuild each saved page
 * entry.
 */
package com.baidu.newtaxicomponent.state;

import android.text.TextUtils;

import com.baidu.newtaxicomponent.state.holder.GetOnPageState;
import com.baidu.newtaxicomponent.state.holder.VerifyPageState;
import com.baidu.newtaxicomponent.state.holder.WaitingPageState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 每个页面的恢复数据holder类存储映射
 */
public class PageStateFactory {
    /**
     * Filled once by the static initializer and only read afterwards.
     */
    private static Map<String, Class<? extends PageState<?>>> stateClasses;

    static {
        registerStateClasses();
    }

    private static void registerStateClasses() {
        stateClasses = new HashMap<>();
        stateClasses.put("waiting_taxi", WaitingPageState.class);
        stateClasses.put("geton_taxi", GetOnPageState.class);
        stateClasses.put("verify_taxi", VerifyPageState.class);
    }

    public static boolean hasStateClass(String pageTag) {
        return stateClasses.containsKey(pageTag);
    }

    /**
     * Returns null for an empty or unregistered tag, when reflection fails, or when the holder's
     * parseJson gives null; verify_taxi always gives null because VerifyPageState.parseJson
     * returns null.
     */
    public static PageState<?> createState(String pageTag, JSONObject data) {
        if (TextUtils.isEmpty(pageTag)) {
            return null;
        }
        Class<? extends PageState<?>> holderClass = stateClasses.get(pageTag);
        if (holderClass == null) {
            return null;
        }
        try {
            // Needs a public no-arg constructor. The data may be null, and each holder decides
            // what null input means.
            PageState<?> holder = (PageState<?>) holderClass.newInstance().parseJson(data);
            return holder;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
