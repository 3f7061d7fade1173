/*
 * Shows a time in a text view and, while live and attached, refreshes it from the time-tick,
 * time-change and timezone broadcasts. The receiver is registered on attach and unregistered on
 * detach, and two flags prevent registering or removing it twice. updateTime(Calendar) lets a list
 * show a fixed alarm time instead.
 */
package com.elbefen.hhgnews.schedule;

import java.util.Calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.R;

/**
 * 闹钟列表里显示时间的控件：时间写在子视图 timeDisplay 里（没有就加一个在最前面）。
 * setLive(true) 时随系统时间每分钟刷新，否则只显示 updateTime 给的时间。
 */
public class DigitalClock extends LinearLayout {

	private Calendar mCalendar;
	private TextView mTimeDisplay;
	/**
	 * Read only on attach, so a clock made live afterwards stays unregistered until the next
	 * attach; the receiver also ignores ticks while not live.
	 */
	private boolean mLive = true;
	private boolean mAttached;
	private boolean mRegistered;

	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When live is false, a fixed time set through updateTime(Calendar) is kept, so ticks
			// do not overwrite it.
			if (mLive) {
				mCalendar = Calendar.getInstance();
				updateTime();
			}
		}
	};

	public DigitalClock(Context context) {
		super(context);
		init();
	}

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mCalendar = Calendar.getInstance();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If the inflated children have no timeDisplay, a 30sp TextView is created and placed
		// first in the layout.
		mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
		if (mTimeDisplay == null) {
			mTimeDisplay = new TextView(getContext());
			mTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			addView(mTimeDisplay, 0);
		}
		updateTime();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Guards against registering the same receiver a second time.
		if (mAttached) {
			return;
		}
		mAttached = true;
		if (mLive) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			getContext().registerReceiver(mIntentReceiver, filter);
			mRegistered = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!mAttached) {
			return;
		}
		mAttached = false;
		// Only unregisters what onAttachedToWindow registered, and any failure from unregistering
		// is ignored.
		if (mRegistered) {
			mRegistered = false;
			try {
				getContext().unregisterReceiver(mIntentReceiver);
			} catch (Exception e) {
			}
		}
	}

	public void updateTime(Calendar c) {
		mCalendar = c;
		updateTime();
	}

	private void updateTime() {
		// Before inflation finishes there is nothing to draw into; onFinishInflate then shows the
		// stored calendar.
		if (mTimeDisplay == null) {
			return;
		}
		// Follows the system 12/24-hour setting each time the text is drawn.
		String format = DateFormat.is24HourFormat(getContext()) ? "kk:mm" : "h:mm aa";
		mTimeDisplay.setText(DateFormat.format(format, mCalendar));
	}

	public void setLive(boolean live) {
		mLive = live;
	}
}
