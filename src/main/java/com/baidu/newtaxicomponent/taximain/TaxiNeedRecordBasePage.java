/*
 * Base page that, when resumed after a restore, looks up the state holder saved under its class
 * name and passes it to its RecordablePage methods. The restore flag is cleared before the lookup,
 * so the attempt runs once per restore. When no holder is found, only an error is logged.
 */
package com.baidu.newtaxicomponent.taximain;

import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.state.PageState;
import com.baidu.newtaxicomponent.state.RecordablePage;
import com.baidu.newtaxicomponent.state.TaxiPageStateManager;
import com.baidu.newtaxicomponent.util.LogUtil;

public abstract class TaxiNeedRecordBasePage<T extends PageState<?>> extends
		TaxiBasePage implements RecordablePage<PageState<?>> {

	@Override
	public void onResume() {
		super.onResume();

		if (TaxiPageStateManager.getInstance().isPageRestored()) {
			TaxiPageStateManager.getInstance().clearPageRestored();

			T ps = (T) TaxiPageStateManager.getInstance().getPageState(
					this.getClass().getName());
			if (ps == null) {
				LogUtil.error("no stateHolder found for recover: "
						+ this.getClass().getName());
				return;
			}

			if (!acceptsState(ps)) {
				recordState(ps);
			}
		}
	}
}
