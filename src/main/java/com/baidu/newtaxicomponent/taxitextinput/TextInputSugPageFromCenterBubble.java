/*
 * A page where the user enters a starting address with help from a suggestion list. On creation it
 * reuses or inflates the layout, fills the list from reverse-geocode results passed in the
 * arguments, and wires the listeners. Each edit shows the list, and non-empty text starts a
 * suggestion request. The reply replaces the shared sugItems list only if the field still holds
 * the text that was sent, so stale replies are dropped. Tapping a suggestion copies its name into
 * the field. OK hands the trimmed text back to the previous page and clears the input.
 */
package com.baidu.newtaxicomponent.taxitextinput;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.ICallBack;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.taximain.ReGeoPoiInfo;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.views.TextinputHistroyAndSugListView;
import com.baidu.newtaxicomponent.views.TextinputHistroyAndSugListView.SearchItem;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TextInputSugPageFromCenterBubble extends TaxiBasePage {
	
	/**
	 * Inflated only once and then reused when onCreateView runs again, so initViews looks up views
	 * in the same tree.
	 */
	private LinearLayout rootView;
	
	private EditText fromEditText;
	private ImageButton clearButton;
	private TextView callTaxiTip;
	private Button okButton;
	
	private TextinputHistroyAndSugListView sugListView;
	/**
	 * A single watcher instance that turns every edit of the field into a possible suggestion
	 * request.
	 */
	private TextWatcher textWatcher = new SugTextWatcher(getActivity());

	/**
	 * Backs both the suggestion view and the position lookup on item click. It is cleared and
	 * refilled by the arguments path and by each accepted server reply.
	 */
	private ArrayList<SearchItem> sugItems = new ArrayList<SearchItem>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = (LinearLayout) APIProxy.res().inflate(
					R.layout.new_taxi_textinput_sug, container, false);
		}
		initViews();
		return rootView;
	}
	
	private void initViews() {
		ImageView backImageView = (ImageView) rootView.findViewById(R.id.taxi_inputtext_sug_back_button);
		fromEditText = (EditText) rootView.findViewById(R.id.taxi_inputtext_sug_from_where_edittext);
		callTaxiTip = (TextView)rootView.findViewById(R.id.taxi_shortcugts_calltaxi_tip);
		clearButton = (ImageButton) rootView.findViewById(R.id.taxi_inputtext_sug_clear_imagebutton);
		okButton = (Button) rootView.findViewById(R.id.taxi_inputtext_sug_ok_button);
		
		// If the view under this id is not the expected list type, the error is printed and
		// reported, and sugListView stays null.
		try {
			sugListView = (TextinputHistroyAndSugListView) rootView.findViewById(R.id.taxi_textinput_sug_listview);
		} catch (ClassCastException e) {
			e.printStackTrace();
			TaxiUtils.reportStat("Error.Taxi.SugListCast");
		}
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Each non-null reverse-geocode entry becomes a suggestion with its name and address.
			// Null entries are skipped, so list positions follow sugItems rather than the original
			// array.
			ArrayList<ReGeoPoiInfo> resultArrayList = bundle.getParcelableArrayList("key_regeo_result");
			if (resultArrayList != null) {
				sugListView.setVisibility(View.VISIBLE);
				sugItems.clear();
				for (int i=0; i<resultArrayList.size(); i++) {
					ReGeoPoiInfo info = resultArrayList.get(i);
					if (info != null) {
						SearchItem textInputSug = new SearchItem();
						textInputSug.setName(info.getName());
						textInputSug.setAddress(info.getAddress());
						sugItems.add(textInputSug);
					}
				}
				sugListView.showSuggestions(sugItems);
			}
		}
		
		
		sugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				 // A position past the end of sugItems is ignored.
				 if (sugItems != null && position < sugItems.size()) {
					 	SearchItem textInputSug = sugItems.get(position);
						String name = textInputSug.getName();
						// Setting the text fires the watcher, which then requests suggestions for
						// this name.
						fromEditText.setText(name);
				  }
			}
		});
		
		
		
		backImageView.setOnClickListener(clickListener);
		fromEditText.setOnClickListener(clickListener);
		clearButton.setOnClickListener(clickListener);
		// The clear button starts hidden and reappears once the watcher sees non-empty text.
		hideClearButton();
		okButton.setOnClickListener(clickListener);
		
		fromEditText.addTextChangedListener(textWatcher);
		
		fromEditText.setHint("\u4ece\u54ea\u91cc\u51fa\u53d1");
		callTaxiTip.setVisibility(View.GONE);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			switch (id) {
			case R.id.taxi_inputtext_sug_back_button:
				APIProxy.navi().goBack();
				
				Bundle bundle = new Bundle();
				bundle.putString("sug_where", "sug_backbutton_where");
				bundle.putString("sug_name", "");
				hideKeyboard();
				// Clearing fires the watcher with empty text, which only shows the list and sends
				// no request.
				clearInput();
				break;
				
			case R.id.taxi_inputtext_sug_clear_imagebutton:
				clearInput();
				break;
				
			case R.id.taxi_inputtext_sug_ok_button:
				String address = "";
				if (fromEditText != null) {
					// Trimmed before returning, so "  Main St " becomes "Main St"; an empty field
					// returns an empty string.
					address = fromEditText.getText().toString().trim();
				}
				
				returnWithAddress(address);
				
				hideKeyboard();
				clearInput();
				break;

			default:
				break;
			}
		}
	};
	
	
	/**
	 * Hands the address under key_center_bubble_addr both through TaxiPage.setPendingArgs and as
	 * the goBack arguments.
	 */
	private void returnWithAddress(String address) {
		Bundle bundle = new Bundle();
		bundle.putString("key_center_bubble_addr", address);
		
		TaxiPage.setPendingArgs(bundle);
		APIProxy.navi().goBack(bundle);
	}
	
	/**
	 * Trims the text (null becomes empty). With no network it shows a toast and hides the list;
	 * otherwise it asks the search API for suggestions and handles the reply asynchronously.
	 */
	private void requestSuggestions(String text, String city_id, String queryLevel) {
		//request sugs from server
		if (text == null) {
			text  = "";
		} else {
			text = text.trim();
		}

		if (!APIProxy.sys().isNetworkAvailable()) {
			showToast(R.string.taxi_network_unavailable);
			sugListView.setVisibility(View.GONE);
		} else {
			// Captured so the callback can compare it with the field's text at reply time.
			final String requestText = text;
			APIProxy.search().getSuggestion(text, "1", new ICallBack() {
				
				@Override
				public void onError(String message) {
					
				}
				
				@Override
				public void onComplete(String response, Object o) {
					// Drops replies for text that has since changed. For example, if "ab" was sent
					// and the field now holds "abc", the reply is ignored.
					if (rootView != null && fromEditText != null
							&& requestText.equals(fromEditText.getText().toString().trim())) {
						try {
							String result = response;
							// A reply without a poiname key leaves the current list untouched.
							if (result.contains("poiname")) {
								sugItems.clear();
								JSONObject sugJsonObject = new JSONObject(result); 
								JSONArray poiNameJsonArray = sugJsonObject.getJSONArray("poiname");
								JSONArray subtitleJsonArray = sugJsonObject.getJSONArray("subtitle");
								String keyWord = sugJsonObject.getString("keyword");
								
								// poiname and subtitle are read at the same index. If subtitle is
								// shorter, getString throws a JSONException, and the catch below
								// hands the list the items read so far and hides it.
								for (int i=0; i<poiNameJsonArray.length(); i++){
									SearchItem textInputSug = new SearchItem();
									textInputSug.setKeyword(keyWord);
									
									String poiName = poiNameJsonArray.getString(i);
									// Names carrying font markup are reduced to plain text.
									textInputSug.setName(toPlainText(poiName));
									
									String subTitle = subtitleJsonArray.getString(i);
									textInputSug.setAddress(subTitle);
									
									sugItems.add(textInputSug);
								}
								// The view is refreshed only when at least one item was read.
								if (sugItems.size() > 0 && sugListView != null) {
									sugListView.setVisibility(View.VISIBLE);
									sugListView.showSuggestions(sugItems);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							sugListView.showSuggestions(sugItems);
							sugListView.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onCancel() {
					
				}
			});
		}
		
		
	}

	class SugTextWatcher implements TextWatcher {
		private Activity activity;
		SugTextWatcher(Activity activity) {
			this.activity = activity;
			
		}

		@Override
		public void onTextChanged(final CharSequence s, int start,
				int before, int count) {
			// Any edit, including clearing, makes the list visible. Only non-empty text hides the
			// tip, shows the clear button and sends a request.
			if (sugListView != null) {
				sugListView.setVisibility(View.VISIBLE);
			}

			String text = fromEditText.getText().toString();
			
			if (text == null || text.length() == 0) {
				 
			} else {
				callTaxiTip.setVisibility(View.GONE);
				showClearButton();
				String sugText = fromEditText.getText().toString();
				requestSuggestions(sugText, TaxiUserInfo.getInstance().getCityId(),TaxiUserInfo.getInstance().getMapLevel()+"");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}
	
	
	public void showToast(int rid) {
		if(getActivity()!=null)
		Toast.makeText(getActivity(), rid, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Only text containing "<font" is parsed as HTML. Any other text, including tags of other
	 * kinds, is returned unchanged.
	 */
	private String toPlainText(String text){
		if(text.contains("<font")){
			int length = text.length();
			return htmlToText(text, length);
					
		}else{
			return text;
		}
	}
	
	/**
	 * Renders the HTML to plain text; for example, "<font color=red>ab</font>c" gives "abc".
	 */
	public static String htmlToText(String html, int length) {
	    return Html.fromHtml(html).toString();
	}
	
	private void clearInput() {
		if (fromEditText != null) {
			fromEditText.setText("");
		}
	}
	
	private void hideKeyboard() {
		if (fromEditText != null) {
			try {
				// Failures, such as a detached page with no activity, are printed and swallowed.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(fromEditText.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void hideClearButton() {
		if (clearButton != null) {
			clearButton.setVisibility(View.GONE);
		}
	}
	
	private void showClearButton() {
		if (clearButton != null) {
			clearButton.setVisibility(View.VISIBLE);
		}
	}
}
