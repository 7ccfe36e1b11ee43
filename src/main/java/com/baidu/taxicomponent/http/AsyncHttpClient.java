package com.baidu.taxicomponent.http;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests off the UI thread and reports to the handler: start, then response or failure,
 * then finish. A cancelled request reports nothing more.
 */
public class AsyncHttpClient {
    private static final HttpClient httpClient = HttpClients.custom().setMaxConnPerRoute(10).build();
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private final List<HttpRequestBase> requests = new ArrayList<HttpRequestBase>();

    /**
     * POST, the same as post without a Context.
     */
    public void execute(String url, RequestParams params, BaseResponseHandler responseHandler) {
        post(null, url, params, responseHandler);
    }

    public void post(Context context, String url, RequestParams params, BaseResponseHandler responseHandler) {
        send(new HttpPost(url), params, responseHandler);
    }

    public void get(String url, BaseResponseHandler responseHandler) {
        send(new HttpGet(url), null, responseHandler);
    }

    /**
     * Cancels every request of this client that has not finished yet.
     */
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        synchronized (requests) {
            for (HttpRequestBase request : requests) {
                request.abort();
            }
            requests.clear();
        }
    }

    private void send(final HttpRequestBase request, final RequestParams params,
            final BaseResponseHandler responseHandler) {
        synchronized (requests) {
            requests.add(request);
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (request.isAborted()) {
                    return;
                }
                responseHandler.sendStartMessage();
                try {
                    if (params != null) {
                        ((HttpPost) request).setEntity(params.getEntity());
                    }
                    HttpResponse response = httpClient.execute(request);
                    if (!request.isAborted()) {
                        responseHandler.sendResponseMessage(response);
                    }
                    EntityUtils.consumeQuietly(response.getEntity());
                } catch (IOException e) {
                    if (!request.isAborted()) {
                        responseHandler.sendFailureMessage(e, (String) null);
                    }
                }
                if (!request.isAborted()) {
                    responseHandler.sendFinishMessage();
                }
                synchronized (requests) {
                    requests.remove(request);
                }
            }
        });
    }
}
