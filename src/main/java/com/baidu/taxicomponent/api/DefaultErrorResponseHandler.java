/*
 * Shows the shared network error message as a long toast whenever a JSON request fails, whatever
 * form the error body takes. Subclasses such as the order submit handler in TaxiApiClient add
 * success handling and may replace these failure methods.
 */
package com.baidu.taxicomponent.api;

import com.baidu.taxicomponent.http.JsonResponseHandler;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.state.util.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultErrorResponseHandler extends JsonResponseHandler {
    @Override
    public void onFailure(Throwable e, JSONObject errorResponse) {
        ToastUtils.showLongToast(ServerError.getNetworkErrorMessage());
    }

    @Override
    public void onFailure(Throwable e, JSONArray errorResponse) {
        ToastUtils.showLongToast(ServerError.getNetworkErrorMessage());
    }

    @Override
    public void onFailure(Throwable error, String content) {
        ToastUtils.showLongToast(ServerError.getNetworkErrorMessage());
    }
}
