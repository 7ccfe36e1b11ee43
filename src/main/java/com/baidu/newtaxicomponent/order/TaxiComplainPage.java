/*
 * Shows a complaint form for a taxi order, with five single-choice reason rows and a free-text
 * box, and posts the chosen reason to the server as an appeal. onViewCreated builds the rows into
 * checkItems, and their list order fixes the reason code sent: position plus one, or 6 for free
 * text. It then reads the order id and callback from the page arguments. Row clicks toggle through
 * selectCheckbox and turnOffCheckbox, and typing clears every row. The submit click hands off to
 * submitAppeal, whose reply arrives in appealCallback, and on success the callback's cancelOrder
 * is called and a dialog offers to leave the page.
 */
package com.baidu.newtaxicomponent.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.taximain.ReadyGeton;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;


/**
 * Page registered to the maps activity task; all state lives in view fields plus checkItems, and
 * the order id and callback come from the arguments bundle.
 */
@RegisterPage(taskName="com.baidu.baidumaps.MapsActivity")
public class TaxiComplainPage extends TaxiBasePage{
	
	/**
	 * Pairs a row's checkbox image with its selection flag; the flag, not the drawable, is what
	 * the submit handler reads, so both must be changed together.
	 */
	class CheckItem{
		public ImageView imageView;
		public boolean checked;
		
		private CheckItem(ImageView imageView,boolean checked){
			this.imageView = imageView;
			this.checked = checked;
		}
	}
	
	private View rootView;
	
	private RelativeLayout blackCarLayout;
	private RelativeLayout moreChargeLayout;
	private RelativeLayout moreRouteLayout;
	private RelativeLayout badAttitudeLayout;
	private RelativeLayout canceledByDriverLayout;
	private  TextView submitTextView;
	private  EditText detailEditText;
	
	private ImageView blackCarCheckbox;
	private ImageView moreChargeCheckbox;
	private ImageView moreRouteCheckbox;
	private ImageView canceledByDriverCheckbox;
	private ImageView badAttitudeCheckbox;
	
	/**
	 * Rows in the order initViews adds them; an item's index plus one is the reason code
	 * submitted, so reordering the init calls changes what the server receives.
	 */
	private ArrayList<CheckItem> checkItems;
	
	/**
	 * May stay null when no arguments are given; submitAppeal then falls back to the order id held
	 * by TaxiUserInfo.
	 */
	private String orderId;
	/**
	 * Optional listener from the arguments; every use is null-checked.
	 */
	private ReadyGeton.ReadyGetonListener callback;
	private Bundle arguments;
	
	/**
	 * The list is created once per page object and refilled by initViews on each view creation.
	 */
	public TaxiComplainPage(){
		checkItems = new ArrayList<CheckItem>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates through APIProxy with no parent, so the supplied inflater and container are not
		// used.
		rootView = APIProxy.res().inflate(R.layout.new_taxi_complain_page, null);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Listeners are wired before the arguments are read, which works because orderId and
		// callback are only read when a click or reply happens.
		initViews();
		readArguments();
	}
	
	private void readArguments(){
		arguments = getArguments();
		if(arguments!=null){
			orderId = arguments.getString("key_order_id");
			callback = arguments.getParcelable("key_callback");
		}
	}
	
