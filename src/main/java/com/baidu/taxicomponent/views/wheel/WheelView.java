/*
 * Draws adapter items as a vertical wheel with the selected item centred and lets touch move the
 * selection. Drags and fling steps all go through moveBy. It adds pixels to offset and turns each
 * half item crossed into a change of currentItem, so offset stays within half an item. select
 * wraps or clamps the index and notifies listeners. When a touch or fling ends, snap animates the
 * leftover offset to zero through the same Scroller and computeScroll path. Item height is
 * measured once from item 0 and cached until the data changes.
 */
package com.baidu.taxicomponent.views.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮：画出adapter的各项，手指拖动或甩动后停在某一项上，选中项居中。
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private BaseWheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    /**
     * Kept in [-h/2, h/2) by moveBy, since Math.round moves to the next item at exactly half.
     */
    private int offset; // 选中项偏离中心的像素，向下为正
    private int itemHeight;
    private int itemWidth;
    /**
     * The last Scroller y fed to moveBy, so each computeScroll passes only the change. Reset to 0
     * whenever a new scroll starts at y 0.
     */
    private int lastScrollY;
    /**
     * Seven slots for five visible items plus one above and below, so items half scrolled in still
     * draw. Each slot keeps its view for reuse as convertView.
     */
    private final View[] rows = new View[VISIBLE_ITEMS + 2];
    private final List<WheelChangeListener> listeners = new ArrayList<WheelChangeListener>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final Paint linePaint = new Paint();

    public WheelView(Context context) {
        super(context);
        scroller = new Scroller(context);
        linePaint.setColor(Color.LTGRAY);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching down stops any fling or snap in progress so the finger takes over from
                // the current offset.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the old y minus the new y, so negating it makes a downward drag a
                // positive dy.
                moveBy((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollY = 0;
                // The fling starts at y 0 with the finger's speed and nearly unbounded limits;
                // moveBy does the clamping at the ends when not cyclic.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                invalidate();
                return true;
            }
        });
    }

    public void setViewAdapter(BaseWheelAdapter adapter) {
        this.adapter = adapter;
        // Registering here lets the adapter's notifyDataChangedEvent reach this wheel.
        adapter.setWheel(this);
        onDataChanged();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // Stopping the scroller first keeps a running fling or snap from moving the new selection.
        scroller.forceFinished(true);
        offset = 0;
        select(index);
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void addChangingListener(WheelChangeListener listener) {
        listeners.add(listener);
    }

    void onDataChanged() {
        for (int i = 0; i < rows.length; i++) {
            // Dropping the cached rows and the item height forces fresh views and a remeasure from
            // item 0 on the next layout.
            rows[i] = null;
        }
        itemHeight = 0;
        // Re-wraps or re-clamps the current index against the new count, which may notify
        // listeners.
        select(currentItem);
        requestLayout();
        invalidate();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    // 选中index（循环时取模，否则限制在范围内），真正变化时通知
    private void select(int index) {
        int count = count();
        if (count > 0) {
            // With 5 items, cyclic -1 becomes (-1 + 5) % 5 = 4; non-cyclic -1 becomes 0 and 7
            // becomes 4. With no items the index is left as given.
            index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        }
        // Listeners run synchronously, in the order added, and only for a real change.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (WheelChangeListener listener : listeners) {
                listener.onValueChanged(this, old, index);
            }
        }
    }

    private void moveBy(int dy) {
        int h = getItemHeight();
        offset += dy;
        // With h = 40, currentItem 3 and offset reaching 50, round(1.25) = 1 gives target 2, and
        // offset drops to 50 - 40 = 10. Dragging down brings earlier items to the centre.
        int target = currentItem - Math.round((float) offset / h);
        if (!cyclic) {
            target = Math.max(0, Math.min(target, count() - 1));
        }
        offset -= (currentItem - target) * h;
        // 不循环时拖不过第一项和最后一项
        if (!cyclic && (target == 0 && offset > 0 || target == count() - 1 && offset < 0)) {
            offset = 0;
        }
        select(target);
        invalidate();
    }

    private void snap() {
        if (offset != 0) {
            lastScrollY = 0;
            // Scrolls from 0 to -offset over 300 ms; computeScroll feeds the steps to moveBy, so
            // the offset ends at zero.
            scroller.startScroll(0, 0, 0, -offset, 300);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An empty wheel ignores touch and returns false so the event can go elsewhere.
        if (count() == 0) {
            return false;
        }
        // An up event the detector doesn't consume as a fling snaps at once; a fling snaps later,
        // when its scroller finishes in computeScroll.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            snap();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; computeScrollOffset is false once the scroller has finished, which
        // ends the chain of redraws.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            moveBy(y - lastScrollY);
            lastScrollY = y;
            if (scroller.isFinished()) {
                // The snap started after a fling ends with offset 0, so the snap after that does
                // nothing.
                snap();
            } else {
                invalidate();
            }
        }
    }

    private int getItemHeight() {
        if (itemHeight == 0) {
            // 40 dp is the fallback when there are no items or item 0 measures zero height.
            itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
            if (count() > 0) {
                // Item 0 is measured without limits; its width becomes the width this view asks
                // for.
                View item = adapter.getItemView(0, null, null);
                item.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                itemWidth = item.getMeasuredWidth();
                if (item.getMeasuredHeight() > 0) {
                    itemHeight = item.getMeasuredHeight();
                }
            }
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = getItemHeight();
        // resolveSize lets the parent's spec win. Otherwise the wheel asks for five items of
        // height.
        setMeasuredDimension(resolveSize(itemWidth, widthMeasureSpec), resolveSize(h * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        if (count == 0) {
            return;
        }
        int h = getItemHeight();
        // Top of the centre slot, e.g. 80 for a 200-pixel view with h = 40.
        int top = (getHeight() - h) / 2;
        for (int i = 0; i < rows.length; i++) {
            // rows.length / 2 is 3, so slot 3 draws currentItem and slot i draws currentItem + i -
            // 3. Out-of-range slots are skipped unless cyclic.
            int index = currentItem + i - rows.length / 2;
            if (cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            rows[i] = adapter.getItemView(index, rows[i], null);
            rows[i].measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            rows[i].layout(0, 0, getWidth(), h);
            canvas.save();
            // Continuing the example, slot 2 is drawn at 80 + offset - 40, one item above the
            // centre.
            canvas.translate(0, top + offset + (i - rows.length / 2) * h);
            rows[i].draw(canvas);
            canvas.restore();
        }
        // The two lines frame the centre slot, where the selected item rests once offset is zero.
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + h, getWidth(), top + h, linePaint);
    }
}
