/*
 * Holder for geton_taxi that records no fields: toJson gives an empty object and parseJson ignores
 * its input and returns this, so the factory gets a holder.
 */
package com.baidu.newtaxicomponent.state.holder;

import com.baidu.newtaxicomponent.state.PageState;

import org.json.JSONObject;

public class GetOnPageState implements PageState<GetOnPageState> {
    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        return result;

    }

    public GetOnPageState fromJson(JSONObject object) {

        return this;
    }

    @Override
    public GetOnPageState parseJson(JSONObject jo) {
        return fromJson(jo);
    }
}
