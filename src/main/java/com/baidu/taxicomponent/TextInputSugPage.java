/*
 * Lets the user type a start or destination place, showing that node's saved history while the
 * field is empty and network suggestions while it holds text. The launch arguments choose the node
 * type and the prefilled text. onResume writes that text into the field, which fires
 * SugTextWatcher, so the page either reloads history or calls requestSuggestions. History and
 * suggestion results both land in sugItems, which the list's item clicks index into. Picking a row
 * or pressing OK passes the text to selectSuggestion, which records it in the node's five-slot
 * SharedPreferences history and navigates back with a Bundle holding "sug_where" and "sug_name".
 */
package com.baidu.taxicomponent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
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
import android.widget.Toast;

import com.baidu.components.platform.api.SugResponseCallback;
import com.baidu.components.platform.message.common.code.MessageCode;
import com.baidu.mapframework.app.fpstack.PageHost;
import com.baidu.taxicomponent.helper.SugHelper;
import com.baidu.taxicomponent.util.NetworkUtil;
import com.baidu.taxicomponent.views.TextinputHistroyAndSugListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PageHost(activity = "com.baidu.baidumaps.MapsActivity")
public class TextInputSugPage extends TaxiBasePage {
	
	public static final String TAG = "TextInputSugPage";
	
	private LinearLayout rootLayout;
	EditText inputEditText;
	Button okButton;
	ImageButton clearButton;	
	TextinputHistroyAndSugListView sugListView;	
	// 1: start, 2: end
	private int nodeType;
	String whereText = "";
	private String whereKey = "";
	
