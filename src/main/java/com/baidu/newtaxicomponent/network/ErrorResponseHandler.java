/*
 * A JsonResponseHandler whose three onFailure overrides cover a JSON object body, a JSON array
 * body and a raw string body. Each one shows the same long toast with ServerError's network error
 * message. Success handling is left to JsonResponseHandler.
 */
package com.baidu.newtaxicomponent.network;

import com.baidu.newtaxicomponent.util.ToastHelper;
import com.baidu.newtaxicomponent.http.JsonResponseHandler;
import com.baidu.newtaxicomponent.models.ServerError;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorResponseHandler extends JsonResponseHandler {
    public ErrorResponseHandler() {
    	
    }
    
    @Override
    public void onFailure(Throwable throwable, JSONObject errorResponse) {
        // The throwable and response body are ignored here, so the user sees one generic message
        // whatever the cause.
        ToastHelper.showLongToast(ServerError.getNetworkErrorMessage());
    }

	@Override
	public void onFailure(Throwable throwable, JSONArray errorResponse) {
		ToastHelper.showLongToast(ServerError.getNetworkErrorMessage());
	}

	@Override
	public void onFailure(Throwable error, String content) {
		ToastHelper.showLongToast(ServerError.getNetworkErrorMessage());
	}
}
