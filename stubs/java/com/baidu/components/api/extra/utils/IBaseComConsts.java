// Stand-in for the host map app: constants it gives components.
package com.baidu.components.api.extra.utils;

import android.content.Context;
import android.content.ContextWrapper;

public interface IBaseComConsts {
    /** The application context; MapsActivity points it at the current application when it starts. */
    Context APP_CONTEXT = new ContextWrapper(null);
}
