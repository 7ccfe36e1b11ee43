package com.baidu.newtaxicomponent;

import com.baidu.newtaxicomponent.models.CheatInfo;

/**
 * Callback for the cheat errors, a ban (-701) or a warning (-700). Both methods receive the
 * CheatInfo of the order.
 */
public interface TaxiOrderListener {

	public void onBanned(CheatInfo cheatInfo);

	public void onWarned(CheatInfo cheatInfo);

}
