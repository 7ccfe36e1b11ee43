/*
 * Timing constants in milliseconds; RESERVE_WINDOW_MS is 3 × 3600 × 1000 = 10,800,000, which is
 * three hours.
 */
package com.baidu.newtaxicomponent;

import com.baidu.components.api.extra.utils.IBaseComConsts;

public interface TaxiConsts extends IBaseComConsts{

	public static final Long POLL_INTERVAL_MS = 500L;

	public static final Long RESERVE_WINDOW_MS = 3 * 3600 * 1000L;

}
