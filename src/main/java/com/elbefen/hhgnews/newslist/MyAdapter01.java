/*
 * Builds news list rows from a JSONArray whose entries are read for "id", "title", "litpic",
 * "click" and "pubdate". getView inflates or reuses a row and shows or hides its picture block
 * based on the length of litpic. It greys the title when the shared ApplicationApp.clickLink
 * object maps the entry's id to that same id. setitemcolor adds an id to that shared object and
 * writes it to "clicklink.obj". setclicknum rewrites an entry's click text. Both update methods
 * and setDataweblist then call notifyDataSetChanged so the list redraws.
 */
package com.elbefen.hhgnews.newslist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdapter01 extends BaseAdapter {

	private Context context;
	JSONArray dataweblist;

	public MyAdapter01(Context context, JSONArray data) {
		this.context = context;
		this.dataweblist = data;
	}

	//设置修改点击次数
	public void setclicknum(int item, String clicknum) {
		try {
			// Writes under "click", the same key getView shows. If the item index is out of range,
			// the JSONException is printed and the refresh still happens.
			dataweblist.getJSONObject(item).put("click", "" + clicknum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	// 已经点击
	public void setitemcolor(String id, int mitem) {
		try {
			// Key and value are both the id, so getView's comparison of the stored value with the
			// entry id matches for marked entries.
			ApplicationApp.clickLink.put(id, id);
			JSONObject json = ApplicationApp.clickLink;
			// If the id at mitem was never stored, getString throws and the save below is skipped.
			String string = json.getString(dataweblist.getJSONObject(mitem).getString("id"));
			Log.e("", string + "    " + json.length());
			SaveForFile savejson = new SaveForFile();
			// Saves the whole clicked-id object as JSON text, so the marks can be restored under
			// that name.
			savejson.savefile(context,json.toString(), "clicklink.obj");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	public void setDataweblist(
			JSONArray dataweblist) {
		this.dataweblist = dataweblist;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataweblist.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the JSON entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater infl = LayoutInflater.from(context);
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = infl.inflate(R.layout.list_item_01, null);
			holder.newspinlayout = (LinearLayout) convertView
					.findViewById(R.id.userface_layout); //图片
			holder.newstitle = (TextView) convertView
					.findViewById(R.id.list_news_title);
			holder.newsclick = (TextView) convertView
					.findViewById(R.id.list_newsinfo_click);
			holder.newspubdate = (TextView) convertView
					.findViewById(R.id.list_newsinfo_pubdate);
			holder.newspic = (NetworkImageView) convertView
					.findViewById(R.id.news_pic);
		} else {
			// A reused row gets its child views from the holder saved as its tag at the end of
			// this method.
			holder = (ViewHolder) convertView.getTag();
			this.notifyDataSetChanged();
		}
		try {
			// A litpic of four characters or fewer hides the picture block.
			if (dataweblist.getJSONObject(position).getString("litpic").length() > 4) {
				holder.newspinlayout.setVisibility(View.VISIBLE);
				holder.newspic
						.setDefaultImageResId(R.drawable.error_image_big);// 加载中
				holder.newspic.setErrorImageResId(R.drawable.error_image_big); // 加载失败
				holder.newspic.setImageUrl("http://"
						+ ApplicationApp.ipAdd //获取图片
						+ dataweblist.getJSONObject(position).getString("litpic"),
						ApplicationApp.imageLoader);
			} else {
				holder.newspinlayout.setVisibility(View.GONE);
			}
			holder.newstitle.setText(dataweblist.getJSONObject(position)
					.getString("title"));

			try {
				// For an id not yet in clickLink, getString throws, and the catch gives the unread
				// colour.
				if (ApplicationApp.clickLink
						.getString(
								dataweblist.getJSONObject(position)
										.getString("id"))
						.equals(dataweblist.getJSONObject(position).getString(
								"id"))) {

					holder.newstitle.setTextColor(Color.parseColor("#a5a5a5"));

				} else {
					holder.newstitle.setTextColor(Color.parseColor("#003c79"));
				}
			} catch (Exception e) {
				holder.newstitle.setTextColor(Color.parseColor("#003c79"));

			}

			holder.newsclick.setText(dataweblist.getJSONObject(position)
					.getString("click"));
			holder.newspubdate.setText(dataweblist.getJSONObject(position)
					.getString("pubdate"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stores the holder so a later reuse of this view finds it.
		convertView.setTag(holder);
		this.notifyDataSetChanged();
		return convertView;
	}

	class ViewHolder {

		TextView newstitle;
		TextView newsclick;
		TextView newspubdate;
		NetworkImageView newspic;
		LinearLayout newspinlayout;
	}

}
