/*
 * Contract for one taxi page: back handling with a Bundle, pause and resume, show and hide, and an
 * integer page type.
 */
package com.baidu.newtaxicomponent.taximain;

import android.os.Bundle;

public interface TaxiPageLifecycle {
    public boolean handleBack(Bundle args);
    public void onPause();
    public void onResume();
    public void show();
    public void hide();
    public int getPageType();
}
