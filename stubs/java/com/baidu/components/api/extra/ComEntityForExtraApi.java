// Stand-in for the host map app: the base of a component's entry, which the host dispatches to.
package com.baidu.components.api.extra;

import android.os.Bundle;

import com.baidu.mapframework.component.comcore.message.ComRequest;

public abstract class ComEntityForExtraApi {
    public abstract boolean handleDispatch(ComRequest request);

    public String getComId() {
        return "taxi";
    }

    /** Opens the page class in the host activity's page stack. */
    public void navigateTo(String comId, String pageClassName, String tag, Bundle args) {
        APIProxy.navi().navigateTo(pageClassName, args);
    }
}
