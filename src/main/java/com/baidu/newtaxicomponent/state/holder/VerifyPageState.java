/*
 * Holder for verify_taxi whose toJson and fromJson return null, so PageStateFactory.createState
 * gives null and no verify holder is stored.
 */
package com.baidu.newtaxicomponent.state.holder;

import com.baidu.newtaxicomponent.state.PageState;

import org.json.JSONObject;

public class VerifyPageState implements PageState<VerifyPageState> {
    @Override
    public JSONObject toJson() {
        return null;
    }

    public VerifyPageState fromJson(JSONObject object) {
        return null;
    }

    @Override
    public VerifyPageState parseJson(JSONObject jo) {
        return fromJson(jo);
    }
}
