/*
 * Shows either search history or place suggestions in a ListView whose single footer also acts as
 * a status line. showHistory and showSuggestions hand the list to the inner adapter along with a
 * mode flag, then reset the footer. In history mode it shows a clickable taxi_clear_history or
 * taxi_no_history text, depending on whether the adapter has rows. A non-empty suggestion list
 * shrinks the footer to 1px, while an empty one shows a non-clickable taxi_no_suggestions text.
 * Each row shows the item's name with its keyword wrapped in an HTML font tag.
 */
package com.baidu.newtaxicomponent.views;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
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

/**
 * List that shows search history or suggestions, with a footer
 * whose text and click behaviour depend on the list content.
 */

public class TextinputHistroyAndSugListView extends ListView {
	private Context context;
	private SearchListAdapter adapter;
	private View footerView;
	/**
	 * Kept so that setFooterText can attach it again after showNoSuggestions has removed it.
	 */
	private OnClickListener footerClickListener;
	
	public TextinputHistroyAndSugListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public TextinputHistroyAndSugListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TextinputHistroyAndSugListView(Context context) {
		super(context, null);
		init(context);
	}
	
	public void setFooterClickListener(OnClickListener listener){
		// init always creates the footer, so after construction this guard passes and the listener
		// is attached at once.
		if(footerView != null){
			this.footerClickListener = listener;
			footerView.setOnClickListener(listener);
		}
	}
	
	public void showHistory(List<SearchItem> histroyList){
		adapter.setHistoryItems(histroyList);
		// showHistoryFooter reads the adapter count, so it must run after the new list is set.
		showHistoryFooter();
	}
	
	public void showSuggestions(List<SearchItem> sugList){
		adapter.setSuggestionItems(sugList);
		if(sugList != null && sugList.size() > 0){
			collapseFooter();
		}else{
			showNoSuggestions();
		}
	}

	private void init(Context context) {
		this.context = context;

		// The footer is added before setAdapter; on older platform versions, calling addFooterView
		// after setAdapter is not allowed.
		addFooter();

		adapter = new SearchListAdapter(context);
		setAdapter(adapter);
	}


	private void addFooter(){
		if(footerView == null){ 
			// Inflated with no parent, so its size comes only from the params set in setFooterText
			// and collapseFooter.
			footerView = LayoutInflater.from(context).cloneInContext(context).inflate(R.layout.new_taxi_history_sug_footer, null);
			addFooterView(footerView);
		}
	}
	
	public void collapseFooter() {
		if (footerView != null) {
			// Shrinking the footer to 1px keeps it in the list, so a later showHistory can grow it
			// back.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			footerView.setLayoutParams(param);
		}
	}
	
	private void showNoSuggestions() {
		setFooterText(R.string.taxi_no_sugs, false);
	}
	
	private void showHistoryFooter(){
		int textResId = R.string.taxi_no_history;
		if(adapter.getCount() > 0){
			textResId = R.string.taxi_clear_history;
		}
		setFooterText(textResId, true); 
	}
	
	private void setFooterText(int textResId, boolean clickable) { 
		if (footerView != null) {
			// Restores the full size in case an earlier collapseFooter shrank it.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			footerView.setLayoutParams(param);
			// A non-clickable footer drops its listener, and a clickable one gets back the one
			// stored by setFooterClickListener.
			footerView.setOnClickListener(clickable ? footerClickListener : null);
			TextView clearTextView = (TextView)footerView.findViewById(R.id.clear_serarch_history_textview); 
			clearTextView.setText(textResId); 
		}
	}
	
	private class SearchListAdapter extends BaseAdapter {
		private List<SearchItem> items = null;
		private Context context;
		/**
		 * Set by setItems and read in bindItem to choose the icon and whether the address shows.
		 */
		private int listType = 1; // 1, history list, 2, suggestion list
		public SearchListAdapter(Context context) {
			this.context = context;
		}
		
		public void setHistoryItems(List<SearchItem> historyList){
			setItems(historyList, 1);
		}
		
		public void setSuggestionItems(List<SearchItem> sugList){
			setItems(sugList, 2);
		}

