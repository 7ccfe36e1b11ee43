/*
 * Turns HTTP response bodies into JSON values and routes them to typed success and failure
 * callbacks. A success is re-posted under its own message code 100 with status, headers and the
 * already parsed body. handleMessage here unpacks that code and passes all other codes to the base
 * class. Failure bodies are parsed only on delivery, and the parsed type picks the JSONObject,
 * JSONArray or String onFailure overload. Each onSuccess overload with more arguments forwards to
 * the one with fewer.
 */
package com.baidu.newtaxicomponent.http;

import android.os.Message;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonResponseHandler extends ResponseHandler {
	public void onSuccess(JSONObject response) {
	}

	public void onSuccess(JSONArray response) {
	}

	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		onSuccess(statusCode, response);
	}

	public void onSuccess(int statusCode, JSONObject response) {
		onSuccess(response);
	}

	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		onSuccess(statusCode, response);
	}

	public void onSuccess(int statusCode, JSONArray response) {
		onSuccess(response);
	}

	public void onFailure(Throwable e, JSONObject errorResponse) {
	}

	public void onFailure(Throwable e, JSONArray errorResponse) {
	}

	@Override
	protected void sendSuccessMessage(int statusCode, Header[] headers,
			String responseBody) {
		// A 204 has no body, so parsing is skipped and callers receive an empty JSONObject instead
		// of a failure.
		if (statusCode != 204) {
			try {
				Object jsonResponse = parseResponse(responseBody);
				postMessage(obtainMessage(100, new Object[] {
						statusCode, headers, jsonResponse }));
			} catch (JSONException e) {
				// A body that starts with a brace or bracket but does not parse becomes a failure
				// carrying the raw text.
				sendFailureMessage(e, responseBody);
			}
		} else {
			// Same layout as above: status code, headers, parsed body
			postMessage(obtainMessage(100, new Object[] {
					statusCode, headers, new JSONObject() }));
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			Object[] response = (Object[]) msg.obj;
			handleJsonSuccess(((Integer) response[0]).intValue(),
					(Header[]) response[1], response[2]);
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}

	protected void handleJsonSuccess(int statusCode, Header[] headers,
			Object jsonResponse) {
		// A body that did not start with a brace or bracket arrives here as a trimmed String, so
		// it reaches the last branch as a failure with a null JSONObject.
		if (jsonResponse instanceof JSONObject)
			onSuccess(statusCode, headers, (JSONObject) jsonResponse);
		else if (jsonResponse instanceof JSONArray)
			onSuccess(statusCode, headers, (JSONArray) jsonResponse);
		else
			onFailure(new JSONException("Unexpected type "
					+ jsonResponse.getClass().getName()), (JSONObject) null);
	}

	protected Object parseResponse(String responseBody) throws JSONException {
		Object jsonResponse = null;
		// Null becomes the empty string, and trimming lets leading whitespace pass the prefix
		// check: "  [1,2] " yields a JSONArray, while "ok" is returned as the String "ok".
		responseBody = responseBody == null ? "" : responseBody.trim();
		if (responseBody.startsWith("{") || responseBody.startsWith("[")) {
			jsonResponse = new JSONTokener(responseBody).nextValue();
		}
		if (jsonResponse == null)
			jsonResponse = responseBody;
		return jsonResponse;
	}

	@Override
	protected void handleFailureMessage(Throwable e, String responseBody) {
		try {
			if (responseBody != null) {
				Object jsonResponse = parseResponse(responseBody);
				if (jsonResponse instanceof JSONObject) {
					onFailure(e, (JSONObject) jsonResponse);
				} else if (jsonResponse instanceof JSONArray) {
					onFailure(e, (JSONArray) jsonResponse);
				} else {
					onFailure(e, responseBody);
				}
			} else {
				onFailure(e, "");
			}
		} catch (JSONException ex) {
			// When the body looks like JSON but fails to parse, the original untrimmed text goes
			// to the String overload.
			onFailure(e, responseBody);
		}
	}
	
}
