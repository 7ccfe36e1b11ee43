/*
 * Page state that carries no data: both conversions return null, so createState yields null for
 * tags mapped to this class.
 */
package com.baidu.taxicomponent.state.model;

import com.baidu.taxicomponent.state.PageState;

import org.json.JSONObject;

public class EmptyPageState implements PageState<EmptyPageState> {

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public EmptyPageState fromJson(JSONObject json) {
        return null;
    }
}
