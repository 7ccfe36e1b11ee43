/*
 * Builds a "more" page for the taxi component: a carousel of banner images above four menu rows
 * (invite activity, order center, points exchange, settings). onViewCreated calls initViews, which
 * looks up the views, starts the auto-scroll handler, wires the rows and posts loadAds to run
 * after the current UI work. Each banner that decodes appends one ImageView to advViews and one
 * dot to advPagerIndexGroup, then installs a fresh AdvAdapter, so the pager, the dots and the
 * handler's index all depend on that shared list. The points exchange row logs in first, then
 * either opens a web view through the component dispatcher or fetches user info through
 * requestPointsInfo. onDestroyView clears the list, stops the scroll messages and nulls rootView,
 * which the download callback checks before it touches any view.
 */
package com.baidu.newtaxicomponent.taxisetting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.mapframework.component.comcore.exception.ComException;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.login.LoginManager;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.cache.ImageDownloader;
import com.baidu.newtaxicomponent.cache.SdCardUtils;
import com.baidu.newtaxicomponent.cache.TaxiFileStore;
import com.baidu.newtaxicomponent.models.ActivityInfo;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.order.TaxiMyOrderPage;
import com.baidu.newtaxicomponent.util.FileUtils;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;
import java.util.List;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiMorePage extends TaxiBasePage {

    /**
     * Set in onCreateView and nulled in onDestroyView; adImageCallback treats null as a sign that
     * the page's views are gone.
     */
    View rootView;
    /**
     * Made visible only by setAdImage, once at least one banner bitmap has decoded.
     */
    View adPagerContainer;
    RelativeLayout orderCenterLayout, customActivityLayout, awardExchangeLayout, settingLayout;
    ImageView backImageView;
    ViewPager advPager;
    /**
     * Holds one dot per page; setAdImage appends a dot and a page together, so child i matches
     * advViews entry i.
     */
    LinearLayout advPagerIndexGroup;

    private TextView pointsText;
    /**
     * The same list object is handed to every AdvAdapter, and autoScrollHandler reads its size to
     * know where to wrap.
     */
    List<View> advViews = new ArrayList<View>();

    private boolean pointsQueried = false;
    private boolean autoScrollEnabled = true;
    /**
     * Index of the page the next auto-scroll tick will select; it runs from 0 to advViews.size() -
     * 1 and then wraps back to 0.
     */
    private int currentAdIndex = 0;

    /**
     * Inflates through the component resource proxy with no parent and keeps the result in
     * rootView, which initViews and the download callback rely on.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.new_taxi_more_page, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the base page is set up before any view lookups or click listeners
        // are attached.
        initViews();
    }

    /**
     * Does nothing when rootView is null. initViewPager runs before the rows are wired, and
     * postLoadAds runs last, so the page listener and scroll handler are already in place when the
     * first banner arrives.
     */
    private void initViews() {
        if (null != rootView) {
            adPagerContainer = rootView.findViewById(R.id.taxi_more_adv_pager_container);
            orderCenterLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_more_ordercenter);
            customActivityLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_more_custom_activity);
            awardExchangeLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_more_award_exchange);
            settingLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_more_goto_setting);
            advPager = (ViewPager) rootView.findViewById(R.id.taxi_more_adv_pager);
            advPagerIndexGroup = (LinearLayout) rootView.findViewById(R.id.adv_pager_index_viewgroup);
            initViewPager();
            backImageView = (ImageView) rootView.findViewById(R.id.taxi_more_back_imageview);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    APIProxy.navi().goBack();
                }
            });
            initCustomActivityItem();
            initOrderCenterItem();
            initAwardExchangeItem();
            initSettingItem();
            postLoadAds();
        }
    }

    /**
     * Posting to rootView defers loadAds to a later turn of the UI thread's queue, after
     * onViewCreated has returned.
     */
    private void postLoadAds() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                loadAds();
            }
        });
    }

    /**
     * Walks the banner list and, for each non-null banner with a non-empty URL, shows a cached
     * file at once or starts a download. With no ActivityInfo only the pager is hidden. For
     * example, with three banners where the second has an empty URL, two pages and two dots
     * result.
     */
    private void loadAds() {
        ActivityInfo ai = TaxiUserInfo.getInstance().getActivityInfo();
        if ((ai == null)) {
            advPager.setVisibility(View.GONE);
            return;
        } else {
            List<?> showBanners = ai.getShowBanners();

            if (null != showBanners && showBanners.size() > 0) {
                for (int i = 0; i < ai.getShowBanners().size(); i++) {
                    if (ai.getShowBanners().get(i) != null) {
                        // getShowBanners returns List<?>, so each entry is cast to ShowBanner to
                        // read its URL.
                        final String annouceUrl = ((ActivityInfo.ShowBanner) ai.getShowBanners().get(i)).getSettingAdUrl();
                        if (!TextUtils.isEmpty(annouceUrl)) {

                            // SD卡可用但已满时，忽略广告
                            if (SdCardUtils.isSdCardAvailable() && SdCardUtils.isSdCardFull()) {
                                // Returning here ends the whole loop, so banners handled earlier
                                // in this pass stay in the pager while the rest are skipped.
                                advPager.setVisibility(View.GONE);
                                APIProxy.res().toast(R.string.taxi_sdcard_full);
                                return;
                            }

                            // The cache file name is the MD5 of the URL, so the same URL maps to
                            // the same file on every visit and later loads reuse it.
                            final String namePart = TaxiUtils.md5(annouceUrl);
                            String filePath = TaxiFileStore.getInstance().getTaxiFilePath(namePart);
                            if (FileUtils.fileExists(filePath)) {
                                // 先设置缓存中的数据
                                setAdImage(filePath);
                            } else {
                                // The download starts only when no cached copy was shown. Its
                                // result goes through adImageCallback, which calls setAdImage.
                                ImageDownloader.download(annouceUrl, adImageCallback);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One callback is shared by all downloads; each result appends one page, so pages appear in
     * the order results arrive rather than in banner order.
     */
    private ResultCallback<ImageDownloader.DownloadResult> adImageCallback = new ResultCallback<ImageDownloader.DownloadResult>() {

        @Override
        public void onResult(ImageDownloader.DownloadResult imageInfo) {

            // setAdImage builds views with the base activity as context and dpToPx reads its
            // resources, so nothing is done once it is gone or once this page's view is destroyed.
            if (APIProxy.res().getBaseActivity() == null || rootView == null) {
                return;
            }

            // setAdImage returns without adding anything if this file cannot be decoded.
            String filePath = imageInfo.filePath;
            try {
                setAdImage(filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Status codes are ignored, so a failed download adds no page and shows no message.
        @Override
        public void onStatusCode(int statusCode) {

        }
    };

    /**
     * Decodes the file; a null bitmap or an OutOfMemoryError returns with nothing added. Otherwise
     * it shows the container, appends the image and a dot, and replaces the adapter so the pager
     * covers the whole list. The lint suppression covers setBackground, which is guarded by the
     * API check below.
     */
    @SuppressLint("NewApi")
    private void setAdImage(String filePath) {
        DebugLog.logError("ad_debug", "call setAdImage");
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap == null) {
                return;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return;
        }
        adPagerContainer.setVisibility(View.VISIBLE);

        ImageView imageView = new ImageView(APIProxy.res().getBaseActivity());
        imageView.setImageBitmap(bitmap);
        advViews.add(imageView);

        // 创建指示器
        ImageView indexView = new ImageView(APIProxy.res().getBaseActivity());
        // Each dot is 7dp square with 5dp on each side; at density 2.0 that is 14px by 14px with
        // 10px margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(7), dpToPx(7));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(dpToPx(5), 0, dpToPx(5), 0);
        indexView.setLayoutParams(layoutParams);
        // Only the first dot starts focused, matching the pager's initial page 0. Later focus
        // changes come from PageChangeListener.
        int indexRes = advPagerIndexGroup.getChildCount() == 0
                ? R.drawable.taxi_advpage_index_foucsed : R.drawable.taxi_advpage_index_not_focus;
        // View.setBackground exists from API 16 on; older versions fall back to
        // setBackgroundResource.
        if (Build.VERSION.SDK_INT >= 16) {
            indexView.setBackground(this.getResources().getDrawable(indexRes));
        } else {
            indexView.setBackgroundResource(indexRes);
        }
        advPagerIndexGroup.addView(indexView);
        // A new adapter is set after each image instead of calling notifyDataSetChanged on the old
        // one.
        setViewPagerAdapter();

    }

    /**
     * Multiplies by the base activity's display density and adds 0.5 before truncating, which
     * rounds to the nearest pixel: 7dp at density 1.5 gives 10.5 + 0.5 = 11. It requires the base
     * activity to be non-null.
     */
    private int dpToPx(float dpValue) {
        Context context = APIProxy.res().getBaseActivity();
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Hides the row's divider and, on click, reports stat "12" and navigates to TaxiSettingPage.
     */
    private void initSettingItem() {
        if (settingLayout != null) {
            setItemStyle(settingLayout, "设置", R.drawable.taxi_setting_goto_setting);
            ImageView divider = (ImageView) settingLayout.findViewById(R.id.user_center_divider);
            divider.setVisibility(View.GONE);
            settingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaxiUtils.reportStat("12");
                    APIProxy.navi().navigateTo(TaxiSettingPage.class, null);
                }
            });
        }
    }

    /**
     * Unlike the other rows, this one has no null check on its layout. A login callback status of
     * 1 opens the exchange at once, and 2 first fetches user info with from = 1. Any other status
     * does nothing.
     */
    private void initAwardExchangeItem() {
        setItemStyle(awardExchangeLayout, "积分兑换", R.drawable.taxi_setting_award_exchange);
        awardExchangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TaxiUtils.reportStat("11");
                LoginManager.getInstance().login(TaxiMorePage.this, null, new LoginManager.LoginCallback() {
                    @Override
                    public void onResult(int statusCode, boolean profileSuccess) {
                        if (statusCode == 1) {
                            openAwardExchange();
                        } else if (statusCode == 2) {
                            requestPointsInfo(1);
                        }
                    }
                });
            }
        });
    }

    /**
     * Hides the divider and, on click, reports stat "8" and opens the order list through
     * gotoOrderPage.
     */
    private void initOrderCenterItem() {
        if (orderCenterLayout != null) {
            setItemStyle(orderCenterLayout, "订单中心", R.drawable.taxi_setting_order_center);
            ImageView divider = (ImageView) orderCenterLayout.findViewById(R.id.user_center_divider);
            divider.setVisibility(View.GONE);
            orderCenterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaxiUtils.reportStat("8");
                    gotoOrderPage();
                }
            });
        }
    }

    /**
     * Shows the row only when the activity info offers invite-and-share, using its invite text as
     * the title. Otherwise the row is hidden with an empty title but still styled and given a
     * click listener.
     */
    private void initCustomActivityItem() {
        if (customActivityLayout != null) {
            String title = "";
            ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
            if (activityInfo != null && activityInfo.hasInviteAndShare()) {
                customActivityLayout.setVisibility(View.VISIBLE);
                title = activityInfo.getInviteText();
            } else {
                customActivityLayout.setVisibility(View.GONE);
            }
            setItemStyle(customActivityLayout, title, R.drawable.taxi_setting_custom_activity);

            customActivityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaxiUtils.reportStat("10");
                    String inviteUrl = "";
                    // The activity info is read again at click time, so the URL reflects any
                    // update made after the row was built.
                    ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
                    if (activityInfo != null) {
                        inviteUrl = activityInfo.getInviteUrl();
                    }
                    // A null or empty invite URL falls back to a fixed default page, so the click
                    // always opens something.
                    if (inviteUrl == null || inviteUrl.length() == 0) {
                        inviteUrl = "http://www.baidu.com";
                    }
                    openUrl(inviteUrl);
                }
            });
        }
    }

    private void openUrl(String url) {
        TaxiUtils.openPromoteWebPage(url);
    }

    /**
     * Each row layout has a user_center_title TextView; the icon is drawn at its left at the
     * drawable's own size.
     */
    private void setItemStyle(RelativeLayout layout, String name, int resId) {
        TextView view = (TextView) layout.findViewById(R.id.user_center_title);
        view.setText(name);
        view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    // 打开订单页面
    private void gotoOrderPage() {
        APIProxy.navi().navigateTo(TaxiMyOrderPage.class, null);
    }

    /**
     * Requests the user info; when from is 1, continues with the award exchange
     * or, without a phone number, with binding one.
     *
     * @param from
     *            1 when called after the award exchange login
     */
    public void requestPointsInfo(final int from) {
        // The session token from the settings API is what the login request sends.
        String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
        // With from = 1, a status code still opens the exchange. A result with a phone number
        // opens it as well, and a result without one starts phone binding instead.
        ResultCallback<TaxiUserInfo> handleData = new ResultCallback<TaxiUserInfo>() {
            @Override
            public void onStatusCode(int statusCode) {
                if (from == 1) {
                    openAwardExchange();
                }
            }

            @Override
            public void onResult(TaxiUserInfo data) {
                // A non-empty phone number is shown in pointsText when that view exists; an empty
                // one hides it but keeps its space, since it is set INVISIBLE rather than GONE.
                String cellno = data.getUserTel();
                if (!TextUtils.isEmpty(cellno)) {
                    if (pointsText != null) {
                        pointsText.setText(data.getUserTel());
                        pointsText.setVisibility(View.VISIBLE);
                    }
                    if (from == 1) {
                        openAwardExchange();
                    }
                } else {
                    if (pointsText != null) {
                        pointsText.setVisibility(View.INVISIBLE);
                    }
                    if (from == 1) {
                        // Marks that this award flow has reached phone binding.
                        pointsQueried = true;
                        TaxiApi.getInstance().bindPhone();
                    }
                }
            }
        };
        TaxiApi.getInstance().login(bduss, handleData);
    }

    /**
     * Builds the exchange page URL from fixed product and platform values plus the session token,
     * device id, user id, device name and OS version, then asks the main map component to open it.
     */
    private void openAwardExchange() {
        DebugLog.logDebug("award_debug", "awardExchange");
        StringBuilder tmpUrl = new StringBuilder();
        tmpUrl.append("https://i.map.baidu.com/openapi/static/integral/giftlist.html?");
        tmpUrl.append("from_product=" + "taxi");
        tmpUrl.append("&from=" + "mapandroid");
        // Values taken from the device or settings are passed through TaxiApi.encodeParam; the
        // fixed literals are appended as they are.
        tmpUrl.append("&sysbduss=" + TaxiApi.encodeParam(ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS()));
        tmpUrl.append("&cuid=" + TaxiApi.encodeParam(ComAPIManager.getComAPIManager().getSystemAPI().getCuid()));
        tmpUrl.append("&bduid=" + TaxiApi.encodeParam(ComAPIManager.getComAPIManager().getSettingsAPI().getUid()));
        tmpUrl.append("&sysdevicename=" + TaxiApi.encodeParam(ComAPIManager.getComAPIManager().getSystemAPI().getDeviceName()));
        tmpUrl.append("&sysdevicesystem=" + "android");
        tmpUrl.append("&sysdeviceversion=" + TaxiApi.encodeParam(ComAPIManager.getComAPIManager().getSystemAPI().getOsVersion()));
        tmpUrl.append("&sysproductname=" + "map");
        tmpUrl.append("&sysproductversion=" + "");
        tmpUrl.append("&sign=");
        // the url carries the session token, so it is not logged
        DebugLog.logDebug("award_debug", "ward url built");
        // Asks the main map component to open its web view page with this URL and title. A
        // ComException is only logged, so a failed dispatch opens nothing.
        ComRequest comRequest = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
        ComBaseParams comBaseParams = new ComBaseParams();
        // Names the page inside the main map component that should handle this request; the URL
        // and title travel as base parameters.
        comBaseParams.setTargetParameter("user_center_webview_page");
        comBaseParams.putBaseParameter("webview_url", tmpUrl.toString());
        comBaseParams.putBaseParameter("webview_title", "积分兑换");
        comRequest.setParams(comBaseParams);
        try {
            ComponentManager.getComponentManager().dispatch(comRequest);
        } catch (ComException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Message 1 selects currentAdIndex, moves the index on, and reschedules itself every 2000 ms.
     * The loop keeps going until onDestroyView removes message 1. The no-argument Handler is bound
     * to the looper of the thread that builds the page.
     */
    private Handler autoScrollHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    advPager.setCurrentItem(currentAdIndex);
                    // With three pages the selections run 0, 1, 2, 0 and so on. With no pages,
                    // size - 1 is -1, so the index stays at 0.
                    if (currentAdIndex >= advViews.size() - 1) {
                        currentAdIndex = 0;
                    } else {
                        currentAdIndex++;
                    }
                    sendEmptyMessageDelayed(1, 2000);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        };
    };

    /**
     * Attaches the dot-updating page listener and a touch listener, then schedules the first
     * auto-scroll tick 2 seconds later.
     */
    private void initViewPager() {
        if (advPager != null) {
            // 初始化相关信息
            advPager.setOnPageChangeListener(new PageChangeListener());
            // Every touch action sets autoScrollEnabled to true. Returning false leaves the event
            // to the pager, so swiping still works.
            advPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            autoScrollEnabled = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            autoScrollEnabled = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            autoScrollEnabled = true;
                            break;
                        default:
                            autoScrollEnabled = true;
                            break;
                    }
                    return false;
                }
            });

            if (autoScrollHandler != null) {
                autoScrollHandler.sendEmptyMessageDelayed(1, 2000);
            }

        }
    }

    /**
     * Each adapter wraps the same advViews list, so it sees all pages appended so far.
     */
    private void setViewPagerAdapter() {
        DebugLog.logError("ad_debug", "call setViewPagerAdapter");
        advPager.setAdapter(new AdvAdapter(advViews));
    }

    /**
     * Clearing the list empties the pager's data. Removing message 1 stops ticks that would call
     * advPager, and nulling rootView makes later download results return early. All of this
     * happens before the base class tears the view down.
     */
    @Override
    public void onDestroyView() {
        if (advViews != null) {
            advViews.clear();
        }
        autoScrollHandler.removeMessages(1);
        rootView = null;
        super.onDestroyView();
    }

    /**
     * 广告轮播图的适配器
     */
    public final class AdvAdapter extends PagerAdapter {
        /**
         * Holds the page's own advViews list, not a copy, so clearing that list also empties this
         * adapter.
         */
        private List<View> adViews = null;

        public AdvAdapter(List<View> adViews) {
            this.adViews = adViews;
        }

        /**
         * Removes the page's view from the pager when it leaves the pager's kept range.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(adViews.get(position));

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            // The page count follows the shared list, so it changes as setAdImage appends or
            // onDestroyView clears.
            return adViews.size();
        }

        /**
         * 创建指定位置的页面，点击后打开横幅详情页
         */
        @Override
        public Object instantiateItem(final View container, final int position) {
            ((ViewPager) container).addView(adViews.get(position), 0);
            // The view itself is the key object returned to the pager, which is why
            // isViewFromObject compares by identity.
            View view = adViews.get(position);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    TaxiUtils.reportStat("13");
                    Bundle bundle = new Bundle();
                    // Passes the tapped page index to TaxiBannerPage under "key_position".
                    bundle.putInt("key_position", position);
                    APIProxy.navi().navigateTo(TaxiBannerPage.class, bundle);
                }
            });
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            // Matches a page to its key by reference, since instantiateItem returns the view
            // itself.
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {

            // Returning null means no adapter state is saved; restoreState ignores whatever it
            // receives.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

    }

    /**
     * Only onPageSelected does any work: it keeps the dots in step with the current page.
     */
    private final class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @SuppressLint("NewApi")
        @Override
        public void onPageSelected(int position) {

            // 更新指示器
            if (advPagerIndexGroup != null && position < advPagerIndexGroup.getChildCount()) {
                // The bounds check skips positions that have no dot. With three dots and position
                // 1, dot 1 gets the focused drawable and dots 0 and 2 the unfocused one, in both
                // API branches.
                if (Build.VERSION.SDK_INT >= 16) {
                    ((ImageView) advPagerIndexGroup.getChildAt(position))
                            .setBackground(TaxiMorePage.this.getResources().getDrawable(R.drawable.taxi_advpage_index_foucsed));
                    for (int i = 0; i < advPagerIndexGroup.getChildCount(); i++) {
                        if (i != position) {
                            ((ImageView) advPagerIndexGroup.getChildAt(i))
                                    .setBackground(TaxiMorePage.this.getResources().getDrawable(R.drawable.taxi_advpage_index_not_focus));
                        }
                    }
                } else {
                    ((ImageView) advPagerIndexGroup.getChildAt(position)).setBackgroundResource(R.drawable.taxi_advpage_index_foucsed);
                    for (int i = 0; i < advPagerIndexGroup.getChildCount(); i++) {
                        if (i != position) {
                            ((ImageView) advPagerIndexGroup.getChildAt(i)).setBackgroundResource(R.drawable.taxi_advpage_index_not_focus);
                        }
                    }
                }
            }
        }
    }
}
