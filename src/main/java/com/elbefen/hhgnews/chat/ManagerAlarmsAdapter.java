/*
 * Renders numbered alarm rows and lets the user tap rows to mark them for deletion. Selection
 * state lives outside the adapter, in the static JSON object MsgSendPage.deleteAlarmJson, keyed by
 * row position plus a trailing dot. getView reads that object to restore each row's highlight, and
 * the row's click listener adds or removes its entry. setList swaps the backing list without
 * notifying the view. Because the keys are positions, an entry refers to whatever alarm sits at
 * that position.
 */
package com.elbefen.hhgnews.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.schedule.Alarm;

import java.util.List;

import org.json.JSONException;

public class ManagerAlarmsAdapter extends BaseAdapter {
	public List<Alarm> listData;
	private Context context;
	private ListView listView;
	public List<Alarm> getList() {
		return listData;
	}
	public void setList(List<Alarm> liston) {
		this.listData = liston;
	}
	public ManagerAlarmsAdapter(Context context, List<Alarm> listData, ListView listView) {
		this.context = context;
		this.listData = listData;
		this.listView = listView;
	}
	@Override
	public int getCount() {
		// listData must be non-null before the list view asks for rows, because the count comes
		// straight from it.
		return listData.size();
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
	public View getView(final int position, View view, ViewGroup parent) {
		// Every call inflates a fresh row and ignores the recycled view, so the delete checkbox
		// and background are restored from the current selection.
		final ViewHolder viewHolder = new ViewHolder();
		view = LayoutInflater.from(context).inflate(R.layout.manager_alarms_items,null);
		viewHolder.alarm_choose_layout=(LinearLayout) view.findViewById(R.id.alarm_choose_layout);
		viewHolder.alarm_number = (TextView) view.findViewById(R.id.alarm_number);
		// Rows are numbered from one, so the row at position 0 shows "1.".
		viewHolder.alarm_number.setText(position+1+".");
		viewHolder.headImage = (CheckBox) view.findViewById(R.id.clock_onoff);
		viewHolder.name = (TextView) view.findViewById(R.id.creatorName1);
		viewHolder.timeDisplay = (TextView) view.findViewById(R.id.timeDisplay);
		// Hour and minutes are joined with a colon as they stand; no padding is added here.
		viewHolder.timeDisplay.setText(listData.get(position).hour+":"+ listData.get(position).minutes);
		viewHolder.label = (TextView) view.findViewById(R.id.label);
		// Concatenating with an empty string turns any label into text; a null label displays as
		// "null".
		viewHolder.label.setText(""+listData.get(position).label);
		viewHolder.daysOfWeek = (TextView) view.findViewById(R.id.daysOfWeek);
		viewHolder.repeatPeriod = (TextView) view.findViewById(R.id.repeatPeriod);
		viewHolder.delete_alarm=(CheckBox) view.findViewById(R.id.alarmcheckBox);
		// The checkbox stays hidden and only carries the selected state that the click listener
		// tests to decide whether to add or remove.
		viewHolder.delete_alarm.setVisibility(View.GONE);
		// The row at position 2 is looked up under key "2.", the same key the click listener
		// writes.
		if(MsgSendPage.deleteAlarmJson!=null && MsgSendPage.deleteAlarmJson.has(position+".")){
			viewHolder.delete_alarm.setChecked(true);
			viewHolder.alarm_choose_layout.setBackgroundColor(Color.parseColor("#9ACD32"));
		}
		viewHolder.alarm_choose_layout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!viewHolder.delete_alarm.isChecked()){
						viewHolder.delete_alarm.setChecked(true);
						try {
							// The stored value is the alarm's oid and id joined by a comma, for
							// whoever later performs the deletion.
							MsgSendPage.deleteAlarmJson.put(position+".", listData.get(position).oid+","+listData.get(position).id);
							viewHolder.alarm_choose_layout.setBackgroundColor(Color.parseColor("#9ACD32"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						viewHolder.delete_alarm.setChecked(false);
						try {
							MsgSendPage.deleteAlarmJson.remove(position+".");
							// White restores the unselected look after the entry is removed.
							viewHolder.alarm_choose_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		return view;
		}
	class ViewHolder {
		LinearLayout alarm_choose_layout;
		CheckBox headImage;
		TextView name;
		TextView timeDisplay;
		TextView label;
		TextView daysOfWeek;
		TextView repeatPeriod;
		CheckBox delete_alarm;
		TextView alarm_number;		
		}
	}
