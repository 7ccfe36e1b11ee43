/*
 * Base class for pages whose saved state is restored on resume. When StateManager has a pending
 * recover flag, onResume takes the holder stored under the subclass's full class name and passes
 * it to recover, unless interceptRecover returns true.
 */
package com.baidu.taxicomponent;

import com.baidu.taxicomponent.state.RecordableViewStatus;
import com.baidu.taxicomponent.state.StateHolder;
import com.baidu.taxicomponent.state.StateManager;
import com.baidu.taxicomponent.state.util.Logger;

/**
 * 所有需要状态持久化的Page继承的父类.
 * @param <T> StateHolder<?> 用于接口范型实化
 */
public abstract class TaxiNeedRecordBasePage<T extends StateHolder<?>> extends TaxiBasePage 
	implements RecordableViewStatus<StateHolder<?>> {
	
	@Override
	public void onResume() {
		super.onResume();

		// 需要恢复时，取出本页面保存的状态并恢复
		if (StateManager.getInstance().needRecover()) {
			// Cleared before the lookup, so one resume consumes the flag even when no holder is
			// found.
			StateManager.getInstance().clearRecoverFlag();
			@SuppressWarnings("unchecked")
			T stateHolder = (T) StateManager.getInstance().getStateHolder(getClass().getName());
			if (stateHolder == null) {
				Logger.warn("no stateHolder found for recover: " + getClass().getName());
			} else if (!interceptRecover(stateHolder)) {
				recover(stateHolder);
			}
		}
	}
}
