/*
 * Pager adapter over a fixed list of views that wraps around: every position maps to view position
 * % size.
 */
package com.elbefen.hhgnews.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 轮播图适配器: more than one view pages endlessly (position % size).
 */
public class ScrollViewPagerAdapter extends PagerAdapter {

	private List<View> mListViews;

	public ScrollViewPagerAdapter(List<View> mListViews) {
		this.mListViews = mListViews;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mListViews.get(position % mListViews.size()));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListViews.get(position % mListViews.size());
		// Positions with the same remainder reuse one view, so it leaves any container holding it
		// before it is added again.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public int getCount() {
		// Two or more views give Integer.MAX_VALUE pages so paging never ends; one or none gives
		// the real size, so a single view doesn't scroll.
		return mListViews.size() > 1 ? Integer.MAX_VALUE : mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
