/*
 * Builds the taxi settings screen as a list of rows, each given a title and left icon by
 * setupFunctionItem. Each row's click handler reports a statistics code and then opens another
 * page, sends a web view request to the main map component, toggles the sound preference or adds a
 * desktop shortcut. onViewCreated runs initViews, which finds every row inside rootView, so it
 * depends on onCreateView having inflated the layout first. The phone row shows the number cached
 * in TaxiPrefs or, failing that, asks the server through fetchBindedPhone. When phone binding
 * starts, waitingForBduss is set so that onResume fetches the bound number again when the user
 * comes back.
 */
package com.baidu.newtaxicomponent.taxisetting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.cache.LauncherUtils;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.taxicomponent.R;

import java.net.URISyntaxException;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiSettingPage extends TaxiBasePage {
    /**
     * Layout inflated in onCreateView; every init method looks its views up inside it.
     */
    private View rootView;
    private RelativeLayout myPhoneLayout = null;
    private RelativeLayout addShortcutLayout = null;
    private ImageView backImageView = null;
    private RelativeLayout awardRuleLayout = null;
    private RelativeLayout declarationLayout = null; // 条款声明
    private RelativeLayout soundSwitchLayout = null;
    private RelativeLayout commonUseLayout = null;
    private RelativeLayout strategyLayout = null;
    /**
     * Shows the bound phone number; written both in initMyPhoneItem and from the login callback in
     * fetchBindedPhone.
     */
    private TextView phoneTextView;

    /**
     * Set just before bindPhone is requested; onResume clears it and reloads the number, so a
     * binding done on another screen shows up on return.
     */
    private boolean waitingForBduss = false;
    /**
     * Checked and cleared in onResume, which then opens the award exchange page.
     */
    private boolean pendingAwardExchange = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated through the APIProxy resources with a null parent, so the view is not attached
        // here, and the inflater and container passed in are not used.
        rootView = APIProxy.res().inflate(
                R.layout.new_taxi_setting_page, null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on rootView from onCreateView, since each init step calls findViewById on it.
        initViews();
    }
    
    /**
     * The tip flag is saved and the toast is shown in any case; the shortcut is added only when
     * openTaxiIntent finds none. The name must match the title that openTaxiIntent checks for.
     */
    private void addTaxiShortcut() {
        TaxiPrefs.setAddShortcutTipShown(getActivity(), true);
        APIProxy.res().toast(R.string.taxi_already_add_shortcut_phone);
        if (!openTaxiIntent()) {
            APIProxy.settings().addShortcut("taxi", "叫车助手", ComConstant.RESOURCES.TAXI_SHORTCUT_RESOURCE_ID);
        }
    }
    
    /**
     * Builds the intent that the desktop shortcut opens, then asks whether a launcher shortcut
     * with that title and intent already exists. With locationParams empty, url is
     * component?comName=taxi&param={"from":"taxi_shortcut_openapi"}. Returns false if the URI
     * cannot be parsed.
     */
    private boolean openTaxiIntent() {
        String folder = "taxi";
        String src = "taxi_shortcut_openapi";
        String locationParams = "";
        // Anything put into locationParams must begin with a comma to keep this JSON valid.
        String param = "{\"from\":\"" + src + "\"" + locationParams + "}";
        String url = "component?comName=" + folder + "&param=" + param;
        Intent targetIntent ;
        try {
            // The parsed intent uses the bdapp scheme and targets the map package; it is the
            // intent compared against existing launcher shortcuts.
            targetIntent = Intent
                    .getIntent("intent://map/" + url
                            + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
        // If this title differed from the name given to addShortcut, an existing shortcut would
        // not be found and a second one would be added.
        return LauncherUtils.hasShortcut(getActivity(), "叫车助手", targetIntent);
    }
    
    /**
     * Each step is independent: it finds its own row in rootView and sets that row's title, icon
     * and click handler.
     */
    private void initViews() {
        initBackButton();
        initCommonUseItem();  //常用地址
        initAddShortcutItem();  //添加到桌面
        initDeclarationItem();
        initAwardRuleItem();  //打车积分规则
        initStrategyItem();  //打车指南
        initSoundSwitch();  //音效开关
        initMyPhoneItem(); //我的手机号
    }

    private void initBackButton() {
        backImageView = (ImageView) rootView
                .findViewById(R.id.taxi_setting_back_imageview);
        
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APIProxy.navi().goBack();
            }
        });
    }
    
    
    private void initCommonUseItem() {
        commonUseLayout = (RelativeLayout) rootView
                .findViewById(R.id.taxi_setting_shortcuts_commonuse_calltaxi);

        setupFunctionItem(commonUseLayout, "常用地址", R.drawable.taxi_setting_my_commonuse);

        commonUseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCommonUsePage();
                // reportStat takes a string event code, and each row passes its own code.
                TaxiUtils.reportStat("15");
            }
        });
    }
    
    private void initAddShortcutItem() {
        addShortcutLayout = (RelativeLayout) rootView
                .findViewById(R.id.taxi_add_shortcut);

        setupFunctionItem(addShortcutLayout, "添加到桌面",  R.drawable.taxi_setting_add_shortcut);

        addShortcutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiUtils.reportStat("18");
                addTaxiShortcut();
            }
        });
    }

    private void initDeclarationItem() {
        declarationLayout = (RelativeLayout) rootView
                .findViewById(R.id.taxi_setting_declaration);

        setupFunctionItem(declarationLayout, "条款声明", R.drawable.taxi_setting_declaration);
        // The row is hidden right after setup, so its listener is attached but cannot be clicked
        // while it stays GONE.
        declarationLayout.setVisibility(View.GONE);

        declarationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeclarationPage();
                TaxiUtils.reportStat("16");
            }
        });
    }

    private void initAwardRuleItem() {
        awardRuleLayout = (RelativeLayout) rootView
                .findViewById(R.id.taxi_setting_award_rule);

        setupFunctionItem(awardRuleLayout, "打车积分规则", R.drawable.taxi_setting_award_exchange);
        awardRuleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the points rule page by sending a DISPATCH request to the mainmap
                // component, targeting its user center web view page with a fixed url and title;
                // openAwardExchange uses the same pattern.
                ComRequest request = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
                ComBaseParams baseParams = new ComBaseParams();
                baseParams.setTargetParameter("user_center_webview_page");
                baseParams.putBaseParameter("webview_url", "http://client.map-service.example/ugc/taxiruler.html?qq-pf-to=pcqq.c2c");
                baseParams.putBaseParameter("webview_title", "积分规则");
                request.setParams(baseParams);
                try {
                    ComponentManager.getComponentManager().dispatch(request);
                } catch (ComException e) {
                }
            }
        });
    }

    private void initStrategyItem() {
        strategyLayout = (RelativeLayout) rootView
                .findViewById(R.id.taxi_setting_strategy);
        setupFunctionItem(strategyLayout, "打车指南", R.drawable.taxi_setting_strategy);

        strategyLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Pushes TaxiStrategyPage with no arguments.
                APIProxy.navi().navigateTo(TaxiStrategyPage.class, null);
                TaxiUtils.reportStat("14");

            }
        });

    }

    private void initSoundSwitch() {
        soundSwitchLayout = (RelativeLayout) rootView
                .findViewById(R.id.taxi_sound_switch);

        // The click target is the checkbox image inside the row, not the row itself as with the
        // other items.
        final ImageView soundSwitchCheckBoxImageView = (ImageView) soundSwitchLayout
                .findViewById(R.id.taxi_sound_checkbox_imageview);

        // The stored TTS flag picks the checkbox image: true shows the on image and false shows
        // the off image.
        boolean flag = TaxiPrefs.isTtsSwitchTipShown(APIProxy.res().getBaseActivity());
        if (flag) {
            soundSwitchCheckBoxImageView
                    .setImageResource(R.drawable.taxi_checkbox_on);
        } else {
            soundSwitchCheckBoxImageView
                    .setImageResource(R.drawable.taxi_checkbox_off);
        }

        soundSwitchCheckBoxImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiUtils.reportStat("19");
                // Reads the preference again on each click instead of keeping local state, so the
                // image and the stored value flip together: a stored false becomes on and true,
                // and a stored true becomes off and false.
                boolean flag =TaxiPrefs.isTtsSwitchTipShown(APIProxy.res().getBaseActivity());
                if (!flag) {
                    soundSwitchCheckBoxImageView
                            .setImageResource(R.drawable.taxi_checkbox_on);
                    TaxiPrefs.setTtsSwitchTipShown(APIProxy.res().getBaseActivity(),
                            true);
                } else {
                    soundSwitchCheckBoxImageView
                            .setImageResource(R.drawable.taxi_checkbox_off);
                    TaxiPrefs.setTtsSwitchTipShown(APIProxy.res().getBaseActivity(),
                            false);
                }
            }
        });

        // Only sets the title and icon, so it can run after the listener is attached.
        setupFunctionItem(soundSwitchLayout, "音效开关", R.drawable.taxi_setting_voice);
    }

    private void initMyPhoneItem() {
        myPhoneLayout = (RelativeLayout) rootView
                .findViewById(R.id.taxi_my_phone);
        
        ImageView dividerImageView = (ImageView)myPhoneLayout.findViewById(R.id.user_center_divider);
        dividerImageView.setVisibility(View.GONE);

        setupFunctionItem(myPhoneLayout, "我的手机号", R.drawable.taxi_setting_my_phone);
        // Assigned before fetchBindedPhone is called below, because its callback writes into this
        // view.
        phoneTextView = (TextView) myPhoneLayout.findViewById(R.id.user_center_info_textview);

        // A cached number is shown directly; the server is asked only when the cache is null or
        // empty.
        String phone = TaxiPrefs.getPhoneNum(getActivity());
        if (!TextUtils.isEmpty(phone)) {
            phoneTextView.setText(phone);
            phoneTextView.setVisibility(View.VISIBLE);
        } else {
            // 从服务器获取之前输入过的电话号码
            fetchBindedPhone(0);
            // Stays hidden until the login callback finds a number and makes the view visible.
            phoneTextView.setVisibility(View.GONE);
        }

        myPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiUtils.reportStat("17");
                // Both values are read at click time, so changes made after setup are taken into
                // account.
                String phone = TaxiPrefs.getPhoneNum(getActivity());
                String bduss = ComAPIManager.getComAPIManager().getSettingsAPI()
                         .getBDUSS();
                // With a non-empty BDUSS, or with no cached phone, the binding flow starts and
                // waitingForBduss makes onResume reload the number. Only an empty BDUSS together
                // with a cached phone opens the confirm page with that number.
                if (!TextUtils.isEmpty(bduss) || TextUtils.isEmpty(phone)) {
                    DebugLog.logDebug("taxi_debug", "MyOrder:bduss");
                    waitingForBduss = true;
                    // 请求绑定手机号
                    TaxiApi.getInstance().bindPhone();
                } else {
                    // 有缓存的手机号，跳转确认手机号页
                    DebugLog.logDebug("taxi_debug", "MyOrder:phone");
                    // Passes the cached phone and this page's tag to the confirm page.
                    Bundle param = new Bundle();
                    param.putString("phonenum", phone);
                    param.putString("from_tag", "TaxiSettingPage");
                    APIProxy.navi()
                    		.navigateTo(TaxiConfirmPhoneNumPage.class, param);
                }
            }
        });
    }

    /**
     * Builds a gift list URL from the BDUSS login credential, CUID, user id, device name and OS
     * version, each passed through TaxiApi.encodeParam, and opens it in the main map's user center
     * web view. sysproductversion and sign are appended with no value.
     */
    private void openAwardExchange() {
        DebugLog.logDebug("taxi_debug", "awardExchange");
        StringBuilder url = new StringBuilder();
        url.append("https://i.map-service.example/openapi/static/integral/giftlist.html?");
        url.append("from_product=taxi");
        url.append("&from=mapandroid");
        url.append("&sysbduss=");
        url.append(TaxiApi.encodeParam(ComAPIManager.getComAPIManager().getSettingsAPI()
                .getBDUSS()));
        url.append("&cuid=");
        url.append(TaxiApi.encodeParam(ComAPIManager.getComAPIManager().getSystemAPI()
                .getCuid()));
        url.append("&bduid=");
        url.append(TaxiApi.encodeParam(ComAPIManager.getComAPIManager().getSettingsAPI()
                .getUid()));
        url.append("&sysdevicename=");
        url.append(TaxiApi.encodeParam(ComAPIManager.getComAPIManager().getSystemAPI()
                .getDeviceName()));
        url.append("&sysdevicesystem=android");
        url.append("&sysdeviceversion=");
        url.append(TaxiApi.encodeParam(ComAPIManager.getComAPIManager().getSystemAPI()
                .getOsVersion()));
        url.append("&sysproductname=map");
        url.append("&sysproductversion=");
        url.append("&sign=");

        // 地址中含有登录凭证，不写入日志
        DebugLog.logDebug("taxi_debug", "ward url built");
        ComRequest request = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
        ComBaseParams baseParams = new ComBaseParams();
        baseParams.setTargetParameter("user_center_webview_page");
        baseParams.putBaseParameter("webview_url", url.toString());        
        baseParams.putBaseParameter("webview_title", "积分兑换");
        request.setParams(baseParams);
        try {
            ComponentManager.getComponentManager().dispatch(request);
        } catch (ComException e) {
        }
    }

    private void openDeclarationPage() {
        APIProxy.navi().navigateTo(TaxiDeclarationPage.class, null);
    }

    private void openCommonUsePage() {
        APIProxy.navi().navigateTo(TaxiCommonusePage.class, null);
    }

    /**
     * 设置功能项的标题和左侧图标
     * 
     * @param relativeLayout
     *            功能项布局
     * @param functionName
     *            功能名称
     * @param leftDrawableId
     *            标题左边的图片id
     */
    private void setupFunctionItem(RelativeLayout relativeLayout,
            String functionName, int leftDrawableId) {

        // Expects each row layout to contain a user_center_title TextView; the drawable goes on
        // its left at its intrinsic size, and the other three sides are cleared.
        TextView functionNameTextView = (TextView) relativeLayout
                .findViewById(R.id.user_center_title);
        functionNameTextView.setText(functionName);
        functionNameTextView.setCompoundDrawablesWithIntrinsicBounds(
                leftDrawableId, 0, 0, 0);
    }

    
    /**
     * Logs in with the current BDUSS and uses the returned user info to fill phoneTextView. from
     * selects the follow-up work: 0 only updates the view, while 1 also opens the award exchange
     * page when a number exists, or starts phone binding when it does not.
     */
    public void fetchBindedPhone(final int from) {
        DebugLog.logError("taxi_phone", "getBindedPhone from settingpage");
        String bduss = ComAPIManager.getComAPIManager().getSettingsAPI()
                .getBDUSS();
        ResultCallback<TaxiUserInfo> handleData =
                new ResultCallback<TaxiUserInfo>() {
                    // Status codes are ignored; only onResult updates the view.
                    @Override
                    public void onStatusCode(int code) {

                    }

                    @Override
                    public void onResult(TaxiUserInfo data) {
                        // A null or empty phone number counts as unbound.
                        if (!TextUtils.isEmpty((data.getUserTel()))) {
                            phoneTextView.setText(data.getUserTel());
                            phoneTextView.setVisibility(View.VISIBLE);
                            if (from == 1) {
                                openAwardExchange();
                            }
                        } else {

                            // INVISIBLE keeps the text view's space in the row, whereas
                            // initMyPhoneItem uses GONE.
                            phoneTextView.setVisibility(View.INVISIBLE);
                            if (from == 1) {
                                // Same pattern as the phone row click: mark the wait so that
                                // onResume reloads the number after binding.
                                waitingForBduss = true;
                                // 请求绑定手机号
                                TaxiApi.getInstance().bindPhone();
                            }
                        }
                    }
                };
        TaxiApi.getInstance().login(bduss, handleData);
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logDebug("taxi_debug", "onResume");
        // The flag is cleared before fetching, and a fetch with from 0 never sets it again, so
        // this cannot loop; only the from 1 path can set it again.
        if (waitingForBduss) {
            waitingForBduss = false;
            // 绑定手机号后获取电话号码
            fetchBindedPhone(0);
        }
        // Cleared before opening the page so that the next resume does not open it again.
        if (pendingAwardExchange) {
            pendingAwardExchange = false;
            openAwardExchange();
        }

    }

}
