/*
 * Single map overlay that puts one marker per nearby taxi, all sharing a bitmap rendered from a
 * drop layout. A marker tap shows the driver bubble for that taxi and hides the map center pin
 * through TaxiMapController. Each item carries its list position as token and its TaxiInfo as tag,
 * and the tap handler casts the tag back.
 */
package com.baidu.newtaxicomponent.mapcontrol.overlay;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.components.api.extra.map.ComOverlay;
import com.baidu.components.api.extra.map.ComOverlayItem;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapController;
import com.baidu.newtaxicomponent.models.TaxiInfo;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.OverlayItem;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;

public class NearbyTaxiOverlay extends ComOverlay {
	private MapGLSurfaceView mapView = MapViewFactory.getInstance()
			.getMapView();

	private static class NearbyTaxiHolder {
		final static NearbyTaxiOverlay INSTANCE = new NearbyTaxiOverlay();
	}

	public static NearbyTaxiOverlay getInstance() {
		return NearbyTaxiHolder.INSTANCE;
	}

	private NearbyTaxiOverlay() {
		super(createDropDrawable(), MapViewFactory.getInstance().getMapView());
		setOnTabListener(new ComOverlay.OnTabListener() {
			@Override
			public void onTab(int index, ComOverlayItem item ,String token) {
				// The tap index is the item's position from showTaxis, and DriverBubbleOverlay
				// uses it to look up the driver in the stored nearby list.
				TaxiInfo taxiInfo = (TaxiInfo) item.getTag();
				
				// show runs before showDriverBubble, so the bubble overlay is already on the map
				// when its item is added.
				DriverBubbleOverlay.getInstance().show();
				DriverBubbleOverlay.getInstance().showDriverBubble(taxiInfo,
						index);
				
				TaxiMapController.getInstance().hideMapCenter();
			}
		});

	}

	public void show() {
		if (mapView.getOverlays().contains(this)) {
			hide();
		}
		APIProxy.map().addOverlay(this);
	}

	public void hide() {
		if (mapView.getOverlays().contains(this)) {
			APIProxy.map().removeOverlay(this);
		}
	}

	/**
	 * Uses the same bitmap path as the driver bubble: inflate, measure unspecified, lay out at the
	 * measured size, then read the drawing cache.
	 */
	private static Drawable createDropDrawable() {

		View markView = APIProxy.res().getInflater()
				.inflate(R.layout.new_taxi_nearbytaxi_drop_layout, null);// 获取layout文件布局设为marker
		markView.setDrawingCacheEnabled(true);
		markView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		markView.layout(0, 0, markView.getMeasuredWidth(),
				markView.getMeasuredHeight());
		markView.buildDrawingCache();
		Bitmap bitmap = markView.getDrawingCache();
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		return bd;
	}

	public void showTaxis(ArrayList<TaxiInfo> nearbyTaxiList) {
		// A null or empty list returns before removeAll, so the markers already shown stay on the
		// map.
		if (nearbyTaxiList == null || nearbyTaxiList.size() == 0) {
			return;
		}
		removeAll();

		for (int i = 0; i < nearbyTaxiList.size(); i++) {

			TaxiInfo taxiInfo = nearbyTaxiList.get(i);
			double lng = taxiInfo.getLng();
			double lat = taxiInfo.getLat();
			// Coordinates are truncated to int and tagged BD09. Taxi i gets the title "i title"
			// and the token "i", so the third taxi gets token "2".
			GeoPoint geoPoint = new GeoPoint((int) lat, (int) lng);
			String title = i + " title";

			ComOverlayItem item = new ComOverlayItem(geoPoint, title, "");
			item.setToken(i + "");
			item.setTag(taxiInfo);

			item.setCoordType(OverlayItem.CoordType.CoordType_BD09);

			addItem(item);
		}
		APIProxy.map().refreshOverlay(this);
	}
}
