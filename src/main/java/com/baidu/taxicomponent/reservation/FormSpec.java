/*
 * Supplies the title, hints, submit text and drawable ids a reservation form shows.
 */
package com.baidu.taxicomponent.reservation;

/**
 * 预约表单的文字和图标
 */
public interface FormSpec {
    String getTitle();

    String getFromWhereHint();

    String getGoWhereHint();

    String getSubmitText();

    String getWhere();

    int getWhereHintRes();

    int getWhereIconRes();
}
