/*
 * Settings page for two saved shortcuts, a home address and a common-use address. setupViews reads
 * each value from TaxiPrefs through getters that check for an attached activity, shows it, and
 * shows its delete icon only when the text is non-empty. Tapping a row opens TextInputSugPage with
 * a "who_launch_page" marker that tells it which shortcut is being set. Tapping a delete icon asks
 * for confirmation first; on OK it clears the stored value, the text and the icon, in that order.
 * The views are looked up from rootView, so onCreateView must have run before setupViews.
 */
package com.baidu.newtaxicomponent.taxisetting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.taxitextinput.TextInputSugPage;
import com.baidu.taxicomponent.R;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiCommonusePage extends TaxiBasePage {
    /**
     * Inflated without a parent in onCreateView; every view lookup in setupViews goes through it.
     */
    private View rootView;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.new_taxi_setting_commonuse, null);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }
    
    /**
     * The view references are final because the click and dialog callbacks below capture them and
     * update them after a delete.
     */
    private void setupViews() {
    	final View taxi_setting_home_linearlayout = rootView.findViewById(R.id.taxi_setting_home_linearlayout);
    	final TextView taxi_setting_home_content_textview = (TextView) rootView.findViewById(R.id.taxi_setting_home_content_textview);
    	final ImageView taxi_setting_home_delete_imageview = (ImageView) rootView.findViewById(R.id.taxi_setting_home_delete_imageview);
    	final View taxi_setting_commonuse_linearlayout = rootView.findViewById(R.id.taxi_setting_commonuse_linearlayout);
    	final TextView taxi_setting_commonuse_content_textview = (TextView) rootView.findViewById(R.id.taxi_setting_commonuse_content_textview);
    	final ImageView taxi_setting_commonuse_delete_imageview = (ImageView) rootView.findViewById(R.id.taxi_setting_commonuse_delete_imageview);
    	final ImageView taxi_setting_commonuse_back_imageview = (ImageView) rootView.findViewById(R.id.taxi_setting_commonuse_back_imageview);
    	
    	taxi_setting_home_linearlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The marker value names the home shortcut, so the input page knows which
				// preference the chosen text belongs to.
				bundle.putString("who_launch_page", "who_launch_page_setting_home");
				launchInputPage(bundle);
			}
		});
    	String homeContent = getHomeContent();
    	taxi_setting_home_content_textview.setText(homeContent);
        // A null or empty value hides the delete icon, since there is nothing to remove. When the
        // page is detached the getter returns "", which also lands here.
        if (homeContent == null || homeContent.length() == 0) {
        	taxi_setting_home_delete_imageview.setVisibility(View.GONE);
        } else {
        	taxi_setting_home_delete_imageview.setVisibility(View.VISIBLE);
        }
        taxi_setting_home_delete_imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is built at click time with getActivity() as its context. The
				// positive button clears the preference before resetting the views, so the page
				// and storage agree afterwards.
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).
				    	setPositiveButton(R.string.taxi_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clearHomeContent();
							taxi_setting_home_content_textview.setText("");	
							taxi_setting_home_delete_imageview.setVisibility(View.GONE);
							dialog.dismiss();
						}
				    	}).setNegativeButton(R.string.taxi_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							/**
							 * Canceled.
							 */
						}
				    	}).create();
	        	// The dialog uses a custom tip layout in place of a plain message; only its text
	        	// resource differs between the two delete flows.
	        	View view = APIProxy.res().inflate(R.layout.new_taxi_dialog_tip, null);
	        	TextView taxi_tip_textview = (TextView) view.findViewById(R.id.taxi_tip_textview);
	        	taxi_tip_textview.setText(R.string.taxi_home_delete_info);
	        	alertDialog.setView(view);
	        	alertDialog.show();
			}
		});
    	
    	taxi_setting_commonuse_linearlayout.setOnClickListener(new View.OnClickListener() {    		
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();				
				// The same launch as the home row, but the marker names the common-use shortcut.
				bundle.putString("who_launch_page", "who_launch_page_setting_commonuse");
				launchInputPage(bundle);
			}
		});
    	// Same visibility rule as the home row; here the text is set after the visibility check,
    	// and the order does not matter.
    	String commonuseContent = getCommonuseContent();
    	if (commonuseContent == null || commonuseContent.length() == 0) {
    		taxi_setting_commonuse_delete_imageview.setVisibility(View.GONE);	
    	} else {
    		taxi_setting_commonuse_delete_imageview.setVisibility(View.VISIBLE);
    	}
    	taxi_setting_commonuse_content_textview.setText(commonuseContent);
    	taxi_setting_commonuse_delete_imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).
				    	setPositiveButton(R.string.taxi_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clearCommonuseContent();
							taxi_setting_commonuse_content_textview.setText("");	
							taxi_setting_commonuse_delete_imageview.setVisibility(View.GONE);
							dialog.dismiss();
						}
				    	}).setNegativeButton(R.string.taxi_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							/**
							 * Canceled.
							 */
						}
				    	}).create();
	        	View view = APIProxy.res().inflate(R.layout.new_taxi_dialog_tip, null);
	        	TextView taxi_tip_textview = (TextView) view.findViewById(R.id.taxi_tip_textview);
	        	taxi_tip_textview.setText(R.string.taxi_commonuse_delete_info);
	        	alertDialog.setView(view);
	        	alertDialog.show();
			}
		});
    	
    	taxi_setting_commonuse_back_imageview.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				APIProxy.navi().goBack();
			}
		});
    }

    /**
     * Returns "" when the fragment has no activity, because TaxiPrefs needs a context to read the
     * stored value.
     */
    private String getHomeContent() {
    	FragmentActivity activity = getActivity();
    	if (activity == null) {
    		return "";
    	}
    	return TaxiPrefs.getHomeShortcut(activity);
    }
    
    private String getCommonuseContent() {
    	FragmentActivity activity = getActivity();
    	if (activity == null) {
    		return "";
    	}
    	return TaxiPrefs.getCommonUseShortcut(activity);
    }
    
    /**
     * Does nothing when detached, so in that case the stored value stays while the dialog still
     * blanks the view.
     */
    private void clearCommonuseContent() {
    	FragmentActivity activity = getActivity();
    	if (activity != null) {
    		TaxiPrefs.clearCommonUseShortcut(activity);
    	}
    }
    
    private void clearHomeContent() {
    	FragmentActivity activity = getActivity();
    	if (activity != null) {
    		TaxiPrefs.clearHomeShortcut(activity);
    	}
    }
    
    /**
     * The bundle passed in carries the "who_launch_page" marker that identifies the caller.
     */
    private void launchInputPage(Bundle bundle) {
        APIProxy.navi().navigateTo(TextInputSugPage.class, bundle);
    }

}
