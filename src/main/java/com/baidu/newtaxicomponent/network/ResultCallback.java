/*
 * A generic callback that receives parsed data through onResult and an integer status through
 * onStatusCode.
 */
package com.baidu.newtaxicomponent.network;

public interface ResultCallback<T> {
    void onResult(T data);
    void onStatusCode(int result);
}
