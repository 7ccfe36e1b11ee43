/*
 * Callbacks a taxi page implements so its host can route back presses, pause, resume and
 * visibility.
 */
package com.baidu.taxicomponent.taximain;

import android.os.Bundle;

public interface PageLifecycle {

    public boolean onBackPressed(Bundle arg);

    public void onPause();

    public void onResume();

    public void show();

    public void hide();

    public int getPageType();
}
