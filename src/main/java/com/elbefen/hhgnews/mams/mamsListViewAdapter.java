/*
 * Lists each item of listData as one padded text row showing the "name" field of its data object.
 * setMamslistData swaps the list without notifying observers, so the caller refreshes the view
 * afterwards.
 */
package com.elbefen.hhgnews.mams;

import java.util.List;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.datacontent.MamsContent;

/**
 * 数据目录列表：当前层的节点名称
 */
public class mamsListViewAdapter extends BaseAdapter {

	private Context context;
	private List<MamsContent> listData;

	public mamsListViewAdapter(Context context, List<MamsContent> listData) {
		this.context = context;
		this.listData = listData;
	}

	public List<MamsContent> getListData() {
		return listData;
	}

	public void setMamslistData(List<MamsContent> listData) {
		// Only the reference changes; getCount and getView read the new list from the next layout
		// on.
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are plain TextViews, so a recycled view is cast back and only its text is replaced.
		TextView name = (TextView) convertView;
		if (name == null) {
			name = new TextView(context);
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			name.setPadding(pad, pad, pad, pad);
			name.setTextSize(17);
			name.setGravity(Gravity.CENTER_VERTICAL);
		}
		MamsContent con = listData.get(position);
		String text = "";
		// An item without a data object shows an empty row.
		if (con.getDatacon() != null) {
			text = con.getDatacon().optString("name", "");
		}
		name.setText(text);
		return name;
	}
}
