/*
 * Lists either recent history entries or search suggestions above a single footer view. Each row
 * shows a name with the typed keyword wrapped in a coloured font tag and, for suggestions, an
 * address. init adds the footer and then sets the adapter. setHistoryList and setSuggestions swap
 * the adapter's list and mode, then update the footer. History gets a clickable footer whose text
 * depends on whether any history exists. Suggestions collapse the footer to 1 px when there are
 * any and otherwise show a no-results message that cannot be clicked. The footer click listener is
 * kept so each footer update can reattach or drop it.
 */
package com.baidu.taxicomponent.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.taxicomponent.R;

import java.util.List;

public class TextinputHistroyAndSugListView extends ListView {

    private View footerView;
    private HistoryAdapter adapter;
    private Context context;
    /**
     * Kept so that setFooterText can reattach this listener when the footer becomes clickable and
     * remove it when it does not.
     */
    private OnClickListener footerClickListener;

    /**
     * The listener is stored only when the footer exists, and it is attached at once rather than
     * waiting for the next footer update.
     */
    public void setFooterClickListener(OnClickListener listener) {
        if (null != footerView) {
            footerClickListener = listener;
            footerView.setOnClickListener(listener);
        }
    }


    /**
     * Cached as each row's tag so rows can be rebound without further view lookups; suggestion
     * holds the item last bound to the row.
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView addressView;
        public View addressLayout;
        public SuggestionItem suggestion;

    }

    private class HistoryAdapter extends BaseAdapter {
        private List<SuggestionItem> items = null;
        // 1: history, 2: suggestion
        private int itemType = 1;
        private Context context;

        public HistoryAdapter(Context ctx) {
            this.context = ctx;
        }

        public void setHistoryItems(List<SuggestionItem> histroyList) {
            updateItems(histroyList, 1);
        }

        public void setSugItems(List<SuggestionItem> sugList) {
            updateItems(sugList, 2);
        }

        /**
         * History and suggestions share this path; the list is stored as given, and the mode flag
         * decides how rows are drawn.
         */
        private void updateItems(List<SuggestionItem> list, int type) {
            itemType = type;
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the adapter works before any data is set.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row is inflated when nothing can be recycled or the recycled row has no tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).cloneInContext(context)
                        .inflate(R.layout.taxi_textinput_history_sug_listview_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView
                        .findViewById(R.id.taxi_textinput_icon_imageview);
                viewHolder.nameView = (TextView) convertView
                        .findViewById(R.id.taxi_textinput_sug_name_textview);
                viewHolder.addressView = (TextView) convertView
                        .findViewById(R.id.taxi_textinput_sug_adress_textview);
                viewHolder.addressLayout = convertView
                        .findViewById(R.id.taxi_textinput_sug_adress_linearlayout);
                convertView.setTag(viewHolder);
            } else {
                Object tag = convertView.getTag();
                if (tag instanceof ViewHolder) {
                    viewHolder = (ViewHolder) tag;
                } else {
                    // A recycled row whose tag is not a ViewHolder is returned unchanged, still
                    // showing its old content.
                    return convertView;
                }
            }

            if (items != null) {
                SuggestionItem sug = items.get(position);
                bindItem(viewHolder, sug);
            }

