/*
 * Shows only an empty FrameLayout, so it can fill a page slot with no content or logic.
 */
package com.elbefen.hhgnews.mams;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * 空白页：翻页容器两端的占位页，不显示内容
 */
public class NullActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
	}
}
