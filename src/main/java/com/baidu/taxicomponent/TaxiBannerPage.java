/*
 * Shows the activity banner in a web view. onCreateView inflates and keeps the root view.
 * onViewCreated turns on JavaScript, loads the banner URL from UserInfo's activity info with the
 * os and cuid query appended, and makes the back icon navigate back.
 */
package com.baidu.taxicomponent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.baidu.taxicomponent.model.ActivityInfo;

/**
 * banner页面，在webview中加载banner地址，地址后附加os和cuid参数
 *
 */
public class TaxiBannerPage extends TaxiBasePage {
	public static final String TAG = "BannerPage";
	private View bannerView;
	/**
	 * Built once when the class is initialised, so the cuid is read a single time and shared by
	 * every page instance.
	 */
	private static final String cuidQuery = "?os=android" + "&cuid=" + APIProxy.common().getCuid();// cuid参数
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		bannerView = APIProxy.res().inflate(R.layout.taxi_banner_page, null);
		return bannerView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		WebView bannerWebView = (WebView) bannerView
				.findViewById(R.id.taxi_banner_webview);
		bannerWebView.getSettings().setJavaScriptEnabled(true);
		ActivityInfo activityInfo = UserInfo.getInstance().getActivityInfo();
		// Without activity info the web view stays empty, but the back icon below is still wired.
		if (activityInfo != null) {
			String bannerUrl = activityInfo.getBannerUrl();
			bannerUrl = bannerUrl + cuidQuery;
			bannerWebView.loadUrl(bannerUrl);
		}
		ImageView backImageView = (ImageView) bannerView
				.findViewById(R.id.taxi_bannerpage_back_imageview);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				APIProxy.navi().navigateBack();
			}

		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the destroyed view tree; onViewCreated looks views up again after the next
		// onCreateView.
		bannerView = null;
	}
}
