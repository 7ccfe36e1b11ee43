/*
 * Builds the taxi settings screen: a list of menu rows for order history, common addresses, terms,
 * points rules, points exchange and the user's phone, plus an add-to-home-screen row, an optional
 * invite row and an optional top banner. onViewCreated calls initViews to look up each row and
 * attach its click handler, then posts refreshBanner so the banner is sized after layout. The
 * banner image is read from a cached file named by the MD5 of its URL, or downloaded with
 * bannerCallback handling the result. The points-exchange and phone rows branch on whether a login
 * ticket (BDUSS) exists and whether a phone number is saved locally. loadUserPhone and onResume
 * share the needLoginRefresh flag, so that coming back from phone binding reloads the shown
 * number.
 */
package com.baidu.taxicomponent.taxisetting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.mapframework.component.ComConstant;
import com.baidu.mapframework.component.comcore.exception.ComException;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.mapframework.component.comcore.message.ComResponse;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.image.ImageLoader;
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.model.ActivityInfo;
import com.baidu.taxicomponent.state.util.FileUtils;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.util.FavoritesHelper;
import com.baidu.taxicomponent.util.SdCardUtils;
import com.baidu.taxicomponent.util.TaxiLog;

import java.net.URISyntaxException;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiSettingPage extends TaxiBasePage {

    /**
     * Set in onCreateView; initViews finds every row through it, so initViews must run after
     * onCreateView.
     */
    private View rootView;
    private RelativeLayout awardExchangeLayout = null;
    private RelativeLayout commonUseLayout;
    private RelativeLayout orderCenterLayout;
    private RelativeLayout myPhoneLayout = null;
    private RelativeLayout addShortcutLayout = null;
    private RelativeLayout customActivityLayout = null;
    private ImageView backImageView = null;
    private TextView phoneTextView;
    private ImageView bannerImageView;
    private RelativeLayout awardRuleLayout = null;
    private RelativeLayout declarationLayout = null;
    private View bannerProgressBar;
    /**
     * Set just before bindPhone starts; onResume clears it and calls loadUserPhone(0), so the
     * phone row shows a number bound on another page.
     */
    private boolean needLoginRefresh = false;
    /**
     * When true, the next onResume clears it and opens the exchange page.
     */
    private boolean needAwardExchange = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.taxi_setting_page, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();

        // Hides the banner at once when there is no ad URL, so an empty image area doesn't show
        // before the posted refreshBanner runs.
        ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
        // 没有活动banner地址时隐藏banner
        if (activityInfo == null || activityInfo.getSettingAdUrl() == null
                || activityInfo.getSettingAdUrl().length() == 0) {
            bannerImageView.setVisibility(View.GONE);
            hideBannerProgress();
        }

        // 在视图布局完成后再加载banner
        view.post(new Runnable() {

            @Override
            public void run() {
                // Posting defers this until after the first layout pass, so loadBanner reads the
                // measured width of bannerImageView rather than 0.
                refreshBanner();
            }

        });
    }

    /**
     * 刷新顶部的banner图片
     */
    private void refreshBanner() {
        // Progress is hidden first; only the download branch shows it again, and bannerCallback
        // hides it when the download ends.
        hideBannerProgress();

        ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
        if (activityInfo == null) {
            // With no activity info the banner stays hidden; an empty URL below is handled the
            // same way.
            bannerImageView.setVisibility(View.GONE);
        } else {
            String setttingAdUrl = activityInfo.getSettingAdUrl();
            if (setttingAdUrl == null || setttingAdUrl.length() == 0) {
                bannerImageView.setVisibility(View.GONE);
            } else {
                // The banner is hidden only when storage is both mounted and full; an unmounted
                // card falls through to the cache lookup or download.
                if (SdCardUtils.isSdCardMounted() && SdCardUtils.isSdCardFull()) {// sd card空间满，不再下载图片
                    bannerImageView.setVisibility(View.GONE);
                    APIProxy.res().toast(R.string.taxi_sdcard_full);
                } else {
                    // The cache file is named from the MD5 hex of the URL, so the same URL always
                    // maps to the same file and a changed URL leads to a new download.
                    String urlMd5 = TaxiHelper.md5Hex(setttingAdUrl);
                    String filePath = ImageLoader.buildFilePath(urlMd5);

                    if (FileUtils.exists(filePath)) {
                        loadBanner(filePath);
                    } else {
                        showBannerProgress();
                        // The download result comes back through bannerCallback, which hides the
                        // progress and loads the saved file.
                        ImageLoader.loadImage(setttingAdUrl, bannerCallback);
                    }
                }
            }
        }
    }

    private void hideBannerProgress() {
        // The null check covers a layout without the progress view, where findViewById returns
        // null.
        if (bannerProgressBar != null) {
            bannerProgressBar.setVisibility(View.GONE);
        }
    }

    private void showBannerProgress() {
        if (bannerProgressBar != null) {
            bannerProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes the file and resizes the banner to the view's current width, keeping the image's
     * aspect ratio, so it is only useful after layout.
     */
    private void loadBanner(String filePath) {

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
            // A null decode returns without touching visibility, so the banner keeps whatever
            // state it had. Only running out of memory hides it.
            if (bitmap == null) {
                return;
            }
        } catch (OutOfMemoryError e) {
            bannerImageView.setVisibility(View.GONE);
            e.printStackTrace();
            return;
        }


        // banner宽度为控件宽度，高度根据图片比例缩放
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerImageView.getLayoutParams();
        // Falls back to new params when the view has none; both sizes are overwritten below.
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        bannerImageView.setVisibility(View.VISIBLE);

        // 计算缩放比例
        float width = bannerImageView.getWidth();// 控件宽度
        float imageWidth = bitmap.getWidth(); // banner图片原宽度
        float imageHeight = bitmap.getHeight(); // banner图片原高度
        // Example: a 1080-pixel-wide view and a 720x240 image give ratio 1.5 and height 360, so
        // the banner fills the width without distortion. If the view width is still 0, the height
        // becomes 0 too.
        float ratio = width / imageWidth;
        float height = ratio * imageHeight;
        // The float-to-int casts truncate, so a computed height of 359.9 becomes 359.
        lp.width = (int) width;
        lp.height = (int) height;

        bannerImageView.setLayoutParams(lp);
        bannerImageView.setImageBitmap(bitmap);
        try {
            // Clears any background behind the image once the bitmap is set; an exception here is
            // only printed.
            bannerImageView.setBackgroundDrawable(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openUrl(String url) {
        TaxiHelper.openPromotePage(url);
    }

    /**
     * Marks the shortcut tip as shown and shows the same toast whether or not a shortcut exists;
     * the settings API is asked to create one only when none was found.
     */
    private void addShortcut(boolean hasShortcut) {
        TaxiPrefs.setAddShortcutTipShown(getActivity(), true);

        APIProxy.res().toast(R.string.taxi_already_add_shortcut_phone);

        if (!hasShortcut) {
            APIProxy.settings().addShortcut("taxi",
                    "百度打车",
                    ComConstant.RESOURCES.TAXI_SHORTCUT_RESOURCE_ID);
        }
    }

    /**
     * Builds an intent URI for the taxi component with a shortcut "from" tag and checks whether a
     * home-screen favorite with the fixed title and this intent exists. A malformed URI returns
     * false, which the caller treats as no shortcut.
     */
    private boolean openTaxiByIntent() {
        String uri = "component?comName=taxi&param={\"from\":\"taxi_shortcut_openapi\"}";

        Intent intet;
        try {
            intet = Intent
                    .getIntent("intent://map/"
                            + uri
                            + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
        return FavoritesHelper.hasFavorite(getActivity(), "百度打车", intet);

    }

    /**
     * For each row: look it up from rootView, set its title and icon through setupMenuItem, then
     * attach its click handler. The banner views are looked up last.
     */
    private void initViews() {
        customActivityLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_setting_custom_activity);
        // desc stays empty when there is no invite activity; the row is then hidden but still gets
        // an empty title.
        String desc = "";
        //最外面的是否显示和点击事件
        ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
        if (null != activityInfo && activityInfo.hasInviteAndShare()) {
            customActivityLayout.setVisibility(View.VISIBLE);

            desc = activityInfo.getInviteText();
        } else {
            customActivityLayout.setVisibility(View.GONE);
        }
        customActivityLayout.setBackgroundResource(R.drawable.taxi_round_corner_item_single);
        setupMenuItem(customActivityLayout, desc,
                R.drawable.taxi_setting_custom_activity);
        //最外面的点击事件
        customActivityLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiHelper.addControlLog("MCTaxiSettingPG.taxi_invite_friends_to_get_prize_clk");
                String url = "";
                // Activity info is read again at click time rather than reused from initViews, so
                // a later update is picked up; an empty invite URL falls back to a fixed page.
                ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
                if (null != activityInfo) {
                    url = activityInfo.getInviteUrl();
                }
                if (null == url || url.length() == 0) {
                    url = "http://www.baidu.com";
                }

                openUrl(url);
            }
        });

        backImageView = (ImageView) rootView.findViewById(R.id.taxi_setting_back_imageview);
        backImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                APIProxy.navi().goBack();
            }

        });

        orderCenterLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_setting_ordercenter);
        setupMenuItem(orderCenterLayout, "订单中心",
                R.drawable.taxi_setting_order_center);
        orderCenterLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //点击事件
                TaxiHelper.addControlLog("MCTaxiSettingPG.taxi_ordercenter_clk");

                openOrderCenter();
            }

        });

        awardExchangeLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_setting_award_exchange);
        setupMenuItem(awardExchangeLayout, "积分兑换",
                R.drawable.taxi_setting_award_exchange);
        awardExchangeLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                TaxiHelper.addControlLog("MCTaxiSettingPG.taxi_integral_clk");
                // With no login ticket but a saved phone number, the user goes through SMS login
                // first; with a ticket, or with no saved phone, the exchange page opens directly.
                String phone = TaxiPrefs.getPhoneNum(getActivity());
                String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
                if (TextUtils.isEmpty(bduss) && !TextUtils.isEmpty(phone)) {
                    ComAPIManager.getComAPIManager().getSettingsAPI().goToSmsLogin(
                            new ComResponseHandler<Object>() {

                                @Override
                                public Object handleResponse(ComResponse arg0) {
                                    // The ticket is read again once SMS login answers; if it is
                                    // still empty, nothing else happens.
                                    String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
                                    if (!TextUtils.isEmpty(bduss)) {
                                        // 说明已经正确的登录了
                                        TaxiPrefs.savePhoneNum(getActivity(), "");
                                        // The saved phone and the user phone are cleared so the
                                        // new ticket identifies the user. loadUserPhone(1) then
                                        // fetches the phone and goes on to the exchange page or to
                                        // phone binding.
                                        TaxiUserInfo.getInstance().setUserTel("");
                                        TaxiUserInfo.getInstance().setBduss(bduss);
                                        TaxiLog.debug("taxidev", "bduss updated");
                                        loadUserPhone(1);
                                    }
                                    return this;
                                }
                            });
                } else {
                    openAwardExchange();
                }
            }
        });

        commonUseLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_setting_shortcuts_commonuse_calltaxi);
        setupMenuItem(commonUseLayout, "常用地址",
                R.drawable.taxi_setting_my_commonuse);
        commonUseLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //点击事件
                openCommonUse();
            }

        });

        addShortcutLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_add_shortcut);
        setupMenuItem(addShortcutLayout, "添加到桌面",
                R.drawable.taxi_setting_add_shortcut);
        addShortcutLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //点击事件，作为增加快捷方式的入口
                TaxiHelper.addControlLog("MCTaxiSettingPG.add_shortcut_clk");
                // A missing shortcut is logged separately. addShortcut adds it only when missing.
                boolean hasShortcut = openTaxiByIntent();
                if (!hasShortcut) {
                    TaxiHelper.addControlLog("MCTaxiSettingPG.add_shortcut_installed_count");
                }
                addShortcut(hasShortcut);
            }

        });

        declarationLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_setting_declaration);
        setupMenuItem(declarationLayout, "条款声明",
                R.drawable.taxi_setting_declaration);
        declarationLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //点击事件
                openDeclaration();
            }

        });

        awardRuleLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_setting_award_rule);
        setupMenuItem(awardRuleLayout, "打车积分规则",
                R.drawable.taxi_setting_strategy);
        awardRuleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiHelper.addControlLog("MCTaxiSettingPG.taxi_integral_role_clk");
                String url = "http://client.map.baidu.com/ugc/taxiruler.html?qq-pf-to=pcqq.c2c";
                // Opens the rules page in the main map's webview by dispatching a request that
                // carries the webview target, URL and title. A ComException is ignored, so a
                // failed dispatch leaves the user on this page.
                ComRequest comRequest = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
                ComBaseParams comBaseParams = new ComBaseParams();
                comBaseParams.setTargetParameter("user_center_webview_page");
                comBaseParams.putBaseParameter("webview_url", url);
                comBaseParams.putBaseParameter("webview_title", "积分规则");
                comRequest.setParams(comBaseParams);
                try {
                    ComponentManager.getComponentManager().dispatch(comRequest);
                } catch (ComException e) {
                }
            }
        });

        myPhoneLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_my_phone);
        setupMenuItem(myPhoneLayout, "我的手机号", R.drawable.taxi_setting_my_phone);
        // The phone text is looked up inside the phone row, not in rootView.
        phoneTextView = (TextView) myPhoneLayout.findViewById(R.id.user_center_info_textview);

        // A locally saved phone is shown at once. Otherwise loadUserPhone(0) asks the server and
        // fills the text when it answers, and the text stays hidden until then.
        String phone = TaxiPrefs.getPhoneNum(getActivity());
        if (!TextUtils.isEmpty(phone)) {
            phoneTextView.setText(phone);
            phoneTextView.setVisibility(View.VISIBLE);
        } else {
            loadUserPhone(0);
            phoneTextView.setVisibility(View.GONE);
        }
        myPhoneLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = TaxiPrefs.getPhoneNum(getActivity());
                String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
                // Same test as the exchange row. No ticket but a saved phone opens the confirm
                // page with that number. Otherwise needLoginRefresh is set before bindPhone, so
                // onResume reloads the number when the user returns.
                if (TextUtils.isEmpty(bduss) && !TextUtils.isEmpty(phone)) {
                    TaxiLog.debug("taxidev", "MyOrder:phone");
                    Bundle bundle = new Bundle();
                    bundle.putString("phonenum", phone);
                    bundle.putString("from_tag", "TaxiSettingPage");
                    APIProxy.navi().navigateTo(TaxiConfirmPhoneNumPage.class, bundle);
                } else {
                    TaxiLog.debug("taxidev", "MyOrder:bduss");
                    needLoginRefresh = true;
                    TaxiApiClient.getInstance().bindPhone();
                }

            }

        });

        bannerProgressBar = rootView.findViewById(R.id.taxi_banner_progressbar);
        bannerImageView = (ImageView) rootView.findViewById(R.id.taxi_setting_banner_imageview);
        bannerImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //点击事件
                TaxiHelper.addControlLog("MCTaxiSettingPG.taxi_banner_clk");
                // The banner page is opened without arguments.
                APIProxy.navi().navigateTo(TaxiBannerPage.class, null);
            }
        });

    }

    /**
     * Sends BDUSS, CUID, UID, device name and OS version as query parameters, with values
     * URL-encoded. The page opens in the main map's webview.
     */
    private void openAwardExchange() {
        TaxiLog.debug("taxidev", "awardExchange");
        StringBuilder url = new StringBuilder();
        url.append("https://i.map.baidu.com/openapi/static/integral/giftlist.html?");
        //增加参数
        url.append("from_product=taxi");
        url.append("&from=mapandroid");
        url.append("&sysbduss=");
        url.append(TaxiApiClient.encodeParam(ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS()));
        url.append("&cuid=");
        url.append(TaxiApiClient.encodeParam(ComAPIManager.getComAPIManager().getSystemAPI().getCuid()));
        url.append("&bduid=");
        url.append(TaxiApiClient.encodeParam(ComAPIManager.getComAPIManager().getSettingsAPI().getUid()));
        url.append("&sysdevicename=");
        url.append(TaxiApiClient.encodeParam(ComAPIManager.getComAPIManager().getSystemAPI().getDeviceName()));
        url.append("&sysdevicesystem=android");
        url.append("&sysdeviceversion=");
        url.append(TaxiApiClient.encodeParam(ComAPIManager.getComAPIManager().getSystemAPI().getOsVersion()));
        //显示那个地图app
        url.append("&sysproductname=map");
        // sysproductversion and sign are sent with empty values.
        url.append("&sysproductversion=");
        url.append("&sign=");
        TaxiLog.debug("taxidev", "ward url built");

        // Dispatched the same way as the rules page, except that a ComException is printed here.
        ComRequest comRequest = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
        ComBaseParams comBaseParams = new ComBaseParams();
        comBaseParams.setTargetParameter("user_center_webview_page");
        comBaseParams.putBaseParameter("webview_url", url.toString());
        comBaseParams.putBaseParameter("webview_title", "积分兑换");
        comRequest.setParams(comBaseParams);
        try {
            ComponentManager.getComponentManager().dispatch(comRequest);
        } catch (ComException e) {
            e.printStackTrace();
        }
    }

    private void openDeclaration() {
        APIProxy.navi().navigateTo(TaxiDeclarationPage.class, null);
    }

    private void openOrderCenter() {
        APIProxy.navi().navigateTo(TaxiMyOrderPage.class, null);
    }

    private void openCommonUse() {
        APIProxy.navi().navigateTo(TaxiCommonusePage.class, null);
    }


    /**
     * Each row layout must contain a user_center_title TextView. The icon goes on its left at
     * intrinsic size, and the other three sides are cleared.
     */
    private void setupMenuItem(RelativeLayout relativeLayout, String functionName, int leftDrawableId) {
        TextView functionNameTextView = (TextView) relativeLayout.findViewById(R.id.user_center_title);
        functionNameTextView.setText(functionName);
        functionNameTextView.setCompoundDrawablesWithIntrinsicBounds(leftDrawableId, 0, 0, 0);
    }

    /**
     * Created as a field initializer, so it exists before refreshBanner passes it to ImageLoader.
     */
    private ResponseCallback<ImageLoader.ImageInfo> bannerCallback = new ResponseCallback<ImageLoader.ImageInfo>() {

        @Override
        public void onSuccess(ImageLoader.ImageInfo imageInfo) {
            // Skips the work once the page has no activity, since the download can finish after
            // the user has left.
            if (getActivity() != null) {
                hideBannerProgress();
                String bannerFilePath = imageInfo.path;
                try {
                    // Exceptions from decoding or sizing are printed, so a bad file doesn't end
                    // the callback with an exception.
                    loadBanner(bannerFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(int status) {
            // On failure only the progress is hidden; the banner keeps its current visibility.
            hideBannerProgress();
        }

    };

    /**
     * from == 1 continues the exchange flow: the exchange page opens if a phone is found,
     * otherwise bindPhone starts. Any other value only updates the text. On an error, from == 1
     * still opens the exchange page; other errors are ignored.
     */
    public void loadUserPhone(final int from) {
        String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
        ResponseCallback<TaxiUserInfo> handleData = new ResponseCallback<TaxiUserInfo>() {

            @Override
            public void onSuccess(TaxiUserInfo userInfo) {
                if (!TextUtils.isEmpty(userInfo.getUserTel())) {
                    phoneTextView.setText(userInfo.getUserTel());
                    phoneTextView.setVisibility(View.VISIBLE);
                    if (from == 1) {
                        openAwardExchange();
                    }
                } else {
                    // INVISIBLE keeps the text's space, while initViews uses GONE when no local
                    // number exists.
                    phoneTextView.setVisibility(View.INVISIBLE);
                    if (from == 1) {
                        needLoginRefresh = true;
                        TaxiApiClient.getInstance().bindPhone();
                    }
                }

            }

            @Override
            public void onError(int status) {
                if (from == 1) {
                    openAwardExchange();
                }
            }
        };
        // The result reaches handleData, which writes to phoneTextView, so phoneTextView must
        // already be set; initViews calls this only after looking it up.
        TaxiApiClient.getInstance().requestUserInfo(bduss, handleData);
    }

    @Override
    public void onResume() {
        super.onResume();
        TaxiLog.debug("taxidev", "onResume");
        // Each flag is cleared before its action, so the action runs once per request and not on
        // every later resume.
        if (needLoginRefresh) {
            needLoginRefresh = false;
            loadUserPhone(0);
        }
        if (needAwardExchange) {
            needAwardExchange = false;
            openAwardExchange();
        }
    }
}
