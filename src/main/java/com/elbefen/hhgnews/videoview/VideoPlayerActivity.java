/*
 * Plays a video from a URL passed in the launching intent, with a popup control bar for
 * play/pause, seeking and a portrait/landscape toggle. Playback starts on the first tap,
 * play-button or start-button press by setting the URI. Once the player is prepared, two repeating
 * handler messages begin: one refreshes the seek bar and elapsed time, and one re-syncs the button
 * icons and video size every second. The control bar is a PopupWindow that is hidden and shown by
 * resizing it, and a delayed message hides it after 3.5 seconds of inactivity.
 */
package com.elbefen.hhgnews.videoview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbefen.hhgnews.R;

public class VideoPlayerActivity extends Activity {
	
	private ImageButton startbut = null;
	private boolean isfullscreen = false;
	/**
	 * Stays true until the first press or tap, which is the only point where the video URI is set.
	 */
	private boolean isfirst = true;
	private static final  int  HIDE_CONTROLER = 1;  //隐藏控制栏
	private static final  int  TIME = 3500;  //控制栏延迟隐藏时间
	private VideoView vv = null;
	private RelativeLayout ProgressBar;
	private SeekBar seekBar = null;
	private TextView durationTextView1 = null;
	private TextView playedTextView1 = null; 
	private GestureDetector mGestureDetector = null;
	private ImageButton bn1 = null;
	private ImageButton bn2 = null;
	private View controlView = null;
	private PopupWindow controler = null;
	private boolean isControllerShow = true;
	/**
	 * Starts true, so the flip at the end of the first press makes it false, matching the playback
	 * that press starts.
	 */
	private boolean isPaused = true;
	private static final int PROGRESS_CHANGED = 0; //更新进度
	/**
	 * Passed only to setVideoScale, so sharing the value 0 with PROGRESS_CHANGED does not clash;
	 * the same holds for SCREEN_DEFAULT and HIDE_CONTROLER.
	 */
	private static final int SCREEN_FULL = 0;   //全屏
	private static final int SCREEN_DEFAULT = 1;  //小屏
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	/**
	 * One quarter of the screen height, recomputed with the screen size in getScreenSize.
	 */
	private static int controlHeight = 0;
	private int   playedTime ;
	Uri uri1 ;

