/*
 * Hosts the contacts screen as an ActivityGroup whose ViewPager shows four pages: a blank
 * NullActivity page, ContactsPage, ContactsGroupPage, and a second blank page. onCreate finds the
 * pager, then Init builds the pages, sets the adapter, adds a hidden overlay TextView to the
 * window and registers a broadcast receiver, and only then is the page listener attached. When a
 * blank end page is selected, the listener snaps back to its neighbour; when page 1 is selected,
 * it broadcasts a page-change notice to ContactsPage. Other components can switch the pager by
 * broadcasting the contactsmainpage action with a page index.
 */
package com.elbefen.hhgnews.contacts;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.mams.NullActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录主界面
 */
public class ContactsMainPage extends ActivityGroup {
	// 页卡内容
	public ViewPager contactsViewPager;
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;

	private ContactsMainAdapter contactsPageadapter = null;

	/**
	 * Set to this activity in Init and used by the page listener to send its broadcast; being
	 * static, it keeps the last ContactsMainPage created.
	 */
	public static Context context = null;
	private MyReceiver receiver;
	/**
	 * Overlay text view inflated from list_position and added straight to the window, hidden until
	 * something makes it visible; public static so it can be reached without a reference to this
	 * activity.
	 */
	public static TextView mDialogText;
	public static WindowManager mWindowManager;// 屏幕
	private List<View> listViewPages;// 放自定义布局

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				return;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactsmainpage);
		// Order matters: Init sets the adapter on contactsViewPager and addListener attaches to
		// it, so the pager must be found first.
		getViewId();
		Init();
		addListener();
	}

	private void getViewId() {
		contactsViewPager = (ViewPager) findViewById(R.id.contactsViewPager);
	}

	private void addListener() {
		contactsViewPager
				.setOnPageChangeListener((new MyOnPageChangeListener()));
	}

	private void Init() {
		this.context = this;
		listViewPages = new ArrayList<View>();
		
		// Inflated with no parent because it goes to the WindowManager rather than into this
		// activity's view tree.
		mDialogText = (TextView) LayoutInflater.from(context).inflate(
				R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Wrap-content application window that is neither touchable nor focusable, so touches and
		// key input go to the activity underneath; translucent format allows see-through pixels.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		
		mWindowManager.addView(mDialogText, lp);
		
		// Each child activity gets its own id in the local activity manager, and its decor view
		// becomes a page; the two blank pages use different ids so each is a separate view.
		View view00 = this
				.getLocalActivityManager()
				.startActivity("activity001",
						new Intent(this, NullActivity.class))
				.getDecorView();

		View view01 = this
				.getLocalActivityManager()
				.startActivity("activity01",
						new Intent(this, ContactsPage.class)).getDecorView();
		View view02 = this
				.getLocalActivityManager()
				.startActivity("activity02",
						new Intent(this, ContactsGroupPage.class)).getDecorView();

		View view03 = this
				.getLocalActivityManager()
				.startActivity("activity002",
						new Intent(this, NullActivity.class))
				.getDecorView();

		// List order fixes pager positions: 0 blank, 1 ContactsPage, 2 ContactsGroupPage, 3 blank.
		listViewPages.add(view00);
		listViewPages.add(view01);
		listViewPages.add(view02);
		listViewPages.add(view03);

		contactsPageadapter = new ContactsMainAdapter(
				(List<View>) listViewPages, context);
		contactsViewPager.setAdapter(contactsPageadapter);

		// 默认加载主界面
		contactsViewPager.setCurrentItem(1);
		
		// Registered here and unregistered in onDestroy, so the pair must stay matched.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.contactsmainpage");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// Removing the overlay is wrapped so that an exception is only printed and super.onDestroy
		// still runs.
		try {
			if (mWindowManager != null && mDialogText != null) {
				mWindowManager.removeView(mDialogText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Log.e("tag", "ContactsMainPage onKeyDown");
		
		// Returning false leaves every key event unconsumed, so it goes on to default handling.
		return false;
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		// 当滑动状态改变时调用
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		// 当前页面被滑动时调用
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// 当前新的页面被选中时调用；首尾两页为空白页，选中时弹回相邻页
		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				// Jumping back from blank page 0 selects page 1, which again calls onPageSelected
				// and so also sends the page-1 broadcast.
				contactsViewPager.setCurrentItem(1);
				break;
			case 1:
				// Tells ContactsPage it has become the shown page, with extra action=changepage;
				// selecting page 2 sends nothing.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.contactspage");
				intent.putExtra("action", "changepage");
				context.sendBroadcast(intent);
				break;
			case 3:
				contactsViewPager.setCurrentItem(2);
				break;
			default:

				break;
			}
		}
	}
	
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Needs both the "action" and "page" extras; for example page=2 shows
			// ContactsGroupPage, while page 0 or 3 is bounced back by the listener.
			if (intent.getAction().equals("android.intent.action.contactsmainpage")) {	
				if (intent.getExtras().getString("action").equals("changepage")) {
					contactsViewPager.setCurrentItem(intent.getExtras().getInt("page"));
				}	
			}
		}
	}
}
