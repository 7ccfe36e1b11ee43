/*
 * Extends ResultCallback with onOrderDetail, which delivers a ServerError together with a
 * CancelOrderInfo.
 */
package com.baidu.newtaxicomponent.network;

import com.baidu.newtaxicomponent.models.CancelOrderInfo;
import com.baidu.newtaxicomponent.models.ServerError;

public interface OrderCallback<T> extends ResultCallback<T> {
    void onOrderDetail(ServerError err, CancelOrderInfo order);
}
