/*
 * Gives the contacts pager adapter pages from imageList instead of a view list: the count is the
 * list size, and each page is the view its WebImageContent returns.
 */
package com.elbefen.hhgnews.mams.web;

import java.util.List;

import android.content.Context;
import android.view.View;

import com.elbefen.hhgnews.contacts.ContactsMainAdapter;

/**
 * 网页图片浏览的翻页适配器：与通讯录的翻页适配器相同，每页是图片内容类里设好的布局
 */
public class WebImageViewPagerAdapter extends ContactsMainAdapter {

	private List<WebImageContent> imageList;

	public WebImageViewPagerAdapter(List<WebImageContent> imageList, Context context) {
		// No view list is passed, since pages come from pageView.
		super(null, context);
		this.imageList = imageList;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	protected View pageView(int position) {
		return imageList.get(position).getView();
	}
}