	private void initViews(){
		if(rootView!=null){
			ImageView backImageView = 
					(ImageView) rootView.findViewById(R.id.taxi_complain_back_imageview);
			backImageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Leaving via back tells the listener the cancel was handled before popping
					// the page.
					if(callback!=null){
						callback.markCancelHandled();
					}
					APIProxy.navi().goBack();
				}
			});
			// Cleared so a recreated view does not keep items pointing at the previous view's
			// image views.
			checkItems.clear();
			// Call order sets the indexes: black car 0, more charge 1, route 2, bad attitude 3,
			// canceled by driver 4, giving reason codes 1 to 5.
			initBlackCarItem();
			initMoreChargeItem();
			initMoreRouteItem();
			initBadAttitudeItem();
			initCanceledByDriverItem();
			initDetailAndSubmit();
			DebugLog.logError("devlog", "size:"+checkItems.size());
		}
	}
	
	private void initDetailAndSubmit(){
		detailEditText = (EditText) rootView.findViewById(R.id.taxi_complain_detail_edit_text);
		if(detailEditText!=null){
			// Any edit to the description unchecks every row, so free text and a checked reason
			// are not meant to be combined; checking a row afterwards does not clear the text.
			detailEditText.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					turnOffAllCheckboxes();
				}
			});
		}
		
		submitTextView = (TextView) rootView.findViewById(R.id.taxi_complain_submit_textview);
		if(submitTextView!=null){
			submitTextView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int i=0;
					// selectCheckbox keeps at most one row checked, so the first checked item
					// found is the only one and the handler returns right after sending it.
					for(i=0;i<checkItems.size();i++){
						if(checkItems.get(i).checked){
							// Sends the index plus one as the reason with an empty description;
							// for example, a checked bad-attitude row at index 3 sends 4.
							submitAppeal(orderId,i+1,"",appealCallback);
							// Each index reports its own statistic code.
							if(i==0){
								TaxiUtils.reportStat("36");
							} else if(i==1){
								TaxiUtils.reportStat("37");	
							} else if(i==2){
								TaxiUtils.reportStat("38");
							} else if(i==3){
								TaxiUtils.reportStat("39");
							} else if(i==4){
								TaxiUtils.reportStat("47");
							}
							return;
						}
					}
					// no checkbox selected: submit the free-text description instead
					if(i==5){
						// Blank text shows a prompt toast instead of submitting; otherwise the
						// text is sent with reason 6.
						if(!TextUtils.isEmpty(detailEditText.getText().toString())){
							submitAppeal(orderId,6,
									detailEditText.getText().toString(),appealCallback);
							TaxiUtils.reportStat("40");
						} else {
							APIProxy.res().toast(R.string.complain_null);
						}
					}
				}
			});
		}
		
	}
	
	/**
	 * Resets both the drawable and the flag of every row; called from the text watcher.
	 */
	private void turnOffAllCheckboxes(){
		DebugLog.logError("devlog", "call turnOffAllImageView");
		for(int i=0;i<checkItems.size();i++){
			checkItems.get(i).imageView.setImageResource(R.drawable.taxi_checkbox_off);
			checkItems.get(i).checked=false;
		}
	}
	
	/**
	 * Unchecks only the row whose image view is this exact instance, compared by reference.
	 */
	private void turnOffCheckbox(ImageView view){
		for(int i=0;i<checkItems.size();i++){
			if(view==checkItems.get(i).imageView){
				DebugLog.logError("devlog", "setCurrentImageViewOffOnly:"+i);
				checkItems.get(i).imageView.setImageResource(R.drawable.taxi_checkbox_off);
				checkItems.get(i).checked=false;
			}
		}
	}
	
	/**
	 * Radio-style selection: checks the matching row and unchecks every other one in the same
	 * pass.
	 */
	private void selectCheckbox(ImageView view){
		for(int i=0;i<checkItems.size();i++){
			if(view==checkItems.get(i).imageView){
				checkItems.get(i).imageView.setImageResource(R.drawable.taxi_checkbox_on);
				checkItems.get(i).checked=true;
				DebugLog.logError("devlog", "setCurrentImageViewOnAndOffOthers:"+i);
			} else {
				checkItems.get(i).imageView.setImageResource(R.drawable.taxi_checkbox_off);
				checkItems.get(i).checked=false;
				DebugLog.logInfo("devlog", "setCurrentImageViewOnAndOffOthers:"+i);
			}
		}
	}
	
	/**
	 * Returns checkItems.size() when the view is not found, which callers treat as "not
	 * registered".
	 */
	private int indexOfCheckbox(ImageView view){
		int i=0;
		while(i<checkItems.size()){
			if(view==checkItems.get(i).imageView){
				return i;
			}
			i++;
		}
		return i;
	}
	
	private void initBlackCarItem(){
		DebugLog.logError("devlog", "initBlackCarLayout:"+rootView);
		blackCarLayout= (RelativeLayout) rootView.findViewById(R.id.taxi_black_car);
		if(blackCarLayout!=null){
			TextView textView = (TextView) blackCarLayout.findViewById(R.id.taxi_check_list_item_title);
			textView.setText("黑车");
			blackCarCheckbox = (ImageView) blackCarLayout.findViewById(R.id.taxi_check_list_item_checkbox_imageview);
			checkItems.add(new CheckItem(blackCarCheckbox, false));
			
			// One listener serves both the row and its checkbox, so tapping either toggles the
			// row: checked rows are turned off, unchecked ones become the single selection.
			android.view.View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int index = indexOfCheckbox(blackCarCheckbox);
					// Skips the toggle when the checkbox is absent from checkItems.
					if(index<checkItems.size()){
						if(checkItems.get(index).checked){
							turnOffCheckbox(blackCarCheckbox);	
						} else {
							selectCheckbox(blackCarCheckbox);
						}
					}
				}
			};
			
			blackCarLayout.setOnClickListener(listener);
			blackCarCheckbox.setOnClickListener(listener);
		}
	}
	
	private void initMoreChargeItem(){
		DebugLog.logError("devlog", "initMoreChargeLayout:"+rootView);
		moreChargeLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_more_charge1);
		if(moreChargeLayout!=null){
			TextView textView = (TextView) moreChargeLayout.findViewById(R.id.taxi_check_list_item_title);
			textView.setText("多收费");
			moreChargeCheckbox = (ImageView) moreChargeLayout.findViewById(R.id.taxi_check_list_item_checkbox_imageview);
			checkItems.add(new CheckItem(moreChargeCheckbox, false));
			
			// Same toggle as the black-car row, keyed on the more-charge checkbox at index 1.
			android.view.View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int index = indexOfCheckbox(moreChargeCheckbox);
					if(index<checkItems.size()){
						if(checkItems.get(index).checked){
							turnOffCheckbox(moreChargeCheckbox);
						} else {
							selectCheckbox(moreChargeCheckbox);
						}
					}
				}
			};
			
			moreChargeLayout.setOnClickListener(listener);
			moreChargeCheckbox.setOnClickListener(listener);
		}
	}
	
	private void initMoreRouteItem(){
		moreRouteLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_more_route1);
		if(moreRouteLayout!=null){
			TextView textView = (TextView) moreRouteLayout.findViewById(R.id.taxi_check_list_item_title);
			textView.setText("绕路");
			moreRouteCheckbox = (ImageView) moreRouteLayout.findViewById(R.id.taxi_check_list_item_checkbox_imageview);
			checkItems.add(new CheckItem(moreRouteCheckbox, false));
			
			// Same toggle, keyed on the route checkbox at index 2.
			android.view.View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int index = indexOfCheckbox(moreRouteCheckbox);
					if(index<checkItems.size()){
						if(checkItems.get(index).checked){
							turnOffCheckbox(moreRouteCheckbox);
						} else {
							selectCheckbox(moreRouteCheckbox);
						}
					}
				}
			};
			
			moreRouteLayout.setOnClickListener(listener);
			moreRouteCheckbox.setOnClickListener(listener);
		}
	}
	
	private void initCanceledByDriverItem(){
		canceledByDriverLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_canceled_by_driver1);
		if(canceledByDriverLayout!=null){
			TextView textView = (TextView) canceledByDriverLayout.findViewById(R.id.taxi_check_list_item_title);
			textView.setText("未经沟通，单方面取消订单");
			canceledByDriverCheckbox = (ImageView) canceledByDriverLayout.findViewById(R.id.taxi_check_list_item_checkbox_imageview);
			// Added last by initViews, so this row is index 4 and submits reason 5.
			checkItems.add(new CheckItem(canceledByDriverCheckbox, false));
			
			// Same toggle, keyed on the canceled-by-driver checkbox.
			android.view.View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int index = indexOfCheckbox(canceledByDriverCheckbox);
					if(index<checkItems.size()){
						if(checkItems.get(index).checked){
							turnOffCheckbox(canceledByDriverCheckbox);
						} else {
							selectCheckbox(canceledByDriverCheckbox);
						}
					}
				}
			};
			
			canceledByDriverLayout.setOnClickListener(listener);
			canceledByDriverCheckbox.setOnClickListener(listener);
			//去掉最后一条的分割线
			canceledByDriverLayout.findViewById(R.id.user_center_divider).setVisibility(View.GONE);
		}
	}
	
	private void initBadAttitudeItem(){
		badAttitudeLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_bad_attitude1);
		if(badAttitudeLayout!=null){
			TextView textView = (TextView) badAttitudeLayout.findViewById(R.id.taxi_check_list_item_title);
			textView.setText("态度恶劣");
			badAttitudeCheckbox = (ImageView) badAttitudeLayout.findViewById(R.id.taxi_check_list_item_checkbox_imageview);
			// Added fourth by initViews, so this row is index 3 and submits reason 4.
			checkItems.add(new CheckItem(badAttitudeCheckbox, false));
			
			// Same toggle, keyed on the bad-attitude checkbox.
			android.view.View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int index = indexOfCheckbox(badAttitudeCheckbox);
					if(index<checkItems.size()){
						if(checkItems.get(index).checked){
							turnOffCheckbox(badAttitudeCheckbox);
						} else {
							selectCheckbox(badAttitudeCheckbox);
						}
					}
				}
			};
			
			badAttitudeLayout.setOnClickListener(listener);
			badAttitudeCheckbox.setOnClickListener(listener);
		}
	}
	
	private void submitAppeal(String orderId, int reason, String description, ResultCallback<ServerError> handleAppealOrder) {
		// A null order id from the arguments is replaced with the one stored in the TaxiUserInfo
		// singleton.
		if (orderId == null) {
			orderId = TaxiUserInfo.getInstance().getOrderId();
		}
		// The reply goes to the supplied callback; the returned client is kept only so the request
		// can be cancelled.
		final AsyncHttpClient client = TaxiApi.getInstance().postAppealOrder(orderId, reason, description, handleAppealOrder);
		// The progress dialog is shown only when a client came back, so a null client leaves no
		// dialog for appealCallback to dismiss.
		if(client!=null){
			showProgressCancelable(R.string.taxi_loading_sending, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the pending requests made through the
					// client for the base activity.
					client.cancelRequests(APIProxy.res().getBaseActivity(), true);
				}
			});
		}
	}
	
	/**
	 * Handles the appeal reply: a null result, a failing errno and a bad HTTP status each end in a
	 * toast, and success ends in a confirmation dialog.
	 */
	private ResultCallback<ServerError> appealCallback = new ResultCallback<ServerError>() {
		@Override
		public void onResult(ServerError result) {
			try {
				// Dismissed first, so the progress dialog closes even if later steps throw.
				dismissProgressDialog();
				if (result == null) {
					APIProxy.res().toast(R.string.taxi_server_error);
				} else {
					int errno = result.getErrno();
					// Errno 0 and -304 are both handled as success; any other value shows the
					// retry toast.
					if (errno == 0 || errno == -304){
						if (callback != null) {
							// Notifies the listener that the order is cancelled before the
							// confirmation is shown.
							callback.cancelOrder();
						}
						// OK leaves the page through navigation back; Cancel has an empty handler,
						// so the dialog just closes and the page stays.
						final android.app.AlertDialog dialog=new AlertDialog.Builder(getActivity())
						.setPositiveButton(R.string.taxi_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								APIProxy.navi().goBack();
							}
						})
						.setNegativeButton(R.string.taxi_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
							}
						}).create();

						// The tip layout replaces the dialog's default content and shows the
						// success text.
						final View dialogView = APIProxy.res().inflate(R.layout.new_taxi_dialog_tip, null);
						final TextView textView = (TextView) dialogView.findViewById(R.id.taxi_tip_textview);
						textView.setText("提交成功");
						dialog.setView(dialogView);
						dialog.show();
					} else {
						APIProxy.res().toast(R.string.taxi_network_error_retry);
					}
				}
			} catch (Exception e) {
				// Any exception while handling the reply is only printed, and no toast or dialog
				// follows it.
				e.printStackTrace();
			}
		}

		@Override
		public void onStatusCode(final int statusCode) {
			// A status-code failure closes the progress dialog and shows the same retry toast as a
			// failing errno.
			dismissProgressDialog();
			APIProxy.res().toast(R.string.taxi_network_error_retry);
		}
	};
}
