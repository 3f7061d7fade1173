package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The channel pager of the home screen (R.id.viewpager).
 */
public class PartNoScrollViewPager extends ViewPager {

	public PartNoScrollViewPager(Context context) {
		super(context);
	}

	public PartNoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
