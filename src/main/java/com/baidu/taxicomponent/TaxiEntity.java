/*
 * Dispatch entry point of the component. handleDispatch copies the known route and shortcut keys
 * from the request into a Bundle, reads the component's cloud-control JSON, and lets
 * parseLimitConfig set useLegacyPage. The legacy TaxiPage is opened when that flag is true.
 * Otherwise a background signature upload is started and the new TaxiPage is opened without
 * waiting for it. The flag is instance state, so a config naming neither version keeps the
 * previous dispatch's choice.
 */
package com.baidu.taxicomponent;

import android.os.Bundle;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.components.api.extra.ComEntityForExtraApi;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComParams;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.taxicomponent.taximain.TaxiPage;
import com.baidu.taxipassenger.jni.security.SignatureHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiEntity extends ComEntityForExtraApi {
    /**
     * Starts false; only parseLimitConfig changes it, once per dispatch.
     */
    private Boolean useLegacyPage = false;

    @Override
    public boolean handleDispatch(ComRequest request) {
        ComParams params = request.getParams();
        Bundle b = new Bundle();
        copyParams(params, b);
        // 根据云控配置选择新旧版本页面
        String json = ComponentManager.getComponentManager().getComponentCloudControlContent("map.android.baidu.taxi");
        DebugLog.logError("taxidev", "json:" + json + "id:" +getComId());
        parseLimitConfig(json);
        if (useLegacyPage) {
            navigateTo(getComId(), TaxiPage.class.getName(), "", b);
        } else {
            uploadSignature();
            navigateTo(getComId(), com.baidu.newtaxicomponent.taximain.TaxiPage.class.getName(), "", b);
        }
        return true;
    }

    /**
     * Example: [{"limit":{"version":1}}] selects the new page and version 0 the legacy one. A null
     * string selects legacy directly, as does a missing "version" key. An empty array, a missing
     * "limit" object or a non-numeric version also end in legacy through JSONException. Version 2
     * changes nothing.
     */
    private void parseLimitConfig(String json) {
        if (json == null) {
            useLegacyPage = true;
        } else {
            try {
                JSONArray array = new JSONArray(json);
                JSONObject object = (JSONObject) array.get(0);
                JSONObject limitConfig = object.getJSONObject("limit");
                if (limitConfig.has("version")) {
                    int version = limitConfig.getInt("version");
                    if (version == 0) {
                        useLegacyPage = true;
                    } else if (version == 1) {
                        useLegacyPage = false;
                    }
                } else {
                    useLegacyPage = true;
                }
            } catch (JSONException e) {
                useLegacyPage = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Only keys present in the request are put, so the 0 fallbacks never reach the Bundle and
     * absent keys stay absent for the page. String values are cast, so each must be a String or
     * null.
     */
    private void copyParams(ComParams params, Bundle b) {
        if (params != null) {
            if (params.containsParameter("taxi_from_where_loc_lat")) {
                b.putDouble("taxi_from_where_loc_lat", params.getDoubleParameter("taxi_from_where_loc_lat", 0));
            }
            if (params.containsParameter("taxi_from_where_loc_lng")) {
                b.putDouble("taxi_from_where_loc_lng", params.getDoubleParameter("taxi_from_where_loc_lng", 0));
            }
            if (params.containsParameter("taxi_go_where_loc_lat")) {
                b.putDouble("taxi_go_where_loc_lat", params.getDoubleParameter("taxi_go_where_loc_lat", 0));
            }
            if (params.containsParameter("taxi_go_where_loc_lng")) {
                b.putDouble("taxi_go_where_loc_lng", params.getDoubleParameter("taxi_go_where_loc_lng", 0));
            }
            if (params.containsParameter("taxi_from_where_text")) {
                b.putString("taxi_from_where_text", (String) params.getParameter("taxi_from_where_text"));
            }
            if (params.containsParameter("taxi_go_where_text")) {
                b.putString("taxi_go_where_text", (String) params.getParameter("taxi_go_where_text"));
            }
            if (params.containsParameter("shortcuts_calltaxi")) {
                b.putString("shortcuts_calltaxi", (String) params.getParameter("shortcuts_calltaxi"));
            }
        }
    }

    /**
     * Runs on a new thread so dispatch is not held up. Any exception from reading or uploading the
     * signature is printed and dropped, and navigation proceeds regardless.
     */
    private void uploadSignature() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("signature", SignatureHelper.getSignature(APIProxy.res().getBaseActivity()));
                    SignatureHelper.upload(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
