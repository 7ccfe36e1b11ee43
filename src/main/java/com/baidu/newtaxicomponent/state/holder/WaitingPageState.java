/*
 * Holds the waiting page's countdown start time, stored under start_count_down_time.
 */
package com.baidu.newtaxicomponent.state.holder;

import com.baidu.newtaxicomponent.state.PageState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 等待页面状态保存
 */
public class WaitingPageState implements PageState<WaitingPageState> {

    // 倒计时开始时间
    public long startCountDownTime;

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("start_count_down_time", startCountDownTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public WaitingPageState fromJson(JSONObject object) {
        if (object != null) {
            // Null input leaves the field as it is, which is 0 on a new holder from the factory; a
            // JSON object without the key falls back to the current time.
            startCountDownTime =
                    object.optLong("start_count_down_time", System.currentTimeMillis());
        }
        return this;
    }

    @Override
    public WaitingPageState parseJson(JSONObject jo) {
        return fromJson(jo);
    }
}
