/*
 * Generic holder whose methods all return null, so parseJson casts null to T and a factory entry
 * using it would build no holder.
 */
package com.baidu.newtaxicomponent.state.holder;

import com.baidu.newtaxicomponent.state.PageState;

import org.json.JSONObject;

// 占位类
public class PlaceholderPageState<T> implements PageState<T> {

    @Override
    public JSONObject toJson() {
        return null;
    }

    public PlaceholderPageState<T> fromJson(JSONObject object) {
        return null;
    }

    @Override
    public T parseJson(JSONObject jo) {
        return (T) fromJson(jo);
    }
}
