/*
 * Carries user info between the live TaxiUserInfo singleton and the saved snapshot.
 * captureUserInfo stores what TaxiUserInfo.getInstance() returns and clears the manager's recovery
 * flag. toJson writes that object under "user_info", fromJson parses it back, and restoreUserInfo
 * installs the parsed object as the singleton.
 */
package com.baidu.taxicomponent.state.model;

import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.state.PageState;
import com.baidu.taxicomponent.state.TaxiStateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalState implements PageState<GlobalState> {
    private TaxiUserInfo userInfo;

    public void captureUserInfo() {
        TaxiStateManager.getInstance().setStateNeedRecover(false);
        userInfo = TaxiUserInfo.getInstance();
    }

    public void restoreUserInfo() {
        TaxiUserInfo.setInstance(userInfo);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // This needs userInfo to be set first, by captureUserInfo or fromJson.
            json.put("user_info", userInfo.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public GlobalState fromJson(JSONObject json) {
        if (json != null) {
            JSONObject userJson = json.optJSONObject("user_info");
            userInfo = TaxiUserInfo.getInstance().parseFromJson(userJson);
        }
        return this;
    }
}
