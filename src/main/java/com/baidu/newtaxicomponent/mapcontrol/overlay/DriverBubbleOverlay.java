/*
 * Single map overlay that shows one bubble for a tapped nearby taxi. It inflates a layout, fills
 * in the driver name and plate text, and renders the view to a bitmap used as the item's marker.
 * The driver is looked up by index in the nearby taxi list held by TaxiUserInfo; the TaxiInfo
 * passed to showDriverBubble only supplies the position.
 */
package com.baidu.newtaxicomponent.mapcontrol.overlay;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.components.api.extra.map.ComOverlay;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.models.NearbyInfo;
import com.baidu.newtaxicomponent.models.TaxiInfo;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.OverlayItem;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;

public class DriverBubbleOverlay extends ComOverlay {
	public static final String TAG = DriverBubbleOverlay.class.getSimpleName();
	private MapGLSurfaceView mapView = MapViewFactory.getInstance()
			.getMapView();

	/**
	 * The holder class makes creation lazy and thread-safe, done through class initialization on
	 * the first getInstance.
	 */
	private static class DriverBubbleHolder {
		final static DriverBubbleOverlay INSTANCE = new DriverBubbleOverlay();
	}

	public static DriverBubbleOverlay getInstance() {
		return DriverBubbleHolder.INSTANCE;
	}

	/**
	 * The default marker is built for index 0, and it is null when no nearby list exists yet.
	 */
	private DriverBubbleOverlay() {
		super(createBubbleDrawable(0), MapViewFactory.getInstance().getMapView());
	}

	/**
	 * Removing before adding keeps the overlay on the map at most once, however often show is
	 * called.
	 */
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
	 * Items are cleared first, so a null drawable (bad index or no list) leaves the overlay empty.
	 */
	public void showDriverBubble(TaxiInfo taxiInfo, int index) {
		removeAll();

		double baiduMocLat = taxiInfo.getLat();
		double baiduMocLng = taxiInfo.getLng();

		GeoPoint pointMyPosition = new GeoPoint((int) baiduMocLat,
				(int) baiduMocLng);
		Drawable markMyPosition = createBubbleDrawable(index);

		if (markMyPosition == null) {
			return;
		}

		OverlayItem itemMyPosition = new OverlayItem(pointMyPosition, "", "");
		itemMyPosition.setCoordType(OverlayItem.CoordType.CoordType_BD09);
		itemMyPosition.setMarker(markMyPosition);
		addItem(itemMyPosition);
		APIProxy.map().refreshOverlay(this);
	}

	/**
	 * Returns null when the user info, the nearby info or its taxi list is missing, or when index
	 * falls outside 0 to size-1. Otherwise it returns a drawing-cache bitmap of the filled layout,
	 * measured unspecified and laid out at its own size.
	 */
	private static Drawable createBubbleDrawable(int index) {

		View bubbleView = APIProxy.res().getInflater()
				.inflate(R.layout.new_taxi_drivetips_bubbleview, null);// 获取气泡布局
		BitmapDrawable bitmapDrawable = null;

		TaxiUserInfo taxiUserInfo = TaxiUserInfo.getInstance();
		// 判断下是否有taxilist，
		if (taxiUserInfo == null) {
			Log.e(TAG, "not have userInfo");
			return bitmapDrawable;
		} else {
			Log.i(TAG, "have userInfo");
		}
		NearbyInfo nearbyInfo = taxiUserInfo.getNearbyInfo();
		if (nearbyInfo == null) {
			Log.e(TAG, "not have nearbyInfo");
			return bitmapDrawable;
		} else {
			Log.i(TAG, "have nearbyInfo");
		}

		ArrayList<TaxiInfo> taxiInfoList = nearbyInfo.getNearbyTaxis();
		if (taxiInfoList == null) {
			Log.e(TAG, "not have taxilist");
			return bitmapDrawable;
		} else {
			Log.i(TAG, "have taxilist");
		}
		ArrayList<TaxiInfo> taxilist = TaxiUserInfo.getInstance()
				.getNearbyInfo().getNearbyTaxis();
		if (index > taxilist.size() - 1 || index < 0) {

			return bitmapDrawable;
		}

		TextView driverName = (TextView) bubbleView
				.findViewById(R.id.taxi_driver_name);
		String name = taxilist.get(index).getDriverName();
		if (!TextUtils.isEmpty(name)) {
			// A non-empty name is cut to its first character plus a fixed suffix; an empty name
			// leaves the layout's text as it is.
			name = name.substring(0, 1) + "师傅";
			driverName.setText(name);
		}

		TextView driverLicensePlate = (TextView) bubbleView
				.findViewById(R.id.taxi_driver_license_plate);
		driverLicensePlate.setText(abbreviateName(taxilist.get(index).getTaxiNo())
				+ " "
				+ abbreviateName(taxilist.get(index).getTaxiCompany()));

		bubbleView.setDrawingCacheEnabled(true);
		bubbleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bubbleView.layout(0, 0, bubbleView.getMeasuredWidth(),
				bubbleView.getMeasuredHeight());
		bubbleView.buildDrawingCache();
		Bitmap bitmap = bubbleView.getDrawingCache();
		bitmapDrawable = new BitmapDrawable(bitmap);
		return bitmapDrawable;
	}

	/**
	 * Names of 8 or more characters keep 7 and gain "...", so "ABCDEFGH" becomes "ABCDEFG...";
	 * shorter names are returned unchanged.
	 */
	private static String abbreviateName(String name) {
		if (name.length() >= 8) {
			name = name.substring(0, 7) + "...";
		}
		return name;
	}
}
