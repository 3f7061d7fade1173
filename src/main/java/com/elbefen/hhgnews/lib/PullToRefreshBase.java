package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新: a vertical layout whose first child is a header line. Pulling the content down
 * while it is at its top shows the header; letting go far enough starts the refresh
 * (onPulled), and the owner ends it with refreshComplete().
 */
public abstract class PullToRefreshBase extends LinearLayout {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	protected TextView header;
	private float startY = -1;
	private boolean pulling = false;
	private boolean refreshing = false;
	private int touchSlop;
	private int refreshHeight;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setTextColor(Color.DKGRAY);
		header.setVisibility(View.GONE);
		addView(header, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, refreshHeight));
	}

	/** The view whose top decides whether a pull may start. */
	protected View getContentView() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	protected boolean isReadyForPull() {
		View content = getContentView();
		return content == null || !content.canScrollVertically(-1);
	}

	/** Called when a pull is let go far enough, or the refresh is started by code. */
	protected abstract void onPulled();

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY >= 0 && ev.getY() - startY > touchSlop && isReadyForPull()) {
				pulling = true;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return super.onTouchEvent(ev);
		}
		float distance = (ev.getY() - startY) / 2;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			header.setVisibility(View.VISIBLE);
			header.getLayoutParams().height = (int) Math.max(1, distance);
			header.setText(distance >= refreshHeight ? "松开刷新" : "下拉刷新");
			header.requestLayout();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			startY = -1;
			if (distance >= refreshHeight && ev.getAction() == MotionEvent.ACTION_UP) {
				setRefreshing();
				onPulled();
			} else {
				refreshComplete();
			}
			return true;
		}
		return true;
	}

	protected void setRefreshing() {
		refreshing = true;
		header.setVisibility(View.VISIBLE);
		header.getLayoutParams().height = refreshHeight;
		header.setText("正在刷新...");
		header.requestLayout();
	}

	protected void refreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}
}
