package com.elbefen.hhgnews.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 视频区域 (R.id.videolayout of web1_view): holds the player view given to setMainLayout.
 */
public class YoutubeLayout extends FrameLayout {

	public YoutubeLayout(Context context) {
		super(context);
	}

	public YoutubeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMainLayout(View view) {
		removeAllViews();
		addView(view);
	}
}
