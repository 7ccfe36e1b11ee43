package com.baidu.taxicomponent.api;

public interface ResponseCallback<T> {

    /**
     * 获取到数据
     *
     * @param info 返回的数据
     */
    void onSuccess(T info);

    /**
     * 未返回数据时的回调
     *
     * @param errorCode 状态码
     */
    void onError(int errorCode);
}
