/*
 * Settings page that shows the saved phone number and leads to the number change, strategy,
 * declaration and banner pages. Once the view is laid out, initViews wires every view, fills in
 * the number from shared preferences and hides service rows that are not offered. loadBanner then
 * shows the ad image, taking it from the file cache or downloading it through ImageCache and
 * bannerCallback. showBanner scales the image to the banner view's width.
 */
package com.baidu.taxicomponent;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapframework.app.fpstack.TargetActivity;
import com.baidu.taxicomponent.callback.DataCallback;
import com.baidu.taxicomponent.image.ImageCache;
import com.baidu.taxicomponent.model.ActivityInfo;
import com.baidu.taxicomponent.state.util.FileUtil;
import com.baidu.taxicomponent.state.util.Md5Utils;
import com.baidu.taxicomponent.storage.SdCardUtil;

import java.util.ArrayList;

/**
 * 设置页面，显示保存的手机号，可跳转修改手机号、叫车攻略、条款与声明及活动banner
 *
 */
@TargetActivity(name = "com.baidu.baidumaps.MapsActivity")
public class TaxiPhoneNumSettingPage extends TaxiBasePage {
	private View settingView;

	private Button modifyButton = null;
	private ImageView backImageView = null;
	private EditText phoneNumEdit = null;
	private ImageView placeholderImageView = null;
	private TextView placeholderTextView = null;

	private RelativeLayout strategyItem = null;
	private LinearLayout didiLayout = null;
	private LinearLayout dahuangfengLayout = null;
	private LinearLayout kuaidiLayout = null;
	private RelativeLayout declarationItem = null;
	private ImageView bannerImageView = null;
	/**
	 * Keys looked up in UserInfo's service list; each one controls one service row.
	 */
	private static final String DIDI_SERVICE = "didi";
	private static final String DAHUANGFENG_SERVICE = "dahuangfeng";
	private static final String KUAIDI_SERVICE = "kuaidi";

