/*
 * Shows one map marker at the user's position as a bubble whose picture is a layout view drawn
 * into a bitmap. The singleton constructor places the single overlay item at the user's stored
 * coordinates. updateInfo then moves that item to each RealtimeTaxiInfo position and swaps in a
 * freshly drawn bubble whose text reflects arrival, distance and remaining time. show and hide add
 * or remove the overlay through the map proxy. Tapping the bubble pans the map to the current taxi
 * and sets a flag that makes each later update pan again until clearTabClicked resets it.
 */
package com.baidu.newtaxicomponent.mapcontrol.overlay;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.components.api.extra.map.ComOverlay;
import com.baidu.components.api.extra.map.ComOverlayItem;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapController;
import com.baidu.newtaxicomponent.models.RealtimeTaxiInfo;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.basestruct.Point;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.OverlayItem;
import com.baidu.platform.comjni.tools.AppTools;
import com.baidu.taxicomponent.R;

/**
 * 我的位置气泡。画法是从Xml布局中画bubble再画到bitmap上然后给到platfrom
 */
public class MyPositionBubbleOverlay extends ComOverlay {

	public static final String TAG = MyPositionBubbleOverlay.class.getSimpleName();

	/**
	 * The holder class delays building the instance until getInstance first runs, and JVM class
	 * initialization makes that creation happen once, even across threads.
	 */
	private static class SingletonHolder {
		static final MyPositionBubbleOverlay INSTANCE = new MyPositionBubbleOverlay();
	}

	public static MyPositionBubbleOverlay getInstance() {
		return SingletonHolder.INSTANCE;

	}

	/**
	 * Inflated once in the constructor and redrawn on every buildBubble call, so edits to
	 * bubbleText land in this same view.
	 */
	private View bubbleView;
	private ComOverlayItem overlayItem;
	private TextView bubbleText;
	/**
	 * The last non-null info passed to updateInfo; it is null until the first update, and a tap
	 * pans to it.
	 */
	private RealtimeTaxiInfo currentInfo;
	/**
	 * Position of the previous update in (lng, lat) order, kept for the distance call in
	 * updateInfo.
	 */
	private Point lastPoint = null;
	/**
	 * Set by a tap and cleared only by clearTabClicked; while it is set, each updateInfo follows
	 * the taxi.
	 */
	private boolean tabClicked = false;
	private MapGLSurfaceView mapView = null;

	private MyPositionBubbleOverlay() {

		// The super constructor needs a default marker before any info exists, so a static helper
		// draws the bubble layout in its empty state.
		super(createBubbleDrawable(), MapViewFactory.getInstance().getMapView());
		mapView = MapViewFactory.getInstance().getMapView();
		double baiduMocLat = TaxiUserInfo.getInstance().getMocLat();
		double baiduMocLng = TaxiUserInfo.getInstance().getMocLng();
		// GeoPoint takes latitude first, and the int cast drops any fractional part of the stored
		// coordinates.
		GeoPoint pointMyPosition = new GeoPoint((int) baiduMocLat, (int) baiduMocLng);

		// The one item this overlay holds; updateInfo changes and re-submits it instead of adding
		// new items.
		overlayItem = new ComOverlayItem(pointMyPosition, "", "");
		overlayItem.setCoordType(OverlayItem.CoordType.CoordType_BD09);
		this.addItem(overlayItem);

		bubbleView = APIProxy.res().getInflater().inflate(R.layout.new_taxi_bubbleview, null);
		bubbleText = (TextView) bubbleView.findViewById(R.id.taxi_bubble_textview);

		setOnTabListener(new OnTabListener() {
			@Override
			public void onTab(int index, ComOverlayItem item, String token) {
				// A tap before any update passes a null currentInfo here.
				TaxiMapController.getInstance().moveToTaxi(currentInfo);
				tabClicked = true;
			}
		});

	}

	/**
	 * 创建气泡的Drawable
	 */
	private static Drawable createBubbleDrawable() {

		// Inflated with no parent, so the view must be measured and laid out by hand before it can
		// be drawn.
		View view = APIProxy.res().getInflater().inflate(R.layout.new_taxi_bubbleview, null);

		view.setDrawingCacheEnabled(true);
		// UNSPECIFIED specs with size 0 let the view take its natural content size; layout then
		// pins it at the origin so buildDrawingCache has a size to draw.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// 大小位置
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		DebugLog.logError("hcy", "bitmap.getWidth() = " + bitmap.getWidth());
		DebugLog.logError("hcy", "bitmap.getHeight() = " + bitmap.getHeight());
		BitmapDrawable bmpDrawable = new BitmapDrawable(bitmap);

		return bmpDrawable;
	}

