/*
 * ViewPager whose intercept check survives the IllegalArgumentException the parent can throw
 * during multi-touch. On that exception it returns false, so the event is not taken from the child
 * and carries on to it.
 */
package com.elbefen.mynciclib.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放大图片时多指触摸会让ViewPager抛出IllegalArgumentException，这里忽略该异常
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}
}
