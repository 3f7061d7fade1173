/*
 * Edits one alarm on a single screen and saves it by uploading it, rather than writing it locally.
 * onCreate finds the views, attaches the click handlers, and then runs init, which loads the alarm
 * and fills every summary through updatePrefs. The picker, repeat-dialog and ring-chooser
 * callbacks then write into shared fields: mHour, mMinutes, mNewDaysOfWeek, repeatType, repeatDay,
 * repeatMonth, mStartTime, mEndTime and alertUri. On save, getAlarm reads all of those fields back
 * into a new Alarm. That alarm goes to InteractionAlarms on a worker thread, once for the user or
 * once per other group member. The two inner dialog classes change the outer fields directly.
 */
package com.elbefen.hhgnews.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.lib.AskDialog;
import com.elbefen.hhgnews.lib.InputCondimentDialog;
import com.elbefen.hhgnews.modify.RingsChoosePage;
import com.elbefen.hhgnews.server.MamsServer;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置新增、修改、查看闹铃的页面
 */
public class SetAlarm extends Activity{

	private TextView titletext = null;
	private Button headRight = null;
	private View headLeft;
	
	private RelativeLayout enable_alarm_layout; //启闭按钮父控件，作用为点击此区域就可修改按钮状态
	private RelativeLayout alarm_vibrate_layout;
	
	private CheckBox enable_alarm_checker; //启闭提醒按钮
	private CheckBox alarm_vibrate_checker;
	
	private LinearLayout alarm_time_layout; //闹钟界面各个项目，同理
	private LinearLayout alarm_repeat_layout;
	private LinearLayout alarm_repeat_starttime_layout;
	private LinearLayout alarm_repeat_endime_layout;
	private LinearLayout alarm_ring_layout;
	private LinearLayout alarm_label_layout;
	
	private Button save_alarm_btn;
	private Button delete_alarm_btn; //删除和保存设置
	
	private TextView alarm_time_summary;
	private TextView alarm_repeat_summary;
	private TextView alarm_repeat_starttime_summary;
	private TextView alarm_repeat_endtime_summary;
	private TextView alarm_ring_summary;
	private TextView alarm_label_summary;
	
	private ImageView alarm_repeat_endime_line; //结束时间的分割线
		
	public String repeatType = "no"; 
	//各种重复模式：  no为不重复、week为按周重复、day为按天重复、month为每月重复、year为每年重复
	private String setType = ""; //setalarm 为给群组成员设闹铃，其他值为给自己设闹铃
	/**
	 * Holds JSON array text; the save handler parses it, and every entry whose text equals
	 * ApplicationApp.selfId is skipped.
	 */
	private String groupId = ""; //setalarm 下使用，群组成员id 组合
	/**
	 * Holds JSON object text; each member's name is read from the key made of the member id
	 * followed by "_ln".
	 */
	private String msgUserInf = ""; //setalarm 下使用，群组成员id和对应名字组合
	private String needBack = "no";
	
	private Context context;
	/**
	 * Holds the system default alarm sound; it seeds alertUri before updatePrefs replaces it with
	 * the loaded alarm's own alert.
	 */
	private Uri defaultRingPath;
	