            return convertView;
        }

        private void bindItem(ViewHolder viewHolder, SuggestionItem sug) {
            if (null != sug) {
                viewHolder.suggestion = sug;
                String keyword = sug.getKeyword();
                String poiName = sug.getName();
                String resultString = highlightKeyword(poiName, keyword);
                viewHolder.nameView.setText(Html.fromHtml(resultString));
                // The address is set in both modes, and the suggestion branch makes both address
                // views visible again, because rows are recycled between modes.
                viewHolder.addressView.setText(sug.address);
                if (itemType == 1) {
                    viewHolder.icon.setImageResource(R.drawable.taxi_histroy);
                    viewHolder.addressLayout.setVisibility(View.GONE);
                } else if (itemType == 2) {
                    viewHolder.icon.setImageResource(R.drawable.taxi_search);                    
                    viewHolder.addressView.setVisibility(View.VISIBLE);
                    viewHolder.addressLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Wraps the first occurrence of the keyword in a #333333 font tag for Html.fromHtml; for
         * example, name "Beijing Station" with keyword "Station" gives "Beijing <font
         * color="#333333">Station</font>". An empty keyword wraps the whole name, and a keyword
         * that does not occur leaves the name unchanged.
         */
        public String highlightKeyword(String str, String keyword) {
            StringBuilder title = new StringBuilder(str);
            if (keyword.length() == 0) {
                title.append("</font>");
                title.insert(0, "<font color=\"#333333\">");
            } else {
                // When the keyword starts the name, the close tag goes right after it, or is
                // appended when the keyword is the whole name, and the open tag goes at position
                // 0.
                if (title.indexOf(keyword) == 0) {
                    if (title.length() == keyword.length()) {
                        title.append("</font>");
                    } else {
                        title.insert(keyword.length(), "</font>");
                    }
                    title.insert(0, "<font color=\"#333333\">");
                } else if (title.indexOf(keyword) > 0) {
                    // The close tag is inserted first, so the keyword position found once stays
                    // valid for the open tag.
                    int start = title.indexOf(keyword);
                    title.insert(start + keyword.length(), "</font>");
                    title.insert(start, "<font color=\"#333333\">");
                }
            }
            return title.toString();
        }
    }

    public TextinputHistroyAndSugListView(Context context) {
        // Passing a null attribute set goes straight to the ListView constructor, and init still
        // adds the footer and adapter.
        super(context, null);
        init(context);
    }

    public TextinputHistroyAndSugListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextinputHistroyAndSugListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All fields start as empty strings, so an item with no keyword set has its whole name wrapped
     * by highlightKeyword.
     */
    public static class SuggestionItem {
        private String name = "";
        /**
         * The adapter reads this field directly, since no getter exists for it.
         */
        private String address = "";
        private String keyword = "";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }
    }

    /**
     * The adapter is updated first, because showHistoryFooter checks its count to choose between
     * the clear-history and no-history text.
     */
    public void setHistoryList(List<SuggestionItem> histroyList) {
        adapter.setHistoryItems(histroyList);
        showHistoryFooter();
    }

    public void setSuggestions(List<SuggestionItem> sugList) {
        adapter.setSugItems(sugList);
        // A null or empty list shows the no-suggestions footer, which cannot be clicked.
        if (sugList != null && sugList.size() > 0) {
            hideFooter();
        } else {
            showNoSuggestions();
        }
    }

    private void init(Context context) {
        this.context = context;
        // The footer is added before setAdapter, which ListView required on releases before API
        // 19.
        addFooter();
        adapter = new HistoryAdapter(context);
        setAdapter(adapter);
    }

    private void addFooter() {
        if (footerView == null) {
            footerView = LayoutInflater.from(context).cloneInContext(context).inflate(
                    R.layout.taxi_history_sug_footer, null);
            addFooterView(footerView);
        }
    }

    /**
     * The footer shrinks to 1 px high instead of being removed, so it stays attached and
     * setFooterText can show it again.
     */
    public void hideFooter() {
        if (null != footerView) {
            LayoutParams lp = new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, 1);
            footerView.setLayoutParams(lp);
        }
    }

    private void showNoSuggestions() {
        setFooterText(R.string.taxi_no_sugs, false);
    }

    private void showHistoryFooter() {
        int resid = R.string.taxi_no_history;
        if (adapter.getCount() > 0) {
            resid = R.string.taxi_clear_history;
        }
        setFooterText(resid, true);
    }

    /**
     * Restores the footer to full size, then attaches the saved click listener or clears it, and
     * sets the text from the string resource.
     */
    private void setFooterText(int resid,boolean clickable) {
        if (null != footerView) {
            LayoutParams lp = new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            footerView.setLayoutParams(lp);
            footerView.setOnClickListener(clickable ? footerClickListener : null);
            TextView clearTextView = (TextView) footerView
                    .findViewById(R.id.clear_serarch_history_textview);
            clearTextView.setText(resid);
        }
    }
}
