/*
 * Shows the stored alarms in a pull-to-refresh list, with each row's creator name and face
 * picture, and lets the user add, search, toggle, edit, delete or inspect alarms. onCreate wires
 * the search box and add button, reads the user's own face path and login name, loads the face,
 * then builds the list. updateLayout picks the cursor: the full alarm cursor for "normal",
 * otherwise a search by message text and then by creator login name. Taps and the long-press menu
 * change an alarm's enabled state through Alarms, mirror it into Alertpreferences, and post
 * message 1 so the handler rechecks today's alarm count. The static face drawables and the cursor
 * fields are shared between these paths.
 */
package com.elbefen.hhgnews.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.BitmapDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.MsgNotification;
import com.elbefen.hhgnews.lib.AskDialog;
import com.elbefen.hhgnews.lib.AsyncImageLoader;
import com.elbefen.hhgnews.lib.PullToRefreshBase;
import com.elbefen.hhgnews.lib.PullToRefreshListView;
import com.elbefen.hhgnews.modify.DetailInfPage;
import com.elbefen.hhgnews.modify.DetailInf_S_Page;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Registered as the list's item-click listener in updateLayout, so onItemClick below receives row
 * taps.
 */
public class DeskClockMainActivity extends Activity implements AdapterView.OnItemClickListener {
    final static String PREFERENCES = "AlarmClock";

    final static boolean DEBUG = false;
    Context context;
    /**
     * Own login name, filled by quarySQL and shown on rows whose creator is the current user. It
     * is static, so it outlives this activity.
     */
    public static String creatorName="";
    /**
     * Backs the unfiltered list; it is closed in onDestroy.
     */
    private Cursor mCursor;
    private LayoutInflater mFactory;
    private SharedPreferences.Editor editor;
    private InteractionAlarms interaction;// 访问后台接口对象（获取数据）
    private String faceUrl = "";
    private PullToRefreshListView mPullRefreshListView;
    private Alarm alarm;
    private List<Alarm> alarmList;
    /**
     * Cache file of the user's own face. bindView calls getFace(faceUrl,0) only while this is
     * null, and onCreate's getFace sets it first.
     */
    File facefile = null;
    /**
     * Cache file of the last foreign face loaded. bindView compares against it to decide whether
     * otherBD still matches the row's creator.
     */
    File otherFacefile = null;
    /**
     * Static drawables hold the own face and the most recent foreign face, so every bound row
     * reads the same two images.
     */
    static BitmapDrawable bd = null;
    static BitmapDrawable otherBD = null;
	/**
	 * Long-press menu labels. The click handler uses the index, not the text, and option 0
	 * rewrites its own label for the next time the menu is built.
	 */
	private String[] mItems ={"停用闹钟","修改闹钟","删除闹钟","人员信息","返回"};

	private ImageView addAlarm,mTopImageView;
	private EditText scheduleSearch;
	private Button clear_search;

	/**
	 * Width passed to AskDialog. It starts at 480 and onCreate replaces it with the display width.
	 */
	int dialogWidth= 480;
	private ListView mAlarmsList;

    private ProgressDialog proDialog = null;
    private Cursor searchCursor = null;
    private AlarmTimeAdapter adapter = null;

