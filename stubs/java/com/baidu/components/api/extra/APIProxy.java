// Stand-in for the host map app: the services it gives components.
package com.baidu.components.api.extra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.baidumaps.MapsActivity;
import com.baidu.components.api.extra.map.ComOverlay;
import com.baidu.components.api.extra.utils.IBaseComConsts;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.api.ICallBack;
import com.baidu.mapframework.api.NewSearchCallback;
import com.baidu.mapframework.api.SearchResponce;
import com.baidu.mapframework.common.mapview.MapViewConfig;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.platform.comapi.basestruct.MapBound;
import com.baidu.platform.comapi.map.ItemizedOverlay;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.MapStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class APIProxy {
    private static final ResApi RES = new ResApi();
    private static final NaviApi NAVI = new NaviApi();
    private static final MapApi MAP = new MapApi();
    private static final SettingsApi SETTINGS = new SettingsApi();
    private static final SearchApi SEARCH = new SearchApi();

    public static ResApi res() {
        return RES;
    }

    public static NaviApi navi() {
        return NAVI;
    }

    public static MapApi map() {
        return MAP;
    }

    public static ComAPIManager.SystemAPI sys() {
        return ComAPIManager.getComAPIManager().getSystemAPI();
    }

    public static SettingsApi settings() {
        return SETTINGS;
    }

    public static SearchApi newSearch() {
        return SEARCH;
    }

    public static SearchApi search() {
        return SEARCH;
    }

    /** Resources, layouts and toasts, through the host activity. */
    public static class ResApi {
        public Activity getBaseActivity() {
            return MapsActivity.getCurrent();
        }

        public LayoutInflater getInflater() {
            return getBaseActivity().getLayoutInflater();
        }

        public Resources getResources() {
            return getBaseActivity().getResources();
        }

        public String getString(int resId) {
            return getResources().getString(resId);
        }

        public View inflate(int layoutId) {
            return inflate(layoutId, null);
        }

        public View inflate(int layoutId, ViewGroup root) {
            return getInflater().inflate(layoutId, root);
        }

        public View inflate(int layoutId, ViewGroup root, boolean attach) {
            return getInflater().inflate(layoutId, root, attach);
        }

        public void toast(final String text) {
            final Activity a = getBaseActivity();
            a.runOnUiThread(() -> Toast.makeText(a, text, Toast.LENGTH_SHORT).show());
        }

        public void toast(int resId) {
            toast(getString(resId));
        }
    }

    /** The page stack of the host activity. */
    public static class NaviApi {
        public void navigateTo(Class<?> page, Bundle args) {
            navigateTo(page, args, false);
        }

        /** With reuse, a page of that class already in the stack is returned to instead of a new one. */
        public void navigateTo(Class<?> page, Bundle args, boolean reuse) {
            MapsActivity.getCurrent().navigateTo(page.getName(), args, reuse);
        }

        public void navigateTo(String pageClassName, Bundle args) {
            MapsActivity.getCurrent().navigateTo(pageClassName, args, false);
        }

        public void goBack() {
            goBack(null);
        }

        public void goBack(Bundle backwardArgs) {
            MapsActivity.getCurrent().goBack(backwardArgs);
        }
    }

    /** The map: status, level, modes and overlays of the host's one map view. */
    public static class MapApi {
        private MapViewConfig.PositionStatus positionStatus = MapViewConfig.PositionStatus.NORMAL;

        private static MapGLSurfaceView view() {
            return MapViewFactory.getInstance().getMapView();
        }

        public MapStatus getMapStatus() {
            return view().getController().getMapStatus();
        }

        public void animateTo(MapStatus status, int durationMs) {
            view().animateTo(status, durationMs);
        }

        /** The highest level (3 to 21) at which the bound fits in the map view. */
        public float getZoomToBound(MapBound bound) {
            MapGLSurfaceView v = view();
            DisplayMetrics dm = v.getResources().getDisplayMetrics();
            int w = v.getWidth() > 0 ? v.getWidth() : dm.widthPixels;
            int h = v.getHeight() > 0 ? v.getHeight() : dm.heightPixels;
            double mpp = Math.max((bound.rightTopPt.x - bound.leftBottomPt.x) / (double) w,
                    (bound.rightTopPt.y - bound.leftBottomPt.y) / (double) h);
            return (float) Math.max(3, Math.min(21, 18 - Math.log(mpp) / Math.log(2)));
        }

        public void setMapLevel(int level) {
            MapStatus st = getMapStatus();
            st.level = level;
            animateTo(st, 0);
        }

        public ItemizedOverlay createItemizedOverlay(Drawable marker) {
            return new ItemizedOverlay(marker, view());
        }

        public ComOverlay createComOverlay(Drawable marker) {
            return new ComOverlay(marker, view());
        }

        public void addOverlay(ItemizedOverlay overlay) {
            if (!view().getOverlays().contains(overlay)) {
                view().getOverlays().add(overlay);
            }
        }

        public void removeOverlay(ItemizedOverlay overlay) {
            view().getOverlays().remove(overlay);
        }

        /** Items are kept by reference: nothing to redraw in the plain view. */
        public void refreshOverlay(ItemizedOverlay overlay) {
        }

        public MapViewConfig.MapMode getMapMode() {
            return MapViewConfig.getInstance().getMapMode();
        }

        public void setMapMode(MapViewConfig.MapMode mode) {
            MapViewConfig.getInstance().setMapMode(mode);
        }

        public MapViewConfig.PositionStatus getMapPositionStatus() {
            return positionStatus;
        }

        public void setMapPositionStatus(MapViewConfig.PositionStatus status) {
            positionStatus = status;
        }
    }

    /** The located city and the launcher shortcut. */
    public static class SettingsApi {
        /** The city of the place nearest the current location; 0 without a fix. */
        public int getLocationCityId() {
            LocationManager.LocData l = LocationManager.getInstance().getCurLocation(null);
            return !LocationManager.getInstance().isLocationValid() ? 0 : Places.byDistance(l.longitude, l.latitude).get(0).optInt("city_id");
        }

        public void addShortcut(String id, String label, int iconResId) {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("bdapp://map/component?comName=" + id
                    + "&param={\"from\":\"" + id + "_shortcut_openapi\"}"));
            IBaseComConsts.APP_CONTEXT.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                    .putExtra(Intent.EXTRA_SHORTCUT_NAME, label).putExtra(Intent.EXTRA_SHORTCUT_INTENT, open));
        }
    }

    /** Suggestions and reverse geocoding over the place list; answers come later on the main thread. */
    public static class SearchApi {
        public void getSuggestion(String keyword, String type, final NewSearchCallback callback) {
            final SearchResponce r = new SearchResponce();
            r.json = Places.suggest(keyword);
            post(() -> callback.onSuccessResponce(r));
        }

        public void getSuggestion(String keyword, String type, final ICallBack callback) {
            final String json = Places.suggest(keyword);
            post(() -> callback.onComplete(json, null));
        }

        /** x and y are Mercator metres. */
        public void reverseGeoCode(int x, int y, final NewSearchCallback callback) {
            final SearchResponce r = new SearchResponce();
            r.json = Places.reverse(x, y);
            post(() -> callback.onSuccessResponce(r));
        }

        private static void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** The place list of stubs/data/places.json (BD09LL degrees). */
    static class Places {
        private static List<JSONObject> places;

        static synchronized List<JSONObject> all() {
            if (places == null) {
                try {
                    JSONArray a = new JSONArray(new String(Files.readAllBytes(new File("stubs/data/places.json").toPath()),
                            StandardCharsets.UTF_8));
                    places = new ArrayList<>();
                    for (int i = 0; i < a.length(); i++) {
                        places.add(a.getJSONObject(i));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return places;
        }

        /** Places sorted by distance from Mercator (x, y). */
        static List<JSONObject> byDistance(double x, double y) {
            List<JSONObject> list = new ArrayList<>(all());
            list.sort(Comparator.comparingDouble(p -> {
                LocationManager.LocData m = LocationManager.toMercator(p.optDouble("lng"), p.optDouble("lat"));
                return Math.hypot(m.longitude - x, m.latitude - y);
            }));
            return list;
        }

        static String suggest(String keyword) {
            JSONArray names = new JSONArray();
            JSONArray subtitles = new JSONArray();
            for (JSONObject p : all()) {
                if (p.optString("name").contains(keyword) || p.optString("addr").contains(keyword)) {
                    names.put(p.optString("name"));
                    subtitles.put(p.optString("addr"));
                }
            }
            try {
                return new JSONObject().put("poiname", names).put("subtitle", subtitles).put("keyword", keyword).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        static String reverse(double x, double y) {
            List<JSONObject> sorted = byDistance(x, y);
            JSONObject near = sorted.get(0);
            JSONArray pois = new JSONArray();
            try {
                for (JSONObject p : sorted) {
                    pois.put(new JSONObject().put("name", p.optString("name")).put("addr", p.optString("addr")));
                }
                JSONObject detail = new JSONObject().put("city", near.optString("city"))
                        .put("district", near.optString("district")).put("street", near.optString("street"))
                        .put("street_number", near.optString("street_number"));
                return new JSONObject().put("addr_detail", detail).put("surround_poi", pois).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
