/*
 * Pager adapter that shows one prebuilt view per page, in list order.
 */
package com.elbefen.hhgnews.contacts;

import java.util.List;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 翻页容器的适配器：每页是一个内嵌页面的视图
 */
public class ContactsMainAdapter extends PagerAdapter {

	private List<View> listViews;
	private Context context;

	public ContactsMainAdapter(List<View> listViews, Context context) {
		this.listViews = listViews;
		this.context = context;
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pageView(position);
		// A view kept in the list may still sit in a container, and adding a view that has a
		// parent throws, so it is detached first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	/** 第 position 页的视图 */
	protected View pageView(int position) {
		return listViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the object that instantiateItem returned, which is the page view itself.
		container.removeView((View) object);
	}
}
