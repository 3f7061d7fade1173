/*
 * Uses the child the layout places after the header as its pull content. Each finished pull, or
 * one started by headerRefreshing, goes to the header-refresh listener, and the owner ends it with
 * onHeaderRefreshComplete.
 */
package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新层: holds its content from the layout under the pull header; headerRefreshing()
 * starts a refresh from code.
 */
public class UpPullToRefreshView extends PullToRefreshBase {

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(UpPullToRefreshView view);
	}

	private OnHeaderRefreshListener onHeaderRefreshListener;

	public UpPullToRefreshView(Context context) {
		super(context);
	}

	public UpPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void headerRefreshing() {
		// This runs first so touches are no longer intercepted and the header already shows its
		// refreshing state while the listener works.
		setRefreshing();
		onPulled();
	}

	public void onHeaderRefreshComplete() {
		refreshComplete();
	}

	@Override
	protected void onPulled() {
		if (onHeaderRefreshListener != null) {
			onHeaderRefreshListener.onHeaderRefresh(this);
		} else {
			refreshComplete();
		}
	}
}
