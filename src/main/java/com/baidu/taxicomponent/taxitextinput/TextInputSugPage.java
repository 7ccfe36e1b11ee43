/*
 * Lets the user type or pick a place name for a taxi start, a destination, or a saved home or
 * common-use shortcut. When the field is empty it shows stored history; while the field has text
 * it shows live suggestions. initViews reads the launch arguments to choose the hint, the icon and
 * whereType, and whereType then decides which history list is read, added to and cleared. Each
 * edit goes through SearchTextWatcher to requestSuggestions, whose callback refills the shared
 * sugItems list that the row click handler indexes. The OK button and a list row both end in
 * submitSearch, which records history, saves shortcuts and hands a result bundle to TextInputPage
 * before going back.
 */
package com.baidu.taxicomponent.taxitextinput;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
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
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taximain.NodeHistoryStore;
import com.baidu.taxicomponent.views.TextinputHistroyAndSugListView;
import com.baidu.taxicomponent.views.TextinputHistroyAndSugListView.SuggestionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TextInputSugPage extends TaxiBasePage {

    /**
     * Text put back into the field on every resume; it comes from the sug_where_text argument and
     * then from the field itself in onPause.
     */
    private String presetText = "";
    private EditText fromEditText;
    private TextView callTaxiTip;
    /**
     * Value of the who_launch_page argument. The four known strings mark settings or shortcut
     * launches; any other value, including null, is a normal start or destination search.
     * onDestroyView resets it to "".
     */
    private String launchPage = "";
    /**
     * The sug_where argument, echoed back in the result bundle; shortcut submissions overwrite it
     * with sug_go_where.
     */
    private String sugWhere = "";
    private ImageButton clearButton;
    /**
     * Shared watcher that turns each edit of fromEditText into either a history refresh or a
     * suggestion request.
     */
    private TextWatcher searchWatcher = new SearchTextWatcher(getActivity());
    private Button okButton;
    /**
     * Only the value 1 selects the start-node lists; 0 and 2 both use the end-node lists in
     * addHistory, loadHistory, isInHistory and clearSavedHistory.
     */
    private int whereType;// 1:start 2:end 0:default none
    /**
     * Inflated once and reused while non-null; onDestroyView sets it back to null.
     */
    private LinearLayout rootView;

    private TextinputHistroyAndSugListView sugListView;
    /**
     * Backing data for whatever the list shows, history or suggestions. Row click positions index
     * into it, so it must be replaced together with the list's contents.
     */
    private ArrayList<SuggestionItem> sugItems = new ArrayList<>();

    /**
     * One listener serves the back image, the edit field, the clear button and the OK button,
     * dispatched by view id; clicks on the edit field fall to default and do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.taxi_inputtext_sug_back_button:
                    // Back hands TextInputPage a bundle with sug_where set to sug_backbutton_where
                    // and an empty name, or null when the page was opened from settings or
                    // shortcuts.
                    Bundle bundle = new Bundle();
                    bundle.putString("sug_where", "sug_backbutton_where");
                    bundle.putString("sug_name", "");

                    if (isFromShortcuts(launchPage) || isFromSettings(launchPage)) {
                        bundle = null;
                    }

                    // Unlike submitSearch, this path only stores the bundle through the static
                    // setter and calls goBack with no argument.
                    TextInputPage.setSugBundle(bundle);
                    APIProxy.navi().goBack();

                    // The field is cleared after navigating; setting empty text fires the watcher,
                    // which hides the clear button and reloads history.
                    hideKeyboard();
                    clearText();
                    break;
                case R.id.taxi_inputtext_sug_clear_imagebutton:
                    clearText();
                    break;
                case R.id.taxi_inputtext_sug_ok_button:
                    // Whitespace-only input trims to "", which submitSearch still submits but does
                    // not add to history.
                    String name = "";
                    if (fromEditText != null) {
                        name = fromEditText.getText().toString().trim();
                    }

                    submitSearch(name);
                    hideKeyboard();
                    clearText();
                    break;
                default:
                    break;
            }
        }
    };
    AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Only onTextChanged does work, and it reads the field itself rather than the s argument.
     */
    class SearchTextWatcher implements TextWatcher {
        private Activity activity;

        SearchTextWatcher(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit first makes the list visible; the branches below may hide it again, for
            // example when history is empty or there is no network.
            if (sugListView != null) {
                sugListView.setVisibility(View.VISIBLE);
            }
            String s1 = fromEditText.getText().toString();
            if (null == s1 || s1.length() == 0) {
                hideClearButton();
                refreshHistory();
            }
            else {
                // Typing hides the tip that settings and shortcut launches show.
                callTaxiTip.setVisibility(View.GONE);
                showClearButton();
                // The query is the untrimmed field text; requestSuggestions trims it before
                // sending it.
                String sugName = fromEditText.getText().toString();
                String cityCode = TaxiUserInfo.getInstance().getCityId();
                String mapLevel = TaxiUserInfo.getInstance().getMapLevel() + "";
                requestSuggestions(sugName, cityCode, mapLevel);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * The layout is inflated only while rootView is null, that is, the first time or after
     * onDestroyView, but initViews runs on every call to bind the fields and listeners to it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = (LinearLayout) APIProxy.res().inflate(R.layout.taxi_textinput_sug, container, false);
        }

        initViews();

        return rootView;
    }

    /**
     * Order matters here: the views are found before applyLaunchHint or applyBundle set hints on
     * them, and refreshHistory runs last so it sees the whereType that applyBundle chose.
     */
    private void initViews() {
        ImageView backimage = (ImageView) rootView.findViewById(R.id.taxi_inputtext_sug_back_button);
        fromEditText = (EditText) rootView
                .findViewById(R.id.taxi_inputtext_sug_from_where_edittext);
        callTaxiTip = (TextView) rootView.findViewById(R.id.taxi_shortcugts_calltaxi_tip);

        clearButton = (ImageButton) rootView
                .findViewById(R.id.taxi_inputtext_sug_clear_imagebutton);
        okButton = (Button) rootView.findViewById(R.id.taxi_inputtext_sug_ok_button);
        // If the list view is not of the expected type, the cast failure is printed and logged,
        // and sugListView stays null.
        try {
            sugListView = (TextinputHistroyAndSugListView) rootView.findViewById(R.id.taxi_textinput_sug_listview);
        } catch (final ClassCastException e) {
            e.printStackTrace();
            TaxiHelper.addControlLog("Error.Taxi.SugListCast");
        }
        setupSugListListeners();
        final Bundle bundle = getArguments();
        // With no arguments neither branch runs, so whereType stays 0 and the page behaves as a
        // destination search.
        if (bundle != null) {
            launchPage = bundle.getString("who_launch_page");

            // Settings and shortcut launches get a fixed hint and a hidden list; every other
            // launch reads sug_where and sug_where_text from the same bundle.
            if (isFromSettings(launchPage) || isFromShortcuts(launchPage)) {
                applyLaunchHint(launchPage);
            } else {
                applyBundle(bundle);
            }
        }

        backimage.setOnClickListener(clickListener);
        fromEditText.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        hideClearButton();
        okButton.setOnClickListener(clickListener);
        fromEditText.addTextChangedListener(searchWatcher);
        refreshHistory();
    }

    private boolean isFromSettingHome(final String whoLancherPage) {
        return "who_launch_page_setting_home".equals(whoLancherPage);
    }

    private boolean isFromShortcutsHome(final String whoLancherPage) {
        return "who_launch_page_shortcuts_home".equals(whoLancherPage);
    }

    private boolean isFromSettingCommonUse(final String whoLancherPage) {
        return "who_launch_page_setting_commonuse".equals(whoLancherPage);
    }

    private boolean isFromShortcutsCommonUse(final String whoLancherPage) {
        return "who_launch_page_shortcuts_commonuse".equals(whoLancherPage);
    }

    /**
     * The four exact strings form two families, shortcut and setting, each with a home and a
     * common-use variant; null matches none of them.
     */
    private boolean isFromShortcuts(final String whoLancherPage) {
        return isFromShortcutsCommonUse(whoLancherPage) || isFromShortcutsHome(whoLancherPage);
    }

    private boolean isFromSettings(final String whoLancherPage) {
        return isFromSettingCommonUse(whoLancherPage) || isFromSettingHome(whoLancherPage);
    }

    /**
     * Starts from the go-where icon and hint and swaps in the home or common-use pair. initViews
     * calls this only for the four known launch values, so one of the two branches applies.
     */
    private void applyLaunchHint(final String whoLancherPage) {
        int resDrawableId = R.drawable.taxi_go_where;
        int resHintId = R.string.taxi_go_where;

        if (isFromShortcutsHome(whoLancherPage) || isFromSettingHome(whoLancherPage)) {
            resDrawableId = R.drawable.taxi_where_home;
            resHintId = R.string.taxi_go_sethome;
        } else if (isFromShortcutsCommonUse(whoLancherPage) || isFromSettingCommonUse(whoLancherPage)){
            resDrawableId = R.drawable.taxi_where_commonuse;
            resHintId = R.string.taxi_go_setcommonuse;
        }
        fromEditText.setHint(resHintId);

        fromEditText.setCompoundDrawablesWithIntrinsicBounds(resDrawableId, 0, 0, 0);
        // Shows the call-taxi tip and hides the list; the first typed character hides the tip and
        // shows the list again.
        callTaxiTip.setVisibility(View.VISIBLE);

        if (sugListView != null) {
            sugListView.setVisibility(View.GONE);
        }
    }

    /**
     * Example: sug_where "sug_from_where" gives the from-where hint and whereType 1, while
     * "sug_go_where" gives the go-where hint and whereType 2.
     */
    private void applyBundle(final Bundle bundle) {
        sugWhere = bundle.getString("sug_where");
        presetText = bundle.getString("sug_where_text");

        if (null == sugWhere) {
            sugWhere = "";
        }

        int resDrawableId;
        int resHintId;

        // The test is on the literal string: it holds when sugWhere is a suffix of
        // "sug_from_where". A missing sug_where, turned into "" above, therefore also takes the
        // start branch, since every string ends with "".
        if ("sug_from_where".endsWith(sugWhere)) {
            resDrawableId = R.drawable.taxi_from_where;
            resHintId = R.string.taxi_from_where;

            whereType = 1;
        } else {
            resDrawableId = R.drawable.taxi_go_where;
            resHintId = R.string.taxi_go_where;

            whereType = 2;
        }

        fromEditText.setHint(resHintId);

        fromEditText.setCompoundDrawablesWithIntrinsicBounds(resDrawableId, 0, 0, 0);
        callTaxiTip.setVisibility(View.GONE);

        if (sugListView != null) {
            sugListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All three listeners are attached only when the list view was found.
     */
    private void setupSugListListeners() {
        if (sugListView != null) {
            sugListView.setFooterClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The footer wipes the stored history for the current whereType and empties
                    // the list.
                    clearAndHideHistory();
                }
            });

            sugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                                        final int pos, final long id) {
                    // Positions at or beyond sugItems.size() are ignored, so only rows backed by
                    // an item can submit.
                    if (sugItems != null && pos < sugItems.size()) {
                        SuggestionItem item = (SuggestionItem) sugItems.get(pos);
                        String sugName = item.getName();
                        TaxiLog.debug("taxidev", "SugList:" + sugName);
                        // This ends the same way as the OK button: submit the item's name, hide
                        // the keyboard, then clear the field.
                        submitSearch(sugName);
                        hideKeyboard();
                        clearText();
                    }
                }
            });

            sugListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                    // Only a fling hides the keyboard; a slow touch scroll leaves it open.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        hideKeyboard();
                    }
                }

                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem,
                                     final int visibleItemCount, final int totalItemCount) {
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
     * Rebuilds sugItems from stored history, with empty addresses. When the page is detached or
     * there is no history, the list is hidden and given null.
     */
    private void refreshHistory() {
        if (sugListView != null) {
            ArrayList<String> histories = loadHistory();
            if (histories != null && histories.size() > 0) {
                sugItems.clear();
                for (int i = 0; i < histories.size(); i++) {
                    String hist = histories.get(i);
                    SuggestionItem sugItem = new SuggestionItem();
                    sugItem.setName(hist);
                    sugItem.setAddress("");
                    sugItems.add(sugItem);
                }
                sugListView.setVisibility(View.VISIBLE);
                sugListView.setHistoryList(sugItems);
            } else {
                sugListView.setVisibility(View.GONE);
                sugListView.setHistoryList((List) null);
            }
        }
    }

    /**
     * Clears only the stored list that matches the current whereType, not both.
     */
    private void clearAndHideHistory() {
        clearSavedHistory();

        if (sugListView != null) {
            sugListView.setVisibility(View.GONE);
            sugListView.setHistoryList((List) null);
        }
    }

    /**
     * Failures such as a null activity are caught and only printed.
     */
    private void hideKeyboard() {
        if (fromEditText != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fromEditText.getWindowToken(), 0);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Focus is requested first so the soft keyboard opens for this field.
     */
    private void showKeyboard() {
        if (fromEditText != null) {
            try {
                fromEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(fromEditText, 0);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setting "" fires onTextChanged, which hides the clear button and reloads history.
     */
    private void clearText() {
        if (fromEditText != null) {
            fromEditText.setText("");
        }
    }

    /**
     * Example: picking "Station" for a destination pushes it onto the end-node history unless it
     * is already there; for a plain launch the bundle then holds the incoming sug_where and
     * "Station".
     */
    private void submitSearch(final String name) {
        Bundle sugBundle = new Bundle();
        sugBundle.putString("sug_where", sugWhere);
        sugBundle.putString("sug_name", name);

        if (name != null && !name.equals("") && !isInHistory(name)) {
            addHistory(name);
        }

        // Shortcut launches save the shortcut and, after the setSugBundle and goBack below, open
        // TextInputPage as a destination search. Settings launches save and return no
        // bundle. Any other launch returns sug_where unchanged together with the name.
        if (isFromShortcutsHome(launchPage)) {
            sugWhere = "sug_go_where";
            sugBundle.putString("sug_where", sugWhere);
            saveHome(name);
        } else if (isFromShortcutsCommonUse(launchPage)) {
            sugWhere = "sug_go_where";
            sugBundle.putString("sug_where", sugWhere);
            saveCommonUse(name);
        } else if (isFromSettingHome(launchPage)) {
            saveHome(name);
            sugBundle = null;
        } else if (isFromSettingCommonUse(launchPage)) {
            saveCommonUse(name);
            sugBundle = null;
        }

        TextInputPage.setSugBundle(sugBundle);
        boolean fromShortcuts = isFromShortcuts(launchPage); // goBack clears launchPage
        // goBack gets the same bundle, which is null for settings launches. For shortcut launches
        // TextInputPage is then opened with sug_where set to sug_go_where and the chosen name.
        APIProxy.navi().goBack(sugBundle);
        if (fromShortcuts) {
            APIProxy.navi().navigateTo(TextInputPage.class, sugBundle);
        }
    }

    /**
     * Saved only while attached to an activity; otherwise the call does nothing.
     */
    private void saveCommonUse(final String text) {
        final Activity activity = getActivity();
        if (activity != null) {
            TaxiPrefs.saveCommonUseShortcut(activity, text);
        }
    }

    private void saveHome(final String text) {
        final Activity activity = getActivity();
        if (activity != null) {
            TaxiPrefs.saveHomeShortcut(activity, text);
        }
    }

    /**
     * Trims the name, checks the network, then asks for suggestions. The callback fills the list
     * only if the page still exists and the field still holds the same trimmed text.
     */
    private void requestSuggestions(String mSugName, String mCurrentCityCode, String mapLevel) {
        if (mSugName == null) {
            mSugName = "";
        } else {
            mSugName = mSugName.trim();
        }

        // With no network a toast is shown, the list is hidden and no request is made.
        if (!APIProxy.sys().isNetworkAvailable()) {
            showToast(R.string.taxi_network_unavailable);
            sugListView.setVisibility(View.GONE);
            return;
        }

        // Kept in a final copy so the callback can compare it with the field's text when the
        // response arrives.
        final String sentName = mSugName;
        APIProxy.newSearch().getSuggestion(mSugName, "1", new NewSearchCallback() {
            @Override
            public void onSuccessResponce(SearchResponce result) {
                TaxiLog.debug("taxidev", "getSuggestion onComplete");
                TaxiLog.debug("taxidev", "json:" + result.json);

                String json = result.json;
                // A response arriving after onDestroyView finds rootView null and is dropped, as is
                // one for text that is no longer in the field.
                if (rootView == null || fromEditText == null
                        || !sentName.equals(fromEditText.getText().toString().trim())) {
                    TaxiLog.debug("taxidev", "mMainSugView == null");
                    return;
                }

                try {
                    // Only a response that mentions poiname is parsed; anything else falls back to
                    // history.
                    if (json.contains("poiname")) {
                        TaxiLog.debug("taxidev", "json.contains('poiname')");
                        // Cleared before parsing. If parsing throws partway, the catch below
                        // falls back to history so the list and sugItems stay in step.
                        sugItems.clear();
                        JSONObject jsObj = new JSONObject(json);
                        JSONArray poiNameJsArray = jsObj.getJSONArray("poiname");
                        // poiname and subtitle are read as parallel arrays, where entry i of each
                        // forms one item. A subtitle array shorter than poiname makes getString(i)
                        // throw, which is handled by the catch below.
                        JSONArray addressJsArray = jsObj.getJSONArray("subtitle");
                        // One keyword applies to the whole response and is set on every item.
                        String keyword = jsObj.getString("keyword");

                        for (int i = 0; i < poiNameJsArray.length(); i++) {
                            SuggestionItem sugItem = new SuggestionItem();
                            sugItem.setKeyword(keyword);

                            String html = poiNameJsArray.getString(i);
                            // Names arrive as HTML; toPlainText strips the markup, so the plain
                            // name is what is shown and later submitted.
                            String plain = toPlainText(html);
                            sugItem.setName(plain);
                            TaxiLog.debug("taxidev", "textInputSug:" + sugItem.getName());

                            String address = addressJsArray.getString(i);
                            sugItem.setAddress(address);

                            sugItems.add(sugItem);
                        }

                        // An empty poiname array shows history instead.
                        if (sugItems.size() > 0) {
                            if (sugListView != null) {
                                TaxiLog.debug("taxidev", "mSugListView is not null");
                                sugListView.setVisibility(View.VISIBLE);
                                sugListView.setSuggestions(sugItems);
                            }
                        } else {
                            refreshHistory();
                        }
                    } else {
                        refreshHistory();
                    }
                } catch (JSONException e) {
                    Log.e("TextInputSugPage", "TextInputSugPage error");
                    e.printStackTrace();
                    refreshHistory();
                }
            }

            @Override
            public void onErrorResponce(SearchResponce result) {
                // Errors are only logged; the list keeps whatever it showed before.
                Log.d("TextInputSugPage", result.errorMessage);
            }
        });

    }

    /**
     * Skipped while detached, so nothing is shown.
     */
    public void showToast(final int resId) {
        if (getActivity() != null) {
            Toast toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Moves the cursor to the end of the field from a posted runnable, so it runs on a later pass
     * of the UI thread, and then opens the keyboard.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (fromEditText != null) {
            // applyBundle can store null when sug_where_text is absent; it is turned into ""
            // before onResume passes it to setText.
            if (presetText == null) {
                presetText = "";
            }

            fromEditText.post(new Runnable() {
                @Override
                public void run() {
                    fromEditText.setSelection(fromEditText.getText().length());
                }
            });
        }
        showKeyboard();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fromEditText != null) {
            // Runs on every resume with presetText, which onPause sets to the typed text. setText
            // fires the watcher, so non-empty text triggers a suggestion request and an empty one
            // shows history.
            fromEditText.setText(presetText);
        }
    }

    /**
     * Saves the field's text so the next onResume puts it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (fromEditText != null) {
            presetText = fromEditText.getText().toString();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Clearing rootView makes the next onCreateView inflate afresh, and clearing launchPage means
     * a late submit behaves as a plain launch.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        launchPage = "";
    }

    /**
     * Pushes the name onto the start-node history when whereType is 1, and onto the end-node
     * history otherwise; while detached nothing is stored.
     */
    private void addHistory(final String historyItem) {
        final Activity activity = getActivity();
        if (activity != null) {
            if (whereType == 1) {
                NodeHistoryStore.pushStartNode(activity, historyItem);
            } else {
                NodeHistoryStore.pushEndNode(activity, historyItem);
            }
        }
    }

    /**
     * Returns null when detached, which refreshHistory treats the same as no history.
     */
    private ArrayList<String> loadHistory() {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        final ArrayList<String> historyItems = whereType == 1 ? NodeHistoryStore
                .getStartNodes(activity) : NodeHistoryStore.getEndNodes(activity);
        return historyItems;
    }

    /**
     * Reports false when detached; submitSearch then calls addHistory, which also does nothing
     * without an activity.
     */
    private boolean isInHistory(final String text) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        ArrayList<String> nodeHistory = whereType == 1 ? NodeHistoryStore
                .getStartNodes(activity) : NodeHistoryStore.getEndNodes(activity);
        return NodeHistoryStore.containsNode(text, nodeHistory);
    } 

    private void clearSavedHistory() {
        final Activity activity = getActivity();
        if (activity != null) {
            if (whereType == 1) {
                NodeHistoryStore.clearStartNodes(activity);
            } else {
                NodeHistoryStore.clearEndNodes(activity);
            }
        }
    }

    /**
     * Wraps htmlToText, so the suggestion names shown in the list carry no tags or entities.
     */
    private String toPlainText(final String text) {
        String ret = htmlToText(text);
        return ret;
    }

    /**
     * Strips tags and decodes entities, for example "<b>A</b>&amp;B" becomes "A&B".
     */
    public static String htmlToText(final String htmlstring) {
        final Spanned spanned = Html.fromHtml(htmlstring);
        return spanned.toString();
    }
}
