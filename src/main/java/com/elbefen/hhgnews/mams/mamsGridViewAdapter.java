/*
 * Renders each datacontent MamsContent in listData as a grid cell: a 48dp icon above a one-line
 * label. An item whose type is "addapp" gets the platform add icon and a fixed label. Every other
 * item gets the default app icon and the "name" field of its data object.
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
 * 工作台九宫格：本地小工具、服务端的数据应用和“添加”按钮
 */
public class mamsGridViewAdapter extends BaseAdapter {

	private Context context;
	private List<MamsContent> listData;

	public mamsGridViewAdapter(Context context, List<MamsContent> listData) {
		this.context = context;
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
		// A recycled cell is reused as is, and its icon at child 0 and label at child 1 are
		// refilled on each call, so the order in which they are added below must stay.
		LinearLayout item = (LinearLayout) convertView;
		if (item == null) {
			item = new LinearLayout(context);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			// Example of the dp-to-px step: at density 2, pad is 16 px and the icon is 96 px
			// square.
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			item.setPadding(pad, pad, pad, pad);
			ImageView icon = new ImageView(context);
			int size = (int) (48 * context.getResources().getDisplayMetrics().density);
			item.addView(icon, new LinearLayout.LayoutParams(size, size));
			TextView name = new TextView(context);
			name.setGravity(Gravity.CENTER);
			name.setSingleLine(true);
			item.addView(name);
		}
		ImageView icon = (ImageView) item.getChildAt(0);
		TextView name = (TextView) item.getChildAt(1);
		MamsContent con = listData.get(position);
		if ("addapp".equals(con.getType())) {
			icon.setImageResource(android.R.drawable.ic_input_add);
			name.setText("添加");
		} else {
			icon.setImageResource(android.R.drawable.sym_def_app_icon);
			// A null data object gives an empty label.
			name.setText(con.getDatacon() != null ? con.getDatacon().optString("name", "") : "");
		}
		return item;
	}
}