	/**
	 * Receives the downloaded ad image. Drawing is skipped once the page has no activity, and any
	 * exception from showBanner is printed rather than thrown. Download errors leave the banner as
	 * it is.
	 */
	private DataCallback<ImageCache.ImageInfo> bannerCallback = new DataCallback<ImageCache.ImageInfo>() {

		@Override
		public void onSuccess(ImageCache.ImageInfo imageInfo) {
			if (getActivity() != null) {
				String path = imageInfo.path;
				try {
					showBanner(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onError(int errCode) {

		}

	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		settingView = APIProxy.res().inflate(R.layout.taxi_phonenum_setting, null);
		return settingView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Posted so it runs after layout, because showBanner sizes the image from
        // bannerImageView.getWidth(), which is zero before that. initViews must run first because
        // loadBanner uses the views it finds.
        view.post(new Runnable() {

            @Override
            public void run() {
                initViews();
                loadBanner();
            }
        });
	}

	// 加载banner，如果下载成功了显示在imageview上
	private void loadBanner() {
		// Every early return hides the banner. An SD card that is unavailable or full also shows a
		// toast.
		ActivityInfo activityInfo = UserInfo.getInstance().getActivityInfo();
		if (activityInfo == null) {
			bannerImageView.setVisibility(View.GONE);
			return;
		} else {

			// 获取设置页面活动展示图的url
			String setttingAdUrl = activityInfo.getSettingAdUrl();
			if (setttingAdUrl == null) {
				bannerImageView.setVisibility(View.GONE);
				return;
			} else if (!SdCardUtil.isAvailable()) {
				// sd卡不可用
				APIProxy.res().showToast(R.string.taxi_no_sdcard);
				bannerImageView.setVisibility(View.GONE);
				return;
			} else if (SdCardUtil.isFull()) {
				// sd卡空间已满
				bannerImageView.setVisibility(View.GONE);
				APIProxy.res().showToast(R.string.taxi_sdcard_full);
				return;
			}
			// The cache path comes from the MD5 of the URL, so the same URL always maps to the
			// same file and a cached copy is shown without downloading.
			String adUrlMd5 = Md5Utils.md5(setttingAdUrl);
			String filePath = ImageCache.getCachePath(adUrlMd5);
			if (FileUtil.exists(filePath)) {
				// 如果图片存在
				showBanner(filePath);
			} else {
				// Asynchronous; bannerCallback shows the image later using the path it reports.
				ImageCache.loadImage(setttingAdUrl,
						bannerCallback);
			}

		}
	}

	private void showBanner(String filePath) {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(filePath);
			// A file that cannot be decoded yields null and leaves the banner unchanged; only an
			// exception hides it.
			if (bitmap == null) {
				return;
			}
		} catch (Exception e) {
			bannerImageView.setVisibility(View.GONE);
			e.printStackTrace();
			return;
		}

		RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) bannerImageView.getLayoutParams();
		if (para == null) {
			para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		bannerImageView.setVisibility(View.VISIBLE);
		// 计算适配屏幕后的图片宽高
		float scren_ScalW = bannerImageView.getWidth();
		float img_width = bitmap.getWidth();
		float img_height = bitmap.getHeight();
		// Keeps the aspect ratio at the view's width: a 1080 px view and a 540 x 200 image give
		// scale 2.0 and a height of 400 px.
		float scaleW = scren_ScalW / img_width;
		float screen_height = scaleW * img_height;
		para.width = (int) scren_ScalW;
		para.height = (int) screen_height;
		bannerImageView.setLayoutParams(para);
		bannerImageView.setImageBitmap(bitmap);
	}

	private void initViews() {
		modifyButton = (Button) settingView
				.findViewById(R.id.taxi_setting_modify_button);
		modifyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the number currently in the edit field, plus a from_tag naming this page,
				// to the confirm page.
				Bundle bundle = new Bundle();
				bundle.putString("phonenum", phoneNumEdit.getText().toString());
				bundle.putString("from_tag", "TaxiPhoneNumSettingPage");
				APIProxy.navi().navigateTo(TaxiConfirmPhoneNumPage.class, bundle);
			}
		});

		initPhoneNum();

		backImageView = (ImageView) settingView
				.findViewById(R.id.taxi_setting_back_imageview);
		backImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				APIProxy.navi().navigateBack();
			}
		});
		strategyItem = (RelativeLayout) settingView
				.findViewById(R.id.taxi_setting_strategy);
		// 修改背景
		strategyItem
				.setBackgroundResource(R.drawable.taxi_round_corner_item_top);
		// The two items get top and bottom round-corner backgrounds, and setItemTitle fills in
		// each item's title view.
		setItemTitle(strategyItem, "叫车攻略");
		strategyItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openStrategy();
			}

		});

		declarationItem = (RelativeLayout) settingView
				.findViewById(R.id.taxi_setting_declaration);

		declarationItem
				.setBackgroundResource(R.drawable.taxi_round_corner_item_bottom);
		setItemTitle(declarationItem, "条款与声明");
		declarationItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openDeclaration();
			}
		});

		didiLayout = (LinearLayout) settingView
				.findViewById(R.id.taxi_service_didi_linearlayout);
		dahuangfengLayout = (LinearLayout) settingView
				.findViewById(R.id.taxi_service_dahuangfeng_linearlayout);
		kuaidiLayout = (LinearLayout) settingView
				.findViewById(R.id.taxi_service_kuaidi_linearlayout);
		updateServiceVisibility();

		bannerImageView = (ImageView) settingView
				.findViewById(R.id.taxi_setting_banner_imageview);
		bannerImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Logs the click, then opens TaxiBannerPage with no bundle because that page reads
				// the banner URL from UserInfo itself.
				APIProxy.common().addLog("MCTaxiSettingPG.taxi_banner_clk");
				APIProxy.navi().navigateTo(TaxiBannerPage.class, null);
			}
		});
	}

	private void initPhoneNum() {
		phoneNumEdit = (EditText) settingView
				.findViewById(R.id.taxi_setting_phone_num_edittext);
		// Reads the private preferences file taxi_phonenum; when no number is saved, the field is
		// left empty.
		SharedPreferences sPreferences = getActivity()
				.getSharedPreferences("taxi_phonenum",
						getActivity().MODE_PRIVATE);
		String phoneNum = sPreferences.getString("phonenum", "");
		phoneNumEdit.setText(phoneNum);

	}

	private void updateServiceVisibility() {
		// If the user info, its service info or the service list is missing, all three rows are
		// hidden. Otherwise only rows whose key is absent are hidden, and the rest keep their
		// layout visibility; for example, a list holding one key leaves one row.
		if (UserInfo.getInstance() == null
				|| UserInfo.getInstance().getServiceInfo() == null
				|| UserInfo.getInstance().getServiceInfo().getServiceList() == null) {
			dahuangfengLayout.setVisibility(View.GONE);
			didiLayout.setVisibility(View.GONE);
			kuaidiLayout.setVisibility(View.GONE);
			return;
		}

		ArrayList<String> services = UserInfo.getInstance().getServiceInfo().getServiceList();
		if (!(services.contains(DIDI_SERVICE))) {
			didiLayout.setVisibility(View.GONE);
		}
		if (!(services.contains(DAHUANGFENG_SERVICE))) {
			dahuangfengLayout.setVisibility(View.GONE);
		}
		if (!(services.contains(KUAIDI_SERVICE))) {
			kuaidiLayout.setVisibility(View.GONE);
		}
	}

	private void openDeclaration() {
		APIProxy.navi().navigateTo(TaxiDeclarationPage.class, null);
	}

	private void openStrategy() {
		APIProxy.navi().navigateTo(TaxiStrategyPage.class, null);
	}

	/**
	 * Each item has its own title view with id user_center_title, so the lookup is made inside the
	 * given item.
	 */
	private void setItemTitle(RelativeLayout relativeLayout, String fuctionName) {
		TextView fuctionNameTextView = (TextView) relativeLayout
				.findViewById(R.id.user_center_title);
		fuctionNameTextView.setText(fuctionName);
	}

	/**
	 * @return 页面类型
	 */
	@Override
	public int getPageType() {
		return 1;
	}

	@Override
	public boolean isTitleVisible() {
		return true;
	}

}