	/**
	 * Message 1 recounts today's alarms after any change and clears the status-bar notification
	 * when none are left. Messages 2 and 3 show and dismiss a progress dialog.
	 */
	private Handler handler = new Handler()
	{
		// 重写处理消息的方法
		@Override
		public void handleMessage(Message msg)
		{
			// 判断消息
			switch(msg.what)
			{
				case 1:
					int countForAlarm = Alarms.getAlarmofToday(context);
					if (countForAlarm == 0)
					{
						ApplicationApp.Loge(ApplicationApp.TAG, "Alarm set FirstPage scheduelayout count=0");
						ApplicationApp.alarmCount4StatusBar = countForAlarm;
						// Only the zero case is handled here: the stored count is reset to 0
						// before the notification call, so a non-zero count leaves the status bar
						// unchanged.
						MsgNotification.AddNotification("", "");
					}
					break;
				case 2:
					proDialog = ProgressDialog.show(DeskClockMainActivity.this, "", "恢复中...", true, true);
					break;
				case 3:
					// Safe to reach without message 2, because handleSearch already assigned a
					// ProgressDialog to proDialog.
					proDialog.dismiss();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.alarm_clock);
		ApplicationApp.lastpage = "DeskClockMainActivity";
		mFactory = LayoutInflater.from(this);
		mCursor = Alarms.getAlarmsCursor(getContentResolver());
		WindowManager windowManager = getWindowManager();
	    Display display = windowManager.getDefaultDisplay();
	    // Screen width in pixels, later used to size the confirm dialogs.
	    dialogWidth = display.getWidth();

	    // handleSearch must run before updateLayout because it finds the search box whose text
	    // updateLayout's callbacks read.
	    handleSearch();
	    // quarySQL fills faceUrl and creatorName; getFace and the adapter's rows depend on both,
	    // so it runs first.
	    quarySQL();
		getFace(faceUrl);   //取头像
		updateLayout("normal");
	}

	private void quarySQL() {
		try {
			// Compares both the username and phone columns to mamsname and takes only the first
			// matching row; with no match, faceUrl stays empty and creatorName keeps its old
			// value.
			String sql = "select id,faceurl,loginname from MsgUserInf where username='" + ApplicationApp.mamsname + "' and phone='" + ApplicationApp.mamsname +"'";
			Cursor c = ApplicationApp.mamsDB.querySQL(sql);
			if (c.moveToFirst()) {
				faceUrl = c.getString(c.getColumnIndex("faceurl"));
				creatorName = c.getString(c.getColumnIndex("loginname"));
			}
			c.close();
		} catch (Exception e) {
			// Any database error only shows a toast, leaving the face path and name unchanged.
			ApplicationApp.toastShow("数据错误!");
		}
	}
	/**
	 * Works from the faceUrl field. The local cache file is savePath + faceUrl + "1". If it is
	 * missing and the network is usable, the selfFace address is downloaded asynchronously;
	 * otherwise the cache is decoded into bd. The second block checks the same file again and
	 * decodes it when present.
	 */
	private void getFace(String url) {
		facefile = new File(ApplicationApp.savePath+faceUrl + "1");
		if (!facefile.exists()) {
			if (MamsServer.netUsable) {
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
				asyncImageLoader.loadDrawable("http://" + ApplicationApp.ipAdd + ApplicationApp.selfFace,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								if (imageDrawable != null) {
									bd = (BitmapDrawable) imageDrawable;
									// Replacing "/" with "@" and splitting gives the path
									// segments. The loop keeps those between the first and the
									// last, so "/upload/face/a.jpg" yields the directory
									// "/upload/face" to create before the JPEG is written.
									String[] pathItem= ApplicationApp.selfFace.replace("/", "@").split("@");
									String pathtemp = "";
									for (int i=1;i<pathItem.length-1;i++){
										pathtemp=pathtemp+"/"+pathItem[i];
									}
									File facedir = new File(ApplicationApp.savePath +pathtemp);
									facedir.mkdirs();
									try {
										// The download lands in bd only when the callback fires. A
										// row already bound keeps the default face until it is
										// bound again.
										BitmapDispose.saveBitmap_JPEG(ApplicationApp.savePath + ApplicationApp.selfFace + "1",
												BitmapDispose.drawableToBitmap(imageDrawable), 100);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});

			}
		} else {
			ApplicationApp.Loge("schedule","找到头像");
			try {
				FileInputStream fips = new FileInputStream(facefile);
				Bitmap bitmap = BitmapFactory.decodeStream(fips);
				bd = new BitmapDrawable(bitmap);
				fips.close();
			} catch (FileNotFoundException e1) {
				ApplicationApp.Loge("schedule","头像没有发现");
				e1.printStackTrace();
			}catch (Exception e1){
				ApplicationApp.Loge("schedule","bitmap exception");
			}
		}
		// Runs after the branch above, so a cache file that exists is decoded a second time here.
		if (faceUrl == null) {
			ApplicationApp.Logi("schedule","faceUrl is empty");
		} else {
			facefile = new File(ApplicationApp.savePath + faceUrl + "1");
			if (facefile.exists()) {
				ApplicationApp.Loge("schedule","找到头像");
				try{
					FileInputStream fips = new FileInputStream(facefile);
					Bitmap bitmap = BitmapFactory.decodeStream(fips);
					bd = new BitmapDrawable(bitmap);
					fips.close();
				} catch (FileNotFoundException e1) {
					ApplicationApp.Loge("schedule","头像没有发现");
					e1.printStackTrace();
				}catch (Exception e1){
					ApplicationApp.Loge("schedule","bitmap exception");
				}
			} else {
				ApplicationApp.Loge("schedule","头像不存在");
			}
		}

	}

	/**
	 * Same lookup for any face path. Type 0 routes a download into bd and any other type into
	 * otherBD. A cached file is decoded into otherBD for either type.
	 */
	private void getFace(String url,final int type) {
		otherFacefile = new File(ApplicationApp.savePath +url + "1");
		if (!otherFacefile.exists()) {
			if (MamsServer.netUsable) {

				AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
				asyncImageLoader.loadDrawable("http://" + ApplicationApp.ipAdd + url,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								if (imageDrawable != null) {
									if(type == 0) {
										bd = (BitmapDrawable) imageDrawable;
									}else {
										otherBD =(BitmapDrawable) imageDrawable;
									}
									// Directory derivation as in the other getFace, applied to
									// url, before the JPEG is saved at savePath + url + "1".
									String[] pathItem= url.replace("/", "@").split("@");
									String pathtemp = "";
									for (int i=1;i<pathItem.length-1;i++){
										pathtemp=pathtemp+"/"+pathItem[i];
									}
									File facedir = new File(ApplicationApp.savePath+pathtemp);
									facedir.mkdirs();
									try {
										BitmapDispose.saveBitmap_JPEG(ApplicationApp.savePath + url+"1",
												BitmapDispose.drawableToBitmap(imageDrawable), 100);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});

			}
		} else {
			ApplicationApp.Loge("schedule","找到头像");
			try {
				FileInputStream fips = new FileInputStream(otherFacefile);
				Bitmap bitmap = BitmapFactory.decodeStream(fips);
				otherBD = new BitmapDrawable(bitmap);
				fips.close();
			} catch (FileNotFoundException e1) {
				ApplicationApp.Loge("schedule","头像没有发现");
				e1.printStackTrace();
			}catch (Exception e1){
				ApplicationApp.Loge("schedule","bitmap exception");
			}
		}
		if (url == null) {
			ApplicationApp.Logi("schedule","faceUrl is empty");
		} else {
			otherFacefile = new File(ApplicationApp.savePath + url + "1");
			if (otherFacefile.exists()) {
				ApplicationApp.Loge("schedule","找到头像");
				try{
					FileInputStream fips = new FileInputStream(otherFacefile);
					Bitmap bitmap = BitmapFactory.decodeStream(fips);
					otherBD = new BitmapDrawable(bitmap);
					fips.close();
				} catch (FileNotFoundException e1) {
					ApplicationApp.Loge("schedule","头像没有发现");
					e1.printStackTrace();
				}catch (Exception e1){
					ApplicationApp.Loge("schedule","bitmap exception");
				}
			} else {
				ApplicationApp.Loge("schedule","头像不存在");
			}
		}

	}
	/**
	 * Sets up the add button, the search box with its watcher, and the clear button, which starts
	 * hidden until text is typed.
	 */
	private void handleSearch() {
		addAlarm = (ImageView) findViewById(R.id.add_alarm);
        proDialog = new ProgressDialog(this);

        addAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewAlarm();
            }
        });
        addAlarm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Mirrors focus into the selected state, so the button's selected drawable shows
                // while it has focus.
                v.setSelected(hasFocus);
            }
        });
        scheduleSearch = (EditText) findViewById(R.id.schedule_search);
        scheduleSearch.setFocusable(true);
        scheduleSearch.requestFocus();
        scheduleSearch.setFocusableInTouchMode(true);
        scheduleSearch.addTextChangedListener(watcher);

        clear_search = (Button) findViewById(R.id.schedule_search_delete);
        clear_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text already fires the watcher, which rebuilds the full list; the
                // explicit call repeats that rebuild.
                scheduleSearch.setText("");
                updateLayout("normal");
            }
        });
        clear_search.setVisibility(View.GONE);
	}

	/**
	 * The string "normal" selects the full alarm cursor, so a search for exactly that word also
	 * shows everything. Any other text is matched against alarm messages, and if none match,
	 * against creator login names. If both searches find nothing, the adapter stays null and the
	 * list is empty. Views and listeners are looked up and set again on every call.
	 */
	private void updateLayout(String condition) {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.alarms_list);
		mAlarmsList = mPullRefreshListView.getRefreshableView();
		mTopImageView = (ImageView) findViewById(R.id.alarm_backtotop);
		mPullRefreshListView.setBackToTopView(mTopImageView);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull gesture starts a background download of the user's alarms; GetDataTask
				// ends the refresh animation when it finishes.
				new GetDataTask().execute();
			}
		});
		adapter = null;
        if (condition.equals("normal")){
            adapter = new AlarmTimeAdapter(this, mCursor);
        }else{
            // 转义单引号，防止拼接进SQL
            String escaped = condition.replace("'", "''");
            String sql = "select * from alarms where message like '%"+escaped+"%' order by hour,minutes asc ;";
            String sql2 = "select id from MsgUserInf where loginname like '%" + escaped + "%';";
            if (searchCursor != null) {
                // The previous search cursor is closed before a new one is opened, so only one
                // stays open.
                searchCursor.close();
            }
            searchCursor = ApplicationApp.mamsDB.querySQL(sql);
            if (searchCursor.moveToFirst()) {
                adapter = new AlarmTimeAdapter(this, searchCursor);
            } else {
                searchCursor.close();
                searchCursor = ApplicationApp.mamsDB.querySQL(sql2);

                if (searchCursor.moveToFirst()) {
                    StringBuffer sb = new StringBuffer();
                    // Collects matching user ids as "3,7," and the substring below drops the
                    // trailing comma, giving "3,7" for the IN clause.
                    do {
                        sb.append(searchCursor.getInt(searchCursor.getColumnIndex("id")) + ",");
                    } while (searchCursor.moveToNext());
                    String ids = sb.substring(0, sb.length() - 1);
                    String sql3 = "select * from alarms where creator in ("+ids+") order by hour,minutes asc;";
                    searchCursor.close();
                    searchCursor = ApplicationApp.mamsDB.querySQL(sql3);

                    adapter = new AlarmTimeAdapter(this, searchCursor);
                }
            }
        }
		mAlarmsList.setAdapter(adapter);
		mAlarmsList.setVerticalScrollBarEnabled(true);
		mAlarmsList.setOnItemClickListener(this);
		// The activity itself is registered as the context-menu listener for the rows.
		mAlarmsList.setOnCreateContextMenuListener(this);
		mAlarmsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Builds a dialog listing mItems. Each entry keeps its index in its hint, and the
				// click handler reads the index back to choose the action.
				final int position = arg2;
				View listView = LayoutInflater.from(context).inflate(R.layout.choose_list, null);
				final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
				loadingDialog.setCancelable(true);
				loadingDialog.setCanceledOnTouchOutside(true);
				// The dialog width is 90% of the stored dialogWidth preference; with the default
				// 480 that is 432 pixels.
				loadingDialog.setContentView(listView, new LinearLayout.LayoutParams((int)(ApplicationApp.preferences.getInt("dialogWidth", 480)*0.9),LinearLayout.LayoutParams.MATCH_PARENT));
				LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);
				//标题部分
				TextView choose1 = new TextView(context);
				choose1.setPadding((int) DataDispose.dip2px(context, 20),(int) DataDispose.dip2px(context, 12), (int) DataDispose.dip2px(context, 20), (int) DataDispose.dip2px(context, 12));
				choose1.setTextColor(Color.parseColor("#007aff"));
				choose1.setBackgroundResource(R.drawable.dialog_btn3);
				choose1.setGravity(Gravity.LEFT);
				choose1.setTextSize(19f);
				choose1.setText("闹铃设置");
				listLayout.addView(choose1);
				//横线
				ImageView line = new ImageView(context);
				line.setBackgroundColor(Color.parseColor("#b2b2b2"));
				ViewPager.LayoutParams para = new ViewPager.LayoutParams();
				para.height = 2;
				line.setLayoutParams(para);
				listLayout.addView(line);

				// The first and last entries get the same background and the middle ones another.
				// A separator line follows every entry except the last.
				for (int i=0;i<mItems.length;i++){
					TextView choose =  new TextView(context);
					choose.setPadding((int)DataDispose.dip2px(context, 20),(int)DataDispose.dip2px(context, 12),(int)DataDispose.dip2px(context, 20),(int)DataDispose.dip2px(context, 12));
					choose.setTextColor(Color.parseColor("#454648"));
					if (i==0){
						choose.setBackgroundResource(R.drawable.dialog_btn);
					}else if (i == mItems.length-1){
						choose.setBackgroundResource(R.drawable.dialog_btn);
					}else{
						choose.setBackgroundResource(R.drawable.dialog_btn2);
					}
					choose.setGravity(Gravity.CENTER);
					choose.setTextSize(17f);
					choose.setText(mItems[i]);
					choose.setHint(i+"");
					choose.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							int chooseId = Integer.valueOf(choose.getHint()+"");
							loadingDialog.dismiss();
							if(chooseId==0){
								// CursorAdapter.getItem returns the adapter's cursor moved to this
								// row, so Alarm reads the pressed row's columns.
								checkCreator_cu = (Cursor) ((ListView)mPullRefreshListView.getRefreshableView()).getAdapter().getItem(position);
								final Alarm alarm = new Alarm(checkCreator_cu);
								String message;
								if (alarm.enabled){
									// Because mItems is a field, this relabelling shows the next
									// time the menu is built, not in the current dialog.
									mItems[0] = "开启闹铃";
									message = "确认要关闭本次闹铃吗?";
								}else{
									mItems[0] = "关闭闹铃";
									message = "确认要开启本次闹铃吗?";
								}
								AskDialog ask = new AskDialog(context,dialogWidth,message,true);
								ask.getCancel().setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										ask.getAskDialogDialog().dismiss();
									}
								});
								ask.getSure().setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										ask.getAskDialogDialog().dismiss();
										// The toggle uses the Alarm built before the dialog
										// opened, so its enabled flag is the state the message was
										// chosen from.
										checkCreator_cu = (Cursor) ((ListView)mPullRefreshListView.getRefreshableView()).getAdapter().getItem(position);
										boolean isIn = Alarms.isInPeriod(alarm);
										if (isIn) {
											// Repeating alarms, whether by weekday, day of month
											// or month, can be toggled whenever Alarms.isInPeriod
											// returns true; one-shot alarms get the time check
											// below.
											if (alarm.daysOfWeek.isRepeatSet() || (alarm.repeatDay != 0) || (alarm.repeatMonth != 0)) {
												Alarms.enableAlarm(context, alarm.id, !alarm.enabled);

												try {
													editor = ApplicationApp.Alertpreferences.edit();
													if (!alarm.enabled) {
														// Stores the new state under "enable" + oid: 1 when
														// the alarm was off and is being switched on, 0
														// otherwise.
														editor.putInt("enable" + alarm.oid, 1);
													} else {
														editor.putInt("enable" + alarm.oid, 0);
													}
													editor.commit();
												} catch (Exception e) {
													e.printStackTrace();
												}

												// Posts message 1 with no delay so today's alarm
												// count is rechecked after the change.
												handler.sendEmptyMessageDelayed(1, 0);
											}
											else {
												Alarms.cal = Calendar.getInstance();
												int nowHour = Alarms.cal.get(Calendar.HOUR_OF_DAY);
												int nowMinute = Alarms.cal.get(Calendar.MINUTE);
												// A one-shot alarm at or before the current minute
												// counts as past and is not turned on. At 14:30, an
												// alarm set for 14:30 is refused and one for 14:31 is
												// accepted. Turning one off is always allowed.
												if (!alarm.enabled && (alarm.hour < nowHour || ((alarm.hour == nowHour) && (alarm.minutes <= nowMinute)))) {
													ApplicationApp.toastShow("闹钟已过时！");
												} else {
													Alarms.enableAlarm(context, alarm.id, !alarm.enabled);
													try {
														editor = ApplicationApp.Alertpreferences.edit();
														if (!alarm.enabled) {
															editor.putInt("enable" + alarm.oid, 1);
														} else {
															editor.putInt("enable" + alarm.oid, 0);
														}
														editor.commit();
													} catch (Exception e) {
														e.printStackTrace();
													}
													handler.sendEmptyMessageDelayed(1, 0);
												}
											}
										} else {
											ApplicationApp.toastShow("未在有效期！");
										}
										// With an active search the list is rebuilt from the same
										// text so the changed row is redrawn. With an empty search
										// box no rebuild happens here.
										if(scheduleSearch.getText().length()>0){
											updateLayout(scheduleSearch.getText().toString()+"");
										}
									}
								});
							}else if(chooseId==1){
								Intent intent = new Intent(DeskClockMainActivity.this, SetAlarm.class);
								Bundle b = new Bundle();
								b.putString("action", " ");
								b.putString("groupid", " ");
								b.putString("needback", "");
								// The row id from the adapter identifies the alarm to edit, and
								// its oid is looked up from the alarms table and passed along when
								// found.
								intent.putExtra("alarm_id", (int) arg3);
								intent.putExtras(b);
								Cursor c = ApplicationApp.mamsDB.querySQL("select oid from alarms where _id='" + String.valueOf((int) arg3) + "'");
								if (c.moveToFirst()){
									int oid = c.getInt(c.getColumnIndex("oid"));
									intent.putExtra("alarmOid", oid);
								}
								c.close();
								startActivity(intent);
							}else if(chooseId==2){
								Log.i("test", position+"");
								// Deletes by the same row id; the search results are rebuilt only
								// when a search is active.
								Alarms.deleteServerAlarm(DeskClockMainActivity.this,  (int) arg3);
								if(scheduleSearch.getText().length()>0){
									updateLayout(scheduleSearch.getText().toString()+"");
								}
							}else if(chooseId==3){
								Log.i("test", position+"");
								checkCreator_cu = (Cursor) ((ListView)mPullRefreshListView.getRefreshableView()).getAdapter().getItem(position);
								Alarm alarm = new Alarm(checkCreator_cu);
								Intent intent = new Intent();
								// The user's own alarms open the own-details page; other creators'
								// pages get the creator id in the "id" extra.
								if(alarm.creator==ApplicationApp.selfId){
				    				intent.setClass(DeskClockMainActivity.this, DetailInf_S_Page.class);
				    				startActivity(intent);
								}
								else{
				    				intent.setClass(DeskClockMainActivity.this, DetailInfPage.class);
				    				Bundle bundle = new Bundle();
				    				bundle.putLong("id", alarm.creator);
				    				intent.putExtras(bundle);
				    				startActivity(intent);
								}
							}
						}
					});
					listLayout.addView(choose);
					if (i<mItems.length-1){
						ImageView line1 = new ImageView(context);
						line1.setBackgroundColor(Color.parseColor("#b2b2b2"));
						ViewPager.LayoutParams para1 = new ViewPager.LayoutParams();
						para1.height = 1;
						line1.setLayoutParams(para1);
						listLayout.addView(line1);
					}
				}
				loadingDialog.show();
				// Returns false, so the long press is not reported as consumed.
				return false;
			}
		});
	}

	/**
	 * 添加新闹钟
	 */
	private void addNewAlarm() {
        // Opens SetAlarm without an alarm_id extra and with needback "no", unlike the edit path,
        // which passes the row id and needback "".
        Intent intent = new Intent(DeskClockMainActivity.this,
                SetAlarm.class);
        Bundle b = new Bundle();
        b.putString("action", " ");
        b.putString("groupid", " ");
        b.putString("msgUserInf", "");
		b.putString("needback", "no");
		intent.putExtras(b);
        startActivity(intent);
    }

	/**
	 * Sets the row indicator image and the stored enabled state to the same value.
	 */
	private void updateIndicatorAndAlarm(boolean enabled, ImageView bar, Alarm alarm) {
		ApplicationApp.Logi("schedule", "enable?" + enabled);
		bar.setImageResource(enabled ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
		Alarms.enableAlarm(this, alarm.id, enabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		switch (item.getItemId()) {
		case R.id.menu_item_add_alarm:
			addNewAlarm();
			break;

		case R.id.menu_item_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			// The menu's add entry goes through the same addNewAlarm as the on-screen button.
			break;

		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.alarm_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Time of the last accepted row tap, used to ignore repeated taps within a second.
	 */
	private long clickTime = 0;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Math.abs also accepts a tap after the clock moves backwards. Taps at 0 ms and 600 ms
		// open one dialog; a third at 1200 ms opens another. The initial 0 lets the first tap
		// through.
		if(Math.abs(System.currentTimeMillis() - clickTime) > 1000){
			clickTime = System.currentTimeMillis();
			// The alarm is reloaded by row id so the dialog message matches its stored state.
			alarm = Alarms.getAlarm(context.getContentResolver(), (int) id);
			String message;
			if (alarm.enabled){
				message = "确认要关闭本次闹铃吗?";
			}else{
				message = "确认要开启本次闹铃吗?";
			}
			final long nowid = id;
			final View nowV = v;
			AskDialog ask = new AskDialog(context,dialogWidth,message,true);
			ask.getCancel().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ask.getAskDialogDialog().dismiss();
				}
			});
			ask.getSure().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ask.getAskDialogDialog().dismiss();
					CheckBox clockOnOff = (CheckBox) nowV.findViewById(R.id.clock_onoff);
					ImageView barOnOff = (ImageView) nowV.findViewById(R.id.bar_onoff1);
					// The new state is derived from the row's checkbox, which bindView checked
					// only for enabled alarms inside their period, not from alarm.enabled.
					boolean checked = clockOnOff.isChecked();
					boolean isIn = Alarms.isInPeriod(alarm);
					if (checked){
						checked = false;
						clockOnOff.setChecked(checked);
					}else{
						if (isIn) {
							if (alarm.daysOfWeek.isRepeatSet() || (alarm.repeatDay != 0) || (alarm.repeatMonth != 0)) {
								checked = true;
								clockOnOff.setChecked(checked);
							} else {
								Alarms.cal = Calendar.getInstance();
								int nowHour = Alarms.cal.get(Calendar.HOUR_OF_DAY);
								int nowMinute = Alarms.cal.get(Calendar.MINUTE);
								// A one-shot alarm at or before the current minute cannot be
								// switched on. The early return skips every write below.
								if ((alarm.hour < nowHour) || ((alarm.hour == nowHour) && (alarm.minutes <= nowMinute))) {
									ApplicationApp.toastShow("闹钟已过时！");
									return;
								} else {
									checked = true;
									clockOnOff.setChecked(checked);
								}
							}
						}else{
							// Outside its period the checkbox stays off and the code below still
							// stores the alarm as disabled with preference value 0.
							ApplicationApp.toastShow("未在有效期！");
						}
					}
					barOnOff.setImageResource(checked?R.drawable.ic_indicator_on:R.drawable.ic_indicator_off);
					clockOnOff.setChecked(checked);
					// Applies the decided state to the alarm and mirrors it as 1 or 0 under
					// "enable" + oid in Alertpreferences.
					Alarms.enableAlarm(context, (int) nowid, checked);
					try {
						editor = ApplicationApp.Alertpreferences.edit();
						if (checked) {
							editor.putInt("enable" + alarm.oid, 1);
						} else {
							editor.putInt("enable" + alarm.oid, 0);
						}
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessageDelayed(1, 0);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; returning false reports no key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			ToastMaster.cancelToast();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// checkCreator_cu is the cursor an adapter returned from getItem, so closing it closes
			// mCursor or searchCursor itself; the try block absorbs errors from these closes.
			mCursor.close();
			if (checkCreator_cu != null) {
				checkCreator_cu.close();
			}
            if (searchCursor != null) {
                searchCursor.close();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each edit of the search box rebuilds the list: empty text hides the clear button and shows
	 * all alarms, any other text shows the button and searches for it.
	 */
	private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                if (s.toString().length() < 1) {
                    clear_search.setVisibility(View.GONE);
                    updateLayout("normal");
                } else {
                    clear_search.setVisibility(View.VISIBLE);
                    updateLayout(s.toString());
                }
                // Focus is requested again after the list is rebuilt so typing continues in the
                // search box. Exceptions from the rebuild are ignored.
                scheduleSearch.setFocusable(true);
                scheduleSearch.requestFocus();
                scheduleSearch.setFocusableInTouchMode(true);
            } catch (Exception e) {
            }
        }


    };

	/**
	 * Shows the alarms of the list.
	 */
	private class AlarmTimeAdapter extends CursorAdapter {
		public AlarmTimeAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates one row. setLive(false) is called on its clock before bindView sets it to
			// the alarm's hour and minute with updateTime.
			View ret = mFactory.inflate(R.layout.alarm_time, parent, false);
			DigitalClock digitalClock = (DigitalClock) ret
					.findViewById(R.id.digitalClock);
			digitalClock.setLive(false);
			return ret;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Builds an Alarm from the current cursor row and fills the switch, indicator, creator
			// name, face, time, repeat text and label.
			final Alarm alarm = new Alarm(cursor);
			boolean isInPeriod = Alarms.isInPeriod(alarm);

			View indicator = view.findViewById(R.id.indicator);
			ImageView barOnOff = (ImageView) indicator.findViewById(R.id.bar_onoff1);
			CheckBox clockOnOff = (CheckBox) indicator.findViewById(R.id.clock_onoff);
			// The switch and indicator show "on" only when the alarm is enabled and
			// Alarms.isInPeriod returns true.
			clockOnOff.setChecked(alarm.enabled && isInPeriod);
			barOnOff.setImageResource(alarm.enabled && isInPeriod?R.drawable.ic_indicator_on:R.drawable.ic_indicator_off);
			String otherface = "";
			String otherCreator = "";
			TextView creator = (TextView) indicator.findViewById(R.id.creatorName1);
			// Own alarms use creatorName and bd. Until a face drawable exists, the switch shows
			// the default contact_face background.
			if(alarm.creator==ApplicationApp.selfId){
				creator.setText(creatorName+"");
				if(facefile==null){
					getFace(faceUrl,0);
				}
				if(bd == null)
				{
					clockOnOff.setBackgroundResource(R.drawable.contact_face);
				}
				else
				{
					clockOnOff.setBackgroundDrawable(bd);
				}
			}
			else{
				try{
					// Other creators are looked up by id for their face path and login name; with
					// no match both stay empty.
					String sql="select faceurl,loginname from MsgUserInf where id = '"+alarm.creator+"';";
					Cursor c = ApplicationApp.mamsDB.querySQL(sql);
					if(c.moveToFirst()){
						otherface = c.getString(c.getColumnIndex("faceurl"));
						otherCreator = c.getString(c.getColumnIndex("loginname"));
					}
					c.close();
					creator.setText(otherCreator+"");
					// The foreign face is reloaded only when its cache file differs from the last
					// one, so rows alternating between two creators reload on every bind.
					if(otherFacefile==null || !otherFacefile.equals(new File(ApplicationApp.savePath + otherface + "1"))){
						otherBD = null;
						getFace(otherface,1);
					}
					if(otherBD == null)
					{
						clockOnOff.setBackgroundResource(R.drawable.contact_face);
					}
					else
					{
						clockOnOff.setBackgroundDrawable(otherBD);
					}
				}catch(Exception e){
					ApplicationApp.toastShow("数据错误!");
				}
			}

			DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);
			// Alarms.cal is a shared static calendar, reset here to now and then set to the
			// alarm's hour and minute for display.
			Alarms.cal = Calendar.getInstance();
			Alarms.cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
			Alarms.cal.set(Calendar.MINUTE, alarm.minutes);
			digitalClock.updateTime(Alarms.cal);

			final TextView daysOfWeekView = (TextView) digitalClock.findViewById(R.id.daysOfWeek);
			TextView repeatPeriod = (TextView) digitalClock.findViewById(R.id.repeatPeriod);

			final String daysOfWeekStr = alarm.daysOfWeek.toString(DeskClockMainActivity.this, false);
			// Reads as (weekday text present) or (repeatDay > 0). Day 15 with month 3 gives the
			// yearly text "每年3月15日响铃", day 15 with month 0 gives the monthly text, and anything
			// else shows the weekday list.
			if ((daysOfWeekStr != null) && (daysOfWeekStr.length() != 0) || (alarm.repeatDay>0)) {
				String repeatPeriodstr = "开始于:" + alarm.startTime;
				if ((alarm.repeatDay>0) && (alarm.repeatMonth>0)){
					daysOfWeekView.setText("每年" + alarm.repeatMonth + "月" + alarm.repeatDay + "日响铃");
					repeatPeriod.setText(repeatPeriodstr);
				}
				else if ((alarm.repeatDay>0) && (alarm.repeatMonth==0))
				{
					daysOfWeekView.setText("每月"+ alarm.repeatDay + "日响铃");
					repeatPeriod.setText(repeatPeriodstr);
				}
				else {
					daysOfWeekView.setText(daysOfWeekStr);
					repeatPeriod.setText(repeatPeriodstr);
					daysOfWeekView.setVisibility(View.VISIBLE);
				}
			} else {
				daysOfWeekView.setText(R.string.never_repeat);
				if (alarm.startTime.equals(Alarms.ALARMFORMAT.format(new Date()))) {
					repeatPeriod.setText("今天");
				}else {
					repeatPeriod.setText("开始于:" + alarm.startTime);
				}
				daysOfWeekView.setVisibility(View.VISIBLE);
			}
			final TextView labelView = (TextView) view.findViewById(R.id.label);
			if ((alarm.label != null) && (alarm.label.length() != 0)) {
				labelView.setText(alarm.label);
				labelView.setVisibility(View.VISIBLE);
			} else {
				// An empty or null label hides the label view instead of leaving a blank line.
				labelView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds the cursor last fetched through getItem in the long-press menu, so onDestroy can close
	 * it.
	 */
	private Cursor checkCreator_cu;

	/**
	 * Pull-to-refresh sync: downMyAlarms runs off the UI thread, and onPostExecute reports the
	 * outcome, rechecks today's alarms and ends the refresh animation.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<Alarm>> {

		private boolean getSuccess = false;

		@Override
		protected List<Alarm> doInBackground(Void... params) {
			try {
				InteractionAlarms inter = new InteractionAlarms(context);
				// Only the success flag is kept; the returned list is always null, and an
				// exception leaves the flag false.
				getSuccess = inter.downMyAlarms();// 向后台请求数据
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Alarm> result) {
			try{
				if (getSuccess){
					ApplicationApp.toastShow("同步成功");
				}else{
					ApplicationApp.toastShow("同步失败,请检查网络后重试！");
				}
				handler.sendEmptyMessageDelayed(1, 0);
				// The flag is reset in case this task instance runs its post step again.
				// onRefreshComplete must run or the pull header stays in its refreshing state.
				getSuccess = false;
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}catch (Exception e){}
		}
	}

}