		private void setItems(List<SearchItem> list, int type) { 
			this.listType = type;
			this.items = list;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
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
			ItemViewHolder viewHolder ;
			// A recycled row that carries an ItemViewHolder tag is reused without inflating it
			// again.
			if(convertView != null && convertView.getTag() != null){
				Object tag = convertView.getTag();
				if(tag instanceof ItemViewHolder){ //过滤不正常的缓存convertview
					viewHolder = (ItemViewHolder) tag;
				}else{
					// A view tagged with anything else is returned as it is, without binding the
					// item.
					return convertView;
				}
			}else{
				convertView = LayoutInflater.from(context).cloneInContext(context).inflate(R.layout.new_taxi_textinput_history_sug_listview_item, null);

				viewHolder = new ItemViewHolder();
				viewHolder.iconView = (ImageView)convertView.findViewById(R.id.taxi_textinput_icon_imageview);
				viewHolder.nameView = (TextView)convertView.findViewById(R.id.taxi_textinput_sug_name_textview);
				viewHolder.addressView = (TextView)convertView.findViewById(R.id.taxi_textinput_sug_adress_textview);
				viewHolder.addressLayout = convertView.findViewById(R.id.taxi_textinput_sug_adress_linearlayout);

				convertView.setTag(viewHolder);
			}
			
			if(items != null){
				SearchItem sug = items.get(position);
				bindItem(viewHolder, sug);
			}
			
			return convertView;
		}

		private void bindItem(ItemViewHolder viewHolder, SearchItem sug) {
			if (sug != null) {
				viewHolder.suggestion = sug;
				String keyword = sug.getKeyword();
				String poiName = sug.getName();
				String resultString = highlightKeyword(poiName, keyword);
				viewHolder.nameView.setText(Html.fromHtml(resultString));

				// The list item used for both history and sug records
				if (listType == 1) {
					// hide address info
					viewHolder.iconView.setImageResource(R.drawable.taxi_histroy);
					viewHolder.addressLayout.setVisibility(View.GONE);
				} else if (listType == 2) {
					// show address info
					viewHolder.iconView.setImageResource(R.drawable.taxi_search);
					// An empty or null address hides only the address text; its container stays
					// visible.
					if (TextUtils.isEmpty(sug.address)) {
						viewHolder.addressView.setVisibility(View.GONE);
					} else {
						viewHolder.addressView.setText(sug.address);
						viewHolder.addressView.setVisibility(View.VISIBLE);
					}
					viewHolder.addressLayout.setVisibility(View.VISIBLE);
				}
			}
		}


		/**
		 * Wraps only the first occurrence of keyword; if keyword does not occur, the name comes
		 * back unchanged. Example: "airport" with keyword "air" gets "</font>" inserted at 3, then
		 * the opening tag at 0, giving the font tag around "air" followed by "port".
		 */
		public  String highlightKeyword(String str, String keyword){
			StringBuilder title = new StringBuilder(str);
			String s="";
			
			// An empty keyword wraps the whole name in the font tag.
			if(keyword.length() == 0){
				title.append("</font>");
				title.insert(0, "<font color=\"" + "#333333" + "\">");
				s=title.toString();
			}else{
				if(title.indexOf(keyword) == 0){
					// When the keyword is the whole name, the closing tag simply goes at the end.
					if(title.length() ==  keyword.length()){
						title.append("</font>");
					}else{
						title.insert(keyword.length(), "</font>");
					}
					title.insert(0, "<font color=\"" + "#333333" + "\">");
				}else if(title.indexOf(keyword) > 0){
					int start = title.indexOf(keyword);
					String openTag = "<font color=\"" + "#333333" + "\">";
					title.insert(start, openTag);
					// After the opening tag is inserted, the keyword starts right after it, so
					// adding the tag and keyword lengths marks where the keyword now ends.
					title.insert(start + openTag.length() + keyword.length(), "</font>");
				}
				s=title.toString();
			}
			  
			return s;
		}
	}
	
	private class ItemViewHolder {
		public View addressLayout;
		public ImageView iconView;
		public TextView nameView;
		public TextView addressView;
		public SearchItem suggestion;
	}

	public static class SearchItem {
		/**
		 * Fields start as empty strings, so an item whose keyword is never set gets its whole name
		 * wrapped by highlightKeyword.
		 */
		private String name = "";

		private String address = "";

		private String keyword = "";

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setAddress(String add) {
			this.address = add;
		}

		public String getKeyword() {
			return this.keyword;
		}

		public void setKeyword(String keyword) {
			this.keyword = keyword;
		}
	}
}
