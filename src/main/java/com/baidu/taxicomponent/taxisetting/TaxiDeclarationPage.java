/*
 * Shows the taxi agreement from a fixed layout. The only behaviour is a back icon that navigates
 * back through APIProxy.
 */
package com.baidu.taxicomponent.taxisetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;

/**
 * 打车协议
 * 
 */
@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiDeclarationPage extends TaxiBasePage {
    /**
     * The back icon is kept as a field, but only initBackButton uses it.
     */
    private ImageView backImageView;
    private View rootView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.taxi_declaration, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initBackButton();
    }

    /**
     * This reads from rootView, so it must run after onCreateView; onViewCreated calls it at that
     * point.
     */
    private void initBackButton() {
        backImageView = (ImageView) rootView.findViewById(R.id.taxi_declaration_back_imageview);
        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                APIProxy.navi().goBack();
            }
        });

    }

}
