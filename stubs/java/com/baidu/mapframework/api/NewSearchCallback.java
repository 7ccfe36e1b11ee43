// Stand-in for the host map app: receives the answer of a search.
package com.baidu.mapframework.api;

public abstract class NewSearchCallback {
    public abstract void onSuccessResponce(SearchResponce result);

    public abstract void onErrorResponce(SearchResponce result);

    public void onCancel() {
    }
}
