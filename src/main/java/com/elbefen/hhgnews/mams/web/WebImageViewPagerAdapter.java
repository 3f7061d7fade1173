package com.elbefen.hhgnews.mams.web;

import java.util.List;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 网页图片浏览的翻页适配器：每页是图片内容类里设好的布局
 */
public class WebImageViewPagerAdapter extends PagerAdapter {

	private List<WebImageContent> imageList;
	private Context context;

	public WebImageViewPagerAdapter(List<WebImageContent> imageList, Context context) {
		this.imageList = imageList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = imageList.get(position).getView();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
