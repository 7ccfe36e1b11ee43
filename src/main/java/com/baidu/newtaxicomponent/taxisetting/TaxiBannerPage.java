/*
 * Shows one promotional banner inside a WebView. onCreateView inflates the layout and keeps the
 * fragment arguments. onViewCreated configures the WebView and reads a position from those
 * arguments. It then picks that entry from the banner list held by the shared TaxiUserInfo
 * singleton, appends fixed device and app query parameters to its URL and loads the result. The
 * back image returns through the navigation proxy.
 */
package com.baidu.newtaxicomponent.taxisetting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.models.ActivityInfo;
import com.baidu.newtaxicomponent.network.RequestFactory;
import com.baidu.taxicomponent.R;

public class TaxiBannerPage extends TaxiBasePage {
	/**
	 * Built once when the class is loaded, so these values stay fixed for the life of the process.
	 * It starts with "?" and is appended as it is to the chosen banner URL.
	 */
	private static final String queryParams = 
			"?os=" + RequestFactory.getOs() + "&channel=" + RequestFactory.getChannel() +
			"&resid=" + RequestFactory.getResId() + "&sv=" + RequestFactory.getAppVersion() +
			"&da_src=dache_activity&cuid=" + APIProxy.sys().getCuid();
	
	private View rootView;
	/**
	 * Set in onCreateView and read in onViewCreated, which the fragment lifecycle always calls
	 * afterwards.
	 */
	private Bundle arguments;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = APIProxy.res().inflate(R.layout.new_taxi_banner_page, null);
		arguments = getArguments();
		return rootView;
	}

	@Override
	@SuppressLint("NewApi")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		WebView webview = (WebView) rootView.findViewById(R.id.taxi_banner_webview);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);// enable js support
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);// don't use the cache
		settings.setAllowFileAccess(true);// enable file access
		settings.setAppCacheEnabled(true);// enable cache
		webview.getSettings().setDomStorageEnabled(true);
		Context context = webview.getContext();
		getActivity();
		// Mode 0 is a private app directory named "database"; its path becomes the WebView
		// database location.
		String appCachePath = context.getDir("database", 0).getPath();
		webview.getSettings().setDatabasePath(appCachePath);
		// removeJavascriptInterface exists only from API 11, so the named bridge is removed only
		// on those versions.
		if (Build.VERSION.SDK_INT >= 11) {
			webview.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		// Nothing is loaded when the shared user info holds no activity info.
		ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
		if (activityInfo != null) {
			String bannerUrl = "";
			// A missing "key_position" argument gives index 0. For example, a list of 3 banners
			// accepts indexes 0 to 2, and an index of 3 skips the lookup.
			if (activityInfo.getShowBanners() != null && arguments != null) {
				int index = arguments.getInt("key_position", 0);
				if (index < activityInfo.getShowBanners().size() && 
						activityInfo.getShowBanners().get(index) != null) {
					bannerUrl = activityInfo.getShowBanners().get(index).getActivityUrl();
				}
			}
			bannerUrl += queryParams;
			webview.loadUrl(bannerUrl);
		}
        ImageView backImageView = (ImageView)rootView.findViewById(R.id.taxi_bannerpage_back_imageview);
        backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				APIProxy.navi().goBack();
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the reference so the detached layout can be reclaimed while the fragment object
		// lives on.
		rootView = null;
	}
}