	/**
	 * 显示我的位置picker
	 */
	public void show() {
		// Removing first keeps the overlay from being added twice when show is called while it is
		// already on the map.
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
	 * 更新组件里的数据
	 */
	public void updateInfo(RealtimeTaxiInfo info) {
		// A null input leaves the marker, the stored info and the tap-follow state unchanged.
		if (info == null) {
			return;
		}
		double baiduMocLng = info.getLng();
		double baiduMocLat = info.getLat();

		GeoPoint pointMyPosition = new GeoPoint((int) baiduMocLat, (int) baiduMocLng);
		// Built before the item is changed, so the text in bubbleView matches this info.
		Drawable markMyPosition = buildBubble(info);

		// Point takes longitude first, the reverse of GeoPoint above.
		Point mocPt = new Point((int) baiduMocLng, (int) baiduMocLat);
		if (lastPoint != null && mocPt != null) {
			AppTools.getDistanceByMc(mocPt, lastPoint);
		}

		overlayItem.setCoordType(OverlayItem.CoordType.CoordType_BD09);
		overlayItem.setMarker(markMyPosition);
		overlayItem.setGeoPoint(pointMyPosition);
		// Changes to the item appear only after both updateItem and refreshOverlay run.
		this.updateItem(overlayItem);
		APIProxy.map().refreshOverlay(this);

		currentInfo = info;
		lastPoint = mocPt;
		// Pans after currentInfo is updated, so the camera follows the newest position.
		if (tabClicked) {
			TaxiMapController.getInstance().moveToTaxi(info);
		}
	}

	public void clearTabClicked() {
		tabClicked = false;
	}

	/**
	 * 构造显示带对应文字（包括距离、时间）的气泡。使用画到bitmap的方法
	 */
	private Drawable buildBubble(RealtimeTaxiInfo info) {
		StringBuilder sGap = new StringBuilder();
		// The text is chosen in order. If the taxi has arrived, or the distance or rest time is
		// exactly "0", the bubble shows the arriving message. Otherwise a null distance or rest
		// time shows a calculating message. Otherwise both values are passed as format arguments
		// to the taxi_dist_and_time string, and the result is parsed as HTML.
		if (info.isArrived()) {
			sGap.append("司机即将到达，请稍候");
			bubbleText.setText(sGap);
		} else {
			if ("0".equals(info.getDistance()) || "0".equals(info.getRestTime())) {
				sGap.append("司机即将到达，请稍候");
				bubbleText.setText(sGap);
			} else if (info.getDistance() == null || info.getRestTime() == null) {
				sGap.append("计算中...");
				bubbleText.setText(sGap);
			} else {
				String strDistAndTime = String.format(APIProxy.res().getString(R.string.taxi_dist_and_time),info.getDistance(),info.getRestTime());
				bubbleText.setText(Html.fromHtml(strDistAndTime));
			}
		}
		// Repeats the measure, layout and cache steps on every call because the new text can
		// change the bubble's size.
		bubbleView.setDrawingCacheEnabled(true);
		bubbleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// 大小位置
		bubbleView.layout(0, 0, bubbleView.getMeasuredWidth(), bubbleView.getMeasuredHeight());
		bubbleView.buildDrawingCache();
		Bitmap bitmap = bubbleView.getDrawingCache();
		// getDrawingCache can return null, for example when the measured size is zero; the result
		// is only logged, and a BitmapDrawable is still built from it.
		if (bitmap != null) {
			DebugLog.logInfo(TAG, "success");
		} else {
			DebugLog.logError(TAG, "failure");
		}
		if (bitmap != null) {
			DebugLog.logError("hcy", "bitmap.getWidth() = " + bitmap.getWidth());
			DebugLog.logError("hcy", "bitmap.getHeight() = " + bitmap.getHeight());
		}

		BitmapDrawable bmpDrawable = new BitmapDrawable(bitmap);
		return bmpDrawable;
	}
}
