// Stand-in for the host map app: makes calls between components.
package com.baidu.mapframework.component.comcore.impl.message;

import com.baidu.mapframework.component.comcore.message.ComRequest;

public class DefaultComRequestFactory {
    /** The target component and action go with the ComponentManager method that is called. */
    public ComRequest newComRequest(String component, String action) {
        return new ComRequest();
    }
}
