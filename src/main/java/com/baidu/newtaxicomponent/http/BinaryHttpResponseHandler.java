package com.baidu.newtaxicomponent.http;

import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Delivers the body as bytes (code 4) when the status is below 300; otherwise a failure.
 */
public class BinaryHttpResponseHandler extends ResponseHandler {
	public void onSuccess(byte[] binaryData) {
	}

	public void onFinish() {
	}

	@Override
	protected void handleMessage(Message msg) {
		if (msg.what == 4) {
			onSuccess((byte[]) msg.obj);
		} else {
			super.handleMessage(msg);
		}
	}

	@Override
	void processResponse(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), (String) null);
			return;
		}
		try {
			HttpEntity entity = response.getEntity();
			postMessage(obtainMessage(4, entity == null ? null : EntityUtils.toByteArray(entity)));
		} catch (IOException e) {
			sendFailureMessage(e, (String) null);
		}
	}
}
