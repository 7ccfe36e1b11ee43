/*
 * Draws nearby taxis on the map as markers drawn from layout views, all gray at first. showTaxis
 * replaces every item with one per taxi, tags each with its TaxiInfo and uses its list position as
 * the token. animateTaxis switches markers to a normal style in the order given by the page's
 * sorted nearby-taxi list, using the static animatedCount to resume where the last call stopped.
 * resetMarkers turns every marker gray again and resets that counter. Tapping a marker opens the
 * driver bubble for that taxi and hides the map center marker.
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
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapController;
import com.baidu.newtaxicomponent.models.TaxiInfo;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.OverlayItem;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;

/**
 * 周边车辆灰气泡
 */
public class NearbyTaxisOverlay extends ComOverlay {

	public static final String TAG = NearbyTaxisOverlay.class.getSimpleName();

	private static class SingletonHolder {
		static final NearbyTaxisOverlay INSTANCE = new NearbyTaxisOverlay();
	}

	public static NearbyTaxisOverlay getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Set as a side effect of createGrayDropDrawable during construction, so it is non-null once
	 * the singleton exists; every gray item shares it.
	 */
	private static Drawable grayMarker;
	private MapGLSurfaceView mapView = null;

	/**
	 * Number of sorted entries already switched to the normal style. It is public and static, so
	 * any code can change where animateTaxis resumes.
	 */
	public static int animatedCount = 0;

	private NearbyTaxisOverlay() {
		super(createGrayDropDrawable(), MapViewFactory.getInstance().getMapView());
		mapView = MapViewFactory.getInstance().getMapView();

		// create tab listener
		setOnTabListener(new OnTabListener() {
			@Override
			public void onTab(int index, ComOverlayItem item, String token) {
				// showTaxis sets this tag on every item it adds; index is passed on to the driver
				// bubble.
				TaxiInfo info = (TaxiInfo) item.getTag();
				DriverBubbleOverlay.getInstance().show();
				DriverBubbleOverlay.getInstance().showDriverBubble(info, index);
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
	 * 显示周边车辆，全部使用灰色标志
	 */
	public void showTaxis(ArrayList<TaxiInfo> nearbyTaxiList) {
		// A null or empty list returns early and leaves the old markers on the map instead of
		// clearing them.
		if (nearbyTaxiList == null || nearbyTaxiList.size() == 0) {
			return;
		}

		this.removeAll();

		for (int i = 0; i < nearbyTaxiList.size(); i++) {
			TaxiInfo info = nearbyTaxiList.get(i);
			double baiduMocLng = info.getLng();
			double baiduMocLat = info.getLat();
			// GeoPoint takes latitude first, and the int cast drops any fractions.
			GeoPoint pointMyPosition = new GeoPoint((int) baiduMocLat, (int)baiduMocLng);
			ComOverlayItem overlayItem = new ComOverlayItem(pointMyPosition, i + " title",
					"");
			// The token and title carry the item's position in the input list, which the sorted
			// indices in animateTaxis point back to.
			overlayItem.setToken("" + i);
			overlayItem.setTag(info);
			overlayItem.setCoordType(OverlayItem.CoordType.CoordType_BD09);
			overlayItem.setMarker(grayMarker);
			this.addItem(overlayItem);
		}

		APIProxy.map().refreshOverlay(this);
	}

	public void resetMarkers() {
		ArrayList<ComOverlayItem> list = this.getAllItem();
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setMarker(grayMarker);
			this.updateItem(list.get(i));
		}
		APIProxy.map().refreshOverlay(this);
		animatedCount = 0;
	}

	/**
	 * 按排序把前fromIndex辆车画成普通水滴，其余保持灰色标志
	 */
	public void animateTaxis(TaxiPage taxipage, int fromIndex) {
		DebugLog.logError("yang11", "startNearbyTaxisOverlayAnimate:"+fromIndex+"already:"+animatedCount);
		// Drawn once per call and shared by every item switched in this call.
		Drawable markNormal = createNormalDropDrawable();

		ArrayList<ComOverlayItem> list = this.getAllItem();
		// Handles only sorted entries animatedCount through fromIndex-1. Example: with
		// animatedCount 2 and fromIndex 5, entries 2, 3 and 4 are handled, and a later call with
		// fromIndex 5 does nothing. If fromIndex is below animatedCount, the loop is skipped but
		// the counter still drops to fromIndex.
		for (int i = animatedCount; i < fromIndex; i++) {
			ArrayList<TaxiPage.NearbyTaxiDistance> dllist = null;
			// Skips positions past the item count, and skips all work when the page has no sorted
			// list.
			if (i < list.size() && (dllist = taxipage.getNearbyTaxis()) != null) {
				int sorted = dllist.get(i).index;
				DebugLog.logError("yang11", "sorted:"+sorted);
				// The sorted entry's index picks an item by its showTaxis position; indices past
				// the item count are ignored.
				if (sorted < list.size()) {
					list.get(sorted).setMarker(markNormal);
					this.updateItem(list.get(sorted));
				}
			}
		}
		APIProxy.map().refreshOverlay(this);
		// The counter becomes fromIndex even when entries were skipped.
		animatedCount = fromIndex;
	}

	/**
	 * 构造画面在bitmap上的灰色水滴
	 */
	private static Drawable createGrayDropDrawable() {
		// UNSPECIFIED measure specs give the layout its natural size before it is laid out and
		// cached as a bitmap.
		View bubbleView = APIProxy.res().getInflater()
				.inflate(R.layout.new_taxi_waittaxi_gray_drop_layout, null);
		bubbleView.setDrawingCacheEnabled(true);

		bubbleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// 大小位置
		bubbleView.layout(0, 0, bubbleView.getMeasuredWidth(), bubbleView.getMeasuredHeight());
		bubbleView.buildDrawingCache();
		Bitmap bitmap = bubbleView.getDrawingCache();
		BitmapDrawable bmpDrawable = new BitmapDrawable(bitmap);
		// Stored statically because the constructor must pass this drawable to super before any
		// instance field can be set.
		grayMarker = bmpDrawable;
		return bmpDrawable;
	}

	private Drawable createNormalDropDrawable() {
		View bubbleView = APIProxy.res().getInflater()
				.inflate(R.layout.new_taxi_waittaxi_normal_drop_layout, null);
		bubbleView.setDrawingCacheEnabled(true);

		bubbleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// 大小位置
		bubbleView.layout(0, 0, bubbleView.getMeasuredWidth(), bubbleView.getMeasuredHeight());
		bubbleView.buildDrawingCache();
		Bitmap bitmap = bubbleView.getDrawingCache();
		BitmapDrawable bmpDrawable = new BitmapDrawable(bitmap);

		return bmpDrawable;
	}

}
