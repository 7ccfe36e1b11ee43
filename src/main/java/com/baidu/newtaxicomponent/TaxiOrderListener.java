package com.baidu.newtaxicomponent;

import com.baidu.newtaxicomponent.models.CheatInfo;

/**
 * Callback for order changes. Both methods receive the CheatInfo of the order.
 */
public interface TaxiOrderListener {

	public void onOrderUpdated(CheatInfo cheatInfo);

	public void onOrderCancelled(CheatInfo cheatInfo);

}
