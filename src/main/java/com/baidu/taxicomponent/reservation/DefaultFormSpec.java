/*
 * Provides the titles, hints, submit text and resources for the plain order form. The where value
 * picks between the from-where and go-where hint text and icon, and a subclass can override the
 * string getters.
 */
package com.baidu.taxicomponent.reservation;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;

public class DefaultFormSpec implements FormSpec {

    private String where = "";

    @Override
    public String getTitle() {
        return APIProxy.res().getString(R.string.taxi_inputtext);
    }

    @Override
    public String getFromWhereHint() {
        return "";
    }

    @Override
    public String getGoWhereHint() {
        return "";
    }

    @Override
    public int getWhereHintRes() {
        // Only the exact string from_where selects the from-where resources; the default empty
        // where, null or any other value selects go-where.
        return "from_where".equals(where) ? R.string.taxi_from_where : R.string.taxi_go_where;
    }

    @Override
    public String getSubmitText() {
        return APIProxy.res().getString(R.string.taxi_submit_textorder);
    }

    @Override
    public int getWhereIconRes() {
        return "from_where".equals(where) ? R.drawable.taxi_from_where : R.drawable.taxi_go_where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    @Override
    public String getWhere() {
        return where;
    }
}
