/*
 * Reuses the contacts pager adapter unchanged, passing it the list of page views and the context.
 */
package com.elbefen.hhgnews.mams;

import java.util.List;

import android.content.Context;
import android.view.View;

import com.elbefen.hhgnews.contacts.ContactsMainAdapter;

/**
 * 工作页翻页容器的适配器：与通讯录的翻页适配器相同，每页是一个内嵌页面的视图
 */
public class MamsMainAdapter extends ContactsMainAdapter {

	public MamsMainAdapter(List<View> listViews, Context context) {
		super(listViews, context);
	}
}