	/**
	 * onTextChanged reads inputEditText directly, so initViews attaches this watcher only after
	 * that view and the others it touches are assigned.
	 */
	private TextWatcher textWatcher  = new SugTextWatcher(getActivity());
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// inputEditText is also given this listener, but its id matches no case, so taps on
			// the field do nothing here.
			int viewId = v.getId();
			switch(viewId) {
				// Back publishes a bundle whose where value is "sug_backbutton_where" and whose
				// name is empty, instead of this page's whereKey. Clearing the input then fires
				// the watcher, which hides the clear button and reloads history.
				case R.id.taxi_inputtext_sug_back_button:
					APIProxy.navi().navigateBack();
					Bundle sugBundle = new Bundle();
					sugBundle.putString("sug_where", "sug_backbutton_where");
					sugBundle.putString("sug_name", "");
					TextInputPage.setSugBundle(sugBundle);
					hideKeyboard();
					clearInput();
					break;
				case R.id.taxi_inputtext_sug_ok_button:
					// The text is trimmed; an empty result still navigates back but is not written
					// to history (see selectSuggestion).
					String text = "";
					if(inputEditText != null) {
						text = inputEditText.getText().toString().trim();
					}
					selectSuggestion(text);
					hideKeyboard();
					clearInput();
					break;
				case R.id.taxi_inputtext_sug_clear_imagebutton:
					clearInput();
					break;
			}
		}
	};
	
	SugHelper sugHelper = new SugHelper();
	/**
	 * Backs the list's rows: loadHistoryIntoList and the suggestion reply both refill it, and item
	 * clicks look up positions in it, so its order must match what the list was last given.
	 */
	private ArrayList<TextinputHistroyAndSugListView.SugData> sugItems = new ArrayList<TextinputHistroyAndSugListView.SugData>();
	// nodeType
	private static final int START_NODE_TYPE  = 1;
	private static final int END_NODE_TYPE = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout is kept until onDestroyView nulls it, so a repeated onCreateView
		// reuses it, while initViews still runs each time to rebind views and arguments.
		if(rootLayout == null) {
			rootLayout = (LinearLayout)APIProxy.res().inflate(R.layout.taxi_textinput_sug,container, false);
		}
		initViews();
		return rootLayout;
	}
	
	private void initViews() {
		LinearLayout rootLayout = this.rootLayout;
		ImageView backImageView = (ImageView)rootLayout.findViewById(R.id.taxi_inputtext_sug_back_button);
		inputEditText = (EditText)rootLayout.findViewById(R.id.taxi_inputtext_sug_from_where_edittext);
		this.clearButton = (ImageButton)rootLayout.findViewById(R.id.taxi_inputtext_sug_clear_imagebutton);
		this.okButton = (Button)rootLayout.findViewById(R.id.taxi_inputtext_sug_ok_button);
		// A failed cast leaves sugListView null; every list method checks for null, so the page
		// then runs without the list.
		try{
			this.sugListView = (TextinputHistroyAndSugListView)rootLayout.findViewById(R.id.taxi_textinput_sug_listview);
		} catch (ClassCastException e) {
			e.printStackTrace();
            APIProxy.common().logEvent("Error.Taxi.SugListCast");
		}
		
		Bundle bundle = getArguments();
		// Without arguments nodeType stays 0, which every history method treats like the end node,
		// since they only test for 1.
		if(bundle != null) {
			this.whereKey = bundle.getString("sug_where");
			// whereText may be null when the argument is missing; onViewCreated replaces null with
			// "" before onResume writes it into the field.
			whereText = bundle.getString("sug_where_text");
		
			int pic_resid = 0;
			int hint_resid = 0;
			// nodeType becomes 1 (start) when whereKey is a suffix of "sug_from_where", for
			// example "sug_from_where" itself; any other key gives 2 with the destination icon and
			// hint.
			if("sug_from_where".endsWith(whereKey)) {
				pic_resid = R.drawable.taxi_from_where;
				hint_resid = R.string.taxi_from_where;
				nodeType = 1;
			} else {
				pic_resid = R.drawable.taxi_go_where;
				hint_resid = R.string.taxi_go_where;
				nodeType = 2;
			}
			inputEditText.setHint(hint_resid);
			inputEditText.setCompoundDrawablesWithIntrinsicBounds(pic_resid, 0, 0, 0);
		}
		
		bindSugListListeners();
		
		backImageView.setOnClickListener(clickListener);
		inputEditText.setOnClickListener(clickListener);
		clearButton.setOnClickListener(clickListener);
		// The clear button starts hidden; the watcher shows it once the field holds text.
		hideClearButton();
		okButton.setOnClickListener(clickListener);
		loadHistoryIntoList();
		inputEditText.addTextChangedListener(textWatcher);
	}
	
	/**
	 * Places the cursor at start, clamping negative values to 0; it only acts when the field's
	 * text is Spannable.
	 */
	private void setEditTextSelection(EditText editText, int start) {
		if(editText != null) {
			if(start < 0) {
				start = 0;
			}
			CharSequence seq = editText.getText();
			if(seq instanceof Spannable) {
				Spannable spanText = (Spannable)seq;
				Selection.setSelection(spanText, start);
			}
		}
	}
	
	private void bindSugListListeners() {
		if(sugListView != null) {
			sugListView.setOnClearClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clear the Sug or History
					clearSugResults();
				}
			});
			
			sugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions at or past sugItems.size() are ignored; otherwise the row's name,
					// without its address, becomes the chosen text.
					if(sugItems != null && position < sugItems.size()) {
						TextinputHistroyAndSugListView.SugData sug = sugItems.get(position);
						String text = sug.getName();
						selectSuggestion(text);
						hideKeyboard();
						clearInput();
					}
				}
			});
			
			sugListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Only a fling hides the keyboard; a slow touch scroll leaves it open.
					if(SCROLL_STATE_FLING == scrollState) {
						hideKeyboard();
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
			});
		}
	}
	
	private void hideClearButton() {
		if(clearButton != null) {
			clearButton.setVisibility(View.GONE);
		}
	}
	
	private void showClearButton(){
		if(clearButton != null) {
			clearButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rebuilds sugItems from stored history, newest first, with empty addresses. With no history
	 * the list is hidden and given null, and sugItems is left as it was.
	 */
	private void loadHistoryIntoList() {
		if(sugListView != null) {
			ArrayList<String> histories = loadHistory();
			if(histories != null && histories.size() > 0) {
				sugItems.clear();
				for(int i = 0; i < histories.size(); i++) {
					String history = histories.get(i);
					TextinputHistroyAndSugListView.SugData sugData = new TextinputHistroyAndSugListView.SugData();
					sugData.setName(history);
					sugData.setAddress("");
					sugItems.add(sugData);
				}
				sugListView.setVisibility(View.VISIBLE);
				sugListView.setHistoryList(sugItems);
			}
			else{
				sugListView.setVisibility(View.GONE);
				sugListView.setHistoryList(null);
			}
		}
	}
	
	/**
	 * Erases the stored history for the current node type, not just the visible rows, then hides
	 * the list.
	 */
	private void clearSugResults() {
		clearSavedHistory();
		if(sugListView != null) {
			sugListView.setVisibility(View.GONE);
			sugListView.setHistoryList(null);
		}
	}
	
	private void hideKeyboard() {
		if(inputEditText != null) {
			try{
			   // Failures, such as a page with no activity, are caught and printed, so hiding the
			   // keyboard never throws.
			   InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			   imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showKeyboard() {
		if(inputEditText != null) {
			try{
				// Focus is requested first because showSoftInput acts on the focused view.
				inputEditText.requestFocus();
			   InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			   imm.showSoftInput(inputEditText, 0);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void clearInput() {
		if(inputEditText != null) {
			inputEditText.setText("");
		}
	}
	
	/**
	 * Builds the result from this page's whereKey and the chosen text. Non-empty text that is not
	 * already stored is saved, so repeating a choice neither duplicates it nor moves it to the
	 * newest slot. The same bundle goes to TextInputPage through its static setter and to the back
	 * navigation.
	 */
	private void selectSuggestion(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("sug_where", whereKey);
		bundle.putString("sug_name", text);
		if(text != null && !text.equals("")) {
			if(!isInHistory(text))
			    saveHistory(text);
		}
		TextInputPage.setSugBundle(bundle);
		APIProxy.navi().navigateBackWithArgs(bundle);
	}
	
	/**
	 * Trims the text and captures it as requestText so the reply can be matched against the field
	 * later. Without network it shows a toast and sends nothing; the error callback ignores
	 * failures.
	 */
	private void requestSuggestions(String text, String cityId, String region) {
		if(text == null) {
			text = "";
		} else{
			text = text.trim();
		}
		
		final String requestText = text;
		if(!NetworkUtil.isNetworkAvailable(getActivity())) {
			showToast(R.string.taxi_network_unavailable);
		} else {
			APIProxy.common().requestSuggestion(text, "1", new SugResponseCallback() {

				@Override
				public void onError(String errInfo, MessageCode errCode) {
				}

				@Override
				public void onSuccess(String proto) {
					Log.i(TAG, proto);
					// rootLayout is null after onDestroyView, so a reply that arrives after the
					// view is gone is ignored, as is one for text that is no longer in the field.
					if(rootLayout != null && inputEditText != null
							&& requestText.equals(inputEditText.getText().toString().trim())) {
						try{
							// A reply without "poiname" falls back to history. Otherwise poiname
							// and poiaddr are read as parallel arrays indexed together, and
							// keyword is copied onto every entry. A JSONException, such as a
							// missing key or a poiaddr array shorter than poiname, is logged after
							// sugItems was already cleared and partly refilled.
							if(proto.contains("poiname")) {
								sugItems.clear();
								JSONObject json = new JSONObject(proto);
								JSONArray poiNames = json.getJSONArray("poiname");
								JSONArray poiAddrs = json.getJSONArray("poiaddr");
								String keyword = json.getString("keyword");
								for(int i = 0; i < poiNames.length(); i++) {
									TextinputHistroyAndSugListView.SugData sugData = new TextinputHistroyAndSugListView.SugData();
									sugData.setKeyword(keyword);
									String name = poiNames.getString(i);
									// Names can carry font highlight tags; stripping them here
									// means the shown name is also the text later passed to
									// selectSuggestion.
									sugData.setName(stripFontTags(name));
									String addr = poiAddrs.getString(i);
									sugData.setAddress(addr);
									sugItems.add(sugData);
								}
								
								// An empty poiname array shows history instead of an empty list.
								if(sugItems.size() > 0) {
									if(sugListView != null) {
										sugListView.setVisibility(View.VISIBLE);
										sugListView.setSugList(sugItems);
									}
								}
								else {
									loadHistoryIntoList();
								}
								
							}
							else {
								loadHistoryIntoList();
							}
						}
						catch(JSONException e) {
							Log.e(TAG,"TextInputSugPage error");
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onComplete() {
					
				}});
		}
		
	}
	
	/**
	 * Splits a '$'-separated string into address and name. The search for the last separator
	 * starts at length-2, so a trailing '$' is skipped. For "A$B$C$" it finds '$' at 3, leaving
	 * "A$B", whose last '$' at 1 gives address "A" and name "B"; "C" is dropped. With fewer than
	 * two usable separators, an empty string included, the returned SugData has no fields set.
	 */
	private TextinputHistroyAndSugListView.SugData parseSugEntry(String sug) {
		TextinputHistroyAndSugListView.SugData sugData = new TextinputHistroyAndSugListView.SugData();
		if(sug == null) {
			return sugData;   // empty
		}
		
		try{
		   String info;
		   int index = sug.lastIndexOf('$', sug.length() - 2);
		   if(index != -1) {
			  info = sug.substring(0, index);
			  index = info.lastIndexOf('$');
			  if(index != -1) {
				 String addr = info.substring(0, index);
				 String name = info.substring(index, info.length());
				 addr = addr.replace("$", "");
				 name = name.replace("$", "");
				 sugData.setAddress(addr);
				 sugData.setName(name);
			  }
		   }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return sugData;
	}
	
	/**
	 * Parses exactly like parseSugEntry; see the worked example there.
	 */
	private TextinputHistroyAndSugListView.SugData parseSugRecord(String sug) {
		TextinputHistroyAndSugListView.SugData sugData = new TextinputHistroyAndSugListView.SugData();
		if(sug == null) {
			return sugData;
		}
		try{
			String info;
			int index = sug.lastIndexOf('$', sug.length() - 2);
			if(index != -1) {
				info = sug.substring(0, index);
				index = info.lastIndexOf('$');
				if(index != -1) {
					String addr = info.substring(0, index);
					String name = info.substring(index, info.length());
					// remove $
					addr = addr.replace("$", "");
					name = name.replace("$", "");
					sugData.setAddress(addr);
					sugData.setName(name);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return sugData;
	}
	
	/**
	 * Both toast variants do nothing when the page has no activity.
	 */
	public void showToast(int strId) {
		if(getActivity() != null) {
			Toast.makeText(getActivity(), strId, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void showToast(String strInfo){
		if(getActivity() != null)
			Toast.makeText(getActivity(), strInfo, Toast.LENGTH_SHORT).show();
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(inputEditText != null) {
        	if(whereText == null) {
        		whereText = "";
        	}
        	// Posted to the field's queue, so the cursor moves on a later pass of the main loop
        	// rather than during view creation.
        	inputEditText.post(new Runnable() {
        		@Override
        		public void run() {
        			inputEditText.setSelection(inputEditText.getText().length());
        		}
        	});
        }
        
        // Shows the keyboard with focus on the field as soon as the page opens.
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

	/**
	 * Refills the field with whereText on every resume. setText fires the watcher, so a non-empty
	 * prefill requests suggestions and an empty one shows history.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(inputEditText != null) {
		    inputEditText.setText(whereText);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Makes the next onCreateView inflate a fresh layout.
		rootLayout = null;
	}
	
	/**
	 * Sug related
	 * 
	 */
	
	class SugTextWatcher implements TextWatcher {
		private Activity activity;
		
		SugTextWatcher(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		/**
		 * Reads inputEditText rather than s, which hold the same text here. Empty text hides the
		 * clear button and shows history. Any other text, untrimmed, goes to requestSuggestions
		 * with the city id and city type from UserInfo, so a new request goes out on every change.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = inputEditText.getText().toString();
			if(text == null || text.length() == 0) {
				hideClearButton();
				// show history
				loadHistoryIntoList();
			}
			else {
				showClearButton();
				String cityId = UserInfo.getInstance().getCityId();
				String district = new StringBuilder().append(UserInfo.getInstance().getCityType()).toString();
				String pattern = inputEditText.getText().toString();
				requestSuggestions(pattern, cityId, district);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {}
		
	}
	
	//storage the selected where info
	
	private void saveHistory(String oneHistory) {
		// Keeps up to five entries per node type in its own preferences file, in slots
		// start_node1..start_node5 (end_node for destinations). Slot 1 is the oldest, and the
		// count is kept in the _index key. Below five, the count is incremented and the entry goes
		// to that new slot.
		if(nodeType == 1) {
			// start node
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("start_node_history", 0);
			int index = sharedPreferences.getInt("start_node_index", 0);
			// When full, the new entry goes to slot 5 and slots 1–4 shift down. loadHistory still
			// reads committed values because this editor is uncommitted, giving [s5,s4,s3,s2,s1].
			// i=1 takes get(3)=s2 and i=4 takes get(0)=s5, so s1 is dropped and the count stays 5.
			if(index == 5) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("start_node5", oneHistory);
				ArrayList<String> histories = loadHistory();
				// histories is newest first; drop the oldest and keep the rest in order
				for(int i = 1; i <= 4; i++) {
					editor.putString("start_node" + i, histories.get(4 - i));
				}
				editor.commit();
			} else{
				index++;
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("start_node_index", index);
				editor.putString("start_node" + index, oneHistory);
				editor.commit();
			}
		} else{
			// end node
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("end_node_history", 0);
			int index = sharedPreferences.getInt("end_node_index", 0);
			// Same rotation as for the start node, in the end-node file.
			if(index == 5) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("end_node5", oneHistory);
				ArrayList<String> histories = loadHistory();
				// histories is newest first; drop the oldest and keep the rest in order
				for(int i = 1; i <= 4; i++) {
					editor.putString("end_node" + i, histories.get(4 - i));
				}
				editor.commit();
			} else{
				index++;
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("end_node_index", index);
				editor.putString("end_node" + index, oneHistory);
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns stored entries newest first by inserting each slot 1..count at the front, skipping
	 * missing slots. It returns null, not an empty list, when the count is 0, which includes after
	 * clearSavedHistory removes the count key.
	 */
	private ArrayList<String> loadHistory() {
		ArrayList<String> result = null;
		if(nodeType == 1) {
			// start node
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("start_node_history", 0);
			int index = sharedPreferences.getInt("start_node_index", 0);
			if(index == 0) {
				result = null;
			} else{
				result = new ArrayList<String>();
				for(int i = 1; i <= index; i++) {
					String temp = sharedPreferences.getString("start_node" + i, null);
					if(temp != null)
					    result.add(0, temp);
				}
			}
		}else{
			// end node
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("end_node_history", 0);
			int index = sharedPreferences.getInt("end_node_index", 0);
			if(index == 0) {
				result = null;
			} else{
				result = new ArrayList<String>();
				for(int i = 1; i <= index; i++) {
					String temp = sharedPreferences.getString("end_node" + i, null);
					if(temp != null)
					    result.add(0, temp);
				}
			}
		}
		return result;
	}
	
	/**
	 * Exact, case-sensitive match against the node's stored entries; false when there is no
	 * history.
	 */
	private boolean isInHistory(String oneNode) {
		ArrayList<String> results = loadHistory();
		if(results != null) {
			for(int i = 0; i < results.size(); i++) {
				if(oneNode.equals(results.get(i))) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	
	/**
	 * Clears the whole preferences file, count included, so the next saveHistory starts again at
	 * slot 1.
	 */
	private void clearSavedHistory() {
		if(nodeType == 1) {
			// start node
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("start_node_history", 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.clear();
			editor.commit();
		} else {
			// end node
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("end_node_history", 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.clear();
			editor.commit();
		}
	}
	
	/**
	 * Removes only the exact opening tag with color "0x333333" and every "</font>". Text without
	 * "<font" is returned as is, and other opening font tags stay in the text.
	 */
	private String stripFontTags(String text) {
		if(text.contains("<font")) {
			String result = text.replace("<font color=\"0x333333\">", "").replace("</font>", "");
			return result;
		}
		return text;
	}
}
