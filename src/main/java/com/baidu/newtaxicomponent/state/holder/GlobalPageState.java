/*
 * Holds the TaxiUserInfo snapshot that the manager saves under globle and puts back on restore.
 * Saving runs saveGlobalState then toJson; restoring runs fromJson then restoreGlobalState, which
 * installs the stored object as the TaxiUserInfo instance.
 */
package com.baidu.newtaxicomponent.state.holder;

import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.state.PageState;
import com.baidu.newtaxicomponent.state.TaxiPageStateManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局状态保存
 * 包括对用户信息的描述
 */
public class GlobalPageState implements PageState<GlobalPageState> {

    private TaxiUserInfo userInfo;

    @Override
    public GlobalPageState parseJson(JSONObject jo) {
        return fromJson(jo);
    }

    /**
     * 记录Global的状态
     */
    public void saveGlobalState() {
        // Clears the manager's needRecover on each save, so a later load needs onUserInfoCreated
        // or setNeedRecover to set it again.
        TaxiPageStateManager.getInstance().setNeedRecover(false); // 存储后需要存数据的标志false
        // Keeps a reference to the live instance; its fields are read only when toJson runs.
        userInfo = TaxiUserInfo.getInstance();

        DebugLog.logDebug("TaxiGlobleStateHolder", "saveState: ");
    }

    /**
     * 恢复全局状态
     *
     */
    public void restoreGlobalState() {
        DebugLog.logDebug("TaxiGlobleStateHolder", "restoreState: ");

        TaxiUserInfo.setInstance(userInfo);

    }

    @Override
    public JSONObject toJson() {
        DebugLog.logDebug("TaxiGlobleStateHolder", "saveToJson: ");
        JSONObject dst = new JSONObject();
        try {
            dst.put("user_info", userInfo.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dst;
    }

    public GlobalPageState fromJson(JSONObject json) {
        DebugLog.logDebug("TaxiGlobleStateHolder", "createFromJson: " + json);
        // A null json leaves userInfo unchanged.
        if (json != null) {
            JSONObject userInfoObj = json.optJSONObject("user_info");
            userInfo = TaxiUserInfo.getInstance().fromJson(userInfoObj);
        }
        return this;
    }

}
