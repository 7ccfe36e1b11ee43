// Stand-in for the host map app: the parameters of a call between components.
package com.baidu.mapframework.component.comcore.impl.message.params;

import com.baidu.mapframework.component.comcore.message.ComParams;

import java.util.HashMap;

public class ComBaseParams implements ComParams {
    private String target;
    private final HashMap<String, Object> base = new HashMap<>();
    private final HashMap<String, String> ext = new HashMap<>();

    @Override
    public void setTargetParameter(String target) {
        this.target = target;
    }

    @Override
    public String getTargetParameter() {
        return target;
    }

    @Override
    public void putBaseParameter(String key, Object value) {
        base.put(key, value);
    }

    @Override
    public void putExtParameter(String key, String value) {
        ext.put(key, value);
    }

    @Override
    public void setBaseParameters(HashMap<String, String> params) {
        base.putAll(params);
    }

    @Override
    public boolean containsParameter(String key) {
        return base.containsKey(key) || ext.containsKey(key);
    }

    @Override
    public double getDoubleParameter(String key, double defaultValue) {
        Object v = getParameter(key);
        return v instanceof Number ? ((Number) v).doubleValue() : v != null ? Double.parseDouble(v.toString()) : defaultValue;
    }

    @Override
    public Object getParameter(String key) {
        return base.containsKey(key) ? base.get(key) : ext.get(key);
    }
}
