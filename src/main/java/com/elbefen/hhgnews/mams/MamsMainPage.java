/*
 * Hosts a three-page ViewPager whose pages are the window views of child activities started
 * through the local activity manager, with page 1 as the resting page. Page selections and a
 * receiver for the "mamsmainboard" action coordinate the screens: they broadcast actions to the
 * child pages and update the path label. The static pathlist holds the navigation trail, shared
 * through its public field. Its last entry's classid and finaltype decide what page 2 loads, and
 * its getPath values are joined into the label. A main-thread Handler shows a map loading dialog
 * when page 2 opens a map and dismisses it when "mapLoadOver" arrives.
 */
package com.elbefen.hhgnews.mams;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.MamsPathContent;
import com.elbefen.hhgnews.lib.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class MamsMainPage extends ActivityGroup {
	private MyReceiver receiver;
	public ViewPager mamsViewPager;
	private TextView mamsshowpath = null;
	private LinearLayout mamspathLayout = null, backbut = null;
	private List<View> listViewPages;
	/**
	 * Static, so other classes read and fill the same trail. It is cleared in onDestroy, so a new
	 * instance starts with an empty trail.
	 */
	public static List<MamsPathContent> pathlist = new ArrayList<MamsPathContent>();
	private MamsMainAdapter mamsPageadapter = null;
	/**
	 * While true, an up request broadcasts from any page. It is reset to false whenever page 1 is
	 * selected.
	 */
	public static boolean isclickitem = false;
	public static Context context = null;
	Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 通过requestWindowFeature(Window.FEATURE_NO_TITLE)把标题去掉
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mamsmainpage);
		// Order matters: Init sets the adapter on mamsViewPager, so the views must be found first,
		// and the listeners need the adapter in place.
		this.getViewId();
		Init();
		addListener();
	}

	private void getViewId() {
		mamsViewPager = (ViewPager) findViewById(R.id.mamsViewPager);
		mamsshowpath = (TextView) findViewById(R.id.mamsshowpath);
		mamspathLayout = (LinearLayout) findViewById(R.id.mamspathLayout);
		backbut = (LinearLayout) findViewById(R.id.backlayout11);
	}

	private void addListener() {
		mamsViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		/* 上级目录点击事件 */
		mamspathLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mamsreturnUp();
			}
		});

		/* 返回按钮 */
		backbut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MamsMainPage.this.finish();
			}
		});
	}

	private void Init() {
		context = this;
		listViewPages = new ArrayList<View>();
		// Page 0 is a placeholder; selecting it jumps back to page 1, so the user cannot rest
		// there. Each id string names a separate child in the local activity manager.
		View view00 = getLocalActivityManager()
				.startActivity(
						"activity001",
						new Intent(this, NullActivity.class))
				.getDecorView();
		View view01 = getLocalActivityManager()
				.startActivity(
						"activity01",
						new Intent(this, MamsActivity1.class))
				.getDecorView();
		View view02 = getLocalActivityManager()
				.startActivity(
						"activity02",
						new Intent(this, MamsActivity2.class))
				.getDecorView();

		listViewPages.add(view00);
		listViewPages.add(view01);
		listViewPages.add(view02);
		mamsPageadapter = new MamsMainAdapter(listViewPages, context);
		mamsViewPager.setAdapter(mamsPageadapter);
		// Starts on page 1, the page that the other pages and the up action return to.
		mamsViewPager.setCurrentItem(1);

		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.mamsmainboard");
		// Registered here and unregistered in onDestroy. Senders must use this exact action
		// string.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		try {
			// Drops pending dialog messages so handleMessage cannot run after the activity is
			// destroyed.
			handler.removeCallbacksAndMessages(null);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			pathlist.clear();
			unregisterReceiver(receiver);
			super.onDestroy();
			// Cleared only if it still points at this instance, so a newer instance's value is
			// kept.
			if (context == this) {
				context = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 执行返回上一级目录操作
	 */
	private boolean mamsreturnUp() {
		// Clicks within 500 ms of ApplicationApp.clickTime are ignored. For example, a clickTime
		// of 1000 and a current time of 1300 give 300, which is not above 500, so nothing happens.
		// The method returns false only when a branch that would broadcast finds the trail empty.
		// When page 1 is not showing and item mode is off, it returns true.
		boolean isshowpath = true;
		// In item mode, a non-empty trail sends "mamsup" to the "mamsfirst" receiver and returns
		// the pager to page 1, whatever page is showing.
		if (isclickitem) {
			if (pathlist.size() > 0) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					Intent intent = new Intent();
					intent.setAction("android.intent.action.mamsfirst");
					intent.putExtra("action", "mamsup");
					sendBroadcast(intent);
					mamsViewPager.setCurrentItem(1);
				}
			} else {
				isshowpath = false;
			}
		} else {
			// Outside item mode, only page 1 sends the up broadcast. From any other page a press
			// just returns to page 1.
			if (mamsViewPager.getCurrentItem() == 1) {
				if (pathlist.size() > 0) {
					if (Math.abs(System.currentTimeMillis()- ApplicationApp.clickTime) > 500) {
						ApplicationApp.clickTime = System.currentTimeMillis();
						Intent intent = new Intent();
						intent.setAction("android.intent.action.mamsfirst");
						intent.putExtra("action", "mamsup");
						sendBroadcast(intent);
						mamsViewPager.setCurrentItem(1);
					}
				} else {
					isshowpath = false;
				}
			} else {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					mamsViewPager.setCurrentItem(1);
				}
			}
		}
		return isshowpath;
	}

	/**
	 * Only selection is handled; scrolling callbacks do nothing.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				mamsViewPager.setCurrentItem(1);
				break;
			case 1:
				// Returning to page 1 leaves item mode and asks the page-2 content to close both
				// the map and the web view, as two broadcasts with the same action.
				isclickitem = false;
				Log.i("test", "page change!");

				// 回到数据管理，关闭地图
				Intent intent1 = new Intent();
				intent1.setAction("android.intent.action.sourseManagerPageChange");
				intent1.putExtra("action", "closeMap");
				sendBroadcast(intent1);

				// 关闭网页
				Intent intent2 = new Intent();
				intent2.setAction("android.intent.action.sourseManagerPageChange");
				intent2.putExtra("action", "closeWeb");
				sendBroadcast(intent2);
				break;

			case 2:
				// "openlayout" is broadcast before the trail is checked, so it goes out even when
				// the pager then bounces back to page 1.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.openlayout");
				sendBroadcast(intent); // 通知打开布局
				// An empty trail, or a last entry with an empty classid, leaves nothing to show,
				// so the pager returns to page 1. The || short-circuit keeps get(size - 1) from
				// running on an empty list.
				if ((pathlist.size() == 0)
						|| pathlist.get(pathlist.size() - 1).getClassid()
								.isEmpty()) {
					mamsViewPager.setCurrentItem(1);
				} else {
					String finaltype = pathlist.get(pathlist.size() - 1).getFinaltype();
					// "map" posts message 2 to show the loading dialog before asking for the map.
					// "statistics" asks for the web page, and any other type sends
					// "changeClassId".
					if (finaltype.equals("map")) {
						// 通知显示加载地图对话框
						handler.sendEmptyMessageDelayed(2, 0);
						// 加载地图
						Intent intent0 = new Intent();
						intent0.setAction("android.intent.action.sourseManagerPageChange");
						intent0.putExtra("action", "loadmap");
						sendBroadcast(intent0);
					} else if (finaltype.equals("statistics")) {

						// 通知加载网页
						Intent intent0 = new Intent();
						intent0.setAction("android.intent.action.sourseManagerPageChange");
						intent0.putExtra("action", "loadweb");
						sendBroadcast(intent0);

					} else {
						// 没有地图，通知显示
						Intent intent0 = new Intent();
						intent0.setAction("android.intent.action.sourseManagerPageChange");
						intent0.putExtra("action", "changeClassId");
						sendBroadcast(intent0);
					}
				}
				break;
			case 3:
				// A selection of index 3 is moved back to page 2.
				mamsViewPager.setCurrentItem(2);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		}

		// Returning true for back consumes the key after finishing; other keys go to the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches on the "action" extra. "change" rebuilds the label from the trail, so paths A and
	 * B give "A/B/". "skippage" jumps to the "intopage" index, "setpath" shows the given text, and
	 * "mapLoadOver" posts message 1. Exceptions, such as missing extras, are caught and logged.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("android.intent.action.mamsmainboard")) {
					Bundle bundle = intent.getExtras();
					if (bundle.getString("action").equals("change")) {
						String path = "";
						for (int i = 0; i < pathlist.size(); i++) {
							path = path + pathlist.get(i).getPath() + "/";
						}
						mamsshowpath.setText(path);
					} else if (bundle.getString("action").equals("skippage")) {
						mamsViewPager.setCurrentItem(intent.getExtras().getInt("intopage"));
					} else if (bundle.getString("action").equals("setpath")) {
						mamsshowpath.setText(bundle.getString("path"));
					} else if (bundle.getString("action").equals("mapLoadOver")) {
						handler.sendEmptyMessageDelayed(1, 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Message 2 dismisses any earlier dialog, then creates one sized to the display width. Message
	 * 1 only dismisses. Posting with a zero delay runs this work after the current callback
	 * returns.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				/** 关闭地图加载对话框 */
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				break;
			case 2:
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					
				}
				/** 地图尚未创建时显示加载对话框 */			
				try {
					// If MamsActivity2.mMapView already exists, no dialog is created, so nothing
					// waits for "mapLoadOver".
					if (MamsActivity2.mMapView == null) {
						try {
							WindowManager wm = MamsMainPage.this.getWindowManager();
					        Display d = wm.getDefaultDisplay();
					        int width = d.getWidth(); 
							LoadingDialog ld = new LoadingDialog(context, width,"正在加载地图，请稍等...");
							loadingDialog = ld.getLoadingDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

		};
	};
}
