// Stand-in for the host map app: receives the answer of a search (older form).
package com.baidu.mapframework.api;

public interface ICallBack {
    void onError(String message);

    void onComplete(String response, Object extra);

    void onCancel();
}
