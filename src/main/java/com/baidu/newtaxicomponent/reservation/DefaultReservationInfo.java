/*
 * Provides the base reservation texts. The title and submit text are read from resources on each
 * call, and both hints are empty. The where value chooses between the from and go hint and icon
 * resources.
 */
package com.baidu.newtaxicomponent.reservation;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;

public class DefaultReservationInfo implements ReservationInfo {

    /**
     * Only "from_where" selects the from resources; the default empty string, null or any other
     * value selects the go ones.
     */
    private String where = "";

    @Override
    public String getTitle() {
        return APIProxy.res().getString(R.string.taxi_inputtext);
    }

    @Override
    public String getFromHint() {
        return "";
    }

    @Override
    public String getGoHint() {
        return "";
    }

    @Override
    public int getHintResId() {
        int hintResId = R.string.taxi_from_where;

        if("from_where".equals(where)) {
            hintResId = R.string.taxi_from_where;
        } else {
            hintResId = R.string.taxi_go_where;
        }

        return hintResId;
    }

    @Override
    public String getSubmitText() {
        return APIProxy.res().getString(R.string.taxi_submit_textorder);
    }

    @Override
    public int getIconResId() {
        int iconResId = R.drawable.taxi_from_where;

        if("from_where".equals(where)) {
            iconResId = R.drawable.taxi_from_where;
        } else {
            iconResId = R.drawable.taxi_go_where;
        }

        return iconResId;
    }

    /**
     * The new value applies on the next getHintResId or getIconResId call, since both compare
     * where each time.
     */
    public void setWhere(String where) {
        this.where = where;
    }

    public String getWhere() {
        return where;
    }
}
