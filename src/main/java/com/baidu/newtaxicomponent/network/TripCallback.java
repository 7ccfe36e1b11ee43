package com.baidu.newtaxicomponent.network;

import com.baidu.newtaxicomponent.models.CheatInfo;
import com.baidu.newtaxicomponent.models.RepeatedOrderInfo;

public interface TripCallback<T> extends ResultCallback<T> {
    abstract void onDriverLocation(int status, RepeatedOrderInfo order);
    abstract void onTripStatus(int status, CheatInfo cheat);
}
