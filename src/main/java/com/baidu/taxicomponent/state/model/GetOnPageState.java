/*
 * Page state with no fields: it serializes to an empty JSON object, and fromJson ignores its input
 * and returns the same instance.
 */
package com.baidu.taxicomponent.state.model;

import com.baidu.taxicomponent.state.PageState;

import org.json.JSONObject;

public class GetOnPageState implements PageState<GetOnPageState> {

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        return jsonObject;
    }

    @Override
    public GetOnPageState fromJson(JSONObject json) {
        return this;
    }
}
