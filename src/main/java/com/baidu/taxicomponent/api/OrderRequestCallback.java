package com.baidu.taxicomponent.api;

import com.baidu.taxicomponent.model.CheatInfo;
import com.baidu.taxicomponent.model.RepeatedOrderInfo;

public interface OrderRequestCallback<T> extends ResponseCallback<T> {

    /**
     * 重复下单的回调
     *
     * @param errorCode 状态码
     * @param info      接口返回的数据
     */
    void onRepeatedOrder(int errorCode, RepeatedOrderInfo info);

    /**
     * 作弊的回调
     *
     * @param errorCode 状态码
     * @param info      接口返回的数据
     */
    void onCheatOrder(int errorCode, CheatInfo info);
}
