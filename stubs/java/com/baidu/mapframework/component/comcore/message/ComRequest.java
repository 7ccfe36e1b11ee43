// Stand-in for the host map app: a call between components.
package com.baidu.mapframework.component.comcore.message;

public class ComRequest {
    private ComParams params;

    public ComParams getParams() {
        return params;
    }

    public void setParams(ComParams params) {
        this.params = params;
    }
}
