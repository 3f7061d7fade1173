/*
 * Play state lives in two flags: isfirst until the first click loads the URI, then isPaused
 * toggled by each click. The start button shows only while paused, and the progress bar only from
 * loading until the view reports it is prepared.
 */
package com.elbefen.hhgnews.videoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.elbefen.hhgnews.R;

/**
 * 视频控制: plays the video of the view's R.id.vv (the video_main layout) from the first
 * click() on; later clicks pause and continue. onPause/onResume keep the position.
 */
public class VideoContorler {
	private VideoView vv;
	private View startbut, progress;
	private Uri uri;
	private boolean isfirst = true;
	private boolean isPaused = false;
	private int playedTime = 0;

	public VideoContorler(Context context, View view, Uri uri) {
		this.uri = uri;
		vv = (VideoView) view.findViewById(R.id.vv);
		startbut = view.findViewById(R.id.startbut);
		progress = view.findViewById(R.id.ProgressBar1);
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
		View.OnClickListener l = new View.OnClickListener() {
			public void onClick(View v) {
				click();
			}
		};
		vv.setOnClickListener(l);
		if (startbut != null) {
			startbut.setOnClickListener(l);
		}
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 播放/暂停
	 */
	public void click() {
		if (isfirst) {
			isfirst = false;
			vv.setVideoURI(uri);
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
			vv.start();
		} else if (isPaused) {
			isPaused = false;
			vv.start();
		} else {
			isPaused = true;
			vv.pause();
		}
		if (startbut != null) {
			startbut.setVisibility(isPaused ? View.VISIBLE : View.GONE);
		}
	}

	public void onPause() {
		// Records the position only once playback has begun; isPaused is left as it was, so
		// onResume restarts playback the user had not paused.
		if (!isfirst) {
			playedTime = vv.getCurrentPosition();
			vv.pause();
		}
	}

	public void onResume() {
		// A video the user paused stays paused after resuming.
		if (!isfirst && !isPaused) {
			vv.seekTo(playedTime);
			vv.start();
		}
	}
}
