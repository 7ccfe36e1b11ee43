/*
 * Holds the time a countdown started and converts it to and from JSON under
 * "start_count_down_time".
 */
package com.baidu.taxicomponent.state.model;

import com.baidu.taxicomponent.state.PageState;

import org.json.JSONException;
import org.json.JSONObject;

public class CountdownState implements PageState<CountdownState> {

    public long startCountDownTime;

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("start_count_down_time", startCountDownTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public CountdownState fromJson(JSONObject json) {
        if (json != null) {
            // Null JSON leaves the field unchanged, which is 0 for a fresh factory instance. JSON
            // without the key sets the field to the current time.
            startCountDownTime = json.optLong("start_count_down_time", System.currentTimeMillis());
        }
        return this;
    }
}
