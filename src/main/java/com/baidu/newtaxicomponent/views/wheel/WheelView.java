package com.baidu.newtaxicomponent.views.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: shows five items with the selected one in the centre between two lines. It is
 * dragged and flung by touch and snaps to the nearest item.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private int itemHeight;
	/** Pixels the items are moved down from the rest position of currentItem */
	private int offset;
	private float lastY;
	private int lastScrollY;
	private VelocityTracker tracker;
	private final Scroller scroller;
	private final Paint linePaint = new Paint();
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	private final List<View> itemViews = new ArrayList<View>();

	public WheelView(Context context) {
		super(context);
		scroller = new Scroller(context);
		linePaint.setColor(Color.LTGRAY);
	}

	public void setViewAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		adapter.wheel = this;
		onDataChanged();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		scroller.forceFinished(true);
		offset = 0;
		setCurrent(index);
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	/** The selection is kept within the new item count. */
	void onDataChanged() {
		int count = adapter.getItemsCount();
		if (currentItem >= count) {
			setCurrent(Math.max(count - 1, 0));
		}
		requestLayout();
		invalidate();
	}

	private void setCurrent(int index) {
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : listeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** Binds item index into the view kept for slot, measured at the given width (0: its own). */
	private View itemView(int slot, int index, int width) {
		while (itemViews.size() <= slot) {
			itemViews.add(null);
		}
		View view = adapter.getItem(index, itemViews.get(slot));
		itemViews.set(slot, view);
		view.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		if (count() > 0) {
			View view = itemView(0, 0, 0);
			width = view.getMeasuredWidth();
			itemHeight = view.getMeasuredHeight();
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = count();
		if (count == 0 || itemHeight == 0) {
			return;
		}
		int half = VISIBLE_ITEMS / 2 + 1;
		int top = (getHeight() - itemHeight) / 2;
		for (int k = -half; k <= half; k++) {
			int index = currentItem + k;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			canvas.save();
			canvas.translate(0, top + k * itemHeight + offset);
			itemView(k + half, index, getWidth()).draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			int dy = (int) (event.getY() - lastY);
			lastY += dy;
			scrollItems(dy);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracker.computeCurrentVelocity(1000);
			lastScrollY = 0;
			scroller.fling(0, 0, 0, (int) tracker.getYVelocity(), 0, 0, -100000, 100000);
			tracker.recycle();
			tracker = null;
			invalidate();
			break;
		}
		return true;
	}

	/** Moves the items by dy pixels; the centre item changes each time one passes the middle. */
	private void scrollItems(int dy) {
		int count = count();
		if (count == 0 || itemHeight == 0) {
			return;
		}
		offset += dy;
		int item = currentItem;
		for (; offset > itemHeight / 2; offset -= itemHeight) {
			item--;
		}
		for (; offset < -itemHeight / 2; offset += itemHeight) {
			item++;
		}
		if (cyclic) {
			item = (item % count + count) % count;
		} else if (item < 0 || item >= count || (item == 0 && offset > 0) || (item == count - 1 && offset < 0)) {
			item = Math.max(0, Math.min(count - 1, item));
			offset = 0;
			scroller.forceFinished(true);
		}
		setCurrent(item);
		invalidate();
	}

	/** Runs the fling, then snaps the nearest item to the centre. */
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollItems(scroller.getCurrY() - lastScrollY);
			lastScrollY = scroller.getCurrY();
			invalidate();
		} else if (offset != 0 && tracker == null) {
			lastScrollY = 0;
			scroller.startScroll(0, 0, 0, -offset, 200);
			invalidate();
		}
	}
}
