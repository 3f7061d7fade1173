/*
 * Extends the support library's pull-down refresh with pull-up. dispatchTouchEvent notes where a
 * gesture starts. On release, it calls the up listener when the finger travelled far enough upward
 * while the content could not scroll further down.
 */
package com.elbefen.mynciclib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 下拉刷新(支持库的SwipeRefreshLayout)，另加上拉刷新: 内容已到底部时向上滑动超过一段距离，松手后回调OnRefreshUpListener
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {
	private OnRefreshUpListener refreshUpListener;
	private float downY;
	private int upDistance;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Eight touch slops, e.g. an 8 px slop gives a 64 px threshold.
		upDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 8;
	}

	public void setOnRefreshUpListener(OnRefreshUpListener listener) {
		this.refreshUpListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// With more than one child, the second is taken as the content; getChildAt returns
			// null when there are none, hence the null check.
			View child = getChildCount() > 1 ? getChildAt(1) : getChildAt(0);
			// 已到底部并上拉足够距离
			if (refreshUpListener != null && !isRefreshing() && downY - ev.getY() > upDistance && child != null && !child.canScrollVertically(1)) {
				// The spinner is shown before the callback, and isRefreshing blocks a second
				// trigger until the caller stops it.
				setRefreshing(true);
				refreshUpListener.onRefreshUp();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 上拉刷新回调
	 */
	public interface OnRefreshUpListener {
		public void onRefreshUp();
	}
}
