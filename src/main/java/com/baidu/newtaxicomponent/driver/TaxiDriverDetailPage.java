/*
 * Shows a driver's detail page: name, taxi number, order count and star rating taken from the page
 * arguments, above a paged list of passenger ratings fetched through TaxiApi. onViewCreated builds
 * the views, fills the driver header from them, then requests page 0. Each network result goes
 * through updateRateList, which appends to rateList; the adapter holds that same list. When the
 * adapter draws its last row and more pages may exist, it calls loadMoreRates, which asks for the
 * next page. A page with fewer than 10 items switches the footer to its no-more state and stops
 * further requests.
 */
package com.baidu.newtaxicomponent.driver;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.models.RateListInfo;
import com.baidu.newtaxicomponent.models.RateListInfo.RateItem;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.taxicomponent.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 司机评分详情页面
 */
@RegisterPage(taskName="com.baidu.baidumaps.MapsActivity")
public class TaxiDriverDetailPage extends TaxiBasePage{

    /**
     * contentview and its widgets
     */
    private View contentView;
    /**
     * These stay null until initViews runs, and fillDriverInfo writes into them, so the call order
     * in onViewCreated matters.
     */
    private TextView driverNameView;
    private RatingBar ratingBar;
    private TextView taxiNoView;
    private TextView orderNumView;
    private ListView listView;
    private TextView noRatingView;
    
    /**
     * this listview's footer layout 
     */
    private View footerView;
    
    /**
     * After the first result the adapter holds a reference to rateList itself, so appended items
     * show on the next notifyDataSetChanged.
     */
    private RateAdapter adapter;
    /**
     * Stays null when the page was opened without arguments, and then the header is left empty and
     * rates are requested with an empty phone.
     */
    private Bundle arguments;
    
    private String taxiNo;
    private String driverName;
    private String orderNum;
    
    /**
     * Whole stars only: the parsed value is truncated, so "4.8" becomes 4.
     */
    private int driverRate;
    
    /**
     * 评论列表项页数
     */
    private int pageIndex = 0;
    
    /**
     * 评论列表项
     */
    List<RateListInfo.RateItem> rateList = new ArrayList<RateListInfo.RateItem>();
    
    /**
     * 时间格式化相关工具类
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
    Date date = new Date();
    TimeZone timeZone = TimeZone.getTimeZone("GMT+8:00");

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the container argument goes unused.
        contentView = APIProxy.res().inflate(R.layout.new_taxi_driver_detail_page, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getArguments() != null) {
            arguments = getArguments();
        }
        // The views must exist before fillDriverInfo sets text on them. loadRates resets paging
        // before the first request.
        initViews();
        fillDriverInfo();
        loadRates();
    }

    private void initViews() {
        if (contentView != null) {
            ImageView backImageView = (ImageView)contentView.findViewById(R.id.taxi_driver_detailpage_back_imageview);
            backImageView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    APIProxy.navi().goBack();
                }
            });
            initDriverViews(contentView);
            initListViews(contentView);
        }
    }
    
    private void initDriverViews(View contentView) {
        driverNameView = (TextView)contentView.findViewById(R.id.taxi_driver_detailpage_driver_name);
        ratingBar = (RatingBar)contentView.findViewById(R.id.taxi_driver_detailpage_driver_ratingbar);
        // Indicator mode makes the bar display-only, so the user cannot change the rating.
        ratingBar.setIsIndicator(true);
        taxiNoView = (TextView)contentView.findViewById(R.id.taxi_driver_detailpage_taxi_no);
        orderNumView = (TextView)contentView.findViewById(R.id.taxi_driver_detailpage_order_num);
    }
    
    private void initListViews(View contentView) {
        listView = (ListView)contentView.findViewById(R.id.taxi_driver_detailpage_listview);
        noRatingView = (TextView)contentView.findViewById(R.id.taxi_driver_detailpage_norating_textview);
        footerView = APIProxy.res().inflate(R.layout.new_taxi_footerview_loading, null);
        // The footer is added before setAdapter, which ListView requires on older platform
        // versions.
        listView.addFooterView(footerView);
        adapter = new RateAdapter(APIProxy.res().getBaseActivity());
        listView.setAdapter(adapter);
    }
    
    private void fillDriverInfo() {
        if (arguments != null) {
            taxiNo = arguments.getString("key_taxi_no");
            driverName = arguments.getString("key_driver_name");
            taxiNoView.setText(taxiNo);
            
            orderNum = arguments.getString("key_order_num");
            if (!TextUtils.isEmpty(orderNum)) {
                // For example, "35" shows as "35单"; a null or empty value shows "0单".
                orderNumView.setText(orderNum + "单");
            } else {
                orderNumView.setText("0单");
            }
            if (!TextUtils.isEmpty(driverName)) {
                // Only the first character is kept, so a name starting with 张 shows as 张师傅.
                driverNameView.setText(driverName.substring(0,1) + "师傅");
            }
            try {
                // Double.parseDouble throws on a null or non-numeric value. The catch then leaves
                // the rating bar at its default.
                driverRate = (int)Double.parseDouble(arguments.getString("key_driver_rate"));
                ratingBar.setRating(driverRate);
            } catch (Exception e) {
                
            }
        }
    }
    
    /**
     * 加载第一页评论
     */
    private void loadRates() {
        String driverPhone = "";
        // Without arguments the list and page index are not reset, and the request uses an empty
        // phone.
        if (arguments != null) {
            driverPhone = arguments.getString("key_driver_phone");
            
        	/*为确认最新评论数据，将list清空，pageIndex置零*/
            rateList.clear();
            pageIndex = 0;
        }
        ResultCallback<RateListInfo> handleData = new ResultCallback<RateListInfo>(){
            
            @Override
            public void onResult(RateListInfo t) {
                // A null result is ignored, and onStatusCode does nothing, so a failed first load
                // leaves the list empty and the footer as inflated.
                if (t != null) {
                    updateRateList(t);
                }
            }

            @Override
            public void onStatusCode(int status) {
            }
        };
        // The return value is ignored here, unlike in loadMoreRates.
        TaxiApi.getInstance().getRateList(driverPhone, pageIndex, handleData);
    }
    
