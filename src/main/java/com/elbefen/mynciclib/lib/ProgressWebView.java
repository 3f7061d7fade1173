/*
 * WebView that carries a thin horizontal ProgressBar as a child view pinned to its top-left
 * corner; callers set its progress and visibility through the public field.
 */
package com.elbefen.mynciclib.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * 顶部带加载进度条的WebView，进度由调用方的WebChromeClient更新
 */
public class ProgressWebView extends WebView {
	public ProgressBar progressbar;

	public ProgressWebView(Context context) {
		this(context, null);
	}

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressbar.setMax(100);
		// 3 dp high, e.g. 6 px at density 2, and a max of 100 matches a 0 to 100 progress scale.
		int h = (int) (3 * context.getResources().getDisplayMetrics().density);
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, h, 0, 0));
		addView(progressbar);
	}
}
