/*
 * Shows the fixed terms and declaration layout and lets the user leave it. onCreateView inflates
 * and keeps the root view, and onViewCreated, which the framework calls afterwards, makes the back
 * icon in that root navigate back.
 */
package com.baidu.taxicomponent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mapframework.app.fpstack.TargetActivity;

/**
 * 条款与声明页面
 *
 */
@TargetActivity(name = "com.baidu.baidumaps.MapsActivity")
public class TaxiDeclarationPage extends TaxiBasePage {

    private View declarationView;
    private ImageView backImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        declarationView = APIProxy.res().inflate(R.layout.taxi_declaration, null);
        return declarationView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupBackButton();
    }

    /**
     * Relies on declarationView having been set by onCreateView; a click on the icon returns to
     * the previous page.
     */
    private void setupBackButton() {
        backImageView = (ImageView) declarationView
                .findViewById(R.id.taxi_declaration_back_imageview);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APIProxy.navi().navigateBack();
            }
        });
    }
}
