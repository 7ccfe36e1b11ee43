package com.baidu.taxicomponent;

import com.baidu.taxicomponent.model.CheatInfo;

/**
 * onEvent receives a CheatInfo when an event occurs, and onEventCleared receives one when the
 * event ends.
 */
public interface TaxiEventListener {

    void onEvent(CheatInfo cheatInfo);

    void onEventCleared(CheatInfo cheatInfo);
}
