/*
 * Page state that saves to JSON and rebuilds its own type.
 */
package com.baidu.taxicomponent.state;

import org.json.JSONObject;

/**
 * 可存为JSON、可从JSON恢复的页面状态
 */
public interface PageState<T extends PageState<T>> {
    JSONObject toJson();

    T fromJson(JSONObject json);
}
