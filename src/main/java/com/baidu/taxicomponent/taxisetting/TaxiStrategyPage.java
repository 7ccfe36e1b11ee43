/*
 * Shows a static strategy screen inflated from its layout; its only behavior is a back button that
 * returns to the previous page.
 */
package com.baidu.taxicomponent.taxisetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiStrategyPage extends TaxiBasePage {

    private View rootView;
    private ImageView backImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.taxi_strategy, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * Must run after onCreateView, because the back button is found through rootView.
     */
    private void initViews() {
        backImageView = (ImageView) rootView.findViewById(R.id.taxi_strategy_back_imageview);
        backImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                APIProxy.navi().goBack();
            }

        });
    }

}
