/*
 * Carries the outcome of one HTTP exchange to overridable callbacks, and runs them on the creating
 * thread's Looper when that thread has one. processResponse reads the body and sends either a
 * success or a failure. Every send method builds a Message and hands it to postMessage.
 * handleMessage then unpacks the Object array by position into the handle methods, which call the
 * on callbacks. Without a Looper, messages are dispatched synchronously on the posting thread.
 */
package com.baidu.newtaxicomponent.http;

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

public class ResponseHandler {
	/**
	 * Null when the constructing thread had no Looper; postMessage and obtainMessage then bypass
	 * it.
	 */
	private Handler handler;

	@SuppressLint("HandlerLeak")
	public ResponseHandler() {
        // A Handler created with no arguments binds to the current thread's Looper and throws when
        // there is none, hence the check.
        if(Looper.myLooper() != null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ResponseHandler.this.handleMessage(msg);
                }
            };
        }
	}

	public void onStart() {
	}

	public void onFinish() {
	}

	public void onSuccess(String content) {
	}

	/**
	 * Each overload drops one argument and forwards, so a subclass may override whichever level it
	 * needs.
	 */
	public void onSuccess(int statusCode, Header[] headers, String content) {
		onSuccess(statusCode, content);
	}

	public void onSuccess(int statusCode, String content) {
		onSuccess(content);
	}

	@Deprecated
	public void onFailure(Throwable error) {
	}

	/**
	 * The content is dropped here, so overriding only the one-argument form still sees every
	 * failure.
	 */
	public void onFailure(Throwable error, String content) {
		onFailure(error);
	}

	protected void sendSuccessMessage(int statusCode, Header[] headers,
			String responseBody) {
		// Message codes are 0 success, 1 failure, 2 start and 3 finish. handleMessage reads the
		// array back by position, so the element order must match.
		postMessage(obtainMessage(0, new Object[] {
				Integer.valueOf(statusCode), headers, responseBody }));
	}

	protected void sendFailureMessage(Throwable e, String responseBody) {
		postMessage(obtainMessage(1,
				new Object[] { e, responseBody }));
	}

	protected void sendFailureMessage(Throwable e, byte[] responseBody) {
		// The bytes are decoded with the platform default charset, not with the UTF-8 default used
		// in processResponse.
		postMessage(obtainMessage(1,
				new Object[] { e, responseBody == null ? null : new String(responseBody) }));
	}

	protected void sendStartMessage() {
		postMessage(obtainMessage(2, null));
	}

	protected void sendFinishMessage() {
		postMessage(obtainMessage(3, null));
	}

	protected void handleSuccessMessage(int statusCode, Header[] headers,
			String responseBody) {
		onSuccess(statusCode, headers, responseBody);
	}

	protected void handleFailureMessage(Throwable e, String responseBody) {
		onFailure(e, responseBody);
	}

	// Methods which emulate android's Handler and Message methods
	protected void handleMessage(Message msg) {
		// Codes other than 0 to 3 are ignored; subclasses handle their own codes before deferring
		// here.
		switch (msg.what) {
		case 0:
			Object[] response = (Object[]) msg.obj;
			handleSuccessMessage(((Integer) response[0]).intValue(),
					(Header[]) response[1], (String) response[2]);
			return;
		case 1:
			Object[] failure = (Object[]) msg.obj;
			handleFailureMessage((Throwable) failure[0],
					(String) failure[1]);
			return;
		case 2:
			onStart();
			return;
		case 3:
			onFinish();
			return;
		}
	}

	protected void postMessage(Message msg) {
		// With a Handler the callback runs later on its thread, so callers cannot expect it to
		// have run when this returns.
		if (handler != null) {
			handler.sendMessage(msg);
		} else {
			handleMessage(msg);
		}
	}

	/**
	 * Without a Handler, the Message has no target and is only passed straight to handleMessage.
	 */
	protected Message obtainMessage(int responseMessage, Object response) {
		Message msg = null;
		if (handler != null) {
			msg = handler.obtainMessage(responseMessage, response);
		} else {
			msg = Message.obtain();
			msg.what = responseMessage;
			msg.obj = response;
		}
		return msg;
	}

	void processResponse(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		String responseBody = null;
		try {
			HttpEntity temp = response.getEntity();
			// A response without an entity keeps a null body, which still goes on to the success
			// or failure message.
			if (temp != null) {
				// BufferedHttpEntity reads the whole stream into memory; UTF-8 is used only when
				// the response declares no charset.
				responseBody = EntityUtils
						.toString(new BufferedHttpEntity(temp), "UTF-8");
			}
		} catch (IOException e) {
			// After an IOException the body stays null. Only this failure is posted and the
			// status check below is skipped.
			sendFailureMessage(e, (String) null);
			return;
		}
		// Any status of 300 or above, redirects included, is a failure: a 404 with reason "Not
		// Found" yields an HttpResponseException holding 404, and the body is still passed along.
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(new HttpResponseException(
					status.getStatusCode(), status.getReasonPhrase()),
					responseBody);
		} else {
			sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(),
					responseBody);
		}
	}
}
