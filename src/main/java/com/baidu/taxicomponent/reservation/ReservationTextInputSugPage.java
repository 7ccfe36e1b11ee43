/*
 * Lets the user type a place name, showing saved history while the field is empty and remote
 * suggestions once it has text, then hands the chosen text back to the previous page.
 * whereProvider.getWhere() picks the history list: "from_where" uses start nodes and any other
 * value uses end nodes, for loading, saving and clearing alike. The text watcher drives the view:
 * each edit either shows history or sends a suggestion request, and the request callback refills
 * the shared suggestionList that item clicks index into. Choosing a row or pressing OK goes back
 * with a Bundle holding "where" and "key_where_text"; the back button goes back without one.
 */
package com.baidu.taxicomponent.reservation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.NewSearchCallback;
import com.baidu.mapframework.api.SearchResponce;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taximain.NodeHistoryStore;
import com.baidu.taxicomponent.taxitextinput.TextInputPage;
import com.baidu.taxicomponent.views.TextinputHistroyAndSugListView;
import com.baidu.taxicomponent.views.TextinputHistroyAndSugListView.SuggestionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class ReservationTextInputSugPage extends TaxiBasePage {

	private LinearLayout rootView;
	/**
	 * Seeds the field when the view is built and again on every resume; onPause copies the current
	 * field text into it, so typed text survives a pause.
	 */
	private String initialText = "";
	private EditText fromWhereEditText;
	private ImageButton clearButton;
	private Button okButton;
	private TextView callTaxiTipView;
	private TextinputHistroyAndSugListView suggestionListView;

	private String launchedFrom = "";

	/**
	 * Chooses which history list is used and supplies the field's hint and left icon; it stays the
	 * default spec unless the arguments name the reservation launcher.
	 */
	private FormSpec whereProvider = new DefaultFormSpec();

	private String lastText = "";
	private TextWatcher textWatcher = new SugTextWatcher(getActivity());

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			switch (viewId) {
			// Back leaves without a result Bundle; instead it hands TextInputPage a bundle marked
			// "sug_backbutton_where" with an empty name, then closes the keyboard and empties the
			// field.
			case R.id.taxi_inputtext_sug_back_button:
				APIProxy.navi().goBack();

				Bundle bdl = new Bundle();
				bdl.putString("sug_where", "sug_backbutton_where");
				bdl.putString("sug_name", "");
				TextInputPage.setSugBundle(bdl);

				hideKeyboard();
				clearInput();

				break;
			case R.id.taxi_inputtext_sug_clear_imagebutton:
				clearInput();
				break;
			// OK returns the trimmed field text, which may be empty; an empty result still goes
			// back but is not saved to history.
			case R.id.taxi_inputtext_sug_ok_button:
				String okInputText = "";
				if (fromWhereEditText != null) {
					okInputText = fromWhereEditText.getText().toString().trim();
				}
				returnResult(okInputText);
				hideKeyboard();
				clearInput();
				break;
			default:
				break;
			}
		}
	};

	AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

	/**
	 * Holds the rows for whichever mode is showing: showHistory and the suggestion callback both
	 * clear and refill it, and the item click handler reads it by position, so it must match what
	 * the list view currently displays.
	 */
	private ArrayList<SuggestionItem> suggestionList = new ArrayList<SuggestionItem>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated only when no root view is held; onDestroyView drops it, so a
		// recreated view gets a fresh layout, while initViews runs on every call.
		if (null == rootView) {
			rootView = (LinearLayout) APIProxy.res().inflate(
					R.layout.taxi_textinput_sug, container, false);
		}

		initViews();
		return rootView;
	}

	private void initViews() {

		ImageView backImageView = (ImageView) rootView
				.findViewById(R.id.taxi_inputtext_sug_back_button);
		fromWhereEditText = (EditText) rootView
				.findViewById(R.id.taxi_inputtext_sug_from_where_edittext);
		clearButton = (ImageButton) rootView
				.findViewById(R.id.taxi_inputtext_sug_clear_imagebutton);
		okButton = (Button) rootView
				.findViewById(R.id.taxi_inputtext_sug_ok_button);
		callTaxiTipView = (TextView) rootView
				.findViewById(R.id.taxi_shortcugts_calltaxi_tip);
		callTaxiTipView.setVisibility(View.GONE);

		// A cast failure is logged and leaves suggestionListView null; setupListListeners and each
		// list helper check for null and then skip the list.
		try {
			suggestionListView = (TextinputHistroyAndSugListView) rootView
					.findViewById(R.id.taxi_textinput_sug_listview);
		} catch (ClassCastException e) {
			e.printStackTrace();
			TaxiHelper.addControlLog("Error.Taxi.SugListCast");
		}
		setupListListeners();

		Bundle bundle = this.getArguments();
		if (null != bundle) {
			launchedFrom = bundle.getString("who_launch_page");
			// Only the reservation launcher switches to ReservationFormSpec and passes its "where"
			// value through the DefaultFormSpec setter; every other launcher keeps the default
			// spec.
			if ("who_launch_page_reservation".equals(launchedFrom)) {
				whereProvider = new ReservationFormSpec();

				String where = bundle.getString("where");
				((DefaultFormSpec) whereProvider).setWhere(where);

			}
			// A missing "key_where_text" becomes "" so the later setText and length calls get a
			// non-null string.
			initialText = bundle.getString("key_where_text");
			if (null == initialText) {
				initialText = "";
			}
		}

		backImageView.setOnClickListener(clickListener);
		// Clicks on the field itself reach clickListener's default branch and do nothing.
		fromWhereEditText.setOnClickListener(clickListener);
		clearButton.setOnClickListener(clickListener);
		hideClearButton();
		okButton.setOnClickListener(clickListener);

		// The text is set before the watcher is attached below, so filling the field here does not
		// start a suggestion request; initHistoryList then shows history whatever the text is.
		fromWhereEditText.setText(initialText);
		fromWhereEditText.setHint(whereProvider.getWhereHintRes());
		int leftDrawableId = whereProvider.getWhereIconRes();
		fromWhereEditText.setCompoundDrawablesWithIntrinsicBounds(
				leftDrawableId, 0, 0, 0);

		fromWhereEditText.addTextChangedListener(textWatcher);

		initHistoryList();

	}

	private void initHistoryList() {
		showHistory();
	}

	private void setupListListeners() {
		if (null == suggestionListView) {
			return;
		}

		suggestionListView.setFooterClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClearHistoryClicked();
			}
		});

		suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past suggestionList's size are ignored, so a click only returns
				// a name when it maps to a row of the current history or suggestions.
				if (null != suggestionList && position < suggestionList.size()) {

					SuggestionItem textInputSug = suggestionList.get(position);
					String selectSugName = textInputSug.getName();
					returnResult(selectSugName);
					hideKeyboard();
					clearInput();
				}
			}
		});
		
		suggestionListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a fling closes the keyboard; slow drags and the idle state leave it open.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					hideKeyboard();	

				}			
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void hideClearButton() {
		if (null != clearButton) {
			clearButton.setVisibility(View.GONE);
		}
	}

	private void showClearButton() {
		if (null != clearButton) {
			clearButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks in the same start or end history that saveToHistory writes, chosen by
	 * whereProvider.getWhere(); with no activity it answers false.
	 */
	private boolean isInHistoryList(String newPlace) {
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return false;
		}
		String where = whereProvider.getWhere();
		ArrayList<String> historyList;
		
		if ("from_where".equals(where)) {
			historyList = NodeHistoryStore.getStartNodes(activity);
		} else {
			historyList = NodeHistoryStore.getEndNodes(activity);
		}		
		boolean result =  NodeHistoryStore.containsNode(newPlace, historyList);
		
		return result;
	}

	private void saveToHistory(String newPlace) {
		Activity activity = getActivity();
		if (null == activity) {
			return;
		}

		String where = whereProvider.getWhere();

		if ("from_where".equals(where)) {
			// save to start nodes
			NodeHistoryStore.pushStartNode(activity, newPlace);
		} else {
			// save to end nodes
			NodeHistoryStore.pushEndNode(activity, newPlace);
		}
	}

	private ArrayList<String> loadHistoryList() {
		Activity activity = getActivity();
		if (null == activity) {
			return null;
		}

		String where = whereProvider.getWhere();

		ArrayList<String> nodeHistoryList;
		if ("from_where".equals(where)) {
			// load start nodes
			nodeHistoryList = NodeHistoryStore.getStartNodes(activity);
		} else {
			// load end nodes
			nodeHistoryList = NodeHistoryStore.getEndNodes(activity);
		}
		return nodeHistoryList;
	}

	/**
	 * Rebuilds suggestionList from stored history, each entry a name with an empty address, and
	 * shows it; with no activity or no saved entries it hides the list and passes null to
	 * setHistoryList instead, leaving suggestionList as it was.
	 */
	private void showHistory() {
		if (null != suggestionListView) {
			ArrayList<String> list = loadHistoryList();
			if (null == list || list.size() <= 0) {
				hideSugList();
				suggestionListView.setHistoryList((List)null);
				return;
			}
			suggestionList.clear();
			for (int i = 0; i < list.size(); i++) {
				String name = list.get(i);

				SuggestionItem textInputSug = new SuggestionItem();
				textInputSug.setName(name);
				textInputSug.setAddress("");

				suggestionList.add(textInputSug);
			}

			suggestionListView.setVisibility(View.VISIBLE);
			suggestionListView.setHistoryList(suggestionList);

		}
	}

	private void clearHistory() {
		Activity activity = getActivity();

		if (null == activity) {
			return;
		}

		String where = whereProvider.getWhere();
		if ("from_where".equals(where)) {
			// clear start nodes
			NodeHistoryStore.clearStartNodes(activity);
		} else {
			// clear end nodes
			NodeHistoryStore.clearEndNodes(activity);
		}
	}

	/**
	 * Clears the stored history for the current start or end side, then hides the list and empties
	 * its history rows.
	 */
	private void onClearHistoryClicked() {
		clearHistory();

		if (null != suggestionListView) {
			hideSugList();
			suggestionListView.setHistoryList((List)null);
		}
	}

	private void hideKeyboard() {
		if (null == fromWhereEditText) {
			return;
		}
		// A null activity makes the service lookup throw; the exception is caught and printed and
		// the keyboard stays as it was.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(fromWhereEditText.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showKeyboard() {
		if (null == fromWhereEditText) {
			return;
		}
		try {
			// Focus is requested first so the keyboard opens for this field.
			fromWhereEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(fromWhereEditText, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearInput() {
		if (null != fromWhereEditText) {
			fromWhereEditText.setText("");
		}
	}

	/**
	 * The Bundle always carries the current where value; the text is added to history only when it
	 * is non-null, non-empty and not already in that history, so repeated picks do not add
	 * duplicates.
	 */
	private void returnResult(String data) {
		Bundle bdl = new Bundle();
		bdl.putString("where", whereProvider.getWhere());
		bdl.putString("key_where_text", data);

		if (null != data && !data.equals("") && !isInHistoryList(data)) {
			saveToHistory(data);
		}

		APIProxy.navi().goBack(bdl);
	}

	private void hideSugList() {
		if (null != suggestionListView) {
			suggestionListView.setVisibility(View.GONE);
		}
	}

	private void requestSuggestions(String word, String cityId, String mapLevel) {

		if (word == null) {
			word = "";
		} else {
			word = word.trim();
		}
		// The trimmed word is kept for the callback's comparison: typing "ab" then "abc" sends two
		// requests, and the "ab" reply is dropped because the field now reads "abc".
		final String sentWord = word;

		if (APIProxy.sys().isNetworkAvailable()) {
			APIProxy.newSearch().getSuggestion(word, "1",
					new NewSearchCallback() {

						@Override
						public void onSuccessResponce(SearchResponce response) {
							// rootView is null after onDestroyView, so responses that arrive late
							// are dropped. Responses for text no longer in the field are dropped too.
							if (rootView != null && fromWhereEditText != null
									&& sentWord.equals(fromWhereEditText.getText().toString().trim())) {
								try {
									// Only a reply whose raw JSON contains "poiname" is parsed;
									// any other reply falls back to history.
									if (response.json.contains("poiname")) {
										suggestionList.clear();
										JSONObject sugJsonObject = new JSONObject(
												response.json);
										// 提示词
										JSONArray poiNameJsonArray = sugJsonObject
												.getJSONArray("poiname");
										// 地址段
										JSONArray subtitleJsonArray = sugJsonObject
												.getJSONArray("subtitle");
										// 输入词
										String keyword = sugJsonObject
												.getString("keyword");

										// Names and subtitles are paired by index, so a subtitle
										// array shorter than the name array makes getString throw
										// JSONException, and the catch below then shows history
										// instead.
										for (int i = 0; i < poiNameJsonArray
												.length(); i++) {
											SuggestionItem textInputSug = new SuggestionItem();
											textInputSug.setKeyword(keyword);

											// 名称
											String poiName = poiNameJsonArray
													.getString(i);
											// toPlainText strips HTML markup from the name, so
											// "<b>Park</b>" is stored as "Park".
											textInputSug
													.setName(toPlainText(poiName));
											// 地址
											String subtitle = subtitleJsonArray
													.getString(i);
											textInputSug.setAddress(subtitle);

											suggestionList.add(textInputSug);
										}
										// An empty poiname array falls back to history rather than
										// showing an empty list.
										if (suggestionList.size() > 0) {
											if (suggestionListView != null) {
												suggestionListView
														.setVisibility(View.VISIBLE);
												suggestionListView
														.setSuggestions(suggestionList);
											}
										} else {
											showHistory();
										}
									} else {
										showHistory();
									}
								} catch (JSONException e) {
									Log.e("ReservationTextInputSugPage",
											"TextInputSugPage error");
									e.printStackTrace();
									showHistory();
								}
							}
						}

						@Override
						public void onErrorResponce(SearchResponce httpResponce) {
							// Errors and cancellations only hide the list; unlike success they are
							// not checked against the current text.
							Log.d("ReservationTextInputSugPage",
									httpResponce.errorMessage);
							hideSugList();
						}

						@Override
						public void onCancel() {
							Log.d("ReservationTextInputSugPage", "onCancel");
							hideSugList();
						}
					});

		} else {
			showToast(R.string.taxi_network_unavailable);
			hideSugList();
		}

	}

	public void showToast(int resID) {
		if (getActivity() != null) {
			Toast.makeText(getActivity(), resID, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Moves the cursor to the end of the restored text and opens the keyboard; the initialText
	 * check only turns a null into "".
	 */
	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		if (fromWhereEditText != null) {

			if (null == initialText) {
				initialText = "";
			}

			// Posting runs setSelection on a later turn of the main thread's message queue rather
			// than immediately.
			fromWhereEditText.post(new Runnable() {
				@Override
				public void run() {
					fromWhereEditText.setSelection(fromWhereEditText.getText()
							.length());
				}
			});

		}

		showKeyboard();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (null != fromWhereEditText) {
			// Every resume rewrites the field with initialText, which onPause sets to the typed
			// text. The watcher is attached by then, so non-empty text fires a suggestion request.
			fromWhereEditText.setText(initialText);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (null != fromWhereEditText) {
			initialText = fromWhereEditText.getText().toString();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping rootView makes the next onCreateView inflate a new layout; launchedFrom is
		// reset to "".
		rootView = null;
		launchedFrom = "";

	}

	private String toPlainText(String htmlString) {
		return stripHtml(htmlString);
	}

	/**
	 * Html.fromHtml parses tags and entities, and toString drops the styling spans, leaving only
	 * the visible text.
	 */
	public static String stripHtml(String html) {
		return Html.fromHtml(html).toString();
	}

	/**
	 * Reacts to every edit of the field; beforeTextChanged and afterTextChanged are empty, so all
	 * work happens in onTextChanged.
	 */
	class SugTextWatcher implements TextWatcher {
		private Activity activity;

		SugTextWatcher(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start,
				int lengthBefore, int lengthAfter) {
			// this method show that text is changing
			if (null != suggestionListView) {
				// The list is made visible first, then hidden again or refilled by the branch
				// below.
				suggestionListView.setVisibility(View.VISIBLE);
			}
			String text = fromWhereEditText.getText().toString();
			// Empty text shows history and hides the clear button; non-empty text shows the clear
			// button, hides the list until a reply arrives, and sends one request per edit.
			if (text == null || text.length() == 0) {
				hideClearButton();
				showHistory();
			} else {
				showClearButton();

				hideSugList();

				// City id and map level come from the TaxiUserInfo singleton and are handed to
				// requestSuggestions.
				String sugCityId = TaxiUserInfo.getInstance().getCityId();

				String mapLevel = "" + TaxiUserInfo.getInstance().getMapLevel();

				String sugText = fromWhereEditText.getText().toString();

				// sug list
				requestSuggestions(sugText, sugCityId, mapLevel);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// this method close that text is going to change
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// this method show that text have changed
		}

	}

}
