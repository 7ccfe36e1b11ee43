/*
 * Lets the user type or pick a place name for a taxi reservation and returns the chosen name to
 * the previous page. An empty field lists saved history names, and typed text asks the suggestion
 * search for matches. sugStrategy is chosen from the page arguments and decides the hint, the
 * icon, and whether the start-node or end-node history is read and written. sugItems is the one
 * list behind the list view in both modes, so an item click indexes into whatever rows were loaded
 * last. Text changes drive the list through SugTextWatcher, and typed text survives pause and
 * resume through initialText.
 */
package com.baidu.newtaxicomponent.reservation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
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
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.taximain.NodeHistory;
import com.baidu.newtaxicomponent.taxitextinput.TextInputPage;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.views.TextinputHistroyAndSugListView;
import com.baidu.newtaxicomponent.views.TextinputHistroyAndSugListView.SearchItem;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered against the maps activity task through RegisterPage; the chosen place leaves the page
 * through APIProxy.navi().goBack with a Bundle.
 */
@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class ReservationTextInputSugPage extends TaxiBasePage {

    private LinearLayout rootView;
    private EditText inputEdit;
    private ImageButton clearButton;
    private Button okButton;
    private TextinputHistroyAndSugListView sugListView;
    private TextWatcher textWatcher;
    private TextView callTaxiTip;
    /**
     * Text put into the field when the view is built and on every resume; it starts from the
     * key_where_text argument and onPause overwrites it with the typed text.
     */
    private String initialText = "";
    /**
     * Value of the who_launch_page argument; only who_launch_page_reservation changes behaviour,
     * and onDestroyView resets it to empty.
     */
    private String launchSource = "";

    /**
     * Supplies the hint, the left icon and the where value. A where equal to from_where selects
     * the start-node history; any other value, null included, selects the end-node history.
     */
    private ReservationInfo sugStrategy = new DefaultReservationInfo();
    private String searchWord = "";
    /**
     * Backing list for both history rows and suggestion rows; it is cleared and refilled in place,
     * so a click reads the name at the clicked position from the rows last loaded.
     */
    private ArrayList<SearchItem> sugItems;

    /**
     * The watcher is built once here, and initViews attaches this same instance to each newly
     * inflated EditText.
     */
    public ReservationTextInputSugPage() {
        textWatcher = new SugTextWatcher(getActivity());
        sugItems = new ArrayList<TextinputHistroyAndSugListView.SearchItem>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // onDestroyView nulls rootView, so a fresh layout is inflated whenever the view is
        // recreated, and initViews then rebinds every view reference and listener to it.
        if (rootView == null) {
            rootView = (LinearLayout) APIProxy.res().inflate(R.layout.new_taxi_textinput_sug, container, false);
        }
        initViews();

        return rootView;
    }

    private void initViews() {
        ImageView backImageView = (ImageView) rootView.findViewById(R.id.taxi_inputtext_sug_back_button);
        inputEdit = (EditText) rootView.findViewById(R.id.taxi_inputtext_sug_from_where_edittext);
        clearButton = (ImageButton) rootView.findViewById(R.id.taxi_inputtext_sug_clear_imagebutton);
        okButton = (Button) rootView.findViewById(R.id.taxi_inputtext_sug_ok_button);
        callTaxiTip = (TextView) rootView.findViewById(R.id.taxi_shortcugts_calltaxi_tip);
        callTaxiTip.setVisibility(View.GONE);

        // If the list view is not of the expected type, the cast throws, a stat is reported and
        // setup carries on without it; every later use of sugListView checks for null.
        try {
            sugListView = (TextinputHistroyAndSugListView) rootView.findViewById(R.id.taxi_textinput_sug_listview);
        }
        catch (ClassCastException e1) {
            e1.printStackTrace();
            TaxiUtils.reportStat("Error.Taxi.SugListCast");
        }

        setupSugListListeners();

        // Without arguments the default strategy and an empty initial text are kept. Only the
        // reservation launch source swaps in TaxiReservationInfo and passes it the where argument,
        // which then picks the history list and is sent back by finishWithWhere.
        Bundle bundle = getArguments();
        if (bundle != null) {
            launchSource = bundle.getString("who_launch_page");
            if ("who_launch_page_reservation".equals(launchSource)) {
                sugStrategy = new TaxiReservationInfo();
                String where = bundle.getString("where");
                ((DefaultReservationInfo) sugStrategy).setWhere(where);
            }
            initialText = bundle.getString("key_where_text");
            if (initialText == null) {
                initialText = "";
            }
        }

        //设置监听
        backImageView.setOnClickListener(clickListener);
        inputEdit.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        // The clear button starts hidden; only the watcher shows it, once the field holds text.
        hideClearButton();
        okButton.setOnClickListener(clickListener);

        // The text is set before the watcher is attached, so this does not start a suggestion
        // request; refreshHistory below fills the list from history instead.
        inputEdit.setText(initialText);
        inputEdit.setHint(sugStrategy.getHintResId());
        int leftDrawableId = sugStrategy.getIconResId();
        inputEdit.setCompoundDrawablesWithIntrinsicBounds(leftDrawableId, 0, 0, 0);

        inputEdit.addTextChangedListener(textWatcher);
        refreshHistory();
    }

    /*
     * 列表点击监听器
     */
    private void setupSugListListeners() {
        if (sugListView != null) {
            // The footer wipes the stored history for the current where value and hides the list.
            sugListView.setFooterClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearHistoryAndList();
                }
            });

            sugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions past the end of sugItems are ignored. The name is sent back first;
                    // clearInput afterwards fires the watcher with empty text, which reloads
                    // history.
                    if (sugItems != null && position < sugItems.size()) {
                        SearchItem textInputSug = sugItems.get(position);
                        String name = textInputSug.getName();
                        finishWithWhere(name);
                        hideKeyboard();
                        clearInput();
                    }
                }
            });

            sugListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Only a fling hides the keyboard; other scroll states leave it as it is.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        hideKeyboard();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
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

    /**
     * Checks name against the same list getHistoryList would pick; with no attached activity it
     * answers false.
     */
    private boolean isInHistory(String name) {
        boolean ret = false;

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return ret;
        }

        String where = sugStrategy.getWhere();
        ArrayList<String> nodeList;
        if ("from_where".equals(where)) {
            nodeList = NodeHistory.getStartNodes(activity);
        }
        else {
            nodeList = NodeHistory.getEndNodes(activity);
        }
        ret = NodeHistory.containsNode(name, nodeList);

        return ret;
    }

    /**
     * Writes to the start or end history by the same where rule; nothing is saved while the page
     * is detached.
     */
    private void saveToHistory(String name) {
        Activity activity = getActivity();
        if (activity != null) {
            String where = sugStrategy.getWhere();
            if ("from_where".equals(where)) {
                NodeHistory.saveStartNode(activity, name);
            }
            else {
                NodeHistory.saveEndNode(activity, name);
            }
        }
    }

    /**
     * Returns null when the page is not attached; refreshHistory treats null the same as an empty
     * list.
     */
    private ArrayList<String> getHistoryList() {
        ArrayList<String> list = null;
        Activity activity = getActivity();
        if (activity != null) {
            String where = sugStrategy.getWhere();
            if ("from_where".equals(where)) {
                list = NodeHistory.getStartNodes(activity);
            }
            else {
                list = NodeHistory.getEndNodes(activity);
            }
        }

        return list;
    }

    /**
     * Turns each saved name into a SearchItem with an empty address and shows the result as
     * history rows. With no history, the list is hidden and showHistory is given null.
     */
    private void refreshHistory() {
        if (sugListView != null) {
            ArrayList<String> list = getHistoryList();
            if (list != null && list.size() > 0) {
                sugItems.clear();
                // 转换为需要的格式后显示
                for (int i = 0; i < list.size(); i ++) {
                    String name = list.get(i);
                    SearchItem textInputSug = new SearchItem();
                    textInputSug.setName(name);
                    textInputSug.setAddress("");
                    sugItems.add(textInputSug);
                }
                sugListView.setVisibility(View.VISIBLE);
                sugListView.showHistory(sugItems);
            }
            else {
                hideSugList();
                // 传入空列表
                sugListView.showHistory(null);
            }
        }

    }

    /**
     * Clears only the history that matches the current where value; the other list is left
     * untouched.
     */
    private void clearHistory() {
        Activity activity = getActivity();
        if (activity != null) {
            String where = sugStrategy.getWhere();
            if ("from_where".equals(where)) {
                NodeHistory.clearStartNodes(activity);
            }
            else {
                NodeHistory.clearEndNodes(activity);
            }
        }
    }


	/**
	 * 清空历史列表
	 */
    private void clearHistoryAndList() {
    	clearHistory();

    	if (sugListView != null) {
	    	hideSugList();
	    	//传入空列表
	    	sugListView.showHistory(null);
    	}
    }

    /**
     * Only onTextChanged does work; the other two callbacks are empty.
     */
    class SugTextWatcher implements TextWatcher {
        private Activity activity;

        SugTextWatcher(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence cs, int start, int before, int count) {

            // The list is made visible first so the empty-text branch can show history; the
            // non-empty branch hides it again until a suggestion response arrives.
            if (sugListView != null) {
                sugListView.setVisibility(View.VISIBLE);
            }

            // The whole field is read rather than the changed span in cs, so typing, clearInput
            // and the setText in onResume all take this same path.
            String keywords = inputEdit.getText().toString();
            if (keywords == null || keywords.length() == 0) {
                //输入内容为空
                hideClearButton();
                refreshHistory();
            }
            else {
                //输入框有内容

                showClearButton();
                hideSugList();
                String word = inputEdit.getText().toString();
                // City id and map level come from the shared TaxiUserInfo instance; the level is
                // turned into a string by concatenating it with an empty string.
                requestSuggestions(word, TaxiUserInfo.getInstance().getCityId(), TaxiUserInfo.getInstance().getMapLevel() + "");
            }
        }
    }

    /**
     * Any failure, such as a null activity after detaching, is caught and printed, so the caller's
     * following steps still run.
     */
    private void hideKeyboard() {
        if (inputEdit != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showKeyboard() {
        if (inputEdit != null) {
            try {
                // Focus is requested first so the soft keyboard opens for this field.
                inputEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEdit, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void clearInput(){
        if(inputEdit != null){
            inputEdit.setText("");
        }
    }
    /**
     * Sends the where value and the chosen name back through goBack. A name joins history only
     * when it is non-empty and not already present, which avoids duplicates. An empty name still
     * navigates back, with an empty key_where_text.
     */
    private void finishWithWhere(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("where", sugStrategy.getWhere());
        bundle.putString("key_where_text", name);
        if (name != null && !name.equals("") && !isInHistory(name)) {
            saveToHistory(name);
        }
        APIProxy.navi().goBack(bundle);
    }

    private void hideSugList() {
        if (sugListView != null) {
            sugListView.setVisibility(View.GONE);
        }
    }

    private void requestSuggestions(String keyword, String cityId, String level) {
        // The keyword is trimmed here, and the callback compares the field's trimmed text with
        // this same trimmed form.
        if (keyword == null) {
            keyword = "";
        }
        else {
            keyword = keyword.trim();
        }

        // When offline, a toast is shown and the list stays hidden; history is not shown in place
        // of suggestions.
        if (!APIProxy.sys().isNetworkAvailable()) {
            showToast(R.string.taxi_network_unavailable);
            hideSugList();
        } else {
            //模糊查询
            final String sentKeyword = keyword;
            APIProxy.newSearch().getSuggestion(keyword, "1",
                    new NewSearchCallback() {

                        @Override
                        public void onErrorResponce(SearchResponce response) {
                            // A failed search leaves the list hidden, because the watcher hid it
                            // before the request.
                            hideSugList();
                        }

                        @Override
                        public void onSuccessResponce(SearchResponce responce) {

                            // Responses that arrive after onDestroyView are dropped, since
                            // rootView is null by then, as are those for text no longer in the
                            // field.
                            if (rootView != null && inputEdit != null
                                    && sentKeyword.equals(inputEdit.getText().toString().trim())) {
                                try {
                                    // A body without poiname shows history. So does a body whose
                                    // poiname array is empty, through the size check below.
                                    if (responce.json.contains("poiname")) {
                                        sugItems.clear();

                                        JSONObject sugJsonObject = new JSONObject(responce.json);
                                        JSONArray poiNameJsonArray = sugJsonObject.getJSONArray("poiname");
                                        // subtitle must have at least as many entries as poiname.
                                        // Otherwise getString throws, and the catch below falls
                                        // back to history.
                                        JSONArray subtitleJsonArray = sugJsonObject.getJSONArray("subtitle");
                                        // The keyword echoed in the response is attached to every
                                        // row. Names pass through stripFontTags, so the text that
                                        // finishWithWhere sends back has no highlight tags.
                                        String keyword = sugJsonObject.getString("keyword");

                                        for (int i = 0; i < poiNameJsonArray.length(); i++) {
                                            SearchItem textInputSug = new SearchItem();
                                            textInputSug.setKeyword(keyword);
                                            String poiName = poiNameJsonArray.getString(i);
                                            textInputSug.setName(stripFontTags(poiName));
                                            String subtitle = subtitleJsonArray.getString(i);
                                            textInputSug.setAddress(subtitle);
                                            sugItems.add(textInputSug);
                                        }

                                        if (sugItems.size() > 0) {
                                            if (sugListView != null) {
                                                sugListView.setVisibility(View.VISIBLE);
                                                sugListView.showSuggestions(sugItems);
                                            }
                                        } else {
                                            //没有搜索结果时，列表显示历史记录
                                            refreshHistory();
                                        }
                                    } else {
                                        refreshHistory();
                                    }
                                } catch (JSONException jsonExcept) {
                                    Log.e("ReservationTextInputSugPage", "TextInputSugPage error");
                                    jsonExcept.printStackTrace();
                                    refreshHistory();
                                }
                            }
                        }
                    });
        }
    }



    public void showToast(int resId) {
        // The toast is skipped when getActivity returns null.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (inputEdit != null) {
            if (initialText == null) {
                initialText = "";
            }
            //解决输入框光标位置问题
            inputEdit.post(new Runnable() {
                @Override
                public void run() {
                    inputEdit.setSelection(inputEdit.getText().length());
                }
            });
        }
        // Requests focus and opens the keyboard as soon as the view exists.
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
        if (inputEdit != null) {
            // Every resume puts back initialText, which onPause sets to the typed text. The watcher
            // is attached by now, so non-empty text starts a suggestion request and empty text
            // shows history.
            inputEdit.setText(initialText);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (inputEdit != null) {
            initialText = inputEdit.getText().toString();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView makes the next onCreateView inflate a new layout.
        rootView = null;
        launchSource = "";
    }

    /**
     * Removes only the exact opening tag with color 0x333333 and every closing font tag; for
     * example <font color="0x333333">Air</font>port becomes Airport. An opening font tag with
     * other attributes is left in place.
     */
    private String stripFontTags(String htmlString) {
        String stripped = htmlString;
        if (htmlString.contains("<font")) {
            stripped = htmlString.replace("<font color=\"0x333333\">", "");
            stripped = stripped.replace("</font>", "");
        }
        return stripped;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
            // Back navigates without a result Bundle. Instead it leaves a marker Bundle in
            // TextInputPage's static slot, with sug_where set to sug_backbutton_where and an empty
            // sug_name.
            case R.id.taxi_inputtext_sug_back_button:
                APIProxy.navi().goBack();
                Bundle bundle = new Bundle();
                bundle.putString("sug_where", "sug_backbutton_where");
                bundle.putString("sug_name", "");
                TextInputPage.setSugBundle(bundle);
                hideKeyboard();
                clearInput();
                break;
            // The trimmed text is sent back even when it is empty; finishWithWhere then skips the
            // history save.
            case R.id.taxi_inputtext_sug_ok_button:
                String name = "";
                if (inputEdit != null) {
                    name = inputEdit.getText().toString().trim();
                }
                finishWithWhere(name);
                hideKeyboard();
                clearInput();
                break;

            case R.id.taxi_inputtext_sug_clear_imagebutton:
                // Emptying the field fires the watcher, which hides this button and shows history.
                clearInput();
                break;

            // Clicks on the edit field itself reach this branch and do nothing.
            default:
                break;
            }
        };
    };

    AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
}
