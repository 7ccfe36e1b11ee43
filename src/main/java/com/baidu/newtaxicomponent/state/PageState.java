/*
 * Contract for a page state holder that is written to and read back from JSON.
 */
package com.baidu.newtaxicomponent.state;

import org.json.JSONObject;

/**
 * 不同Page的属性holder
 */
public interface PageState<T> {

    JSONObject toJson();

    T parseJson(JSONObject jo);

}
