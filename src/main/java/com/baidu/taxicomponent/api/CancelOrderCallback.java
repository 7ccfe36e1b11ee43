package com.baidu.taxicomponent.api;

import com.baidu.taxicomponent.model.CancelOrder;

public interface CancelOrderCallback<T> extends ResponseCallback<T> {

    /**
     * 业务错误，返回了信息
     *
     * @param errorCode 状态码
     * @param info      返回的数据
     */
    void onCancelOrder(int errorCode, CancelOrder info);

}
