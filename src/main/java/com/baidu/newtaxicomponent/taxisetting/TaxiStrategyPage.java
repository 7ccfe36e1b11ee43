/*
 * Shows a static taxi strategy guide page. onCreateView inflates the layout through APIProxy, and
 * onViewCreated wires the back arrow, whose click goes back through the navigation API.
 */
package com.baidu.newtaxicomponent.taxisetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.R;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiStrategyPage extends TaxiBasePage {
    private View rootView;
    private ImageView backImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent; the inflater passed in is not used.
        rootView =APIProxy.res().inflate(R.layout.new_taxi_strategy, null);
                
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initBackButton();
    }

    /**
     * Needs rootView from onCreateView, since the back image is looked up inside it.
     */
    private void initBackButton() {
        backImageView = (ImageView) rootView
                .findViewById(R.id.taxi_strategy_back_imageview);
        
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APIProxy.navi().goBack();
            }
        });
    }
}
