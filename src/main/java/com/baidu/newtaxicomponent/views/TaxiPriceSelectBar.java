/*
 * Builds a horizontal price selector with two stacked rows: a row of text labels and, below it, a
 * frame holding a background line with one dot per item. setData stores the labels, listener and
 * starting index, then rebuilds every child view through measureSizes and buildLayout; nothing is
 * built until it is called. Each item's label, dot container and highlight icon are kept in a
 * per-index map, so the shared click listener can find the tapped item, restyle it, reset the
 * others and report the index. onLayout then trims the line by half the last dot's width at each
 * end.
 */
package com.baidu.newtaxicomponent.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.taxicomponent.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaxiPriceSelectBar extends LinearLayout {

	/**
	 * Finds the tapped item by comparing the clicked view with each item's dot container and
	 * label; if nothing matches, index stays 0.
	 */
	class ItemClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {

			int index = 0;
			for(int i = 0; i < itemViews.size(); i++){
				if(itemViews.get(i) == null){
					continue;
				}

				// Both the dot container and the label carry this listener, so a tap on either one
				// selects the same item.
				if(v == itemViews.get(i).get(iconContainerKey)){
					index = i;
				}else if( v== itemViews.get(i).get(textKey)){
					index = i;
				}
			}
        	

			// Tapping the item that is already selected does nothing, so the listener only hears
			// about real changes.
			if(index != selectedIndex && itemViews.get(index) != null) {

				TextView tView = (TextView) itemViews.get(index).get(textKey);
				if(tView != null){
					tView.setTextSize(selectedTextSize);
					tView.getPaint().setFakeBoldText(true); // 设置粗体
					tView.setTextColor(Color.parseColor(selectedTextColor));
				}

				ImageView  imageView = (ImageView) itemViews.get(index).get(bigIconKey);
				if(imageView != null){
					imageView.setVisibility(View.VISIBLE);
				}
				// selectedIndex is updated before updateSelection, which then clears the selected
				// style from every other index; the listener is told about the new index only
				// after the views are restyled.
				selectedIndex = index;
				updateSelection(index);
				selectListener.onItemSelected(index);

			}

		}
	}
    

	/**
	 * Called only for selections made by tapping, not for the index passed to setData.
	 */
	public interface OnPriceSelectListener{
		/**
		 * 选中某个item时的回调方法
		 * 
		 * @param index 选中的item序号
		 */
		public void onItemSelected(int index);
	}

	private List<String> items = null;// 赋予的数据列表
	private OnPriceSelectListener selectListener;// 监听器

	/**
	 * Read by createTextView and createIconFrame while the views are built, and overwritten by
	 * each click.
	 */
	private int selectedIndex = 0;     // 初始选中第一个

	/**
	 * Passed to TextView.setTextSize, whose default unit is sp.
	 */
	private final int selectedTextSize = 14;//选中的时候字体大小
	private final int textSize = 12; //大小
	private final String selectedTextColor = "#333333";//颜色
	private final String textColor = "#737373";

	/**
	 * Pixel fields like this one are filled by measureSizes from the dp constants next to them.
	 */
	private int textHeight ; //item文字高度
	private final int heightDp =25;

	private int topMargin ;// 上方文字的上边距
	private final int marginDp = 15;

	private int sideMargin ; //底部linearlayout的左右间距
	private final int sideMarginDp = 5;

	private int screenWidth;  // 屏幕宽度
	private int itemCount;    // item个数，不是dp为单位
	private int itemSize ; //平分的宽度
	private final int sizeDp = 50;

	/**
	 * Keys into each item's map in itemViews.
	 */
	private final String textKey = "text";//textview
	private final String bigIconKey = "big_icon";//中间大图标
	private final String iconContainerKey = "icon_container";

	/**
	 * onLayout reads lastIcon's width to trim the line.
	 */
	private View firstIcon, lastIcon;//首尾的点，画线时用到最后一个点的width
	private ImageView lineImage;         // 线画布
	private ArrayList<HashMap<String, View>> itemViews;// 每个item里边的view控件

	private ItemClickListener clickListener;
	
	private int backgroundColor = Color.WHITE;
	private Context context;

	public TaxiPriceSelectBar(Context context) {
		super(context);
		this.context = context;
		// items is still null here, so refreshViews builds nothing until setData supplies the
		// data.
		refreshViews();
	}
	
	public TaxiPriceSelectBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		refreshViews();
	}

	/**
	 * 刷新显示界面
	 */
	private void refreshViews(){
		if(items != null){
			// Removing the old children first makes repeated setData calls replace the rows
			// instead of stacking new ones.
			removeAllViews();
			measureSizes();
			buildLayout();
		}
	}



	/**
	 * 更新数据
	 */
	public void setData(List<String> items, OnPriceSelectListener disSelBarOnClickInterface, int index, int bgColor){
		// The colour only takes effect when refreshViews rebuilds the layouts.
		this.backgroundColor=bgColor;
		if(this.items == null){
			clearItems();
		}
		if(selectListener == null){
			clearListener();
		}
		this.items = items;
		selectListener = disSelBarOnClickInterface;
		// The index should lie in 0..items.size()-1; any other value leaves no item shown as
		// selected.
		selectedIndex = index;
		refreshViews();
	}

	/**
	 *  单位转换，相对像素到绝对像素
	 */
	public static int dpToPx(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 25dp gives
		// 25*1.5+0.5 = 38.0, so 38px.
		return (int) (dpValue * scale + 0.5f);
	}

	// 测量尺寸
	void measureSizes() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		wm.getDefaultDisplay().getMetrics(dm);


		// Converted again on each rebuild, so the builders that run next can read the pixel
		// fields.
		textHeight =dpToPx(context,heightDp);
		topMargin = dpToPx(context,marginDp);
		sideMargin = dpToPx(context,sideMarginDp);
		itemSize = dpToPx(context,sizeDp);
	}

	// 构造布局
	@SuppressLint("NewApi")
	void buildLayout() {
		this.clickListener = new ItemClickListener();

		// itemCount must be set before createItemMaps and both row builders, which all loop over
		// it.
		itemCount = items.size();
		// The maps must exist before the rows are built, because createTextView and
		// createIconFrame store their views in them.
		createItemMaps();

		LinearLayout upLinearLayout=createTextLayout();
		// Returning true consumes touches that reach this row itself, so they are not handed on to
		// the bar.
		upLinearLayout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;//做拦截，不让下层的layout收到点击
			}
		});

		FrameLayout lowerFrameLayoutframe=createIndicatorFrame();
		lowerFrameLayoutframe.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; //做拦截，不让上层的layout收到点击
			}
		});

		// Adding the label row first makes the vertical orientation stack it above the indicator
		// frame.
		addView(upLinearLayout);
		addView(lowerFrameLayoutframe);
		setOrientation(LinearLayout.VERTICAL);

		// Listeners are bound last, because the maps are filled only once both rows exist.
		bindClickListeners();

	}

	// 分配和初始化view资源
	void createItemMaps(){
		itemViews = new ArrayList<HashMap<String, View>>();
		for(int i = 0; i < itemCount; i ++){
			itemViews.add(new HashMap<String, View>());// 每个item一个map
		}
	}

	// 对每个item的view添加监听器
	void bindClickListeners(){
		for(int i = 0; i < itemViews.size(); i++){
			if(itemViews.get(i) != null && itemViews.get(i).get(textKey) != null){
				TextView tView = (TextView) itemViews.get(i).get(textKey);
				tView.setOnClickListener(clickListener);
			}

			FrameLayout iconContainer=(FrameLayout)itemViews.get(i).get(iconContainerKey);
			if(iconContainer!=null){
				iconContainer.setOnClickListener(clickListener);
			}
		}
	}
	
	/**
	 * 构造 顶部文字布局
	 */
	LinearLayout createTextLayout(){
		
		//文字的layout
		LinearLayout textlayout=new LinearLayout(context);
		textlayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		int px=dpToPx(context,10);
		// The negative bottom margin pulls the indicator frame up, so it overlaps the label row by
		// 10dp.
		params.setMargins(0,0,0,-px);
		textlayout.setLayoutParams(params);
		textlayout.setBackgroundColor(backgroundColor);
		
		//给layout加入文字布局
		for(int i=0;i<itemCount;i++){//每个文字平分宽度
			TextView tvView=createTextView(i,items.get(i));
			textlayout.addView(tvView);
		}		
		return textlayout;
	}
	
	TextView createTextView(int index,String strItem){
		TextView tv=new TextView(context);
		// Every label gets the same base width itemSize and weight 1, so spare space is shared
		// equally; the dots use the same width and weight, which keeps each label above its dot.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(itemSize,textHeight,1);
	    if(index!=itemCount-1){
	    	params.setMargins(0,topMargin, 0, 0);
	    }else{
	    	params.setMargins(0,topMargin, 0, 0);
	    }
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(params);

		if(index == selectedIndex) {
			// 选中状态下效果
			tv.setTextSize(selectedTextSize);
			tv.setTextColor(Color.parseColor(selectedTextColor));
			tv.getPaint().setFakeBoldText(true); // 设置粗体
		}else {
			// 未选中状态下效果
			tv.setTextSize(textSize);
			tv.setTextColor(Color.parseColor(textColor));
		}

		tv.setText(strItem);
		// Guards against an index that has no map.
		if(index < itemViews.size()) {
			itemViews.get(index).put(textKey, tv);
		}
		
		return tv;
	}
	
	
	/**
	 * 构造 底部线和圆点的布局
	 */
	FrameLayout createIndicatorFrame(){
		FrameLayout frame=new FrameLayout(context);
		LinearLayout.LayoutParams frameParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		frameParams.setMargins(0,0,0,0);
		frame.setLayoutParams(frameParams);
		frame.setBackgroundColor(backgroundColor);
		
		
		// The line container is added to the frame before the dot container, so the dots draw on
		// top of the line.
		LinearLayout bgLineContainer=createLineContainer();
		LinearLayout bgIconContainer=createIconContainer();
	
		//给线layou和 ‘点’ layout在居中放置
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER;
		params.setMargins(0,0,0, 0);
	    bgLineContainer.setLayoutParams(params);
	    bgIconContainer.setLayoutParams(params);
	    
	    frame.addView(bgLineContainer);
		frame.addView(bgIconContainer);
				
		return frame;
	}

	// 构建线LinearLayout
	LinearLayout createLineContainer(){
		LinearLayout bgLineContainer=new LinearLayout(context);
		lineImage=new ImageView(context);
		lineImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.taxi_addprice_line));
		LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		// The horizontal position set here is replaced in onLayout.
		params.setMargins(sideMargin, 0, sideMargin, 0);
		lineImage.setLayoutParams(params);
		bgLineContainer.addView(lineImage);
		return bgLineContainer;
	}

	// 构建 点的容器LinearLayout
	LinearLayout createIconContainer(){
		//给底部背后的容器layout赋值
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(itemSize,itemSize,1);
		params.setMargins(0, 0, 0,0);

		LinearLayout bgIconContainer=new LinearLayout(context);
		for(int i=0;i<itemCount;i++){
			FrameLayout iconFrame=createIconFrame(i);//每个点进行创建

			iconFrame.setLayoutParams(params);
			bgIconContainer.addView(iconFrame);

			// 记录首尾的点
			if(itemCount==1){
				lastIcon=iconFrame;
				firstIcon=iconFrame;
			}else if(i==0){
				firstIcon=iconFrame;
			}else if(i==itemCount-1){
				lastIcon=iconFrame;
			}
		}
		return bgIconContainer;
	}
	
	
	/**
	 * 单独构造每个item的 icon布局
	 */
	FrameLayout createIconFrame(int index){
		FrameLayout iconFrame=new FrameLayout(context);
		 
		//小图标
		ImageView small = new ImageView(context);
		small.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.taxi_addprice_dot));
		FrameLayout.LayoutParams params =new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.setMargins(0, 0, 0, 0);
		small.setLayoutParams(params);
		small.setScaleType(ScaleType.CENTER_INSIDE);
		
		//覆盖大图标
		ImageView big = new ImageView(context);
		// The larger icon sits on top of the small dot and marks the selected item.
		big.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.taxi_addprice_seekbar_index));
		FrameLayout.LayoutParams params1 =new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.CENTER;
		big.setLayoutParams(params1);
		big.setScaleType(ScaleType.CENTER_INSIDE);

		//默认设置一个选中状态
		if(index != selectedIndex) {
			// GONE rather than INVISIBLE, so a hidden icon takes no space in the frame.
			big.setVisibility(View.GONE);
		}


		iconFrame.addView(small);
		iconFrame.addView(big);
		if(index < itemViews.size()){
			HashMap<String, View> map = itemViews.get(index);
			map.put(bigIconKey, big);
			map.put(iconContainerKey, iconFrame);
		}
		return iconFrame;
	}


	// 取消除当前选中item以外的所有item的选中效果
	private void updateSelection(int currentItem){
		// Restores the unselected text style and hides the highlight icon on every item except
		// currentItem.
		for(int i = 0; i < itemViews.size(); i++) {
			if(i != currentItem && itemViews.get(i) != null) {
				TextView tView = (TextView) itemViews.get(i).get(textKey);
				if(tView != null){
					tView.setTextSize(textSize);
					tView.getPaint().setFakeBoldText(false);
					tView.setTextColor(Color.parseColor(textColor));
				}

				ImageView  imageView = (ImageView) itemViews.get(i).get(bigIconKey);
				if(imageView != null){
					imageView.setVisibility(View.GONE);
				}
			}
		}
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	    int pd= 0;
		if(itemCount!= 0){
			// Example: a last dot 150px wide in a 1080px bar gives pd 75, so the line is laid out
			// from 75 to 1005. With no items there is no lastIcon to read, so the full width is
			// used instead.
			pd = lastIcon.getWidth()/2;
		}else{
			pd = getWidth();
		}
		// This runs after super.onLayout, so this horizontal position replaces the one the line's
		// container just assigned. Before setData there is no line.
		if (lineImage != null) {
			lineImage.layout(pd, lineImage.getTop(), r-l-pd, lineImage.getBottom());
		}
	}
	
	public void clearItems(){
		items = null;
	}

	public void clearListener(){
		this.selectListener = null;
	}



}
