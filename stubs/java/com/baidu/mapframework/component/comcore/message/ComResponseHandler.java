// Stand-in for the host map app: receives the answer to a call between components.
package com.baidu.mapframework.component.comcore.message;

public interface ComResponseHandler<T> {
    T handleResponse(ComResponse response);
}
