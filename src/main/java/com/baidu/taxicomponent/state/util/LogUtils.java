/*
 * Thin static wrappers over android.util.Log that log warnings and errors under the fixed tag
 * "taxi_com".
 */
package com.baidu.taxicomponent.state.util;

import android.util.Log;

import com.baidu.taxicomponent.TaxiManager;

public class LogUtils implements TaxiManager {

    public static void warn(String message) {
        Log.w("taxi_com", message);
    }

    public static void error(String message) {
        Log.e("taxi_com", message);
    }
}
