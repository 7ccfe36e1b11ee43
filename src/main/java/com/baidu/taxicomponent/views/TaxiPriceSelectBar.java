/*
 * Draws a horizontal selector of text labels above a line of dot icons, puts a larger marker on
 * the selected entry and reports each new selection to a listener. Nothing is built until setData
 * supplies the labels, listener, selected index and background colour. Each such call removes
 * every child view and rebuilds the bar: first the dp sizes, then the label row, then the icon
 * frame, and finally the click bindings. Each entry's label, big marker and icon frame are kept in
 * a per-index map in itemViews. The shared click listener searches these maps to find the tapped
 * index and restyle the entries. onLayout then trims the line so it runs between the centres of
 * the outer icons.
 */
package com.baidu.taxicomponent.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.taxicomponent.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaxiPriceSelectBar extends LinearLayout {
    private Context context;
    private List<String> items = null;
    /**
     * The highlighted entry, set by setData and by clicks; an index outside the list leaves no
     * entry highlighted when the bar is built.
     */
    private int selectedIndex = 0;
    private OnItemSelectListener selectListener;
    private int screenWidth;
    private int itemHeight;
    /**
     * Equals items.size() as of the latest build; onLayout uses it to decide whether lastIcon can
     * be measured.
     */
    private int itemCount;
    private int lineMargin;
    private int topMargin;
    private int iconSize;

    /**
     * These sizes are in sp, because TextView.setTextSize with a single float uses scaled pixels.
     */
    private final int selectedTextSize = 14;
    private final int normalTextSize = 12;
    private final String selectedTextColor = "#333333";
    private final String normalTextColor = "#737373";
    /**
     * These dp values are turned into pixels by initSizes before any view is created.
     */
    private final int itemHeightDp = 25;
    private final int topMarginDp = 15;
    private final int lineMarginDp = 5;
    private final int iconSizeDp = 50;

    private final String textKey = "text";
    private final String bigIconKey = "big_icon";
    private final String iconContainerKey = "icon_container";

    /**
     * Holds one map per entry index, keyed by textKey, bigIconKey and iconContainerKey, and
     * rebuilt on every initViews call.
     */
    private ArrayList<HashMap<String, View>> itemViews;

    private ImageView lineImage;
    /**
     * The default is opaque white; setData replaces it before the rebuild, and both rows are
     * painted with it.
     */
    private int backgroundColor = 0xFFFFFFFF;

    public interface OnItemSelectListener {
        public void onItemSelected(int index);
    }

    public TaxiPriceSelectBar(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TaxiPriceSelectBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * The constructors call this while items is still null, so a new bar stays empty; after
     * setData, all children are removed first so repeated calls never stack extra rows.
     */
    private void init() {
        if (null != items) {
            removeAllViews();
            initSizes();
            initViews();
        }
    }

    public void setData(List<String> items, OnItemSelectListener l, int selectedIndex,
            int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (null == this.items) {
            this.clearItems();
        }
        if (null == selectListener) {
            this.clearSelectListener();
        }
        this.items = items;
        this.selectListener = l;
        this.selectedIndex = selectedIndex;
        // The rebuild comes last because creating the views reads selectedIndex and
        // backgroundColor.
        this.init();
    }

    // dp转换px
    public static int dpToPx(Context ctx, float dpValue) {
        // Rounds to the nearest pixel by adding 0.5 and then truncating; for example, 25 dp at
        // density 1.5 gives 37.5 + 0.5 = 38 px.
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    void initSizes() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getMetrics(dm);
        itemHeight = dpToPx(context, itemHeightDp);
        topMargin = dpToPx(context, topMarginDp);
        lineMargin = dpToPx(context, lineMarginDp);
        iconSize = dpToPx(context, iconSizeDp);
    }

    @SuppressLint("NewApi")
    void initViews() {
        // A fresh listener is made on each rebuild and attached only by bindItemClickListeners at
        // the end.
        itemClickListener = new ItemClickListener();
        itemCount = items.size();
        // The maps must exist before either row is created, because createTextView and
        // createIconFrame store their views into them by index.
        initItemViewList();
        final LinearLayout upLinearLayout = createTextLayout();
        // Returning true makes both row containers consume touches that none of their children
        // handle, so those touches go no further.
        upLinearLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        final FrameLayout lowerFrameLayoutframe = createIndicatorFrame();
        lowerFrameLayoutframe.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        addView(upLinearLayout);
        addView(lowerFrameLayoutframe);
        // Vertical orientation stacks the label row above the icon frame.
        setOrientation(VERTICAL);
        // This runs last, because the listener is attached to views that were stored in itemViews
        // while the rows were being created.
        bindItemClickListeners();
    }

    void initItemViewList() {
        itemViews = new ArrayList<HashMap<String, View>>();
        for (int i = 0; i < itemCount; i++) {
            itemViews.add(new HashMap<String, View>());
        }
    }

    void bindItemClickListeners() {
        for (int i = 0; i < itemViews.size(); i++) {
            if (itemViews.get(i) != null) {
                if (null != (TextView) itemViews.get(i).get(textKey)) {
                    TextView tView = (TextView) itemViews.get(i).get(textKey);
                    tView.setOnClickListener(itemClickListener);
                }
            }
            // The icon frame is looked up on its own, so an entry missing its label still gets a
            // clickable icon.
            FrameLayout iconContainer = (FrameLayout) itemViews.get(i)
                    .get(iconContainerKey);
            if (iconContainer != null) {
                iconContainer.setOnClickListener(itemClickListener);
            }
        }

    }

    LinearLayout createTextLayout() {
        LinearLayout u = new LinearLayout(context);
        u.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A local 10 dp value used as a negative bottom margin, which pulls the icon frame up so
        // it overlaps the labels by that amount.
        int topMargin = dpToPx(context, 10);
        p.setMargins(0, 0, 0, -topMargin);
        u.setLayoutParams(p);
        u.setBackgroundColor(backgroundColor);
        for (int i = 0; i < itemCount; i++) {
            TextView tvView = createTextView(i, items.get(i));
            u.addView(tvView);
        }
        return u;
    }

    TextView createTextView(int index, String strItem) {
        TextView t = new TextView(context);
        // Labels and icon frames both use width iconSize with weight 1 in full-width rows, so each
        // label sits directly above its icon.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(iconSize,
                itemHeight, 1.0f);
        if (index == itemCount - 1) {
            p.setMargins(0, this.topMargin, 0, 0);
        } else {
            p.setMargins(0, this.topMargin, 0, 0);
        }
        t.setGravity(Gravity.CENTER);
        t.setLayoutParams(p);
        // The initial styling matches what ItemClickListener applies: the selected label is 14 sp,
        // bold and #333333, and the others are 12 sp and #737373.
        if (index == selectedIndex) {
            t.setTextSize(selectedTextSize);
            t.setTextColor(Color.parseColor(selectedTextColor));
            TextPaint tp = t.getPaint();
            tp.setFakeBoldText(true);
        } else {
            t.setTextSize(normalTextSize);
            t.setTextColor(Color.parseColor(normalTextColor));
        }

        t.setText(strItem);
        if (index < itemViews.size()) {
            itemViews.get(index).put(textKey, t);
        }
        return t;
    }

    FrameLayout createIndicatorFrame() {
        FrameLayout frameLayout = new FrameLayout(context);

        LinearLayout.LayoutParams pf = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pf.setMargins(0, 0, 0, 0);
        frameLayout.setLayoutParams(pf);
        frameLayout.setBackgroundColor(backgroundColor);
        // The line is added before the icons, so the frame draws the icons on top of it, with both
        // centred.
        LinearLayout bgLineContainer = createLineContainer();
        LinearLayout bgIconContainer = createIconContainer();
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        p.setMargins(0, 0, 0, 0);
        bgLineContainer.setLayoutParams(p);
        bgIconContainer.setLayoutParams(p);
        frameLayout.addView(bgLineContainer);
        frameLayout.addView(bgIconContainer);
        return frameLayout;
    }

    LinearLayout createLineContainer() {
        LinearLayout bgLineContainer = new LinearLayout(context);
        lineImage = new ImageView(context);
        lineImage.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.taxi_addprice_line));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        // These side margins hold only until onLayout sets the line's horizontal edges directly.
        p.setMargins(lineMargin, 0, lineMargin, 0);
        lineImage.setLayoutParams(p);
        bgLineContainer.addView(lineImage);
        return bgLineContainer;
    }

    LinearLayout createIconContainer() {
        // One LayoutParams object is shared by every icon frame, giving each an iconSize square
        // with equal weight.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(iconSize,
                iconSize, 1.0f);
        p.setMargins(0, 0, 0, 0);
        LinearLayout bgIconContainer = new LinearLayout(context);
        for (int i = 0; i < itemCount; i++) {
            FrameLayout iconFrame = createIconFrame(i);
            iconFrame.setLayoutParams(p);
            bgIconContainer.addView(iconFrame);
            // Records the outer icon frames; with a single entry both fields point to the same
            // frame.
            if (itemCount == 1) {
                lastIcon = iconFrame;
                firstIcon = iconFrame;
            } else if (i == 0) {
                firstIcon = iconFrame;
            } else if (i == itemCount - 1) {
                lastIcon = iconFrame;
            }
        }
        return bgIconContainer;
    }

    FrameLayout createIconFrame(int index) {
        FrameLayout frameLayout = new FrameLayout(context);

        ImageView smallImageView = new ImageView(context);
        smallImageView.setBackgroundDrawable(context.getResources()
                .getDrawable(R.drawable.taxi_addprice_dot));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        p.setMargins(0, 0, 0, 0);
        smallImageView.setLayoutParams(p);
        smallImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ImageView bigImageView = new ImageView(context);
        bigImageView.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.taxi_addprice_seekbar_index));
        FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p2.gravity = Gravity.CENTER;
        bigImageView.setLayoutParams(p2);
        bigImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The small dot always shows, but the big marker starts hidden except on the selected
        // entry.
        if (index != selectedIndex) {
            bigImageView.setVisibility(View.GONE);
        }
        frameLayout.addView(smallImageView);
        frameLayout.addView(bigImageView);
        if (index < itemViews.size()) {
            HashMap<String, View> map = itemViews.get(index);
            map.put(bigIconKey, bigImageView);
            map.put(iconContainerKey, frameLayout);
        }

        return frameLayout;
    }

    class ItemClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tapped view is matched by identity against every stored label and icon frame,
            // and a view that matches nothing resolves to index 0.
            int index = 0;
            for (int i = 0; i < itemViews.size(); i++) {
                if (itemViews.get(i) != null) {
                    if (v == itemViews.get(i).get(iconContainerKey)) {
                        index = i;
                    } else if (v == itemViews.get(i).get(textKey)) {
                        index = i;
                    }
                }
            }
            // Tapping the entry that is already selected changes nothing and sends no callback.
            if (index == selectedIndex) {
                return;
            }
            if (itemViews.get(index) != null) {
                if (null != (TextView) itemViews.get(index).get(textKey)) {
                    TextView tView = (TextView) itemViews.get(index).get(textKey);
                    if (null != tView) {
                        tView.setTextSize(selectedTextSize);
                        TextPaint tp = tView.getPaint();
                        tp.setFakeBoldText(true);
                        tView.setTextColor(Color.parseColor(selectedTextColor));
                    }                    
                }

                if (null != (ImageView) itemViews.get(index).get(bigIconKey)) {
                    ImageView imageView = (ImageView) itemViews.get(index).get(
                            bigIconKey);
                    if (null != imageView) {
                        imageView.setVisibility(View.VISIBLE);
                    }                    
                }
                // The new index is stored first; then resetTextStyles returns every other entry,
                // including the old selection, to normal style with its marker hidden, and only
                // then is the listener told.
                selectedIndex = index;
                resetTextStyles(index);
                selectListener.onItemSelected(index);
            }
        }
    }

    private void resetTextStyles(int currentItem) {
        for (int i = 0; i < itemViews.size(); i++) {
            if (i != currentItem) {
                if (itemViews.get(i) != null) {
                    TextView tView = (TextView) itemViews.get(i).get(textKey);
                    if (null != tView) {
                        tView.setTextSize(normalTextSize);
                        TextPaint tp = tView.getPaint();
                        tp.setFakeBoldText(false);
                        tView.setTextColor(Color.parseColor(normalTextColor));
                    }

                    ImageView imageView = (ImageView) itemViews.get(i).get(
                            bigIconKey);
                    if (null != imageView) {
                        imageView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The icon frames share the width equally, so half the last frame's width is also the
        // first dot's centre; for example, a 1000 px bar with 4 entries has 250 px frames, and the
        // line runs from 125 to 875.
        int halfIconSize = 0;
        if (itemCount != 0) {
            halfIconSize = (int) (lastIcon.getWidth() / 2);
        } else {
            // With no entries, half the width is the whole width, which puts the line's left edge
            // at the full width and its right edge at 0, so no line shows.
            halfIconSize = this.getWidth();
        }
        // Before setData there is no line.
        if (lineImage != null) {
            // super.onLayout has just placed the line from its layout params, so the trim must be
            // redone on every pass; only the horizontal edges change.
            lineImage.layout(halfIconSize, lineImage.getTop(), right - left - halfIconSize, lineImage.getBottom());
        }
    }

    private ItemClickListener itemClickListener;
    private View firstIcon;// rootview
    /**
     * Points to the last icon frame of the current build, and onLayout reads its width.
     */
    private View lastIcon;// rootview

    /**
     * Until setData supplies a list again, init builds nothing.
     */
    public void clearItems() {
        items = null;
    }

    public void clearSelectListener() {
        selectListener = null;
    }
}
