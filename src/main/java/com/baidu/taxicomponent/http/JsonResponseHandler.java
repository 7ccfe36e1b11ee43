package com.baidu.taxicomponent.http;

import android.os.Message;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Used to intercept and handle the responses from requests made using
 * {@link AsyncHttpClient}. Receives JSON responses
 */
public class JsonResponseHandler extends BaseResponseHandler{

	/**
     * Fired when a request returns successfully and contains a json object
     * at the base of the response string. Override to handle in your
     * own code.
     * @param response the parsed json object found in the server response (if
     * any)
     */
    public void onSuccess(JSONObject response) {}
    
    /**
     * Fired when a request returns successfully and contains a json array
     * at the base of the response string. Override to handle in your
     * own code.
     * @param response the parsed json array found in the server response (if
     * any)
     */
    public void onSuccess(JSONArray response) {}

    /**
     * 成功后的回调
     * @param statusCode
     * @param headers
     * @param response
     */
    public void onSuccess(int statusCode, Header[] headers, JSONObject response){
    	onSuccess(statusCode, response);
    }
    
    /**
     * 成功后的回调
     * @param statusCode
     * @param response
     */
    public void onSuccess(int statusCode, JSONObject response){
    	onSuccess(response);
    }
    
    /**
     * 成功后的回调
     * @param statusCode
     * @param headers
     * @param response
     */
    public void onSuccess(int statusCode, Header[] headers, JSONArray response){
    	onSuccess(statusCode, response);
    }
    
    /**
     * 成功后的回调
     * @param statusCode
     * @param response
     */
    public void onSuccess(int statusCode, JSONArray response){
    	onSuccess(response);
    }
    
    /**
     * Fired when a request fails, override to handle in
     * your own code
     *
     * @param errorResponse     the parsed json object found in the server response (if any)
     */
    public void onFailure(Throwable e, JSONObject errorResponse){}
    
    /**
     * Fired when a request fails, override to handle in
     * your own code
     * 
     * @param errorResponse     the parsed json array found in the server response (if any)
     */
	public void onFailure(Throwable e, JSONArray errorResponse){}

    /**
     * JSON is parsed here, before posting, so the handler thread receives the parsed object under
     * code 100. A 204 No Content skips parsing and delivers an empty JSONObject. A parse error
     * becomes a failure message carrying the raw body.
     */
    @Override
    protected void sendSuccessMessage(int statusCode, Header[] headers, String responseBody){
    	Object jsonResponse = null;
    	if(statusCode != HttpStatus.SC_NO_CONTENT){
			try{
				jsonResponse = parseResponseBody(responseBody);
				sendMessage(obtainMessage(100, new Object[]{Integer.valueOf(statusCode), headers, jsonResponse}));
			}catch(JSONException excp){
	            sendFailureMessage(excp, responseBody);
			}
		}else{
			jsonResponse = new JSONObject();
			sendMessage(obtainMessage(100, new Object[]{Integer.valueOf(statusCode), headers, jsonResponse}));
		}
    }
    
    //
    // Pre-processing of messages (in original calling thread, typically the UI thread)
    //
    
    @Override
    protected void dispatchMessage(Message msg) {
        // Code 100 is this class's parsed-success message. Every other code falls through to the
        // base switch.
        switch(msg.what){
        case 100: // parsed json response
        	Object[] response = (Object[]) msg.obj;
            handleParsedResponse(((Integer) response[0]).intValue(), (Header[]) response[1], response[2]);
       break;
        default:
        	super.dispatchMessage(msg);
        }
    }
    
    /**
     * A body that parsed to neither an object nor an array arrives here as a String, e.g. "ok". It
     * ends in onFailure with a JSONException naming that type.
     */
    protected void handleParsedResponse(int statusCode, Header[] headers, Object jsonResponse) {
        if(jsonResponse instanceof JSONObject) {
        	onSuccess(statusCode, headers, (JSONObject) jsonResponse);
        } else if(jsonResponse instanceof JSONArray) {
        	onSuccess(statusCode, headers, (JSONArray) jsonResponse);
        } else {
        	onFailure(new JSONException("Unexpected type " + jsonResponse.getClass().getName()), (JSONObject)null);
        }
    }
    
    /**
     * Only a trimmed body starting with "{" or "[" goes to JSONTokener, so "  [1,2] " yields a
     * JSONArray. Anything else is returned as the trimmed String, e.g. "ok".
     */
    protected Object parseResponseBody(String responseBody)
            throws JSONException{
    	Object response = null;
        responseBody = responseBody == null ? "" : responseBody.trim();
        if(responseBody.startsWith("{") || responseBody.startsWith("[")){
            response = new JSONTokener(responseBody).nextValue();
        }
        // Not JSON, return the trimmed body as is
        if(response == null){
            return responseBody;
        }
        return response;
    }

    /**
     * Failure bodies are parsed the same way, so JSON error payloads reach the typed onFailure
     * overloads. A null body becomes "", and a body that fails to parse falls back to the raw
     * string.
     */
    @Override
    protected void handleFailureMessage(Throwable e, String responseBody) {
        try{
            if(responseBody != null){
            	Object jsonResponse = parseResponseBody(responseBody);
                if(jsonResponse instanceof JSONObject){
                	onFailure(e, (JSONObject) jsonResponse);
                }else if(jsonResponse instanceof JSONArray){
                    onFailure(e, (JSONArray) jsonResponse);
                }else{
                	onFailure(e, responseBody);
                }
            }else{
                onFailure(e, "");
            }
        }catch(JSONException excp) {
        	onFailure(e, responseBody);
        }
    }
}
