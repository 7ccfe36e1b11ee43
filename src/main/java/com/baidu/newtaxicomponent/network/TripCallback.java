/*
 * Extends ResultCallback with two status-plus-payload notifications, one carrying
 * RepeatedOrderInfo and one carrying CheatInfo.
 */
package com.baidu.newtaxicomponent.network;

import com.baidu.newtaxicomponent.models.CheatInfo;
import com.baidu.newtaxicomponent.models.RepeatedOrderInfo;

public interface TripCallback<T> extends ResultCallback<T> {
    abstract void onRepeatedOrder(int status, RepeatedOrderInfo order);
    abstract void onCheatOrder(int status, CheatInfo cheat);
}
