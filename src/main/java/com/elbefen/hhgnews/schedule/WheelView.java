/*
 * Draws the adapter's items around the current index and turns vertical drags into index changes.
 * scrollingOffset holds drag distance not yet turned into whole items. While moving, whole items
 * go to setCurrentItem; on release the remainder is rounded to the nearest item and the offset is
 * reset. Listeners hear only real index changes, and cyclic mode wraps indexes in both directions.
 */
package com.elbefen.hhgnews.schedule;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滚轮选择器：竖直排列适配器给出的文字，拖动换选中项，松手停在最近的一项
 */
public class WheelView extends View {

	/** 文字大小（像素），由对话框按屏幕宽度设置 */
	public int TEXT_SIZE = 24;

	/**
	 * The measured height is five rows; onDraw draws one extra row on each side so rows sliding in
	 * during a drag are visible.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label = null;

	private final Paint itemsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float lastTouchY;
	private float scrollingOffset = 0;

	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Keeps the selection valid for a shorter list, e.g. index 40 with a new 24-item adapter
		// becomes 23; listeners are not told of this change.
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setLabel(String newLabel) {
		label = newLabel;
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		// Non-cyclic wheels ignore out-of-range indexes. Cyclic ones wrap, so with 60 items -1
		// becomes 59 and 60 becomes 0.
		if (index < 0 || index >= count) {
			if (isCyclic) {
				index = ((index % count) + count) % count;
			} else {
				return;
			}
		}
		// Listeners only hear real changes, given as the old and new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemHeight() {
		// Row height is 1.6 times the text size, so 24px text gives 38px rows.
		return (int) (TEXT_SIZE * 1.6f);
	}

	private String getTextItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return null;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		itemsPaint.setTextSize(TEXT_SIZE);
		int maxLen = adapter != null ? adapter.getMaximumLength() : 2;
		// The width fits one more digit than the widest item, plus the label. The height is five
		// rows, 190px for 24px text, plus padding.
		int width = (int) (itemsPaint.measureText("0") * (maxLen + 1)
				+ (label != null ? itemsPaint.measureText(label) : 0)) + getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		itemsPaint.setTextSize(TEXT_SIZE);
		itemsPaint.setColor(Color.GRAY);
		itemsPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(TEXT_SIZE);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setFakeBoldText(true);
		// 5/2+1 = 3, so rows -3..3 around the current one are drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getTextItem(currentItem + i);
			if (text == null) {
				continue;
			}
			// Adding a third of the text size moves the baseline down so the text sits roughly
			// centred on its row.
			float y = centerY + i * itemHeight + scrollingOffset + TEXT_SIZE / 3f;
			// The label is appended only to the selected value.
			if (i == 0 && label != null) {
				text = text + label;
			}
			canvas.drawText(text, centerX, y, i == 0 ? valuePaint : itemsPaint);
		}
		itemsPaint.setColor(Color.LTGRAY);
		// Two lines frame the selected row.
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, itemsPaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, itemsPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed but ignored when there is nothing to select.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving up makes the offset negative, which moveByOffset turns into later
			// items.
			scrollingOffset += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			moveByOffset(false);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			moveByOffset(true);
			// Any fraction left after rounding is dropped so the selected row comes to rest
			// centred.
			scrollingOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	/** 拖过的整项数换成选中项的变化；snap 时半项以上也算一项 */
	private void moveByOffset(boolean snap) {
		int itemHeight = getItemHeight();
		// Example with 38px rows: a drag 60px up gives an offset of -60. While moving,
		// (int)(60/38) = 1 step, leaving -22; on release, round(22/38) = 1 more step. A 15px drag
		// rounds to 0, and nothing changes.
		int steps = snap ? Math.round(-scrollingOffset / itemHeight) : (int) (-scrollingOffset / itemHeight);
		if (steps == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		int target = currentItem + steps;
		if (!isCyclic) {
			// The target is clamped at the ends when the wheel is not cyclic; the offset is still
			// reduced by the full step count.
			target = Math.max(0, Math.min(count - 1, target));
		}
		// Removes the distance covered by the steps so it is not counted again.
		scrollingOffset += (steps * itemHeight);
		setCurrentItem(target);
	}
}
