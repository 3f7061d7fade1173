/*
 * Holds one optional listener and, only when its owner calls onSingleTouch, reports the index of
 * the page on screen; it detects no taps itself.
 */
package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 轮播图ViewPager: onSingleTouch() (called by the owner on a tap) hands the current item to its
 * OnSingleTouchListener.
 */
public class DoubleViewPager extends ViewPager {

	private OnSingleTouchListener onSingleTouchListener;

	public DoubleViewPager(Context context) {
		super(context);
	}

	public DoubleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onSingleTouch() {
		// With no listener set, the call does nothing.
		if (onSingleTouchListener != null) {
			onSingleTouchListener.onSingleTouch(getCurrentItem());
		}
	}

	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	public interface OnSingleTouchListener {
		public void onSingleTouch(int index);
	}
}
