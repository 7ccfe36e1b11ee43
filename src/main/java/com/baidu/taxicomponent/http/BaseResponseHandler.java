package com.baidu.taxicomponent.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Turns HTTP results into callbacks. The send* methods wrap results in Messages with what codes 0
 * success, 1 failure, 2 start and 3 finish, and dispatchMessage unpacks them into the on* methods.
 * Subclasses that add their own codes must keep clear of these four.
 */
public class BaseResponseHandler {
	private Handler handler;

	@SuppressLint("HandlerLeak")
	public BaseResponseHandler() {
		// Set up a handler to post events back to the correct thread if possible
		if (Looper.myLooper() != null) {
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
            	BaseResponseHandler.this.dispatchMessage(msg);
            }
        };
    }
	}
	
	// Methods which emulate android's Handler and Message methods
    protected void dispatchMessage(Message msg) {
        // The obj layouts must match the send* methods: success is {Integer status, Header[]
        // headers, String body} and failure is {Throwable, String body}.
        switch(msg.what) {
        case 0: // success
            Object[] response = (Object[])msg.obj;
            handleSuccessMessage(((Integer) response[0]).intValue(), (Header[]) response[1], (String) response[2]);
            break;
        case 1: // failure
            response = (Object[])msg.obj;
            handleFailureMessage((Throwable)response[0], (String) response[1]);
            break;
        case 2: // start
        	onStart();
        	break;
        case 3: // finish
        	onFinish();
        	break;
        }
    }
    
    public void onStart() {}
    
    /**
     * Fired in all cases when the request is finished, override to handle in your own code
     */
    public void onFinish() {}
    
    /**
     * With no handler the message is processed synchronously inside this call, not queued.
     */
    protected void sendMessage(Message msg) {
        if(handler != null){
            handler.sendMessage(msg);
        } else {
        	dispatchMessage(msg);
        }
    }
    
    /**
     * With no handler the Message comes from the global pool via Message.obtain instead of from
     * the handler.
     */
    protected Message obtainMessage(int responseMessage, Object response) {
        Message msg = null;
        if(handler != null){
            msg = this.handler.obtainMessage(responseMessage, response);
        }else{
            msg = Message.obtain();
            msg.what = responseMessage;
            msg.obj = response;
        }
        return msg;
    }
    
    /**
     * Fired when a request returns successfully, override to handle in your
     * own code
     *
     * @param content the body of the HTTP response from the server
     */
	public void onSuccess(String content){}
    
    /**
     * 成功后的回调
     *
     * @param statusCode
     * @param headers
     * @param content
     */
    public void onSuccess(int statusCode, Header[] headers, String content){
    	// Success overloads chain from three args to two to one. Overriding any level catches
    	// every call that reaches it from above.
    	onSuccess(statusCode, content);
    }
    
    /**
     * 成功后的回调
     *
     * @param statusCode
     * @param content
     */
    public void onSuccess(final int statusCode, final String content){
    	onSuccess(content);
    }

    /**
     * Fired when a request fails, override to handle in
     * your own code
     *
     * @param error the underlying cause of the failure
     * @deprecated use {@link #onFailure(Throwable, String)}
     */
    @Deprecated
	public void onFailure(Throwable error){}
    
    /**
     * Fired when a request fails, override to handle in
     * your own code
     *
     * @param error       the underlying cause of the failure
     * @param content     the response body, if any
     */
    public void onFailure(Throwable error, String content){
    	// Forwards to the deprecated one-argument onFailure, so overrides of that form are still
    	// called.
    	onFailure(error);
    }

    protected void sendSuccessMessage(int statusCode, Header[] headers, String responseBody){
    	sendMessage(obtainMessage(0, new Object[]{Integer.valueOf(statusCode), headers, responseBody}));
    }

    protected void sendFailureMessage(Throwable e, String responseBody){
    	sendMessage(obtainMessage(1, new Object[]{e, responseBody}));
    }

    protected void sendFailureMessage(Throwable e, byte[] responseBody){
    	sendMessage(obtainMessage(1, new Object[]{e, responseBody == null ? null : new String(responseBody)}));
    }
    
    protected void sendFinishMessage() {
    	sendMessage(obtainMessage(3, null));
    }
    
    protected void sendStartMessage() {
    	sendMessage(obtainMessage(2, null));
    }
    
    protected void handleSuccessMessage(int statusCode, Header[] headers, String responseBody) {
    	onSuccess(statusCode, headers, responseBody);
    }

    protected void handleFailureMessage(Throwable e, String responseBody) {
    	onFailure(e, responseBody);
    }

	void sendResponseMessage(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        String responseBody = null;
        try {
            HttpEntity entity = null;
            HttpEntity temp = response.getEntity();
            if(temp != null){
                // Buffering reads the whole entity into memory before it is decoded.
                entity = new BufferedHttpEntity(temp);
               // EntityUtils uses the charset from the Content-Type header if there is one, and
               // UTF-8 otherwise. A response without an entity leaves the body null.
               responseBody = EntityUtils.toString(entity, "UTF-8");
            }
        } catch(IOException e){
            sendFailureMessage(e, (String) null);
            return;
        }

        // Any status of 300 or above, redirects included, is reported as a failure carrying an
        // HttpResponseException and whatever body was read.
        if(status.getStatusCode() >= 300) {
        	sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody);
        } else {
            sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
        }
    }
}
