/*
 * Shared constants; the timeout is 3×60×60×1000 = 10,800,000 ms, three hours.
 */
package com.baidu.taxicomponent;

import com.baidu.components.api.extra.utils.IBaseComConsts;

public interface TaxiManager extends IBaseComConsts {

	public static final Long UPDATE_INTERVAL = 500L;

	public static final Long TIMEOUT_DURATION = 3 * 60 * 60 * 1000L;// 3小时
}