	/**
	 * Holds the alarm as loaded, or a fresh Alarm when no id was passed; it is read only once, to
	 * fill the page.
	 */
	private Alarm mOriginalAlarm;
	/**
	 * Holds the id from the "alarm_id" extra, where -1 means a new alarm; updatePrefs then
	 * overwrites it with the loaded alarm's id, and deleteAlarm sends this id to the server.
	 */
	private int mId;
	/**
	 * Copied unchanged into the oid of every alarm built by getAlarm; it defaults to 0 when the
	 * "alarmOid" extra is absent.
	 */
	private int alarmOid;
	/**
	 * A value of 0 makes getAlarm use the current user's selfId as creator; any other loaded
	 * creator is kept.
	 */
	private int mCreator = 0;
	private boolean infinite = true;
	/**
	 * Both dialog classes change this one object in place, so a weekday choice persists until save
	 * or until another repeat option overwrites it.
	 */
	private Alarm.DaysOfWeek mNewDaysOfWeek;
	private int mHour, mMinutes; //设置的小时与分钟
	private String mStartTime,mEndTime; //设置的起始时间与终止时间
	/**
	 * Stored as text because the ring chooser returns a plain path string; getAlarm parses it back
	 * into a Uri at save time.
	 */
	private String alertUri = "";
	private long clickTime = 0;
	public long repeatDay = 0; //如果闹钟按月或者按年重复，记录重复时间的天数
	public long repeatMonth = 0; //如果闹钟按年重复，记录重复的月份
	/**
	 * Replaced by the display width in init; each dialog built here uses 90 percent of it.
	 */
	int dialogWidth = 480;
	private boolean openPeriod = false;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_alarm);
		// The order matters: getElementsById must fill the view fields before addListener attaches
		// handlers to them, and before init and updatePrefs write into them.
		getElementsById();
		addListener();
		init();
	}
	
	/**
	 * 页面元素初始化
	 */
	public void init(){
		context = this;
		// Takes the default alarm ringtone URI; if the extras or a stored alert override it, this
		// value is lost.
		defaultRingPath = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		alertUri = defaultRingPath.toString();
		
		// Starts with no weekdays set, so a new alarm, or a loaded monthly or yearly one, begins
		// with an empty week.
		mNewDaysOfWeek = new Alarm.DaysOfWeek(0);
		final WindowManager windowManager = getWindowManager();
		final Display display = windowManager.getDefaultDisplay();
		// Reads the full screen width in pixels, as the shown display reports it.
		dialogWidth = display.getWidth();
		
		Intent i = getIntent();
		Bundle bunde = i.getExtras();
		// Reads every value from the extras bundle; an intent that carries no extras at all fails
		// here, before any alarm is loaded.
		setType = bunde.getString("action");
		groupId = bunde.getString("groupid");
		msgUserInf = bunde.getString("msgUserInf");
		needBack = bunde.getString("needback");
				
		// An id of -1 creates a blank Alarm and hides the delete button, since there is nothing
		// stored to remove.
		mId = i.getIntExtra("alarm_id", -1);
		alarmOid = i.getIntExtra("alarmOid", 0);
		ApplicationApp.Logv("schedule", "In SetAlarm, alarm id = " + mId);
		
		Alarm alarm=null;
		if(mId==-1){
			alarm = new Alarm();
			delete_alarm_btn.setVisibility(View.GONE);
		}else{
			alarm = Alarms.getAlarm(getContentResolver(), mId);		
			// When the id cannot be found, the page closes and updatePrefs is skipped, so the
			// summaries stay unfilled.
			if (alarm == null) {
				finish();
				return;
			}
		}
		// Whether new or loaded, the alarm goes through updatePrefs, so both paths fill the same
		// summaries.
		mOriginalAlarm = alarm;
		updatePrefs(mOriginalAlarm);
	}
	
	/**
	 * 初始化页面元素
	 */
	public void getElementsById(){
		// Binds every row, checkbox and summary view of R.layout.set_alarm; any id missing from
		// that layout leaves a null field and fails later, in addListener or updatePrefs.
		enable_alarm_layout = (RelativeLayout)findViewById(R.id.enable_alarm);
		alarm_vibrate_layout = (RelativeLayout)findViewById(R.id.alarm_vibrate);
		
		enable_alarm_checker = (CheckBox)findViewById(R.id.enable_alarm_checker);
		alarm_vibrate_checker = (CheckBox)findViewById(R.id.alarm_vibrate_checker);
		
		alarm_time_layout = (LinearLayout)findViewById(R.id.alarm_time);
		alarm_repeat_layout = (LinearLayout)findViewById(R.id.alarm_repeat);
		alarm_repeat_starttime_layout = (LinearLayout)findViewById(R.id.alarm_repeat_startime);
		alarm_repeat_endime_layout = (LinearLayout)findViewById(R.id.alarm_repeat_endime);
		alarm_ring_layout = (LinearLayout)findViewById(R.id.alarm_rings);
		alarm_label_layout = (LinearLayout)findViewById(R.id.alarm_label);
		
		save_alarm_btn = (Button)findViewById(R.id.alarm_save);
		delete_alarm_btn = (Button)findViewById(R.id.alarm_delete);
		
		alarm_time_summary = (TextView)findViewById(R.id.alarm_time_summary);
		alarm_repeat_summary = (TextView)findViewById(R.id.alarm_repeat_summary);
		alarm_repeat_starttime_summary = (TextView)findViewById(R.id.alarm_repeat_starttime_summary);
		alarm_repeat_endtime_summary = (TextView)findViewById(R.id.alarm_repeat_endtime_summary);
		alarm_ring_summary = (TextView)findViewById(R.id.alarm_ring_summary);
		alarm_label_summary = (TextView)findViewById(R.id.alarm_label_summary);
		/**
		 * 页眉
		 */
		headLeft = findViewById(R.id.headLeft);	
		titletext = (TextView)findViewById(R.id.titletext);	
		headRight = (Button)findViewById(R.id.headRight);
		
		alarm_repeat_endime_line = (ImageView)findViewById(R.id.alarm_repeat_endime_line);

		// Fixes the header title and hides the right header button; that button's listener is
		// still attached in addListener.
		titletext.setText("闹钟设置 ");
		headRight.setVisibility(View.GONE);
	}
	
	/**
	 * 添加页面监听
	 */

	public void addListener(){
		// Each guarded handler compares the time with ApplicationApp.clickTime, which is shared
		// across the app. It acts only when more than 1000 ms have passed since the last accepted
		// tap, so a double tap opens one dialog or finishes once. Math.abs also accepts a
		// timestamp that lies in the future.
		headLeft.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}
			}
		});
		
		headRight.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();	
				}
			}
		});
		
		// Tapping anywhere on the row flips the checkbox, so the whole row acts as the switch.
		enable_alarm_layout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(enable_alarm_checker.isChecked())
					enable_alarm_checker.setChecked(false);
				else
					enable_alarm_checker.setChecked(true);
			}
		});
		
		alarm_time_layout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					showTimePicker();
				}
			}
		});
		
		// The 0 passed as default choice does not decide the preselection; the dialog's init
		// recomputes it from repeatDay, repeatMonth and mNewDaysOfWeek.
		alarm_repeat_layout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					new AlarmRepeatDialog(context, dialogWidth,0);
				}
			}
		});
		
		alarm_repeat_starttime_layout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					showDatePicker(0);
				}
			}
		});
		
		alarm_repeat_endime_layout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					showDatePicker(1);
				}
			}
		});
		
		alarm_ring_layout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					// Opens the ring chooser with request code 3, which onActivityResult matches;
					// type 1 and the current ring title go along as extras.
					Intent i = new Intent();
					i.setClass(SetAlarm.this, RingsChoosePage.class);
					Bundle bun = new Bundle();
					bun.putInt("type", 1);	
					// Looks up the title from the current alertUri, so the chooser can mark the
					// ring already chosen.
					Ringtone ring = RingtoneManager.getRingtone(context, Uri.parse(alertUri));
					String name = ring.getTitle(context);
					bun.putString("ringname", name);
					i.putExtras(bun);
					startActivityForResult(i, 3);
				}
			}
		});
			
		alarm_vibrate_layout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(alarm_vibrate_checker.isChecked())
					alarm_vibrate_checker.setChecked(false);
				else
					alarm_vibrate_checker.setChecked(true);
			}
		});
		
		alarm_label_layout.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					// The dialog starts with an empty text rather than the current label.
					final InputCondimentDialog inputDialog = new InputCondimentDialog(context, dialogWidth,"设置闹铃标签","",false,true);
					inputDialog.getCancel().setOnClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							inputDialog.getDialog().dismiss();
						}
					});
					
					inputDialog.getSure().setOnClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {				
							inputDialog.getDialog().dismiss();
							// On confirm the entered text becomes the label summary, and getAlarm
							// later reads the label back from this view.
							alarm_label_summary.setText(""+inputDialog.getPassword());
						}
					});
				}
			}
		});
		
		save_alarm_btn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					// Uploading requires both a logged-in user and a usable network; otherwise the
					// else branch only warns and closes.
					if(ApplicationApp.logintrue && MamsServer.netUsable){
						// The upload runs off the UI thread. A group alarm's page is finished by the
						// thread once the result is set; any other page is finished right after
						// starting it, without waiting for the result.
						new Thread(){
							public void run(){	
								// The worker thread gets its own Looper before the uploads run.
								Looper.prepare();
								if(setType.equals("setalarm")){ //新消息
									try{
										JSONObject msgUserInfObj = new JSONObject(msgUserInf);//群组成员姓名与ID对应JSON
										// Parses the member id list; any JSON failure jumps to the
										// outer catch, which skips setResult, although the page
										// still finishes.
										JSONArray array = new JSONArray(groupId);
										StringBuffer successsb =new StringBuffer();
										StringBuffer failsb = new StringBuffer();
										
										for (int i = 0; i < array.length(); i++) {
											// Compares as text, so an id like 7 in the array
											// matches selfId 7 and the sender gets no copy of the
											// alarm.
											if(!array.get(i).toString().equals(String.valueOf(ApplicationApp.selfId))){
												// Builds a fresh Alarm from the current view state
												// for each member, so every upload carries the same
												// settings.
												InteractionAlarms interaction = new InteractionAlarms(context,getAlarm());
												boolean result = interaction.uploadAlarm((String)array.get(i));
												String loginname = "";
												try {
													// A missing name key only prints a trace; the result
													// is then counted under an empty name, which still
													// adds a lone comma.
													loginname =msgUserInfObj.getString(array.get(i)+"_ln");
												} catch (Exception e) {
													e.printStackTrace();
												}
												// Each name ends with a comma, so for members A and
												// B, both uploaded, successName is "A,B," and
												// failName is empty.
												if(result){
													successsb.append(loginname+",");
												}else{
													failsb.append(loginname+",");
												}										
											}										
										}
										
										Bundle bundle = new Bundle();
										bundle.putString("successName", successsb.toString());
										bundle.putString("failName", failsb.toString());
										// Result code 26 returns the caller's own intent with
										// successName and failName added, one comma-terminated
										// list each.
										setResult(26,getIntent().putExtras(bundle));
									}catch(Exception e){
										e.printStackTrace();
									}
									finish();
								}else {
									// Uploads under the user's own id; on success, downMyAlarms
									// refreshes the user's alarm list.
									InteractionAlarms interaction = new InteractionAlarms(context,getAlarm());
									boolean result = interaction.uploadAlarm(String.valueOf(ApplicationApp.selfId));
									if(result){
										interaction.downMyAlarms();
										ApplicationApp.toastShow("新日程提交成功！");
									}else{
										ApplicationApp.toastShow("日程提交出错,请重试!!");
									}
								}		
								// The looper is quit first, so loop() returns at once and the
								// thread ends after the upload.
								Looper.myLooper().quit();
								Looper.loop();
							}	
						}.start();
						// Only a group alarm keeps the page open for its thread; in every other
						// case the page finishes right after the thread starts.
						if(!setType.equals("setalarm")){
							finish();
						}
					}else{
						ApplicationApp.toastShow("断网情况下不能添加闹钟，请检查网络设置！");
						// Without network only the toast is shown before the page closes.
						finish();
					}
				}
			}
		});
		
		delete_alarm_btn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					// Asks for confirmation before anything is deleted; the button is hidden for
					// new alarms.
					deleteAlarm();
				}
			}
		});
	}	
	/**
	 * 设置页面文字
	 * @param alarm
	 */
	private void updatePrefs(Alarm alarm) {
		// Copies the alarm into the page fields and views; this must run after getElementsById,
		// because every summary view is written here.
		mId = alarm.id;
		mCreator = alarm.creator;
		enable_alarm_checker.setChecked(alarm.enabled);				
		// Prefixing the empty string turns a null label into the text "null" rather than passing
		// null to the view.
		alarm_label_summary.setText(""+alarm.label);			
		mHour = alarm.hour;
		mMinutes = alarm.minutes;
		// A month above zero together with a day marks a yearly alarm, and a day alone marks a
		// monthly one. In both cases the weekdays stay as the empty set created in init, and the
		// summary reads as the day pickers write it.
		if(alarm.repeatDay>0&&alarm.repeatMonth>0){
			repeatDay = alarm.repeatDay;
			repeatMonth = alarm.repeatMonth;
			alarm_repeat_summary.setText("每年"+repeatMonth+"月"+repeatDay+"号响铃");
		}else if(alarm.repeatDay>0&&alarm.repeatMonth==0){
			repeatDay = alarm.repeatDay;
			alarm_repeat_summary.setText("每月"+repeatDay+"号响铃");
		}else{
			// Only a weekday or non-repeating alarm replaces the shared mNewDaysOfWeek, and its
			// summary comes from the days' own toString.
			mNewDaysOfWeek = alarm.daysOfWeek;
			alarm_repeat_summary.setText(mNewDaysOfWeek.toString(context, true));	
		}				
		
		mStartTime = alarm.startTime;
		mEndTime = alarm.endTime;
		
		alarm_vibrate_checker.setChecked(alarm.vibrate);
		// The stored alert becomes the working alertUri, so an unchanged ring is saved back as it
		// was loaded.
		alertUri = alarm.alert.toString();
		alarm_ring_summary.setText(""+RingtoneManager.getRingtone(context, alarm.alert).getTitle(context));
		updateTime();
		// Time and dates are refreshed last, once mHour, mMinutes, the days, the start time and
		// the end time are all in place.
		updateDate();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Only request code 3 is handled, which the ring chooser uses; any exception, such as
			// a null result intent after backing out, is swallowed, and the ring stays as it was.
			if(requestCode==3){
				Bundle bundle = data.getExtras();
				String name = bundle.getString("title");
				String path = bundle.getString("path");
				// An empty title leaves both the summary and alertUri untouched.
				if(name.length()>0){
					// The path value "client" shows the silent label. Either way the path is kept
					// as the alert.
					if(path.equals("client")){
						alarm_ring_summary.setText("静音");
					}else{
						alarm_ring_summary.setText(""+name);
					}
					// The returned path is stored verbatim, and getAlarm parses it into the alert
					// Uri.
					alertUri = path;
				}
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onBackPressed() {
		// Closes the page straight away, so edits that have not been saved are dropped.
		finish();
	}
	
	/**
	 * 显示时间选择对话框
	 */
	private void showTimePicker() {
		 MyDateTimePickerDialog.OnDateTimeSetListener dateListener = new MyDateTimePickerDialog.OnDateTimeSetListener() {
	            public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
	            	ApplicationApp.Logi("schedule", hour+minute+"");
	                // Only hour and minute are kept from the picker; the date parts it reports are
	                // ignored.
	                mHour = hour;
	                mMinutes = minute;
	                updateTime();
	                // Picking a time switches the alarm on, since a newly set time is taken as
	                // wanting the alarm active.
	                enable_alarm_checker.setChecked(true);
	            }
	    };
	    // Picker mode 0 with the 2000 to 2900 year range is passed through to
	    // MyDateTimePickerDialog.
	    new MyDateTimePickerDialog(context, 2000, 2900, dateListener,0,"时间设置",true,0,dialogWidth);
	}
	
	/**
	 * 显示日期选择对话框
	 * @param pickerType 
	 */
	private void showDatePicker(final int pickerType) {
		 MyDateTimePickerDialog.OnDateTimeSetListener dateListener = new MyDateTimePickerDialog.OnDateTimeSetListener() {
	            public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
	            	// Replaces the shared static Alarms.cal with a new calendar on each pick, so
	            	// any earlier value is discarded.
	            	Alarms.cal = Calendar.getInstance();
	        		Alarms.cal.set(Calendar.YEAR, year);
	        		// Subtracts 1 because Calendar months count from 0; a picker month of 3
	        		// becomes Calendar month 2, which is March.
	        		Alarms.cal.set(Calendar.MONTH, monthOfYear-1);
	        		Alarms.cal.set(Calendar.DATE, dayOfMonth);
	        		// The date is formatted with Alarms.ALARMFORMAT, so start and end times hold
	        		// the same text format as the values loaded from the alarm.
	        		String newdate =Alarms.ALARMFORMAT.format(Alarms.cal.getTime());
	        		// The start-date row passes pickerType 0 and the end-date row 1.
	        		if (pickerType == 0) {
						mStartTime = newdate;
	        		} else {
	        			mEndTime = newdate;
	        		}
	                updateDate();
	                // As with the time picker, setting a date also enables the alarm.
	                enable_alarm_checker.setChecked(true);
	            }
	    };
	    
	    new MyDateTimePickerDialog(context, 2000, 2900, dateListener,3,"日期设置",true,0,dialogWidth);
	}
	
	/**
	 * 更新时间页面显示
	 */
    private void updateTime() {
        ApplicationApp.Logv("schedule","updateTime " + mId);
        // Alarms.formatTime also receives the days and the start and end times, so the time
        // summary reflects the repeat settings as well; the empty-string prefix turns a null
        // result into "null".
        alarm_time_summary.setText(""+Alarms.formatTime(this, mHour, mMinutes, mNewDaysOfWeek,mStartTime,mEndTime));
    }
    
	 /**
	  * 更新日期页面显示
	  */
    private void updateDate() {
    	ApplicationApp.Logv("schedule","updateDate " + mId);
    	// Shows the raw start and end strings; a null value appears as "null".
    	alarm_repeat_starttime_summary.setText(""+mStartTime);
    	alarm_repeat_endtime_summary.setText(""+mEndTime);
    }
    
    /**
     * 在设置项目的基础上构造一个Alarm类，包含所有闹铃参数
     * @return 封装的Alarm类型
     */
    private Alarm getAlarm(){
    	// Builds a new Alarm on every call from the current fields and views, and it runs on the
    	// worker thread during save.
    	Alarm alarm = new Alarm();
    	// The id is always -1, even for an existing alarm, so the upload carries the server-side
    	// oid instead of the local id.
    	alarm.id = -1;
    	alarm.oid = alarmOid;
    	// The enabled flag, vibrate and label are read from the views at call time, not from
    	// fields.
    	alarm.enabled = enable_alarm_checker.isChecked();
    	alarm.hour = mHour;
    	alarm.minutes = mMinutes;
    	alarm.daysOfWeek = mNewDaysOfWeek;
    	alarm.repeatType = repeatType;
    	alarm.repeatMonth = repeatMonth;
    	alarm.repeatDay = repeatDay;
    	alarm.startTime = mStartTime;
    	alarm.endTime = mEndTime;
    	alarm.vibrate = alarm_vibrate_checker.isChecked();
    	alarm.label = ""+alarm_label_summary.getText();
       	// If the ring chooser returned "client", that text becomes the alert Uri unchanged.
       	alarm.alert = Uri.parse(alertUri);
       	// Keeps the creator of a loaded alarm; a new alarm, whose creator is 0, is credited to the
       	// current user.
       	alarm.creator = mCreator==0?(int)ApplicationApp.selfId:mCreator;
       	// Derives the type in a fixed order: day and month both set means "year" (e.g. day 5,
       	// month 3); a day alone means "month"; otherwise any weekday set means "week". When none
       	// of these hold, the value chosen in the repeat dialog stays.
       	if(alarm.repeatDay>0&&alarm.repeatMonth>0)
       		alarm.repeatType = "year";
       	else if(alarm.repeatDay>0&&alarm.repeatMonth==0)
       		alarm.repeatType = "month";
       	else if(alarm.daysOfWeek.isRepeatSet())
       		alarm.repeatType = "week";
    	return alarm;
    }

    /**
     * 删除一个闹钟
     */
    private void deleteAlarm() {
		// The last argument, true, is passed through to AskDialog unchanged.
		final AskDialog ask = new AskDialog(context,dialogWidth,"确定删除此闹钟？", true);
		ask.getCancel().setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				ask.getAskDialogDialog().dismiss();
			}
		});
			
		ask.getSure().setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				ask.getAskDialogDialog().dismiss();
				// Deletes by the alarm id on the server side through Alarms, then closes the page
				// without waiting for any result.
				Alarms.deleteServerAlarm(SetAlarm.this,mId);
				finish();
			}
		});
    }
    
	 /**
	  *  显示闹铃设置的对话框里面的内容
	  */
	class AlarmRepeatDialog {
		
		/**
		 * Shadows the outer dialogWidth and context; the constructor sets both from its arguments.
		 */
		int dialogWidth;
		Context context;
		TextView content,title;
		Dialog repeatDialog;
		
		Button dialogsure;
		RelativeLayout alert_once,alert_everyday,alert_everyweek,alert_month,alert_year;
		CheckBox alert_once_checker,alert_everyday_checker,alert_everyweek_checker,alert_month_checker,alert_year_checker;
		/**
		 * Option codes: 0 once, 1 daily, 2 weekly, 3 monthly, 4 yearly.
		 */
		int defaultWhich = 0; 
		final Calendar c = Calendar.getInstance();
		private LayoutInflater factory ;
		
        /**
	     * AlarmRepeatDialog 弹出显示闹铃设置的界面
	     * @param context
	     * @param dialogWidth 显示宽度
	     * @param defaultWhich 默认选中的重复方式
	     * 0、单次响铃    1、每天响铃   2、每周响铃 3、每月响铃   4、每年响铃  默认值0
	     */
        public AlarmRepeatDialog(Context context ,int dialogWidth,int defaultWhich) {
            this.context = context;
            this.dialogWidth = dialogWidth;
            this.defaultWhich = defaultWhich;
            // init has to run before show, because show uses defaultWhich to tick the preselected
            // option.
            init();
            show();
        }
        
        /**
         * 根据当前的重复设置，来判断是那种方式
         */
        public void init(){
        	// Mirrors the order getAlarm uses: yearly when both day and month are set, and monthly
        	// when only the day is.
        	if(repeatDay>0&&repeatMonth>0){
        		defaultWhich = 4;
        	}else if(repeatDay>0&&repeatMonth==0){
        		defaultWhich = 3;
        	}else if(repeatDay==0&&repeatMonth==0&&mNewDaysOfWeek.isRepeatSet()){
        		// 0x7f has its seven low bits set, which the code counts as every weekday, so the
        		// alarm is shown as daily rather than weekly.
        		if(mNewDaysOfWeek.getCoded()==0x7f)
        			defaultWhich = 1;
        		else
        			defaultWhich = 2;
        	}else{
        		// Covers a week with no days set, which shows as ring once.
        		defaultWhich = 0;
        	}
        }
        
        /**
         * 显示内容
         */
        public void show(){
        	try{
	           factory = LayoutInflater.from(context);
	           View loadingView = factory.inflate(R.layout.dialoglayout4repeatalarms, null);
	           repeatDialog = new Dialog(context, R.style.loading_dialog);	            
	           repeatDialog.setCancelable(true);
	           repeatDialog.setCanceledOnTouchOutside(true);
	           // The content is 90 percent of the screen width, and its height uses MATCH_PARENT.
	           repeatDialog.setContentView(loadingView, new LinearLayout.LayoutParams((int) (dialogWidth*0.9), android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	           title = (TextView)loadingView.findViewById(R.id.dialogtitle);
	           alert_once = (RelativeLayout)loadingView.findViewById(R.id.alert_once);
	           alert_everyday = (RelativeLayout)loadingView.findViewById(R.id.alert_everyday);
	           alert_everyweek = (RelativeLayout)loadingView.findViewById(R.id.alert_everyweek);
	           alert_month = (RelativeLayout)loadingView.findViewById(R.id.alert_everymonth);
	           alert_year = (RelativeLayout)loadingView.findViewById(R.id.alert_everyyear);
	           
	           alert_once_checker = (CheckBox)loadingView.findViewById(R.id.alert_once_checker);
	           alert_everyday_checker = (CheckBox)loadingView.findViewById(R.id.alert_everyday_checker);
	           alert_everyweek_checker = (CheckBox)loadingView.findViewById(R.id.alert_everyweek_checker);
	           alert_month_checker = (CheckBox)loadingView.findViewById(R.id.alert_everymonth_checker);
	           alert_year_checker = (CheckBox)loadingView.findViewById(R.id.alert_everyyear_checker);
	           
	           dialogsure = (Button)loadingView.findViewById(R.id.dialogsure);

	           // Ticks exactly one checkbox, matching the code from init; the click handlers below
	           // then keep exactly one ticked.
	           if(defaultWhich == 0){
	        	   alert_once_checker.setChecked(true);  
	           }else if(defaultWhich == 1){
	        	   alert_everyday_checker.setChecked(true);
	           }else if(defaultWhich == 2){
	        	   alert_everyweek_checker.setChecked(true);
	           }else if(defaultWhich == 3){
	        	   alert_month_checker.setChecked(true);
	           }else if(defaultWhich == 4){
	        	   alert_year_checker.setChecked(true);
	           }
	           
	           alert_once.setOnClickListener(new View.OnClickListener() {		
	   			@Override
	   			public void onClick(View v) {
	   				alert_once_checker.setChecked(true); 
		        	alert_everyday_checker.setChecked(false);
		        	alert_everyweek_checker.setChecked(false);
		        	alert_month_checker.setChecked(false);
		        	alert_year_checker.setChecked(false);
	   				// Only marks the choice; the weekdays and the day and month are cleared when
	   				// the sure button is pressed.
	   				repeatType ="no";
	   			   }
	   		   });
	           alert_everyday.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				alert_once_checker.setChecked(false); 
			        	alert_everyday_checker.setChecked(true);
			        	alert_everyweek_checker.setChecked(false);
			        	alert_month_checker.setChecked(false);
			        	alert_year_checker.setChecked(false);
		   				// The daily choice likewise takes effect on the sure button, which sets
		   				// all seven days.
		   				repeatType ="day";
		   			   }
		           });
	           alert_everyweek.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				alert_once_checker.setChecked(false); 
			        	alert_everyday_checker.setChecked(false);
			        	alert_everyweek_checker.setChecked(true);
			        	alert_month_checker.setChecked(false);
			        	alert_year_checker.setChecked(false);
		   				repeatType ="week";

		   				// Clears all weekdays only when none is set yet, so an existing weekly
		   				// choice survives into the weekday dialog.
		   				if(!mNewDaysOfWeek.isRepeatSet())
		        		setDaysOfWeekBeTheSame(false);
		   				// Zeroing the day and month keeps getAlarm from reading a weekly choice as
		   				// monthly or yearly.
		   				repeatDay = 0;
		   				repeatMonth = 0;
		   				// Opens the weekday dialog and closes this one at once; the repeat summary
		   				// changes only when the weekday dialog is confirmed.
		   				new AlarmRepeatDialog_Weeks(context, dialogWidth);
		   				repeatDialog.dismiss();
		   			   }
		   		
		   	   });
	           alert_month.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				alert_once_checker.setChecked(false); 
			        	alert_everyday_checker.setChecked(false);
			        	alert_everyweek_checker.setChecked(false);
			        	alert_month_checker.setChecked(true);
			        	alert_year_checker.setChecked(false);
		   				repeatType ="month";
		   				// Sets all seven weekdays, then asks for the day of the month; once a day
		   				// is picked, repeatDay above 0 makes getAlarm choose "month" before
		   				// checking the weekdays.
		   				setDaysOfWeekBeTheSame(true); 
		   				repeatByMonth();
		   				repeatDialog.dismiss();
		   			   }
		   		
		          });
	           alert_year.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				alert_once_checker.setChecked(false); 
			        	alert_everyday_checker.setChecked(false);
			        	alert_everyweek_checker.setChecked(false);
			        	alert_month_checker.setChecked(false);
			        	alert_year_checker.setChecked(true);
		   				repeatType ="year";
		   				// The yearly choice follows the same pattern: all weekdays are set, then
		   				// the date picker supplies both month and day.
		   				setDaysOfWeekBeTheSame(true);
		   				repeatByYear();
		   				repeatDialog.dismiss();
		   			   }
		   		
		          });
	          
	           dialogsure.setOnClickListener(new View.OnClickListener() {		
	   			@Override
	   			public void onClick(View v) {
	   				// The checked option counts, including the one preselected from the alarm's
	   				// current repeat.
	   				if(alert_everyday_checker.isChecked()){
	   					setDaysOfWeekBeTheSame(true); 
	   					repeatDay = 0;
	   					repeatMonth = 0;
	   					alarm_repeat_summary.setText("每天响铃");
	   				}else if(alert_once_checker.isChecked()){
	   					// Ring once clears all weekdays together with the day and month. A
	   					// preselected weekly, monthly or yearly repeat stays as it is.
	   					setDaysOfWeekBeTheSame(false); 
	   					repeatDay = 0;
	   					repeatMonth = 0;
	   					alarm_repeat_summary.setText("响铃一次");
	   				}
	   				// A weekly, monthly or yearly option closes the dialog itself, so the sure
	   				// button only ever acts on daily or once.
	   				repeatDialog.dismiss();
	   			   }
	   		});
			// Any failure while inflating or binding is printed and swallowed, and the dialog is
			// then never shown.
			repeatDialog.show();
        	}catch(Exception e){
				e.printStackTrace();
			}
          
		}
        
        
        /**
         * 将一周七天统一设为同一状态
         * @param status true每天重复
         */
        public void setDaysOfWeekBeTheSame(boolean status){
        	// Writes indexes 0 to 6 of the shared mNewDaysOfWeek, the same seven slots that the
        	// weekday dialog maps Monday to Sunday.
        	mNewDaysOfWeek.set(0, status);
    		mNewDaysOfWeek.set(1, status);
    		mNewDaysOfWeek.set(2, status);
    		mNewDaysOfWeek.set(3, status);
    		mNewDaysOfWeek.set(4, status);
    		mNewDaysOfWeek.set(5, status);
    		mNewDaysOfWeek.set(6, status);
        }
        
        /**
         * 按月重复
         * 
         */
        public void repeatByMonth(){
        	 MyDateTimePickerDialog.OnDateTimeSetListener dateListener = new MyDateTimePickerDialog.OnDateTimeSetListener() {
     	            public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
     	            	// Only the day is kept, and the month is forced to 0, which marks a
     	            	// monthly repeat in both getAlarm and updatePrefs.
     	            	repeatDay = dayOfMonth;
     	            	repeatMonth = 0;
     	            	alarm_repeat_summary.setText("每月"+dayOfMonth+"号响铃");
     	            }
     	    };
     		// Picker mode 1 is used here, with years 2000 to 2900.
     		new MyDateTimePickerDialog(context, 2000, 2900, dateListener,1,"选择日期",true,0,dialogWidth);
        }
        
        public void repeatByYear(){
       	 MyDateTimePickerDialog.OnDateTimeSetListener dateListener = new MyDateTimePickerDialog.OnDateTimeSetListener() {
    	            public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
    	            	repeatDay = dayOfMonth;
    	            	// The month is stored exactly as the listener delivers it, the same number
    	            	// the summary shows: picking 3 and 15 gives repeatMonth 3, repeatDay 15
    	            	// and the text "每年3月15号响铃".
    	            	repeatMonth = monthOfYear;
    	            	alarm_repeat_summary.setText("每年"+monthOfYear+"月"+dayOfMonth+"号响铃");
    	            }
    	    };
    		// Both year limits are 2012, so the year cannot change, and only month and day are
    		// kept.
    		new MyDateTimePickerDialog(context, 2012, 2012, dateListener,2,"选择日期",false,0,dialogWidth);
       }
        
        /**
         * 获取闹铃方式
         * @return
         */
        public String getRepeatType() {
    		// Returns the outer repeatType, which the option handlers above write.
    		return repeatType;
    	}
        
    	  /**
         * 获取闹铃对话框
         * @return
         */
    	public Dialog getrepeatDialogDialog() {
    		return repeatDialog;
    	}
        
    	 /**
         * 设置闹铃对话框
         */
    	public void setrepeatDialogDialog(Dialog repeatDialog) {
    		this.repeatDialog = repeatDialog;
    	}
        
    	 /**
         * 获取对话框宽度
         * @return
         */
    	public int getDialogWidth() {
    		return dialogWidth;
    	}
    	
        /**
         * 设置对话框宽度
         * @param dialogWidth
         */
    	public void setDialogWidth(int dialogWidth) {
    		this.dialogWidth = dialogWidth;
    	}
    	
    	/**
         * 对话框标题
         * @param text
         */
        public void setTitle(String text) {
        	// title is bound only in show; the constructor calls show, so it is set unless
        	// inflating failed.
        	title.setText(""+text);
        }
        
        public TextView getContent() {
    		// content is never assigned here, so this returns null unless setContent was called.
    		return content;
    	}

    	/**
    	 * 设置内容控件
    	 * @param content
    	 */
    	public void setContent(TextView content) {
    		this.content = content;
    	}
        
    }
	
	 /**
	  *  显示按周重复的对话框里面的内容
	  */
	class AlarmRepeatDialog_Weeks {
		
		int dialogWidth;
		Context context;
		TextView content,title;
		Dialog weekDialog;
		/**
		 * A field initializer, so the current weekdays are read when the dialog is constructed,
		 * before show ticks the checkboxes from them.
		 */
		boolean[] checkedWeeks = mNewDaysOfWeek.getBooleanArray();
		Button dialogsure,dialogcancel;
		RelativeLayout monday,tuesday,wednesday,thursday,friday,saturday,sunday;
		CheckBox monday_checker,tuesday_checker,wednesday_checker,thursday_checker,friday_checker,saturday_checker,sunday_checker;
		private LayoutInflater factory; 
		
        /**
	     * AlarmRepeatDialog_Weeks 弹出按周重复设置的界面
	     * @param context
	     * @param dialogWidth 显示宽度
	     */
        public AlarmRepeatDialog_Weeks(Context context ,int dialogWidth) {
            this.context = context;
            this.dialogWidth = dialogWidth;
            // The constructor shows the dialog at once; creating the object is enough to open it.
            show();
        }
        
        /**
         * 显示内容
         */
        public void show(){
        	try{
	           factory = LayoutInflater.from(context);
	           View loadingView = factory.inflate(R.layout.dialoglayout4repeatalarms_weeks, null);
	           weekDialog = new Dialog(context, R.style.loading_dialog);	            
	           weekDialog.setCancelable(true);
	           weekDialog.setCanceledOnTouchOutside(true);
	           // Sized the same way as the repeat dialog, 90 percent of the passed width.
	           weekDialog.setContentView(loadingView, new LinearLayout.LayoutParams((int) (dialogWidth*0.9), android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	           title = (TextView)loadingView.findViewById(R.id.dialogtitle);
	           monday = (RelativeLayout)loadingView.findViewById(R.id.monday);
	           tuesday = (RelativeLayout)loadingView.findViewById(R.id.tuesday);
	           wednesday = (RelativeLayout)loadingView.findViewById(R.id.wednesday);
	           thursday = (RelativeLayout)loadingView.findViewById(R.id.thursday);
	           friday = (RelativeLayout)loadingView.findViewById(R.id.friday);
	           saturday = (RelativeLayout)loadingView.findViewById(R.id.saturday);
	           sunday = (RelativeLayout)loadingView.findViewById(R.id.sunday);
	           monday_checker = (CheckBox)loadingView.findViewById(R.id.monday_checker);
	           tuesday_checker = (CheckBox)loadingView.findViewById(R.id.tuesday_checker);
	           wednesday_checker = (CheckBox)loadingView.findViewById(R.id.wednesday_checker);
	           thursday_checker = (CheckBox)loadingView.findViewById(R.id.thursday_checker);
	           friday_checker = (CheckBox)loadingView.findViewById(R.id.friday_checker);
	           saturday_checker = (CheckBox)loadingView.findViewById(R.id.saturday_checker);
	           sunday_checker = (CheckBox)loadingView.findViewById(R.id.sunday_checker);
	           dialogsure = (Button)loadingView.findViewById(R.id.dialogsure);
	           dialogcancel = (Button)loadingView.findViewById(R.id.dialogcancel);
	           // Array positions 0 to 6 map to Monday through Sunday, matching the order in which
	           // the sure button writes them back.
	           monday_checker.setChecked(checkedWeeks[0]);
	           tuesday_checker.setChecked(checkedWeeks[1]);
	           wednesday_checker.setChecked(checkedWeeks[2]);
	           thursday_checker.setChecked(checkedWeeks[3]);
	           friday_checker.setChecked(checkedWeeks[4]);
	           saturday_checker.setChecked(checkedWeeks[5]);
	           sunday_checker.setChecked(checkedWeeks[6]);
	           
	           // Each day row flips its checkbox and the matching array slot together, so the two
	           // never disagree.
	           monday.setOnClickListener(new View.OnClickListener() {		
	   			@Override
	   			public void onClick(View v) {
	   				if(monday_checker.isChecked()){
	   					monday_checker.setChecked(false); 
		   				checkedWeeks[0] = false;
	   				}else{
	   					monday_checker.setChecked(true);	
	   					checkedWeeks[0] = true;
	   				}
	   			   }
	   		   });
	           tuesday.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				if(tuesday_checker.isChecked()){
		   					tuesday_checker.setChecked(false); 
			   				checkedWeeks[1] = false;
		   				}else{
		   					tuesday_checker.setChecked(true);	
		   					checkedWeeks[1] = true;
		   				}
		   			   }
		   		   });
	           wednesday.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				if(wednesday_checker.isChecked()){
		   					wednesday_checker.setChecked(false); 
			   				checkedWeeks[2] = false;
		   				}else{
		   					wednesday_checker.setChecked(true);	
		   					checkedWeeks[2] = true;
		   				}
		   			   }
		   		   });
	           thursday.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				if(thursday_checker.isChecked()){
		   					thursday_checker.setChecked(false); 
			   				checkedWeeks[3] = false;
		   				}else{
		   					thursday_checker.setChecked(true);	
		   					checkedWeeks[3] = true;
		   				}
		   			   }
		   		   });
	           friday.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				if(friday_checker.isChecked()){
		   					friday_checker.setChecked(false); 
			   				checkedWeeks[4] = false;
		   				}else{
		   					friday_checker.setChecked(true);	
		   					checkedWeeks[4] = true;
		   				}
		   			   }
		   		   });
	           saturday.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				if(saturday_checker.isChecked()){
		   					saturday_checker.setChecked(false); 
			   				checkedWeeks[5] = false;
		   				}else{
		   					saturday_checker.setChecked(true);	
		   					checkedWeeks[5] = true;
		   				}
		   			   }
		   		   });
	           sunday.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				if(sunday_checker.isChecked()){
		   					sunday_checker.setChecked(false); 
			   				checkedWeeks[6] = false;
		   				}else{
		   					sunday_checker.setChecked(true);	
		   					checkedWeeks[6] = true;
		   				}
		   			   }
		   		   });
	          
	           dialogsure.setOnClickListener(new View.OnClickListener() {		
	   			@Override
	   			public void onClick(View v) {
	   				weekDialog.dismiss();
	   				// Copies every slot back into mNewDaysOfWeek by index; with Monday and Friday
	   				// ticked, only indexes 0 and 4 end up set.
	   				for (int i = 0; i < checkedWeeks.length; i++) {
						mNewDaysOfWeek.set(i, checkedWeeks[i]);
					}
	        		// The summary is rebuilt from the days' own toString, the same way updatePrefs
	        		// builds it for weekday alarms.
	        		alarm_repeat_summary.setText(""+mNewDaysOfWeek.toString(context, true));
	   			   }
	   		   });
	           
	           // Cancel only closes the dialog and writes nothing back through set.
	           dialogcancel.setOnClickListener(new View.OnClickListener() {		
		   			@Override
		   			public void onClick(View v) {
		   				weekDialog.dismiss();
		   			   }
		   		   });
	           
			   weekDialog.show();
        	}catch(Exception e){
				e.printStackTrace();
			}
          
		}
        
    	 /**
         * 获取对话框宽度
         * @return
         */
    	public int getDialogWidth() {
    		return dialogWidth;
    	}
    	
        /**
         * 设置对话框宽度
         * @param dialogWidth
         */
    	public void setDialogWidth(int dialogWidth) {
    		this.dialogWidth = dialogWidth;
    	}
    	
    	/**
         * 对话框标题
         * @param text
         */
        public void setTitle(String text) {
        	title.setText(""+text);
        }
        
        public TextView getContent() {
    		return content;
    	}

    	/**
    	 * 设置内容控件
    	 * @param content
    	 */
    	public void setContent(TextView content) {
    		this.content = content;
    	}
        
    }
	
	/**
	 * Format a number of milliseconds into a relative time.
	 * 格式化毫秒为开始时间
	 * @param context  
	 * @param milli  毫秒数
	 * @return 相对时间
	 * 可出现如下结果：
	 * 天-小时-分钟 天-小时-无分钟 天-无小时-分钟 天-无小时-无分钟 无天-小时-分钟 无天-小时-无分钟 无天-无小时-分钟
	 */
    static String formatToast(Context context, long milli) {
        long[] fields = new long[4];
        long delta = milli - System.currentTimeMillis();
        // Integer division truncates, so 26 hours 5 minutes 59 seconds ahead (94,019,000 ms) gives
        // 26 whole hours.
        fields[0] = delta / (1000 * 60 * 60); //小时数
        // For the same 94,019,000 ms: 94,019,000 / 60,000 = 1,566 minutes, and 1,566 % 60 = 6
        // after truncation.
        fields[1] = delta / (1000 * 60) % 60; //分钟数
        fields[2] = fields[0] / 24; //天数
        // Days are taken from the total hours before they are reduced, so 26 hours becomes 1 day
        // and 2 hours.
        fields[0] = fields[0] % 24; //小时数
        
        // Zero gives an empty string; one uses the singular resource, and larger values fill the
        // count into the plural resource. Minutes and hours below follow the same rule.
        String days = fields[2] == 0 ? "" :
            fields[2] == 1 ? context.getString(R.string.day) :
                context.getString(R.string.days, Long.toString(fields[2]));
        
        String minutes = fields[1] == 0 ? "" :
            fields[1] == 1 ? context.getString(R.string.minute) :
                context.getString(R.string.minutes, Long.toString(fields[1]));
        
        String hours = fields[0] == 0 ? "" :
            fields[0] == 1 ? context.getString(R.string.hour) :
                context.getString(R.string.hours, Long.toString(fields[0]));
        
        // A time in the past gives negative fields, so all three flags are false and index 0 is
        // chosen.
        boolean dispDays = fields[2] > 0;
        boolean dispHour = fields[0] > 0;
        boolean dispMinute = fields[1] > 0;
        			
        // Packs the flags into bits: days is bit 0, hours bit 1, minutes bit 2. So 1 day, 2 hours
        // and 6 minutes gives 1|2|4 = 7, while 3 hours alone gives 2.
        int index =  (dispDays ? 1 : 0) |
              ((dispHour ? 1 : 0) << 1) |
              ((dispMinute ? 1 : 0) << 2);

        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
        // The array R.array.alarm_set needs 8 entries, one per index 0 to 7; each entry receives
        // days, hours and minutes as arguments in that order.
        return String.format(formats[index], days, hours, minutes);
    }

}