    /**
     * 加载更多评论
     */
    private void loadMoreRates() {
        String driverPhone = "";
        if (arguments != null) {
            driverPhone = arguments.getString("key_driver_phone");
        }
        ResultCallback<RateListInfo> handleData = new ResultCallback<RateListInfo>() {
            
            @Override
            public void onResult(RateListInfo t) {
                // Cleared before the update so that the next time the last row is drawn, loadMore
                // can request the following page.
                adapter.loadingMore = false;
                if (t != null) {
                    updateRateList(t);
                }
            }

            @Override
            public void onStatusCode(int status) {
                // Undoes the increment below, so a later attempt asks for the same page again.
                pageIndex --;
                adapter.loadingMore = false;
            }
        };
        // For example, after page 0 has loaded, the first load-more asks for page 1.
        pageIndex ++;
        // A null return is treated as a request that was never sent and is rolled back the same
        // way as a failure.
        if (TaxiApi.getInstance().getRateList(driverPhone, pageIndex, handleData) == null) {
            pageIndex --;
            adapter.loadingMore = false;
        }
    }
    
    /**
     *  Footer item:已经加载全部的显示样式
     */
    private void showNoMoreFooter(){
    	
    	// footerView is null until initListViews has run.
    	if (footerView == null){
    		return;
    	}
    	
        View view = footerView.findViewById(R.id.taxi_loading_progressbar);
        view.setVisibility(View.GONE);
        TextView textView = (TextView) footerView.findViewById(R.id.taxi_loadingdialog_message_textview);
        textView.setText(R.string.taxi_rate_nomore);
        textView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Footer item:正在加载更多的过程中显示样式
     */
    private void showLoadingFooter(){
    	if (footerView == null){
    		return;
    	}
    	
        View view = footerView.findViewById(R.id.taxi_loading_progressbar);
        view.setVisibility(View.VISIBLE);
        TextView textView = (TextView) footerView.findViewById(R.id.taxi_loadingdialog_message_textview);
        textView.setText(R.string.taxi_rate_getmore);
        textView.setVisibility(View.VISIBLE);
    }
    
    private class RateAdapter extends BaseAdapter {
        
        /**
         * Null until the first result arrives, so the list shows no rows before then.
         */
        private List<RateItem> rateItems = null;
        private Context context;
        /**
         * Set by loadMore and cleared by the load-more callbacks, so only one page request is in
         * flight at a time.
         */
        private boolean loadingMore = false;
        /**
         * Set when a page came back with fewer than 10 items, and cleared when a full page
         * arrives.
         */
        private boolean noMore = false;
        
        public RateAdapter(Context context) {
            this.context = context;
        }

        public void setRateItems(List<RateItem> rateItems) {
            this.rateItems = rateItems;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rateItems == null ? 0 : rateItems.size();
        }

        @Override
        public Object getItem(int position) {
            return rateItems == null ? null : rateItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DebugLog.logError("taxi10", "getView pos:" + position);
            ViewHolder viewHolder = null;
            // A recycled view without a tag was not built here, so a fresh row is inflated.
            if (convertView == null || convertView.getTag() == null) {
                convertView = APIProxy.res().inflate(R.layout.new_taxi_driver_detail_listview_item, null);
                viewHolder = new ViewHolder();
                viewHolder.telView = (TextView)convertView.findViewById(R.id.taxi_driver_detail_listview_tel_number);
                viewHolder.dateView = (TextView)convertView.findViewById(R.id.taxi_driver_detail_listview_date);
                viewHolder.ratingBar = (RatingBar)convertView.findViewById(R.id.taxi_driver_detail_listview_ratingbar);
                viewHolder.contentView = (TextView)convertView.findViewById(R.id.taxi_driver_detail_listview_rate_content);
                convertView.setTag(viewHolder);
            } else {
                Object holder = convertView.getTag();
                if (holder instanceof ViewHolder) {
                    viewHolder = (ViewHolder) holder;
                } else {
                    // A view tagged with something other than a ViewHolder is returned without
                    // binding any data.
                    return convertView;
                }
            }
            if (rateItems != null) {
                RateItem rateItem = rateItems.get(position);
                if (rateItem != null){
                    /*用户手机号码*/
                    String phoneString = rateItem.getPhone();
                    viewHolder.telView.setText(maskPhone(phoneString));
                    /*用户星评数*/
                    int level = rateItem.getLevel();
                    viewHolder.ratingBar.setRating(level);
                    viewHolder.ratingBar.setIsIndicator(true);
                    /*评论内容*/
                    String content = rateItem.getContent();
                    viewHolder.contentView.setText(content);
                    /*评论时间*/
                    long time = rateItem.getTime() * 1000L;
                    viewHolder.dateView.setText(formatTime(time));
                    
                    /*当前条目为最后一条，且还有更多数据时，触发加载更多的操作*/
                    if (position == getCount() - 1 && !noMore) {
                        loadMore();
                    }
                }
            }
            return convertView;
        }
        
        /**
         *  将手机号中间4位用****屏蔽掉
         */
        private String maskPhone(String phone){
        	
        	if (TextUtils.isEmpty(phone)){
	            return "";
        	}
        	
            // Keeps the first 3 characters and everything from index 7, so an 11-digit number
            // 13800001111 becomes 138****1111. The substring calls need at least 7 characters.
            String prefixString = phone.substring(0, 3);
            String postfixString = phone.substring(7, phone.length());
            String maskPhone = prefixString + "****" + postfixString;
            
            return maskPhone;
        }
        
        private void loadMore() {
            DebugLog.logError("taxi10", "call loadMore");
            // Returns early while a page request is in flight, because getView can draw the last
            // row several times.
            if (loadingMore) {
                return;
            }
            loadingMore = true;
            loadMoreRates();
        }
        
        public void showNoMore() {
            // With noMore set, getView stops triggering loadMore.
            noMore = true;
            showNoMoreFooter();
        }
        
        public void showLoading() {
            noMore = false;
            showLoadingFooter();
        }

        private class ViewHolder {
            public TextView telView;
            public TextView dateView;
            public RatingBar ratingBar;
            public TextView contentView;
        }
    }
    
    private void updateRateList(RateListInfo rateListInfo) {
        ArrayList<RateItem> list = rateListInfo.getItems();
        
        if (list != null) {
            /*添加评论数据*/
            addRateList(list);
            
            /*判断添加完数据后,是否已有评论，显示相应底部按钮*/
            if (getRateList().size() == 0) {
                noRatingView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.GONE);
            } else {
                noRatingView.setVisibility(View.GONE);
                footerView.setVisibility(View.VISIBLE);
            }
            
            /*配置adapter的数据源*/
            adapter.setRateItems(rateList);
            
            DebugLog.logError("taxi10", "updateDriverListInfo:" + list.size());
            
            /*小于规定的页数据条数时，底部按钮置为“已经加载全部的”状态*/
            if(list.size() < 10){
            	adapter.showNoMore();
            }else {
                adapter.showLoading();
            }
        }
    }

    private List<RateItem> getRateList(){
        return rateList;
    }
    
    private void addRateList(List<RateItem> list){
        rateList.addAll(list);
    }
    
    private String formatTime(long time) {
        // The zone is reapplied on each call before formatting the shared Date.
        dateFormat.setTimeZone(timeZone);
        date.setTime(time);
        String timeTxt = dateFormat.format(date);
        return timeTxt;
    }

}
