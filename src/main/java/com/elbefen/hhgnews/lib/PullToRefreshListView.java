/*
 * Places a ListView, with id android.R.id.list, at child index 1 below the pull header, so the
 * base class decides whether a pull may start from the list's own scroll position. A finished pull
 * goes to the refresh listener, and the owner ends it with onRefreshComplete. An optional
 * ImageView can be wired to show while the list is scrolled past its first row.
 */
package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * 下拉刷新列表: a ListView under the pull header. The back-to-top view shows once the list is
 * scrolled down and brings it back to its top.
 */
public class PullToRefreshListView extends PullToRefreshBase {

	private ListView listView;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
		addList(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addList(context);
	}

	private void addList(Context context) {
		listView = new ListView(context);
		listView.setId(android.R.id.list);
		// Index 1 is the child getContentView reads, right below the header at index 0.
		addView(listView, 1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public ListView getRefreshableView() {
		return listView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshComplete();
	}

	@Override
	protected void onPulled() {
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		} else {
			// With no listener nothing would ever end the refresh, so the header is hidden at
			// once.
			refreshComplete();
		}
	}

	public void setBackToTopView(final ImageView view) {
		if (view == null) {
			return;
		}
		view.setVisibility(View.GONE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setSelection(0);
				view.setVisibility(View.GONE);
			}
		});
		// This callback fires for scrolling anywhere in the view tree, so visibility is recomputed
		// from the list's first visible position each time.
		listView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				view.setVisibility(listView.getFirstVisiblePosition() > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}
}
