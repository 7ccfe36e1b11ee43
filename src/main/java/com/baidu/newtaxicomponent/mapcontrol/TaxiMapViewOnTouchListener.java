/*
 * Touch listener for the taxi map that tells a tap from a drag by comparing the down and up
 * positions. On a drag it stops position following. In user UI state 1 it also shows and animates
 * the center pin and posts message 101 to the search view's location handler. It always returns
 * false, so the map view still handles every event.
 */
package com.baidu.newtaxicomponent.mapcontrol;

import android.view.MotionEvent;
import android.view.View;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.common.mapview.MapViewConfig;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.mapcontrol.overlay.DriverBubbleOverlay;
import com.baidu.newtaxicomponent.mapcontrol.overlay.MyPositionBubbleOverlay;
import com.baidu.newtaxicomponent.taximain.TaxiPage;

public class TaxiMapViewOnTouchListener implements View.OnTouchListener {

	private float upX;
	private float downX;
	private float upY;
	private float downY;
	/**
	 * These fields are static, so each new listener replaces the page and user info that every
	 * instance sees.
	 */
	private static TaxiPage taxiPage;
	private static TaxiUserInfo userInfo;

	public TaxiMapViewOnTouchListener(TaxiPage taxiPage) {
		this.taxiPage = taxiPage;
		userInfo = TaxiUserInfo.getInstance();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Events that arrive before the page is ready are passed on untouched.
		if (!taxiPage.viewReady) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			if (taxiPage != null)
				DriverBubbleOverlay.getInstance().hide();
			break;
		// Example: down at (100, 100) and up at (103, 104) is a tap and changes nothing, while up
		// at (100, 106) is a drag.
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			upY = event.getY();
			// only a drag of more than 5 pixels counts as moving the map
			if (Math.abs(downX - upX) > 5 || Math.abs(downY - upY) > 5) {
				MyPositionBubbleOverlay.getInstance().clearTabClicked();
				APIProxy.map().setMapPositionStatus(
						MapViewConfig.PositionStatus.NORMAL);

				if(taxiPage.searchView!=null&&userInfo!=null&&userInfo.getUserUiState()==1){
					DriverBubbleOverlay.getInstance().hide();
					taxiPage.searchView.setMapCenterVisible(true);
					taxiPage.searchView.animateMapCenter(0);
				}
				
				if (userInfo != null && taxiPage.mapView != null
						&& taxiPage.searchView!=null  &&userInfo.getUserUiState() == 1) {
					// The message fires 200 ms later, and the current map center is saved as the
					// last latitude and longitude.
					taxiPage.searchView.locationHandler.sendEmptyMessageDelayed(
							101, 200);
					taxiPage.searchView.lastLatitude = taxiPage.mapView
							.getMapCenter().getLatitude();
					taxiPage.searchView.lastLongitude = taxiPage.mapView
							.getMapCenter().getLongitude();
				}
			}

			break;

		}
		return false;
	}

}
