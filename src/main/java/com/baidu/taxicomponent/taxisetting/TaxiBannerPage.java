/*
 * Shows a promotion activity page in a WebView. The page's URL comes from TaxiUserInfo and gets a
 * shared query string of device and app parameters appended. rootView is inflated in onCreateView,
 * used in onViewCreated to set up the WebView and the back button, and dropped in onDestroyView.
 * The back icon leaves through APIProxy navigation.
 */
package com.baidu.taxicomponent.taxisetting;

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
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.api.RequestParamFactory;
import com.baidu.taxicomponent.model.ActivityInfo;

/**
 * 打车活动页面
 * 
 */
public class TaxiBannerPage extends TaxiBasePage {
    private View rootView;
    
    /**
     * This is built once, when the class loads, so the parameter values are read only a single
     * time. It starts with "?", so the activity URL is expected to carry no query of its own. For
     * example, a URL ending in /act becomes
     * /act?os=…&channel=…&resid=…&sv=…&da_src=dache_activity&cuid=….
     */
    private static final String queryParams;
    static {
        StringBuilder sb = new StringBuilder();
        sb.append("?os=").append(RequestParamFactory.getOsName());
        sb.append("&channel=").append(RequestParamFactory.getChannel());
        sb.append("&resid=").append(RequestParamFactory.getResId());
        sb.append("&sv=").append(RequestParamFactory.getAppVersion()).append("&da_src=dache_activity");
        sb.append("&cuid=").append(APIProxy.sys().getCuid());
        queryParams = sb.toString();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through APIProxy resources with no parent, so the inflater and
        // container are not used.
        rootView = APIProxy.res().inflate(R.layout.taxi_banner_page, null);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = (WebView)rootView.findViewById(R.id.taxi_banner_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // DOM storage and the app cache need a writable place, so a private "database" directory
        // of the app is given to the WebView.
        String dir = webView.getContext().getDir("database", Context.MODE_PRIVATE).getPath();//获取webview缓存的目录位置
        webView.getSettings().setDatabasePath(dir);
        // removeJavascriptInterface exists only from API level 11 on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 11) {
            //禁用searchBoxJavaBridge
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        
        ActivityInfo info = TaxiUserInfo.getInstance().getActivityInfo();
        // Without activity info, nothing is loaded and the WebView stays blank, but the back
        // button is still wired.
        if(info != null) {
            String url = info.getActivityUrl();
            url = url + queryParams;
            webView.loadUrl(url);
        }
        
        ImageView backImg = (ImageView) rootView.findViewById(R.id.taxi_bannerpage_back_imageview);
        backImg.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                APIProxy.navi().goBack();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

}