	/**
	 * All messages run on the UI thread, so the handler can touch views directly.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		 
			switch (msg.what) {
			case PROGRESS_CHANGED:
	 
				//得到进度条
				int i = vv.getCurrentPosition();
				seekBar.setProgress(i);

				//计算时间
				i /= 1000;
				int minute = i / 60;
				int hour = minute / 60;
				int second = i % 60;
				minute %= 60;

				//缓冲进度
				int duration = vv.getDuration();
				int buff = vv.getBufferPercentage();
				// Turns the buffer percentage into the same millisecond scale as the seek bar. For
				// example, 40% of 200000 ms gives 80000.
				int bufferUp = buff * duration / 100 ;

				seekBar.setSecondaryProgress(bufferUp) ;
				
			
				// The loading overlay stays visible until the elapsed seconds field first becomes
				// non-zero.
				if( second > 0 ) {
				 
					ProgressBar.setVisibility(View.GONE);
				}
				
				//显示已播放时间
				playedTextView1.setText(String.format("%02d:%02d:%02d", hour,
						minute, second));

				//继续更新进度
				sendEmptyMessage(PROGRESS_CHANGED);
				break;
			case HIDE_CONTROLER:
				hideController();
				break;
			// Polls the playback state every second and syncs the icons with it, so a pause or
			// finish caused by the player itself is also reflected.
			case 6:
				//根据播放状态更新按钮
				if(vv.isPlaying()) {
					bn1.setImageResource(R.drawable.video_stop);
					startbut.setVisibility(View.GONE);
				}else {
					bn1.setImageResource(R.drawable.video_start);
					startbut.setVisibility(View.VISIBLE);
				}
				 
				setVideoScale(SCREEN_DEFAULT);
				//1秒以后再次检查
				myHandler.sendEmptyMessageDelayed(6, 1000);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  
		// 取消标题   
        requestWindowFeature(Window.FEATURE_NO_TITLE);getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,   
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_main);
		// 接收数据
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// The activity requires a "url" string extra; without extras, or without that key, this
		// line or Uri.parse fails with a NullPointerException.
		String url = extras.getString("url");
		uri1 = Uri.parse(url);
		// 等待空闲的时候处理消息
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			public boolean queueIdle() {
			 
			 
				if(controler != null && vv.isShown()) {
					controler.showAtLocation(vv, Gravity.BOTTOM, 0, 0);
					controler.update(0, 0, screenWidth, controlHeight);
				}

				return false;
			};
		});

		controlView = getLayoutInflater().inflate(R.layout.video_controler,
				null);
		controler = new PopupWindow(controlView);
		durationTextView1 = (TextView) controlView
				.findViewById(R.id.play_duration);
		playedTextView1 = (TextView) controlView.findViewById(R.id.play_time);
		bn1 = (ImageButton) controlView.findViewById(R.id.button1);
		bn2 = (ImageButton) controlView.findViewById(R.id.button2);
		vv = (VideoView) findViewById(R.id.vv);
		startbut =   (ImageButton) findViewById(R.id.startbut);
		ProgressBar = (RelativeLayout) findViewById(R.id.ProgressBar1);
		ProgressBar.setVisibility(View.GONE);
		bn1.setImageResource(R.drawable.video_start);
		

		//在视频的大小改变的时候获得的通知
		vv.setMySizeChangeLinstener(new VideoView.MySizeChangeLinstener() {
			public void doMyThings() {
			   setVideoScale(SCREEN_DEFAULT);
			}
		});

		//添加按钮点击事件
		bn2.setAlpha(187);
		bn1.setAlpha(187);
		bn2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			 
				if(!isfullscreen) {
					Log.e("","全屏了");
					hideControllerDelay();
					isfullscreen = true;
					bn2.setImageResource(R.drawable.video_sharink);
					// Changing the requested orientation triggers onConfigurationChanged, which
					// resizes the control bar for the new screen.
					if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ) {
						 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					
				}
				else  {
					Log.e("","小屏了");
					hideControllerDelay();
					isfullscreen = false;
					bn2.setImageResource(R.drawable.video_fullscreen);
					if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) {
						 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			}
		});

		bn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// This block is repeated in startbut and onSingleTapConfirmed, so changes to the
				// play logic need to be made in all three places.
				if(isfirst) {
				 
					isfirst = false;
					vv.setVideoURI(uri1); 
					ProgressBar.setVisibility(View.VISIBLE);
					vv.start();
					bn1.setImageResource(R.drawable.video_stop);
					
					hideControllerDelay();
					startbut.setVisibility(View.GONE);
				}else {
				 
					cancelDelayHide();
					if(isPaused) {
						
						vv.start();
						bn1.setImageResource(R.drawable.video_stop);
						startbut.setVisibility(View.GONE);
						hideControllerDelay();
					}
					else {
					 
						vv.pause();
						bn1.setImageResource(R.drawable.video_start);
						startbut.setVisibility(View.VISIBLE);
					}
				}
				// Flips on every press, including the first, because isPaused starts true.
				isPaused = isPaused ? false:true;
			}
		});
		startbut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if(isfirst) {
					
					isfirst = false;
					vv.setVideoURI(uri1); 
					ProgressBar.setVisibility(View.VISIBLE);
					vv.start();
					bn1.setImageResource(R.drawable.video_stop);
					hideControllerDelay();
					startbut.setVisibility(View.GONE);
				}else {
					
					cancelDelayHide();
					if(isPaused) {
						 
						vv.start();
						bn1.setImageResource(R.drawable.video_stop);
						hideControllerDelay();
						startbut.setVisibility(View.GONE);
					}
					else {
					 
						vv.pause();
						bn1.setImageResource(R.drawable.video_start);
						startbut.setVisibility(View.VISIBLE);
					}
				}
				isPaused = isPaused ? false:true;
			}
		});
		//给进度条添加点击事件
		seekBar = (SeekBar) controlView.findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Only user drags seek the player, so the handler's own setProgress calls do
					// not trigger seeks. Progress values are milliseconds because the maximum is
					// set to the duration in onPrepared.
					vv.seekTo(progress);
				}
			}

			public void onStartTrackingTouch(SeekBar seekbar) {
				// Keeps the bar visible while dragging; onStopTrackingTouch restarts the hide
				// timer.
				myHandler.removeMessages(HIDE_CONTROLER);
			}

			public void onStopTrackingTouch(SeekBar bar) {
				myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
			}
		});

		//得到显示屏大小
		getScreenSize();

		//初始化手势回调类
		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						
						if(isfirst) {
							
							isfirst = false;
							vv.setVideoURI(uri1); 
							ProgressBar.setVisibility(View.VISIBLE);
							vv.start();
							bn1.setImageResource(R.drawable.video_stop);
							hideControllerDelay();
							startbut.setVisibility(View.GONE);
						}else {
							 
							cancelDelayHide();
							if(isPaused) {
							 
								vv.start();
								bn1.setImageResource(R.drawable.video_stop);
								hideControllerDelay();
								startbut.setVisibility(View.GONE);
							}
							else {
							 
								vv.pause();
								bn1.setImageResource(R.drawable.video_start);
								startbut.setVisibility(View.VISIBLE);
							}
						}
						isPaused = isPaused ? false:true;
						// When the bar is hidden, a tap also brings it back for another TIME
						// interval.
						if(!isControllerShow) {
							showController();
							//使之延迟隐藏
							hideControllerDelay();
						}
						return true;
					}


					@Override
					public void onLongPress(MotionEvent e) {
						// Before the first start there is no URI loaded, so a long press does
						// nothing.
						if(isfirst) {
							return;
						}
						 
						if(isPaused) {
						 
							vv.start();
							bn1.setImageResource(R.drawable.video_stop);
							startbut.setVisibility(View.GONE);
							cancelDelayHide();
							hideControllerDelay();
						}
						else {
						 
							vv.pause();
							bn1.setImageResource(R.drawable.video_start);
							startbut.setVisibility(View.VISIBLE);
							cancelDelayHide();
							showController();
						}
						isPaused = isPaused ? false:true;
						
					}
				});
 
		//添加准备事件
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			public void onPrepared(MediaPlayer mp) {  
				 
				//调整
				setVideoScale(SCREEN_DEFAULT);
				isfullscreen = false;
				//显示控制条
				
				if(isControllerShow) {
					 
					showController();
				}
				
				//设置进度条的最大值
				int i = vv.getDuration();
				// Makes the seek bar's range equal to the duration in milliseconds, so progress
				// and currentPosition map one-to-one.
				seekBar.setMax(i);
	 
				//计算时间
				i /= 1000;
				int minute = i / 60;
				int hour = minute / 60;
				int second = i % 60;
				minute %= 60;
 
				//显示总时长
				durationTextView1.setText(String.format("%02d:%02d:%02d", hour,
						minute, second));
				 
				vv.start();
				bn1.setImageResource(R.drawable.video_stop);
				startbut.setVisibility(View.GONE);

				//使之延迟隐藏
				hideControllerDelay();

				//开始检查播放状态
				myHandler.sendEmptyMessage(6);
				//开始更新进度
				myHandler.sendEmptyMessage(PROGRESS_CHANGED);
			}
		}); 
	}

	//主要回调事件
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = mGestureDetector.onTouchEvent(event);
		return result;
	}

	
	/**
	 * Re-reads the screen size after a rotation. Hiding and then showing the bar re-applies update
	 * with the new width and controlHeight.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		//获取屏幕大小
		getScreenSize();
 
		if(isControllerShow) {
		 
			cancelDelayHide();
			hideController();
			showController();
			hideControllerDelay();
		}
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		// Saves the position so onResume can seek back to it.
		playedTime = vv.getCurrentPosition();
		vv.pause();
		bn1.setImageResource(R.drawable.video_start);
		startbut.setVisibility(View.VISIBLE);
		super.onPause();
	}

	
	@Override
	protected void onResume() {
	      
		vv.seekTo(playedTime);
		// Playback restarts only if it was playing before the pause.
		if(!isPaused) {
			vv.start();
		}
		// A non-zero video height shows the video has been loaded, so the icons switch to the
		// playing state only for a loaded, unpaused video.
		if(vv.getVideoHeight() !=0 && !isPaused) {
			bn1.setImageResource(R.drawable.video_stop);
			startbut.setVisibility(View.GONE);
			hideControllerDelay();	
		}
		 
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		 
		if(controler.isShowing())
		controler.dismiss();
		// 删除消息
		myHandler.removeMessages(PROGRESS_CHANGED);
		myHandler.removeMessages(HIDE_CONTROLER);
		myHandler.removeMessages(6);
		super.onDestroy();
	}

	//得到屏幕大小
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		// For example, a screen 1280 pixels high gives a 320-pixel control bar.
		controlHeight = screenHeight / 4;
		
	}

	//隐藏操纵工具栏
	private void hideController() {
		// Shrinks the popup to zero size instead of dismissing it, so it stays attached and
		// showController can enlarge it again with update.
		if (controler.isShowing()) {
			controler.update(0, 0, 0, 0);
			isControllerShow = false;
		}
	}

	//延迟隐藏控制栏
	private void hideControllerDelay() {
		 
		// Removing first keeps at most one pending hide, so each call restarts the 3.5-second
		// countdown.
		myHandler.removeMessages(HIDE_CONTROLER);
		myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
	}

	//显示控制栏
	private void showController() {

		controler.update(0, 0, screenWidth, controlHeight);
		isControllerShow = true;
	}

	//取消隐藏控制栏
	private void cancelDelayHide() {
		myHandler.removeMessages(HIDE_CONTROLER);
	}

	//设置宽和高
	private void setVideoScale(int flag) {

		vv.getLayoutParams();
		switch (flag) {
		case SCREEN_FULL:
			vv.setVideoScale(screenWidth, screenHeight);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		case SCREEN_DEFAULT:
			int mVideoWidth = vv.getVideoWidth();
			Log.e("","现在的宽度："+mVideoWidth);
			int mVideoHeight = vv.getVideoHeight();
			Log.e("","现在的高度："+mVideoHeight);
			int mWidth = screenWidth;
			Log.e("","屏幕的宽度："+mWidth);
			int mHeight = screenHeight;
			Log.e("","屏幕的高度："+mHeight);
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				// Compares the aspect ratios by cross-multiplying, then fits the video inside the
				// screen. For example, a 1280x720 video on a 720x1280 screen gives 1638400 >
				// 518400, so mHeight = 720*720/1280 = 405, and the video is scaled to 720x405.
				if (mVideoWidth * mHeight  > mWidth * mVideoHeight ) {
				
					mHeight = mWidth * mVideoHeight  / mVideoWidth ;
				} else if ( mVideoWidth * mHeight  < mWidth * mVideoHeight ) {
					
					// For a video that is relatively taller than the screen, the height fills the
					// screen and the width shrinks. Equal ratios, or unknown (zero) video
					// dimensions, leave the full screen size.
					mWidth = mHeight * mVideoWidth / mVideoHeight;
				}
			}
		
			vv.setVideoScale(mWidth, mHeight);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		}

	}

}
