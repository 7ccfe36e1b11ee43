package com.baidu.taxicomponent;

import com.baidu.taxicomponent.model.CheatInfo;

/**
 * onBanned receives the CheatInfo of a ban (-701, no order is placed), and onWarned that of a
 * warning (-700, the order stands).
 */
public interface TaxiEventListener {

    void onBanned(CheatInfo cheatInfo);

    void onWarned(CheatInfo cheatInfo);
}
