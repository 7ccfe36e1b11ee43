/*
 * Lets the user type or pick a place for the trip's start or end side, or for a home or common-use
 * shortcut address, and hands the choice back to TextInputPage. On view creation, initViews reads
 * the launch arguments to choose the hint, the icon and the history store (whereType), then wires
 * the listeners. Each text change goes through SugTextWatcher: empty text shows saved history, and
 * other text requests suggestions, whose async reply fills the shared sugItems list only if the
 * field still holds the word that was sent. A tap on a list row or on OK flows into
 * submitSelection, which saves history or shortcut preferences, sets TextInputPage's bundle and
 * navigates back. onPause and onResume keep the typed text across pauses.
 */
package com.baidu.newtaxicomponent.taxitextinput;

import android.app.Activity;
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
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.taximain.NodeHistory;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.views.TextinputHistroyAndSugListView;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入地点start/endnode 的页面
 */
@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TextInputSugPage extends TaxiBasePage {
    /**
     * Root layout, held for one view lifetime; onCreateView reuses it while it is non-null.
     */
    private LinearLayout suggestionView;
    private EditText fromWhereEdit;
    /**
     * Put back into the field by onResume and refreshed from the field by onPause; the launch
     * arguments may leave it null until onViewCreated resets it to empty.
     */
    private String sugWhereText = ""; // 最开始输入的地点
    /**
     * Holds one of four who_launch_page_* markers for settings or shortcut launches; any other
     * value, including empty, is treated as a normal start or end pick.
     */
    private String whoLaunchPage = ""; // 由谁启动该页面
    private TextWatcher textWatcher; // 文本改动的监听器
    private ImageButton clearButton;
    /**
     * 1 selects the start-node history store and any other value the end-node store; only
     * applyWhereArgs sets it, so launch-hint pages keep the default 0 and use end nodes.
     */
    private int whereType;
    /**
     * Side marker sent back as "sug_where"; shortcut submits overwrite it with "sug_go_where".
     */
    private String sugWhere = "";
    private Button okButton;
    /**
     * Stays null if the layout view is not this list type, so most uses check for null first.
     */
    private TextinputHistroyAndSugListView suggestionList;
    /**
     * Tip shown on settings and shortcut launches and hidden once the user types.
     */
    private TextView callTaxiTip;


    /**
     * Creates the text watcher once per page instance; initViews attaches it to each newly found
     * edit field.
     */
    public TextInputSugPage() {
        textWatcher = new SugTextWatcher(getActivity());
    }

    /**
     * Inflates the layout only when no view is held, then always runs initViews so the fields and
     * listeners point at the current views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (suggestionView == null) {
            suggestionView = (LinearLayout) APIProxy.res().inflate(R.layout.new_taxi_textinput_sug, container, false);

        }
        initViews();
        return suggestionView;
    }

    /**
     * Order matters: listeners are bound, the launch arguments are applied, and then the click and
     * text listeners are attached. refreshHistory runs last, so when history exists the list is
     * shown even on launches where applyLaunchHint hid it.
     */
    private void initViews() {
        ImageView backImageView = (ImageView) suggestionView
                .findViewById(R.id.taxi_inputtext_sug_back_button);

        fromWhereEdit = (EditText) suggestionView.findViewById(R.id.taxi_inputtext_sug_from_where_edittext);
        callTaxiTip = (TextView) suggestionView.findViewById(R.id.taxi_shortcugts_calltaxi_tip);
        clearButton = (ImageButton) suggestionView
                .findViewById(R.id.taxi_inputtext_sug_clear_imagebutton);

        okButton = (Button) suggestionView.findViewById(R.id.taxi_inputtext_sug_ok_button);
        // A layout whose list view has another type leaves suggestionList null and reports a stat
        // instead of crashing; binding and list updates then skip the list.
        try {
            suggestionList = (TextinputHistroyAndSugListView) suggestionView.findViewById(R.id.taxi_textinput_sug_listview);
        } catch (ClassCastException e) {
            e.printStackTrace();
            TaxiUtils.reportStat("Error.Taxi.SugListCast");
        }
        bindListListeners();

        // Without arguments, whoLaunchPage and whereType keep their current values and the
        // layout's default hint remains.
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            whoLaunchPage = bundle.getString("who_launch_page");
            if (isSettingLaunch(whoLaunchPage)
                    || isShortcutsLaunch(whoLaunchPage)) {
                applyLaunchHint(whoLaunchPage);
            } else {
                applyWhereArgs(bundle);
            }
        }

        backImageView.setOnClickListener(clickListener); // 返回键
        fromWhereEdit.setOnClickListener(clickListener); // 地点输入框
        // 清除键
        clearButton.setOnClickListener(clickListener);
        // The field starts without a clear button; the text watcher shows it once text appears.
        hideClearButton();

        okButton.setOnClickListener(clickListener); // 确定按钮
        fromWhereEdit.addTextChangedListener(textWatcher); // 文本改变监听器
        refreshHistory();

    }

    private boolean isSettingHome(String whoLancherPage) {
        return "who_launch_page_setting_home".equals(whoLancherPage);
    }

    private boolean isShortcutsHome(String whoLancherPage) {
        return "who_launch_page_shortcuts_home".equals(whoLancherPage);
    }

    private boolean isSettingCommonUse(String whoLancherPage) {
        return "who_launch_page_setting_commonuse".equals(whoLancherPage);
    }

    private boolean isShortcutsCommonUse(String whoLancherPage) {
        return "who_launch_page_shortcuts_commonuse".equals(whoLancherPage);
    }

    /**
     * True for either shortcut marker; these launches open TextInputPage again after the pick.
     */
    private boolean isShortcutsLaunch(String whoLancherPage) {
        return isShortcutsCommonUse(whoLancherPage)
                || isShortcutsHome(whoLancherPage);
    }

    /**
     * True for either settings marker; these launches only save the address and hand null to
     * TextInputPage.
     */
    private boolean isSettingLaunch(String whoLancherPage) {
        return isSettingCommonUse(whoLancherPage)
                || isSettingHome(whoLancherPage);
    }

    /**
     * Home markers get the home icon and hint, and common-use markers get the common-use ones. The
     * go-where defaults would survive only for a marker matching neither, which the one caller
     * never passes.
     */
    private void applyLaunchHint(String whoLancherPage) {
        int left_icon = R.drawable.taxi_go_where;
        int where_stringId = R.string.taxi_go_where;// 终点icon
        if (isShortcutsHome(whoLancherPage)
                || isSettingHome(whoLancherPage)) {
            left_icon = R.drawable.taxi_where_home;
            where_stringId = R.string.taxi_go_sethome;
        } else if (isShortcutsCommonUse(whoLancherPage)
                || isSettingCommonUse(whoLancherPage)) {
            left_icon = R.drawable.taxi_where_commonuse;
            where_stringId = R.string.taxi_go_setcommonuse;
        }

        fromWhereEdit.setHint(where_stringId);
        fromWhereEdit.setCompoundDrawablesWithIntrinsicBounds(left_icon, 0, 0, 0);
        callTaxiTip.setVisibility(View.VISIBLE);

        if (null != suggestionList)
            suggestionList.setVisibility(View.GONE);
    }

    private void applyWhereArgs(Bundle bundle) {
        sugWhere = bundle.getString("sug_where");
        sugWhereText = bundle.getString("sug_where_text");
        if (sugWhere == null) {
            sugWhere = "";
        }

        int left_icon;
        int where_stringId;
        // The test asks whether the literal "sug_from_where" ends with sugWhere. So
        // "sug_from_where" and the empty string (also produced by a missing key) give the start
        // side with whereType 1, while "sug_go_where" is not a suffix and gives the end side with
        // whereType 2.
        if ("sug_from_where".endsWith(sugWhere)) {
            left_icon = R.drawable.taxi_from_where;
            where_stringId = R.string.taxi_from_where;
            whereType = 1;
        } else {
            left_icon = R.drawable.taxi_go_where;
            where_stringId = R.string.taxi_go_where;
            whereType = 2;
        }
        fromWhereEdit.setHint(where_stringId);
        fromWhereEdit.setCompoundDrawablesWithIntrinsicBounds(left_icon, 0, 0, 0);
        callTaxiTip.setVisibility(View.GONE);
        if (null != suggestionList)
            suggestionList.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the list only when it exists: the footer clears saved history, a row tap submits that
     * row's name, and a fling hides the keyboard.
     */
    private void bindListListeners() {
        if (null != suggestionList) {
            suggestionList.setFooterClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    clearSugList();
                }
            });
            suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // sugItems is the same list last handed to the view, holding either history or
                    // suggestions; a position outside it is ignored.
                    if (sugItems == null || position >= sugItems.size())
                        return;
                    TextinputHistroyAndSugListView.SearchItem entry = sugItems.get(position);
                    String name = entry.getName();

                    // submitSelection navigates back before the keyboard is hidden and the field
                    // cleared; the clearing fires the text watcher once more.
                    submitSelection(name);
                    hideKeyboard();
                    clearInput();
                }

            });
            suggestionList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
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
        if (clearButton != null)
            clearButton.setVisibility(View.GONE);
    }

    private void showClearButton() {
        if (clearButton != null)
            clearButton.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新历史记录列表
     */
    private void refreshHistory() {

        if (null != suggestionList) {

            // History comes from the start or end store according to whereType; it is null when
            // the page is detached, and the list is then hidden.
            ArrayList<String> allHistory = getHistoryList();

            if (null != allHistory && allHistory.size() > 0) {
                // Rebuilds the shared sugItems from names only, with empty addresses, so a row tap
                // submits the stored name as it was saved.
                sugItems.clear();
                for (int i = 0; i < allHistory.size(); i++) {
                    String str = allHistory.get(i);
                    TextinputHistroyAndSugListView.SearchItem entry = new TextinputHistroyAndSugListView.SearchItem();
                    entry.setName(str);
                    entry.setAddress("");
                    sugItems.add(entry);
                }

                suggestionList.setVisibility(View.VISIBLE);
                suggestionList.showHistory(sugItems);

            } else {
                suggestionList.setVisibility(View.GONE);
                // An empty history leaves sugItems untouched; the list is hidden and told to show
                // nothing.
                suggestionList.showHistory((List<TextinputHistroyAndSugListView.SearchItem>) null);
            }
        }

    }

    /**
     * 清除历史记录
     */
    private void clearSugList() {
        // Clears only the store of the current side, then hides the list because nothing remains
        // to show.
        clearHistory();

        if (null != suggestionList) {
            suggestionList.setVisibility(View.GONE);
            suggestionList.showHistory((List<TextinputHistroyAndSugListView.SearchItem>) null);
        }
    }


    /**
     * 隐藏输入法键盘
     */
    private void hideKeyboard() {
        if (fromWhereEdit != null) {

            try {
                // getActivity() is null once the page is detached; the catch absorbs that and any
                // service failure, so the call does not throw.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(fromWhereEdit.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示输入法键盘
     */
    private void showKeyboard() {

        if (fromWhereEdit != null) {

            try {
                // The field takes focus first, because showSoftInput needs the focused view.
                fromWhereEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

                imm.showSoftInput(fromWhereEdit, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 清除输入
     */
    private void clearInput() {
        if (null != fromWhereEdit) {
            // Setting empty text fires the text watcher, which hides the clear button and shows
            // history again.
            fromWhereEdit.setText("");
        }
    }

    /**
     * 用户选择的地点
     *
     * @param selectStr
     */
    private void submitSelection(String selectStr) {
        // Normal launches return the current side and the chosen name; the branches below replace
        // or drop this bundle for settings and shortcut launches.
        Bundle args = new Bundle();
        args.putString("sug_where", sugWhere);
        args.putString("sug_name", selectStr);
        // Empty names and names already stored are not added to history, but the home and
        // common-use saves below still run with any string, an empty one included.
        if (null != selectStr && !selectStr.equals("")) {
            if (!isInHistory(selectStr)) {
                saveHistory(selectStr); // 更新历史记录
            }
        }

        // Shortcut launches save the place and, after the goBack below, open TextInputPage as a
        // destination ("sug_go_where").
        if (isShortcutsHome(whoLaunchPage)) {
            // 设置home 并继续叫车
            sugWhere = "sug_go_where";
            args.putString("sug_where", sugWhere);
            saveHome(selectStr); // 保存到home地址
        } else if (isShortcutsCommonUse(whoLaunchPage)) {
            // 设置常用地址并继续叫车
            sugWhere = "sug_go_where";
            args.putString("sug_where", sugWhere);
            saveCommonUse(selectStr); // 保存到常用地址

        } else if (isSettingHome(whoLaunchPage)) {
            // 只设置home
            args = null;
            // For settings launches both TextInputPage and goBack receive null.
            saveHome(selectStr); // 保存到home地址

        } else if (isSettingCommonUse(whoLaunchPage)) {
            // 只设置常用地址
            args = null;
            saveCommonUse(selectStr); // 保存到常用地址
        }

        TextInputPage.setSugBundle(args); // 设置地点 到上级页面
        boolean shortcuts = isShortcutsLaunch(whoLaunchPage); // goBack clears whoLaunchPage
        APIProxy.navi().goBack(args);
        // Shortcut launches then open TextInputPage with the same bundle, whose sug_where is now
        // "sug_go_where".
        if (shortcuts) {
            APIProxy.navi().navigateTo(TextInputPage.class, args);
        }
    }

    /**
     * 保存到常用地址
     *
     * @param s 要添加的地址字符串
     */
    private void saveCommonUse(String s) {
        // Skipped when detached, because the preference write needs the activity.
        Activity activity = getActivity();
        if (activity != null) {
            TaxiPrefs.setCommonUseShortcut(activity, s);
        }
    }

    /**
     * 保存到home地址
     *
     * @param s 要添加的地址字符串
     */
    private void saveHome(String s) {
        Activity activity = getActivity();
        if (activity != null) {
            TaxiPrefs.setHomeShortcut(activity, s);
        }
    }

    /**
     * One listener serves the back button, the field, the clear button and OK; taps on the field
     * match no case and do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {

                case R.id.taxi_inputtext_sug_back_button: {
                    /**
                     * 返回上一级页面
                     */
                    // The back button sends a marker "sug_backbutton_where" with an empty name.
                    // Settings and shortcut launches send null instead, the same as a settings
                    // submit.
                    Bundle args = new Bundle();
                    args.putString("sug_where", "sug_backbutton_where");
                    args.putString("sug_name", "");
                    if (isSettingLaunch(whoLaunchPage)
                            || isShortcutsLaunch(whoLaunchPage)) {
                        args = null;
                    }
                    TextInputPage.setSugBundle(args);
                    // Unlike submitSelection, goBack here passes no bundle, so the result reaches
                    // TextInputPage only through setSugBundle.
                    APIProxy.navi().goBack();
                    hideKeyboard();
                    clearInput();
                }
                break;
                case R.id.taxi_inputtext_sug_clear_imagebutton: {
                    clearInput();
                }
                break;
                case R.id.taxi_inputtext_sug_ok_button: {
                    String nodeStr = "";
                    if (fromWhereEdit != null) {
                        // The text is trimmed, so a field of spaces submits an empty name, which
                        // history skips.
                        nodeStr = fromWhereEdit.getText().toString().trim();
                    }

                    submitSelection(nodeStr);
                    hideKeyboard();
                    clearInput();
                }
                break;
            }
        }
    };

    AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Rows behind the list, refilled from history or suggestions and read by position in the row
     * click handler, so they must match what the view shows.
     */
    private ArrayList<TextinputHistroyAndSugListView.SearchItem> sugItems = new ArrayList<TextinputHistroyAndSugListView.SearchItem>();

    /**
     * 调接口获得 Sugggestion
     *
     * @param word
     * @param city
     * @param level
     */
    private void searchSuggestion(String word, String city, String level) {
        // A null word becomes empty and others are trimmed, so " ab " is sent as "ab" and later
        // compared with the field's trimmed text.
        if (word == null) {
            word = "";
        } else {
            word = word.trim();
        }

        boolean isNetAvailable = APIProxy.sys().isNetworkAvailable();
        if (!isNetAvailable) { // 无网络提示
            // When offline, a toast is shown and the list hidden; no request is made and sugItems
            // keeps its old rows.
            showToast(R.string.taxi_network_unavailable);
            suggestionList.setVisibility(View.GONE);


        } else {
            final String sentWord = word;
            // Each text change sends its own request; the reply is checked against the field
            // below, so only one matching the current text updates the list.
            APIProxy.newSearch().getSuggestion(word, "1", new NewSearchCallback() {

                @Override
                public void onSuccessResponce(SearchResponce searchResponce) {

                    // suggestionView is nulled in onDestroyView, so responses that arrive after
                    // the view is gone are dropped, as are those for text no longer in the field.
                    if (null != suggestionView && null != fromWhereEdit
                            && sentWord.equals(fromWhereEdit.getText().toString().trim())) {
                        try {
                            // A body without "poiname" is treated as bad data, and history is
                            // shown instead.
                            if (!searchResponce.json.contains("poiname")) {//数据错误
                                refreshHistory();
                                return;
                            }
                            sugItems.clear();
                            JSONObject suggestObject = new JSONObject(searchResponce.json);
                            // Names and subtitles are paired by index; a subtitle array shorter
                            // than the names throws JSONException, which falls back to history
                            // below.
                            JSONArray poiNames = suggestObject.getJSONArray("poiname");
                            JSONArray subtitles = suggestObject.getJSONArray("subtitle");
                            String key = suggestObject.getString("keyword");
                            for (int i = 0; i < poiNames.length(); i++) {

                                TextinputHistroyAndSugListView.SearchItem entry = new TextinputHistroyAndSugListView.SearchItem();
                                entry.setKeyword(key);
                                String name = poiNames.getString(i);
                                // Names containing <font markup are reduced to plain text.
                                entry.setName(stripHtml(name));
                                String addr = subtitles.getString(i);
                                entry.setAddress(addr);

                                sugItems.add(entry);
                            }
                            if (sugItems.size() > 0) {

                                if (null != suggestionList) {
                                    suggestionList.setVisibility(View.VISIBLE);
                                    suggestionList.showSuggestions(sugItems);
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

                }

                // An error reply leaves the list and sugItems as they were.
                @Override
                public void onErrorResponce(SearchResponce responce) {
                }
            });
        }
    }

    /**
     * Does nothing once the page is detached.
     */
    public void showToast(int id) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Drives the list from the field. Every change, including setText from onResume and from
     * clearInput, shows history for empty text and otherwise starts a suggestion search.
     */
    class SugTextWatcher implements TextWatcher {
        private Activity activity;

        SugTextWatcher(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The list is made visible first; refreshHistory hides it again when there is no
            // history, and an offline search hides it too.
            if (null != suggestionList)
                suggestionList.setVisibility(View.VISIBLE);
            String str = fromWhereEdit.getText().toString();
            if (str == null || str.length() == 0) {
                hideClearButton();
                refreshHistory();
            } else {
                // Typing hides the launch tip; nothing in the watcher shows it again.
                callTaxiTip.setVisibility(View.GONE);
                showClearButton();
                // The raw text is passed and searchSuggestion trims it, so text of only spaces
                // still sends a request for the empty word.
                String keyword = fromWhereEdit.getText().toString();
                searchSuggestion(keyword, TaxiUserInfo.getInstance().getCityId(),
                        TaxiUserInfo.getInstance().getMapLevel() + "");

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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (fromWhereEdit != null) {
            // Reset to empty before onResume copies it into the field.
            if (sugWhereText == null) {
                sugWhereText = "";
            }
            // Posted so the cursor move runs on a later pass of the UI message loop rather than
            // during view creation, putting the cursor after whatever text the field then holds.
            fromWhereEdit.post(new Runnable() {
                @Override
                public void run() {
                    fromWhereEdit.setSelection(fromWhereEdit.getText().length());
                }
            });
        }
        // 弹出输入法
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
        if (fromWhereEdit != null) {
            // Each resume puts sugWhereText back, which onPause sets to the typed text. The
            // change fires the text watcher, so this also starts a suggestion search, or shows
            // history when the text is empty.
            fromWhereEdit.setText(sugWhereText);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fromWhereEdit != null) {
            // Keeps the typed text so onResume can put it back when the page returns.
            sugWhereText = fromWhereEdit.getText().toString();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fresh layout is inflated on the next onCreateView; whoLaunchPage is reset here and
        // read again from the arguments in initViews.
        suggestionView = null;
        whoLaunchPage = "";
    }

    /**
     * 保存历史记录
     *
     * @param name
     */
    private void saveHistory(String name) {
        // whereType 1 writes to start-node history and every other value to end-node history;
        // nothing is saved when detached.
        Activity activity = getActivity();
        if (activity != null) {
            if (whereType == 1) {
                NodeHistory.saveStartNode(activity, name);
            } else {
                NodeHistory.saveEndNode(activity, name);
            }
        }
    }

    /**
     * Returns null when detached, which refreshHistory treats like an empty history.
     */
    private ArrayList<String> getHistoryList() {
        Activity activity = getActivity();
        if (activity == null)
            return null;
        return whereType == 1 ? NodeHistory
                .getStartNodes(activity) : NodeHistory
                .getEndNodes(activity);
    }

    /**
     * A detached page reports false, so submitSelection calls saveHistory, which also does nothing
     * without an activity.
     */
    private boolean isInHistory(String name) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return false;
        ArrayList<String> list;
        if (whereType == 1) {
            list = NodeHistory
                    .getStartNodes(activity);
        } else {
            list = NodeHistory
                    .getEndNodes(activity);
        }
        return NodeHistory.containsNode(name, list);
    }

    private void clearHistory() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        if (whereType == 1) {
            NodeHistory.clearStartNodes(activity);
        } else {
            NodeHistory.clearEndNodes(activity);
        }
    }

    /**
     * Only strings containing "<font" go through HTML parsing, and plain names are returned as
     * they are; for example, "<font color='red'>ab</font>c" becomes "abc".
     */
    private String stripHtml(String str) {
        String result = str;
        if (str.contains("<font")) {
            result = htmlToText(str, str.length());
        }
        return result;
    }

    /**
     * Parses the markup with Html.fromHtml and returns its plain text, dropping the tags and
     * styling.
     */
    public static String htmlToText(String content, int maxLength) {
        return Html.fromHtml(content).toString();
    }
}
