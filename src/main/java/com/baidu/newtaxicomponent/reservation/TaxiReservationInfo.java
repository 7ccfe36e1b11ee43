/*
 * Replaces the title, both hints and the submit text with reservation-specific resource strings.
 * The hint and icon resource choice and the where value are still inherited from
 * DefaultReservationInfo.
 */
package com.baidu.newtaxicomponent.reservation;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;

public class TaxiReservationInfo extends DefaultReservationInfo {
    @Override
    public String getTitle() {
        return APIProxy.res().getString(R.string.taxi_reservation_taxi);
    }

    @Override
    public String getFromHint() {
        return APIProxy.res().getString(R.string.taxi_reservation_from_where);
    }

    @Override
    public String getGoHint() {
        return APIProxy.res().getString(R.string.taxi_reservation_go_where);
    }

    @Override
    public String getSubmitText() {
        return APIProxy.res().getString(R.string.taxi_reservation_submit_order);
    }
}
