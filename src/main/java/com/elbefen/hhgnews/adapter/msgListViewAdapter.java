/*
 * Lists news entries newest first by mapping each row position to the opposite end of the list.
 * getView reuses rows through ViewHolder and hands each NewsContent to disposeData. disposeData
 * fills the image, date, title and click count, and greys the title when ApplicationApp.clickLink
 * marks that news id as clicked. A tap records the id in clickLink, saves the whole map to
 * "clicklink.obj", opens Activity_WebContent with the entry's fields, and rebinds the list so the
 * title colour updates.
 */
package com.elbefen.hhgnews.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.activity.Activity_WebContent;
import com.elbefen.hhgnews.newslist.SaveForFile;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ImageLoader;

import java.util.List;

import org.json.JSONException;

public class msgListViewAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so getListData returns the caller's own list.
     */
    private List<NewsContent> listData = null;
    
    public List<NewsContent> getListData() {
		return listData;
	}

    public msgListViewAdapter(Context context, List<NewsContent> listData){
        this.context = context;
        this.listData = listData;
    }
    
    @Override
    public int getCount() {
    	// A null list is caught here and reported as 0 rows, so no rows are requested for it.
    	try{
    		return listData.size();
    	}catch(Exception e){
    		return 0;
    	}
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
    	// Read outside the try; getCount returns 0 for a null list, so this runs only when there
    	// is a list.
    	int size = listData.size();
        try{
        	// newest entries first: list is shown in reverse order
        	int position = size-pos-1;
	        ViewHolder viewHolder = null;
	        // Views are looked up once per inflated row and cached in the tag for recycled rows.
	        if (convertView == null) {
	            viewHolder = new ViewHolder();
	
	            convertView = LayoutInflater.from(context)
	                        .inflate(R.layout.msg_newitem, null);
	            
	            viewHolder.newslist_item_normal = convertView.findViewById(R.id.newslist_item_normal);
	            viewHolder.item_normal_img = (ImageView)convertView.findViewById(R.id.item_normal_img);
	            viewHolder.item_normal_title = (TextView)convertView.findViewById(R.id.item_normal_title);
	            viewHolder.item_normal_date = (TextView)convertView.findViewById(R.id.item_normal_date);
	            viewHolder.item_normal_click= (TextView)convertView.findViewById(R.id.item_normal_click);
	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        
	        // With 5 entries, pos 0 binds listData.get(4) and pos 4 binds listData.get(0).
	        disposeData(viewHolder,listData.get(position));
        }catch(Exception e){
        	e.printStackTrace();
        }
        return convertView;
    }
    
	private void disposeData(ViewHolder viewHolder,final NewsContent con) {
		try {
			// The image view is shown only for a non-empty imgurl; the placeholder is set first so
			// a recycled row never shows the previous entry's picture while the new one loads.
			String imgurl = con.getImgurl();
			if (imgurl != null && !imgurl.isEmpty()) {
				viewHolder.item_normal_img.setVisibility(View.VISIBLE);
				viewHolder.item_normal_img.setImageResource(R.drawable.error_image_big);
				ImageLoader.setImageView("http://" + ApplicationApp.ipAdd + imgurl, viewHolder.item_normal_img, ApplicationApp.savePath);
			} else {
				viewHolder.item_normal_img.setVisibility(View.GONE);
			}

			//设置发布时间
			viewHolder.item_normal_date.setText(DataDispose.LongTimetoString(con.getPushtime()*1000L));
			//设置标题
			viewHolder.item_normal_title.setText(con.getTitle());
			//设置点击数
			viewHolder.item_normal_click.setText(con.getClick());
			// A fresh listener is attached on each bind so it captures the entry now shown in this
			// row.
			View.OnClickListener clickL = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The id is stored as a string key with value "1" and the whole map is
						// written out, so the read mark survives restarts; a JSONException skips
						// the save but the page still opens.
						ApplicationApp.clickLink.put("" + con.getNewsid(), "1");
						SaveForFile savejson = new SaveForFile();
						savejson.savefile(context, ApplicationApp.clickLink.toString(), "clicklink.obj");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The intent is built with the application context but started from the
					// adapter's context.
					Intent intent = new Intent(ApplicationApp.context, Activity_WebContent.class);
					Bundle bundle = new Bundle();
					bundle.putString("aid", "" + con.getNewsid());
					bundle.putString("title", con.getTitle());
					bundle.putString("pubdate", con.getPubdate());
					bundle.putString("click", con.getClick());
					bundle.putString("source", con.getSource());
					bundle.putString("url", con.getUrl());
					intent.putExtras(bundle);
					context.startActivity(intent);
					con.setIsread(0);
					// The rebind runs the colour check below, which now finds the id in clickLink
					// and greys the title.
					notifyDataSetChanged();
				}
			};
			viewHolder.newslist_item_normal.setOnClickListener(clickL);

			// optString yields "" for an id never clicked, so such entries keep the dark title
			// colour.
			if (ApplicationApp.clickLink.optString(""+con.getNewsid()).equals("1")) {
				viewHolder.item_normal_title.setTextColor(Color.parseColor("#a5a5a5"));
			} else {
				viewHolder.item_normal_title.setTextColor(Color.parseColor("#333333"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	class ViewHolder {
		/**
		 * Whole-row container that receives the click listener.
		 */
		View newslist_item_normal;
		ImageView item_normal_img;
		TextView item_normal_title;
		TextView item_normal_date;
		TextView item_normal_click;
	}
}
