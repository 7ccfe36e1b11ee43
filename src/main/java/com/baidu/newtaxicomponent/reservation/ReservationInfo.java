/*
 * Contract for the title, hints, submit text, hint and icon resources a reservation screen shows.
 */
package com.baidu.newtaxicomponent.reservation;

public interface ReservationInfo {
    String getTitle();
    String getFromHint();
    String getGoHint();
    String getSubmitText();

    int getHintResId();
    int getIconResId();

    String getWhere();
}
