/*
 * Shows contact groups in a ListView. Each row's label comes from the "name" key of the group's
 * JSON object, and its arrow icon depends on whether the "child" array has entries. The list is
 * held by reference, and setcgrouplistData replaces it.
 */
package com.elbefen.hhgnews.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.ContactsGroupContent;
import com.elbefen.hhgnews.datacontent.SmartMemoryCache;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactsGroupAdapter extends BaseAdapter{
	private Context context;
	
    private ListView listView; 
	
	private SmartMemoryCache memoryCache = null;
	
	private List<ContactsGroupContent> cgrouplistData = null;
	
	/**
	 * Keeps the caller's list without copying it, so the rows reflect that list's current
	 * contents.
	 */
	public ContactsGroupAdapter(Context context, List<ContactsGroupContent> cgrouplistData, ListView listView){
		this.context = context;
		this.cgrouplistData = cgrouplistData;
		this.listView = listView;
		memoryCache = new SmartMemoryCache();
		
	}
	
	/**
	 * Returns the same list as getcgrouplistData.
	 */
	public List<ContactsGroupContent> getListData() {
		return this.cgrouplistData;
	}
	@Override
	public int getCount() {
		return cgrouplistData.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		if(convertView==null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.mamschild_items, null);
			viewHolder.itemName = (TextView) convertView.findViewById(R.id.mamschild_name);
			viewHolder.mams_imggo = (ImageView) convertView.findViewById(R.id.mams_imggo);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A missing "name" throws JSONException, caught below, and the row keeps the text its
		// recycled view already had.
		try {
			
			viewHolder.itemName.setText(cgrouplistData.get(position).getJsonObject().getString("name"));
			// A non-empty child array gets the mamsgonext icon. An empty array gives next; for
			// example, "child":[] has length 0. A missing or non-array "child" also gives next,
			// through the catch.
			try {
				JSONArray tempStr = (JSONArray) cgrouplistData.get(position).getJsonObject().getJSONArray("child");
				if(tempStr.length()>0){
					viewHolder.mams_imggo.setImageResource(R.drawable.mamsgonext);
				}else{
					viewHolder.mams_imggo.setImageResource(R.drawable.next);
				}
				
			} catch (Exception e) {
				viewHolder.mams_imggo.setImageResource(R.drawable.next);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}

	public List<ContactsGroupContent> getcgrouplistData() {
		return cgrouplistData;
	}

	public void setcgrouplistData(List<ContactsGroupContent> cgrouplistData) {
		this.cgrouplistData = cgrouplistData;
	}

	/**
	 * Holds a group row's subviews and is stored as the row view's tag, so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {
		TextView itemName;
		ImageView mams_imggo;
	}
	
	class contactsViewHolder {
		ImageView contactImg;
		TextView contactGroupName;
		TextView contactName;
		TextView contactRoleName;
		ImageView contactonline;
		TextView contactLetter;
	}
}
