package com.baidu.taxicomponent.http;

import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Delivers the response body as bytes. Success carries byte[], so it is unpacked here instead of
 * in the base class; failure carries {Throwable, String} and is unpacked here as well.
 */
public class BinaryHttpResponseHandler extends BaseResponseHandler {

    public void onSuccess(byte[] binaryData) {}

    @Override
    void sendResponseMessage(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        byte[] responseBody;
        try {
            HttpEntity entity = response.getEntity();
            responseBody = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
        } catch (IOException e) {
            sendFailureMessage(e, (byte[]) null);
            return;
        }
        if (status.getStatusCode() >= 300) {
            sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody);
        } else {
            sendMessage(obtainMessage(0, responseBody));
        }
    }

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
        case 0: // success
            onSuccess((byte[]) msg.obj);
            break;
        case 1: // failure, the body is not passed on
            onFailure((Throwable) ((Object[]) msg.obj)[0], (String) null);
            break;
        default:
            super.dispatchMessage(msg);
        }
    }
}
