// Stand-in for the host map app: the parameters of a call between components.
package com.baidu.mapframework.component.comcore.message;

import java.util.HashMap;

public interface ComParams {
    void setTargetParameter(String target);

    /** Host-side: the target the host answers. */
    String getTargetParameter();

    void putBaseParameter(String key, Object value);

    void putExtParameter(String key, String value);

    void setBaseParameters(HashMap<String, String> params);

    boolean containsParameter(String key);

    double getDoubleParameter(String key, double defaultValue);

    Object getParameter(String key);
}
