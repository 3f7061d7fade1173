/*
 * initVideoView installs its own prepared listener on the platform view, and setOnPreparedListener
 * is overridden to only store the caller's listener. Every prepare therefore records the video
 * size and installs the size-change callback first, then forwards to that listener. getVideoWidth
 * and getVideoHeight return 0 until the first prepare.
 */
package com.elbefen.hhgnews.videoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * 视频播放View: the platform VideoView with the video's own size (getVideoWidth/Height), a
 * size-change callback and setVideoScale to lay it out at a given size.
 */
public class VideoView extends android.widget.VideoView {
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private MySizeChangeLinstener mMyChangeLinstener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	public VideoView(Context context) {
		super(context);
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoView();
	}

	private void initVideoView() {
		// Calls super directly because the overridden setter would only store the listener instead
		// of installing it.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
						mVideoWidth = width;
						mVideoHeight = height;
						if (mMyChangeLinstener != null) {
							mMyChangeLinstener.doMyThings();
						}
					}
				});
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
			}
		});
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setMySizeChangeLinstener(MySizeChangeLinstener l) {
		mMyChangeLinstener = l;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	/**
	 * 设置视频显示的宽和高
	 */
	public void setVideoScale(int width, int height) {
		// Needs the view to already have layout params, as it does once added to a parent; the
		// holder's fixed size makes the surface match.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
		getHolder().setFixedSize(width, height);
	}

	public interface MySizeChangeLinstener {
		public void doMyThings();
	}
}
