/*
 * Static declaration page. It inflates its layout and wires the back image to navigate back, and
 * has no other behavior.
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
public class TaxiDeclarationPage extends TaxiBasePage {
	private View rootView;
	/**
	 * Kept as a field, though it is only used inside setupViews.
	 */
	private ImageView backImageView;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.new_taxi_declaration, null);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews looks up views from rootView, so it needs the inflation done in onCreateView.
        setupViews();
    }
    
    private void setupViews() {
    	backImageView = (ImageView)rootView.findViewById(R.id.taxi_declaration_back_imageview);
        backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				APIProxy.navi().goBack();
			}
		});
    }
}
