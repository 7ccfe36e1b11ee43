/*
 * Replaces the default form's title, from and go hints and submit text with reservation strings.
 * It keeps the inherited where value and that value's choice of hint resource and icon.
 */
package com.baidu.taxicomponent.reservation;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;

public class ReservationFormSpec extends DefaultFormSpec {

    @Override
    public String getTitle() {
        return APIProxy.res().getString(R.string.taxi_reservation_taxi);
    }

    @Override
    public String getFromWhereHint() {
        return APIProxy.res().getString(R.string.taxi_reservation_from_where);
    }

    @Override
    public String getGoWhereHint() {
        return APIProxy.res().getString(R.string.taxi_reservation_go_where);
    }

    @Override
    public String getSubmitText() {
        return APIProxy.res().getString(R.string.taxi_reservation_submit_order);
    }
}
