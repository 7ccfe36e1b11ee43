/*
 * Shows the fixed strategy layout and lets the user leave it. onCreateView inflates and keeps the
 * root view, and onViewCreated, called afterwards by the framework, makes the back icon in that
 * root navigate back.
 */
package com.baidu.taxicomponent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mapframework.app.fpstack.TargetActivity;

/**
 * 叫车攻略
 *
 */
@TargetActivity(name = "com.baidu.baidumaps.MapsActivity")
public class TaxiStrategyPage extends TaxiBasePage {
    private View strategyView;
    private ImageView backImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        strategyView = APIProxy.res().inflate(R.layout.taxi_strategy, null);
        return strategyView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupBackButton();
    }

    /**
     * Relies on strategyView having been set by onCreateView; a click on the icon returns to the
     * previous page.
     */
    private void setupBackButton() {
        backImageView = (ImageView) strategyView
                .findViewById(R.id.taxi_strategy_back_imageview);
        backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				APIProxy.navi().navigateBack();
			}
        });
    }
}
