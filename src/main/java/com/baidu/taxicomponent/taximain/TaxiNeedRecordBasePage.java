/*
 * Restores saved page state when a page resumes after the state manager has recorded a page
 * switch. The state is looked up by the concrete class name and offered to isStateApplied first.
 * It is passed to applyState only when that returns false.
 */
package com.baidu.taxicomponent.taximain;

import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.state.PageState;
import com.baidu.taxicomponent.state.PageStateListener;
import com.baidu.taxicomponent.state.TaxiStateManager;
import com.baidu.taxicomponent.state.util.LogUtils;

public abstract class TaxiNeedRecordBasePage<T extends PageState<?>> extends TaxiBasePage implements
        PageStateListener<PageState<?>> {

    @Override
    public void onResume() {
        super.onResume();
        // Without the flag, this method only runs the base resume.
        if (TaxiStateManager.getInstance().isPageSwitched()) {
            // 恢复页面状态
            TaxiStateManager.getInstance().clearPageSwitched(); // 先清除页面切走标记
            // Unchecked: the stored state is assumed to be of this page's type T.
            @SuppressWarnings("unchecked")
            T stateHolder = (T) TaxiStateManager.getInstance()
                    .getPageState(this.getClass().getName());
            if (stateHolder == null) {
                LogUtils.error("no stateHolder found for recover: " + this.getClass().getName());
            } else {
                // 先走isStateApplied
                boolean handled = isStateApplied(stateHolder);
                // 如果没有处理，则走覆盖流程
                if (!handled) {
                    applyState(stateHolder);
                }
            }
        }
    }
}
