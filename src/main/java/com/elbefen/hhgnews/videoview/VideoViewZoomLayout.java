/*
 * playVideo builds the window: it adds the player, then the control bar anchored to the bottom
 * over it, creates the VideoContorler for the player, and wires the bar's first button to
 * play/pause and the second to switching orientation. setActivity must have been called before the
 * second button is pressed, since its handler uses the activity.
 */
package com.elbefen.hhgnews.videoview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.elbefen.hhgnews.R;

/**
 * 文章中的视频窗口 (layout videoview_player): the player (video_main) with its control bar
 * (video_controler); the bar's full-screen button turns the activity to landscape and back,
 * which the activity's orientation check turns into full screen.
 */
public class VideoViewZoomLayout extends FrameLayout {
	/**
	 * Null until playVideo has run.
	 */
	public VideoContorler videoController;
	private Activity activity;

	public VideoViewZoomLayout(Context context) {
		super(context);
	}

	public VideoViewZoomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 设置播放地址
	 */
	public void playVideo(String url) {
		// Each view is inflated with this as parent only to get fitting layout params, then added
		// explicitly.
		View player = LayoutInflater.from(getContext()).inflate(R.layout.video_main, this, false);
		addView(player);
		View bar = LayoutInflater.from(getContext()).inflate(R.layout.video_controler, this, false);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		videoController = new VideoContorler(getContext(), player, Uri.parse(url));
		bar.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				videoController.click();
			}
		});
		bar.findViewById(R.id.button2).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Landscape goes back to portrait; any other requested orientation, the
				// unspecified default included, switches to landscape.
				if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		});
	}
}
