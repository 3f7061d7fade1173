/*
 * Runs one-to-one voice or video call screen, both for placing a call (type 0) and for answering
 * one (type 1). It is driven by call signals sent through MamsSocket and by broadcasts on the
 * voicechat action. Each call signal is a JSON array of the command name, own id, security code,
 * peer id list and a verb, sent on a worker thread; some replies are checked for a leading plus
 * sign. Once a call is accepted, handler message 8 builds a VideoCore, whose login callback marks
 * the call connected, swaps the ringing layout for call controls, starts the duration timer and
 * starts a liveness poll. Worker threads reach the UI through the handler and the shared show
 * text, and godead, set by exitPage or onDestroy, stops the timeout and liveness threads.
 */
package com.elbefen.hhgnews.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.AnimationController;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.lib.AskDialog;
import com.elbefen.hhgnews.lib.RoundCornerImageView;
import com.elbefen.hhgnews.server.MamsServer;
import com.elbefen.hhgnews.vchat.VideoCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceChatPage extends Activity implements SensorEventListener {
	private Context context = null;
	/**
	 * Serves both as the log tag and as the wake lock tag.
	 */
	private String TAG = "mams";
	private LayoutInflater factory;
	private MyReceiver myReceiver;
	private DisplayMetrics dMetrics;
	private AnimationController myAnimation;

	private RelativeLayout total_layout;
	private Button close_chat_button, switch_2_voice_btn, accept_chat,
			refuse_chat;
	private LinearLayout anwser_chat_layout, loading, video_menu;
	private RelativeLayout calling_layout, switch_2_mute;
	private Chronometer timerVideo;
	private TextView chat_status, chat_hint, user_chat_name, waiting_video;
	private ImageView cover_bigwindow, cover_littlewindow;
	private SurfaceView bigWindow, littleWindow;

	private ImageView hands_off, mute_off, mute, close_camera, close_video,
			switch_camera;

	private RelativeLayout hands_off_rela, mute_off_rela;

	private LinearLayout hands_off_layout;
	private TextView hands_off_text, mute_off_text;
	private View popViewImages;
	private RelativeLayout voice_layout, video_layout;

	private RoundCornerImageView user_icon;
	private AudioManager audioManager;
	private String userName = "", user_icon_path = "";
	/**
	 * sendID is the peer's user id from the intent. volume is the ringtone level applied to the
	 * alarm stream (default 7). chatVolumn is recorded from the volume keys. currentAlarmVolume is
	 * the alarm level captured in init so onDestroy can restore it.
	 */
	private int sendID = -1, volume = 7, chatVolumn = 6, currentAlarmVolume = 15;
	/**
	 * type is 0 when this side places the call and 1 when it answers. count must match the length
	 * of imgIDs, because IndexThread indexes imgIDs from 0 to count - 1. connectionType is 0 for
	 * voice and 1 for video, and it changes when the mode is switched mid-call.
	 */
	private int type = 0, count = 4, connectionType = 0;
	private Bitmap icon_bitmap = null;
	private Vibrator vibrator;
	/**
	 * The array order is the order in which the ringing indicator dots light up.
	 */
	private int[] imgIDs = { R.id.wig1, R.id.wig2, R.id.wig3, R.id.wig4 };
	private IndexThread indexThread;
	/**
	 * hasClick lets only the first press of accept or refuse act. godead marks the page as ending.
	 * isConnection becomes true only in the VideoCore login callback. The remaining flags track
	 * the icon and visibility state of the video controls.
	 */
	private boolean hasClick = false, isHands_off = false, ismute_off = false,
			godead = false, isConnection = false, isChangeCamera = false,
			isLittleWindowMiss = false, isVideoMenuMiss = false,
			isVideoPause = false;
	private String callNumber = "", show = "";
	private SensorManager mManager;
	private VideoCore vcore = null;
	private final int EDIT_TYPE_SELECTED = 3;
	private final int EDIT_TYPE_NO_SELECTED = 4;
	/**
	 * Used with vibrate(pattern, -1), so each pattern plays once. The first value is a delay and
	 * later values alternate on and off; {200, 400} waits 200 ms and then vibrates for 400 ms.
	 */
	private long[] pattern = { 200, 400 },
			pattern4new_call = { 200, 400, 800, 1000, 1200 };
	private MediaPlayer mediaPlayer = null;
	private PowerManager localPowerManager = null;
	/**
	 * Created in init and recreated by switch2mute. Held while the proximity sensor reports a
	 * distance of zero.
	 */
	private PowerManager.WakeLock localWakeLock = null;
	/**
	 * Editor on the shared preferences where the volume keys store chatvolumn.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Built once in init and reused each time the peer asks to switch the call to video.
	 */
	private Dialog new_call_Dialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this precedes the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_chat_page);
		ApplicationApp.lastpage = "VoiceChatPage";
		// Views are looked up first because addListener and init both dereference these fields.
		getViewId();
		addListener();
		init();
	}

	private void getViewId() {
		user_icon = (RoundCornerImageView) findViewById(R.id.voice_chat_avatar);
		user_chat_name = (TextView) this.findViewById(R.id.chat_name);
		chat_status = (TextView) this.findViewById(R.id.chat_statue);
		close_chat_button = (Button) this.findViewById(R.id.close_chat);
		loading = (LinearLayout) this.findViewById(R.id.switching);
		anwser_chat_layout = (LinearLayout) this
				.findViewById(R.id.anwser_chat_layout);
		chat_hint = (TextView) this.findViewById(R.id.chat_hint);
		refuse_chat = (Button) this.findViewById(R.id.refuse_chat);
		accept_chat = (Button) this.findViewById(R.id.accept_chat);
		calling_layout = (RelativeLayout) this
				.findViewById(R.id.calling_layout);
		waiting_video = (TextView) this.findViewById(R.id.waiting_video);
		timerVideo = (Chronometer) this.findViewById(R.id.video_chat_chronometer);
		switch_2_mute = (RelativeLayout) this.findViewById(R.id.switch_2_voice);
		switch_2_voice_btn = (Button) this
				.findViewById(R.id.switch_2_voice_btn);

		cover_bigwindow = (ImageView) this.findViewById(R.id.cover_bigwindow);
		bigWindow = (SurfaceView) this.findViewById(R.id.surface_big_window);
		littleWindow = (SurfaceView) this
				.findViewById(R.id.surface_little_window);
		hands_off = (ImageView) this.findViewById(R.id.hands_off);

		cover_littlewindow = (ImageView) this
				.findViewById(R.id.cover_little_window);

		hands_off_text = (TextView) this.findViewById(R.id.hands_off_text);
		hands_off_layout = (LinearLayout) findViewById(R.id.hands_off_layout);
		voice_layout = (RelativeLayout) this.findViewById(R.id.voice_chat_layout);
		video_layout = (RelativeLayout) this.findViewById(R.id.video_chat_layout);
		// The label is set in code rather than taken from the layout.
		hands_off_text.setText("免提");

		mute = (ImageView) this.findViewById(R.id.mute);
		close_camera = (ImageView) this.findViewById(R.id.close_camera);
		close_video = (ImageView) this.findViewById(R.id.close_video);
		switch_camera = (ImageView) this.findViewById(R.id.switch_camera);

		total_layout = (RelativeLayout) this.findViewById(R.id.total_layout);

		hands_off_rela = (RelativeLayout) findViewById(R.id.hands_off_rela);
		mute_off_rela = (RelativeLayout) findViewById(R.id.mute_off_rela);
		mute_off = (ImageView) this.findViewById(R.id.mute_off);
		mute_off_text = (TextView) this.findViewById(R.id.mute_off_text);
		video_menu = (LinearLayout) this.findViewById(R.id.video_menu);

		// An alpha of 150 out of 255 makes the video control backgrounds translucent. Each click
		// handler reapplies it after swapping the background, since a new drawable starts fully
		// opaque.
		mute.getBackground().setAlpha(150);
		close_camera.getBackground().setAlpha(150);
		close_video.getBackground().setAlpha(150);
		switch_camera.getBackground().setAlpha(150);

	}

	private void init() {
		context = VoiceChatPage.this;
		// This flag stays true while the page is open and is cleared in onDestroy.
		MamsServer.intoVoiceChat = true;
		myAnimation = new AnimationController();
		factory = LayoutInflater.from(this);

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		localPowerManager = (PowerManager) getSystemService("power");
		// Not reference counted, so a single release drops the lock however many times it was
		// acquired.
		localWakeLock = localPowerManager.newWakeLock(32, TAG);
		localWakeLock.setReferenceCounted(false);

		dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

		mManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		editor = ApplicationApp.preferences.edit();
		Intent intent = this.getIntent();
		Bundle bunde = intent.getExtras();
		// The launching intent must carry extras; without them getExtras returns null and this
		// line throws.
		sendID = bunde.getInt("user_id");
		type = bunde.getInt("type"); // 0,1
		connectionType = bunde.getInt("connectionType"); // 0语音 1视频
		// Saved before playalarm overwrites the alarm stream level, so onDestroy can put it back.
		currentAlarmVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_ALARM);
		volume = ApplicationApp.preferences.getInt("volume6", 7);
		chatVolumn = ApplicationApp.preferences.getInt("chatvolumn", 6);
		
		myReceiver = new MyReceiver();
		try
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.voicechat");
			registerReceiver(myReceiver, filter);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Looks up the peer by id and by the logged-in name. It supplies the avatar file path
		// (faceurl plus a trailing 1), the display name and the phone number used by the
		// normal-call fallback.
		Cursor cursor = ApplicationApp.mamsDB
				.querySQL("select * from MsgUserInf where id='" + sendID
						+ "' and username='" + ApplicationApp.mamsname + "'");
		if (cursor.moveToFirst())
		{
			user_icon_path = ApplicationApp.savePath
					+ cursor.getString(cursor.getColumnIndex("faceurl")) + "1";
			userName = cursor.getString(cursor.getColumnIndex("loginname"));
			callNumber = "tel:"
					+ cursor.getString(cursor.getColumnIndex("phone"));
			File facefile = new File(user_icon_path);
			if (facefile.exists())
			{
				FileInputStream fips;
				try
				{
					fips = new FileInputStream(facefile);
					// A face file that reports fewer than 1024 available bytes is deleted instead
					// of decoded, and the default avatar stays.
					if (fips.available() < 1024)
					{
						facefile.delete();
					}
					else
					{
						icon_bitmap = BitmapFactory.decodeStream(fips);
						user_icon.setImageBitmap(icon_bitmap);
					}
					fips.close();
				}
				catch (FileNotFoundException e)
				{
					ApplicationApp.Loge(TAG, "头像没有发现");
					e.printStackTrace();
				}
				catch (Exception e)
				{
					ApplicationApp.Loge(TAG, "bitmap exception");
				}
			}
		}
		cursor.close();

		user_chat_name.setText("" + userName);
		// The ringing animation runs in both directions. It stops only when onDestroy clears its
		// flag.
		indexThread = new IndexThread();
		indexThread.start();
		showRingingLayout(true);
		playalarm();
		if (type == 1)
		{
			if (connectionType == 0) // 语音
			{
				chat_status.setText("邀请您进行语音聊天");
			}
			else
			// 视频
			{
				chat_status.setText("邀请您进行视频聊天");
			}
			// 30秒没接听
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(30000L);
						if (!isConnection && !godead) {
							show = "长时间未接听，结束通话";
							handler.sendEmptyMessageDelayed(5, 0);
							exitPage();
						}
					} catch (Exception ex) {
					}
				}
			}).start();
		}
		else
		{
			if (connectionType == 0) // 语音
			{
				chat_status.setText("请求语音通话中");
			}
			else
			// 视频
			{
				chat_status.setText("请求视频聊天中");
			}
			// Only the caller sends the request; the answering side waits for the accept or refuse
			// buttons.
			sendRequest();
		}
		
		
		// The new-call dialog is inflated once, slides up from the bottom, and is filled in each
		// time a mid-call video request arrives.
		popViewImages = factory.inflate(R.layout.new_call_dialog,
				null);
		new_call_Dialog = new Dialog(context, R.style.loading_dialog);
		new_call_Dialog.setCancelable(true);
		new_call_Dialog.setCanceledOnTouchOutside(false);
		new_call_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		new_call_Dialog.setContentView(popViewImages, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		Window imageWindow = new_call_Dialog.getWindow();
		imageWindow.setGravity(Gravity.BOTTOM);
		imageWindow.setWindowAnimations(R.style.animation);
	}

	public void addListener() {
		close_chat_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Debounces for 3 s against ApplicationApp.clickTime, which the other controls
				// share, so a recent tap on any of them also blocks this one. Math.abs keeps the
				// check working if the clock moves backwards.
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 3000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					closeChatMsg(sendID, 0);
				}
			}
		});
		refuse_chat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// hasClick is shared with the accept button, so only the first press of either one
				// acts. The accept path clears it again on failure; this path does not.
				if (!hasClick) {
					hasClick = true;
					try
					{
						if (mediaPlayer != null) // 把正在播放的铃声停止
						{
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
							}
						}
					} catch (Exception ex) {
					}
					try {
						final JSONArray jarray = new JSONArray();
						JSONArray idArray = new JSONArray();
						idArray.put(sendID);
						jarray.put("audio_chat");
						jarray.put(ApplicationApp.selfId);
						jarray.put(ApplicationApp.securitycode);
						jarray.put(idArray.toString());
						// voice_reject is sent for both voice and video invitations; only the
						// saved history text differs.
						jarray.put("voice_reject");

						new Thread(new Runnable() {
							public void run() {
								byte[] arraybyte = MamsSocket
										.GZIPReadLineSocket(context, null,
												"regzip " + jarray.toString(),
												60000);
								String feedback = DataDispose
										.decompressionByteToStringGZIP(arraybyte);
								Log.i("test", "feed4Refuse:" + feedback);
								if (feedback != null && feedback.startsWith("+")) {
									show = "已拒绝邀请";
									handler.sendEmptyMessageDelayed(5, 0);
									
									if (connectionType == 0) {
										saveMsg("已拒绝对方语音通话邀请","0",sendID);
									} else {
										saveMsg("已拒绝对方视频聊天邀请","0",sendID);
									}
									exitPage();
								} else {
									show = "通信失败,请检查网络";
									handler.sendEmptyMessageDelayed(5, 0);
									exitPage();
								}
							}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The page finishes right after starting the reply thread, without waiting for
					// it. The thread still posts its toast and writes the history entry when the
					// reply arrives.
					exitPage();
				}
			}
		});
		accept_chat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!hasClick) {
					hasClick = true;
					// The ringtone is stopped and the answer buttons give way to the hang-up
					// button before the accept signal goes out.
					chat_status.setText("正在接听中，请稍后");
					try
					{
						if (mediaPlayer != null) // 把正在播放的铃声停止
						{
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
							}
						}
					}
					catch(Exception ex){
						
					}
					anwser_chat_layout.setVisibility(View.GONE);
					close_chat_button.setVisibility(View.VISIBLE);
					sendAcceptPhone(sendID);
				}
			}
		});
		hands_off_rela.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The 500 ms debounce shares clickTime with the other controls. Play mode 2 is set
				// when hands-free is turned on and mode 1 when it is off. Before the call connects
				// vcore is null, so the toggle throws and the exception is printed.
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500))
				{
					ApplicationApp.clickTime = System.currentTimeMillis();
					
					try {
						if (!isHands_off) {
							isHands_off = true;
							hands_off.setImageResource(R.drawable.hands_off_press);
							hands_off_text.setTextColor(Color
									.parseColor("#007aff"));
							vcore.setPlayMode(2);
						}
						else {
							isHands_off = false;
							hands_off.setImageResource(R.drawable.hands_off);
							hands_off_text.setTextColor(Color
									.parseColor("#ffffff"));
							vcore.setPlayMode(1);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		mute_off_rela.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500)) {
					ApplicationApp.clickTime = System.currentTimeMillis();

					try {
						// The icon and colour show the local mute state; the audio itself is
						// switched by closeVoice and openVoice.
						if (!ismute_off) {
							ismute_off = true;
							mute_off.setImageResource(R.drawable.mute_off_press);
							mute_off_text.setTextColor(Color
									.parseColor("#007aff"));
							vcore.closeVoice();
						} else {
							ismute_off = false;
							mute_off.setImageResource(R.drawable.mute_off_normal);
							mute_off_text.setTextColor(Color
									.parseColor("#ffffff"));
							vcore.openVoice();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		switch_2_mute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 3000)) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					// The direction of the switch depends on the current mode, and each direction
					// asks for confirmation in an AskDialog first.
					if (connectionType == 0) // 语音切换到视频
					{
						try {
							final WindowManager window = getWindowManager();
							final Display display = window.getDefaultDisplay();
							int dialogWidth = display.getWidth() ;
							final AskDialog ask = new AskDialog(context, dialogWidth, "确定要切换到视频聊天模式？", false);
							ask.getCancel().setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											ask.getAskDialogDialog().dismiss();
										}
									});
							ask.getSure().setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											ask.getAskDialogDialog().dismiss();
											// The local layout switches at once and the peer is
											// asked afterwards. The big window stays covered until
											// a video_receive or video_busy broadcast comes back.
											switch2Video();
											sendSwitchMode(1);
											cover_bigwindow.setVisibility(View.VISIBLE);
											waiting_video.setVisibility(View.VISIBLE);
											waiting_video.setText("正在等待对方开启摄像头...");
											vcore.setPlayMode(2);
										}
									});
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					else
					{
						try {
							final WindowManager window = getWindowManager();
							final Display display = window.getDefaultDisplay();
							int dialogWidth = display.getWidth() ;
							final AskDialog ask = new AskDialog(context, dialogWidth, "确定要切换到语音通话模式？", false);
							ask.getCancel().setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											ask.getAskDialogDialog().dismiss();
										}
									});
							ask.getSure().setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											ask.getAskDialogDialog().dismiss();
											// switch2mute resets the hands-free icon but not the
											// flag or the play mode, so both are reset here to
											// match.
											vcore.closeAllVideo();
											switch2mute();
											sendSwitchMode(0);
											isHands_off = false;
											hands_off.setImageResource(R.drawable.hands_off);
											hands_off_text.setTextColor(Color.parseColor("#ffffff"));
											vcore.setPlayMode(1);
										}
									});
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		});

		switch_camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500)) {
					ApplicationApp.clickTime = System.currentTimeMillis();

					// isChangeCamera only tracks which icon to show; it does not read back which
					// camera VideoCore is using.
					vcore.changeCamera();
					if (isChangeCamera) {
						isChangeCamera = false;
						switch_camera
								.setBackgroundResource(R.drawable.voip_switch_camera_normal);
					} else {
						isChangeCamera = true;
						switch_camera
								.setBackgroundResource(R.drawable.voip_switch_camera_pressed);
					}
					switch_camera.getBackground().setAlpha(150);
				}
			}
		});

		close_camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500)) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					// Closing the own camera covers the little window locally and sends
					// video_pause. The peer's receiver then covers its big window until
					// video_continue arrives.
					if (isVideoPause) {
						isVideoPause = false;
						vcore.openVideo();
						close_camera
								.setBackgroundResource(R.drawable.voip_close_camera_normal);
						cover_littlewindow.setVisibility(View.GONE);
						sendHideVideo(sendID, false);
					} else {
						isVideoPause = true;
						vcore.closeVideo();
						close_camera
								.setBackgroundResource(R.drawable.voip_close_camera_pressed);
						cover_littlewindow.setVisibility(View.VISIBLE);
						sendHideVideo(sendID, true);
					}
					close_camera.getBackground().setAlpha(150);

				}
			}
		});

		mute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500)) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					// The icon follows the state that voiceControl returns: 1 shows the normal
					// icon and anything else shows the pressed one.
					if (vcore.voiceControl() == 1) {
						mute.setBackgroundResource(R.drawable.voip_mute_normal);
					} else {
						mute.setBackgroundResource(R.drawable.voip_mute_pressed);
					}
					mute.getBackground().setAlpha(150);
				}
			}
		});

		close_video.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike close_chat_button, this hang-up control has no debounce.
				closeChatMsg(sendID, 0);
				close_video.getBackground().setAlpha(150);
			}
		});

		bigWindow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the big video window hides or shows the video menu and the overlay
				// controls, with an 800 ms debounce.
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 800) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					if (isVideoMenuMiss) {
						isVideoMenuMiss = false;
						video_menu.setVisibility(View.VISIBLE);
						total_layout.setVisibility(View.VISIBLE);
					} else {
						isVideoMenuMiss = true;
						video_menu.setVisibility(View.GONE);
						total_layout.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	public void sendRequest()
	{
		try {
			final JSONArray jarray = new JSONArray();
			// The peer id is wrapped in its own array and added as a string, the same shape every
			// call signal here uses.
			JSONArray idArray = new JSONArray();
			idArray.put(sendID);
			jarray.put("audio_chat");
			jarray.put(ApplicationApp.selfId);
			jarray.put(ApplicationApp.securitycode);
			jarray.put(idArray.toString());
			if (connectionType == 0) {
				jarray.put("voice_request");
			} else {
				jarray.put("video_request");
			}
			new Thread(new Runnable() {
				public void run() {
					// The worker prepares its own Looper so the toast and the AskDialog it creates
					// have a message queue. The Looper.loop call at the end keeps the thread
					// serving them.
					Looper.prepare();
					byte[] arraybyte = MamsSocket.GZIPReadLineSocket(context,
							null, "regzip " + jarray.toString(), 60000);
					String feedback = DataDispose
							.decompressionByteToStringGZIP(arraybyte);
					Log.i("test", "feed4sendRequest:" + feedback);
					if (feedback != null && feedback.startsWith("+")) {
						// 正在呼叫..
						// 约30秒后对方仍未接听，询问是否拨打普通电话，再过10秒自动挂断
						for (int i = 0; i < 10; i++) {
							if (godead || isConnection)
								break;
							try {
								Thread.sleep(3000);
							} catch (Exception ex) {
							}
							// The check runs after the fourth 3 s sleep, about 12 s in. It fades a
							// hint in on the main thread, and a helper thread fades it out 8 s
							// later.
							if (i == 3 && !isConnection) {
								new Thread(new Runnable() {
									public void run() {
										show = "对方手机可能不在身边，建议尝试先联系上对方再尝试.";
										handler.sendEmptyMessageDelayed(6, 0);
										try {
											Thread.sleep(8000);
										} catch (Exception ex) {
										}
										handler.sendEmptyMessageDelayed(7, 0);
									}
								}).start();
							}
						}
						// If still unanswered after about 30 s, the code starts a 10 s auto-hangup
						// timer and offers a normal phone call. The call therefore ends about 40 s
						// after the request unless the user acts first.
						if (!isConnection && !godead) {
							new Thread(new Runnable() {
								public void run() {
									try {
										Thread.sleep(10000);
										if (!godead && !isConnection) {
											closeChatMsg(sendID, 0);
											exitPage();
										}
									} catch (Exception ex) {
									}
								}
							}).start();
							try {
								final WindowManager window = getWindowManager();
								final Display display = window.getDefaultDisplay();
								int dialogWidth = display.getWidth() ;
								final AskDialog ask = new AskDialog(context, dialogWidth, "对方长时间未接听，是否拨打对方普通电话？", false);
								ask.getCancel().setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												ask.getAskDialogDialog().dismiss();
												show = "对方长时间未响应，结束呼叫";
												handler.sendEmptyMessageDelayed(6, 0);
												closeChatMsg(sendID, 0);
												exitPage();
											}
										});
								ask.getSure().setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												ask.getAskDialogDialog().dismiss();
												Intent intent = new Intent(
														Intent.ACTION_CALL,
														Uri.parse(callNumber));
												// Dials the number read from MsgUserInf, then hangs
												// up the in-app call and closes the page.
												startActivity(intent); 
												closeChatMsg(sendID, 0);
												exitPage();
											}
										});
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// The no-answer entry is written as soon as the prompt appears,
							// whichever choice follows.
							saveMsg("对方未响应","0",sendID);
						}
					} else {
						// A missing or non-plus reply ends the attempt at once.
						ApplicationApp.toastShow("呼叫失败，请重试.");
						exitPage();
					}
					Looper.loop();
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void switch2mute() {
		// Shows the voice layout and turns on the proximity handling that video mode turns off.
		// The wake lock is recreated because switch2Video nulls it.
		connectionType = 0;

		voice_layout.setVisibility(View.VISIBLE);
		video_layout.setVisibility(View.GONE);
		close_chat_button.setVisibility(View.VISIBLE);
		switch_2_voice_btn.setText("切换视频");
		hands_off.setImageResource(R.drawable.hands_off);
		hands_off_text.setTextColor(Color.parseColor("#ffffff"));
		mute_off.setImageResource(R.drawable.mute_off_normal);
		mute_off_text.setTextColor(Color.parseColor("#ffffff"));

		hands_off_layout.setVisibility(View.VISIBLE);
		littleWindow.setVisibility(View.GONE);

		try
		{
			if (localWakeLock != null) {
				localWakeLock.release();
				localWakeLock = null;
			}
			localWakeLock = localPowerManager.newWakeLock(32, TAG);
			localWakeLock.setReferenceCounted(false);
			mManager.registerListener(VoiceChatPage.this,
					mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		catch(Exception ex){
			
		}

		vcore.openVoice();
	}

	public void switch2Video() {
		// Hides the voice layout, shows the local preview above the big view and drops the
		// proximity wake lock and sensor listener.
		connectionType = 1; // 视频交互模式

		video_layout.setVisibility(View.VISIBLE);
		voice_layout.setVisibility(View.GONE);
		littleWindow.setVisibility(View.VISIBLE);
		littleWindow.setZOrderOnTop(true);
		switch_2_voice_btn.setText("切换语音");

		mute.setBackgroundResource(R.drawable.voip_mute_normal);
		close_camera.setBackgroundResource(R.drawable.voip_close_camera_normal);

		try
		{
			localWakeLock.release();
			localWakeLock = null;
			mManager.unregisterListener(VoiceChatPage.this);
		}
		catch(Exception ex){
			
		}

		vcore.openVoice();
	}

	/**
	 * When open is true, shows the ringing screen, with a hang-up button for the caller (type 0)
	 * or answer and refuse buttons for the callee. When open is false, shows the in-call controls,
	 * plus the video menu when in video mode.
	 */
	public void showRingingLayout(boolean open) {
		if (open == true) {
			calling_layout.setVisibility(View.VISIBLE);
			total_layout.setVisibility(View.GONE);
			voice_layout.setVisibility(View.VISIBLE);
			video_layout.setVisibility(View.GONE);
			if (type == 0) // 0主动 1 被动
			{
				close_chat_button.setVisibility(View.VISIBLE);
				anwser_chat_layout.setVisibility(View.GONE);
			}
			else {
				close_chat_button.setVisibility(View.GONE);
				anwser_chat_layout.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			calling_layout.setVisibility(View.GONE);
			total_layout.setVisibility(View.VISIBLE);
			chat_hint.setVisibility(View.GONE);
			anwser_chat_layout.setVisibility(View.GONE);
			if (connectionType == 1) {
				video_menu.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Lights the dots one at a time every 400 ms and unlights the one before. With count 4 the
	 * cycle is: wig1 on and wig4 off, wig2 on and wig1 off, and so on, repeating every 1.6 s until
	 * flag is cleared.
	 */
	class IndexThread extends Thread {
		boolean flag = true;

		public void run() {
			while (flag) {
				for (int i = 0; i < count; i++) {
					Message msg = new Message();
					msg.what = 3;
					msg.arg1 = imgIDs[i];
					VoiceChatPage.this.handler.sendMessage(msg);
					Message msg1 = new Message();
					if (i == 0) {
						msg1.what = 4;
						msg1.arg1 = imgIDs[count - 1]; // 前一个恢复为未选中
						VoiceChatPage.this.handler.sendMessage(msg1);
					} else {
						msg1.what = 4;
						msg1.arg1 = imgIDs[i - 1]; // 前一个恢复为未选中
						VoiceChatPage.this.handler.sendMessage(msg1);
					}
					SystemClock.sleep(400);
				}
			}
		}
	}

	/**
	 * type here shadows the field: 0 sends video_reject to go back to voice, and any other value
	 * sends video_request.
	 */
	public void sendSwitchMode(int type) {
		try {
			final JSONArray jarray = new JSONArray();
			JSONArray idArray = new JSONArray();
			idArray.put(sendID);
			jarray.put("audio_chat");
			jarray.put(ApplicationApp.selfId);
			jarray.put(ApplicationApp.securitycode);
			jarray.put(idArray.toString());
			if (type == 0) // 切换回语音模式
			{
				jarray.put("video_reject");
			} else {
				jarray.put("video_request");
			}
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					byte[] arraybyte = MamsSocket.GZIPReadLineSocket(context,
							null, "regzip " + jarray.toString(), 60000);
					String feedback = DataDispose
							.decompressionByteToStringGZIP(arraybyte);
					Log.i("test", "feed4sendRequest:" + feedback);
					// quit is called before loop, so loop returns at once and the thread ends
					// after the reply is logged.
					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is not consumed, because false is returned and the system still changes the
		// volume. The stored value is the predicted new level, clamped to the stream range; for
		// example, at 5 of 7 it stores 6, and at 7 it stays 7.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Log.e("myaudio", "audio test KeyEvent.KEYCODE_VOLUME_UP");
			chatVolumn = Math.min(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + 1,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
			editor.putInt("chatvolumn", chatVolumn);
			editor.commit();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Log.e("myaudio", "audio test KeyEvent.KEYCODE_VOLUME_DOWN");
			chatVolumn = Math.max(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) - 1, 0);
			editor.putInt("chatvolumn", chatVolumn);
			editor.commit();
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Proximity handling is kept only in voice mode, matching switch2mute and switch2Video.
		if (connectionType == 0) {
			try {
				mManager.registerListener(this,
						mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
						SensorManager.SENSOR_DELAY_NORMAL);
			} catch (Exception ex) {

			}

		} else {
			try {
				mManager.unregisterListener(this);
			} catch (Exception ex) {

			}

		}
	}

	/*
	 * 保存通话信息到数据库
	 */

	public void saveMsg(String saveContent, String read,int id) {
		// The three inserts share one transaction, so a thread is recorded with its message or not
		// at all.
		ApplicationApp.db.beginTransaction();
		String temp = "";
		// The group key lists the lower id first. With own id 5 and peer 9 it is ["5","9"]; with
		// peer 3 it is ["3","5"]. Both sides therefore build the same key.
		if(id > ApplicationApp.selfId)
		{
			temp = "[\""+ApplicationApp.selfId+"\",\""+id+"\"]";
		}
		else
		{
			temp = "[\""+id+"\",\""+ApplicationApp.selfId+"\"]";
		}
			long time = System.currentTimeMillis();
			long groupId = ApplicationApp.mamsDB.insertMsgGroupList(temp, time, saveContent, 0, "", 1, false);
			long msgid = ApplicationApp.mamsDB.insertMsgList(groupId, 0, time, id, "", read, "");
			ApplicationApp.mamsDB.insertMsgContent(msgid, saveContent, "", "text", "");
		ApplicationApp.db.setTransactionSuccessful();
		ApplicationApp.db.endTransaction();

		// Tells the message list screen to reload so the new entry shows up.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("action", "getmsglist");
		intent.setAction("android.intent.action.MY_RECEIVER");
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	/**
	 * On a plus reply, records the peer as MamsServer.currentChatID, which the voice_close check
	 * compares against, and posts message 8 to start VideoCore. On failure it clears hasClick so
	 * the user can press accept again.
	 */
	public void sendAcceptPhone(final int id) {
		try {
			final JSONArray jarray = new JSONArray();
			JSONArray idArray = new JSONArray();
			idArray.put(id);
			jarray.put("audio_chat");
			jarray.put(ApplicationApp.selfId);
			jarray.put(ApplicationApp.securitycode);
			jarray.put(idArray.toString());
			jarray.put("voice_receive");
			new Thread(new Runnable() {
				public void run() {
					byte[] arraybyte = MamsSocket.GZIPReadLineSocket(context,
							null, "regzip " + jarray.toString(), 60000);
					String feedback = DataDispose
							.decompressionByteToStringGZIP(arraybyte);
					Log.i("test", "feed4sendAccept:" + feedback);
					if (feedback != null && feedback.startsWith("+")) {
						MamsServer.currentChatID = id;
						handler.sendEmptyMessageDelayed(8, 0);
					} else {
						show = " 接听失败，请重试";
						handler.sendEmptyMessageDelayed(5, 0);
						hasClick = false;
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendMissMsg(final String content) {
		// Builds the same ordered group key as saveMsg and sends the content as an ordinary text
		// message. Errors are ignored, and the Looper quits so the thread ends.
		new Thread(new Runnable() {//发送消息
			public void run() {
				Looper.prepare();
				try {
					String temp = "";
					if(sendID > ApplicationApp.selfId)
					{
						temp = "[\""+ApplicationApp.selfId+"\",\""+sendID+"\"]";
					}
					else
					{
						temp = "[\""+sendID+"\",\""+ApplicationApp.selfId+"\"]";
					}
					
					JSONArray sendToGroup = new JSONArray(temp);
					JSONArray jsonArraysend = new JSONArray();
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("content", content);
					jsonObj.put("type", "text");
					jsonObj.put("encode", "");
					jsonArraysend.put(jsonObj);
					MamsSocket.sendMsg(sendToGroup, jsonArraysend);
				}catch (Exception e) {
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
		
	}

	// type 0 主动退出
	public void closeChatMsg(int id, int type) {
		try {
			final JSONArray jarray = new JSONArray();
			JSONArray idArray = new JSONArray();
			idArray.put(id);
			jarray.put("audio_chat");
			jarray.put(ApplicationApp.selfId);
			jarray.put(ApplicationApp.securitycode);
			jarray.put(idArray.toString());
			jarray.put("voice_close");
			new Thread(new Runnable() {
				public void run() {
					byte[] arraybyte = MamsSocket.GZIPReadLineSocket(context,
							null, "regzip " + jarray.toString(), 60000);
					String feedback = DataDispose
							.decompressionByteToStringGZIP(arraybyte);

					Log.i("test", "feed4close:" + feedback);
				}
			}).start();

			if (id == sendID) {
				String saveContent = "";
				// Connected calls record the duration as the chronometer text, for example 01:23.
				if (isConnection == true) {
					if (connectionType == 0) {
						show = "通话已结束";
					} else {
						show = "视频已结束";
					}
					if (connectionType == 0) // 语音
					{
						if (timerVideo != null) {
							saveContent = "通话时长 "
									+ timerVideo.getText().toString();
						} else {
							saveContent = "已结束通话";
						}
					} else {
						if (timerVideo != null) {
							saveContent = "视频聊天时长 "
									+ timerVideo.getText().toString();
						} else {
							saveContent = "已结束视频";
						}
					}
					saveMsg(saveContent, "0", sendID);
					if (type == 0) {
						handler.sendEmptyMessageDelayed(5, 0);
						exitPage();
					}
				} else {
					// A call ended before it connected is saved as cancelled, and the peer also
					// gets a missed-call text message.
					show = "结束呼叫";
					if (connectionType == 0) // 语音
					{
						saveContent = "语音通话 已取消";
					} else {
						saveContent = "视频聊天 已取消";
					}
					if (connectionType == 0) // 语音
					{
						sendMissMsg("您有一个未接语音通话");
					} else {
						sendMissMsg("您有一个未接视频聊天");
					}
					saveMsg(saveContent, "0", sendID);
					if (type == 0) {
						handler.sendEmptyMessageDelayed(5, 0);
						exitPage();
					}
				}
				vibrator.vibrate(pattern, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// type，0 语音忙 1 视频拒绝 2 视频接受
	public void sendBusyMsg(int id, int type) {
		try {
			final JSONArray jarray = new JSONArray();
			JSONArray idArray = new JSONArray();
			idArray.put(id);
			jarray.put("audio_chat");
			jarray.put(ApplicationApp.selfId);
			jarray.put(ApplicationApp.securitycode);
			jarray.put(idArray.toString());
			if (type == 0) {
				jarray.put("voice_busy");
			} else if (type == 1) {
				jarray.put("video_busy");
			} else {
				jarray.put("video_receive");
			}

			new Thread(new Runnable() {
				public void run() {
					byte[] arraybyte = MamsSocket.GZIPReadLineSocket(context,
							null, "regzip " + jarray.toString(), 60000);
					String feedback = DataDispose
							.decompressionByteToStringGZIP(arraybyte);
					Log.i("test", "feed4busy:" + feedback);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// close 为 true 关闭摄像头, false 打开
	public void sendHideVideo(int id, boolean close) {
		try {
			final JSONArray jarray = new JSONArray();
			JSONArray idArray = new JSONArray();
			idArray.put(id);
			jarray.put("audio_chat");
			jarray.put(ApplicationApp.selfId);
			jarray.put(ApplicationApp.securitycode);
			jarray.put(idArray.toString());

			if (close) {
				jarray.put("video_pause");
			} else {
				jarray.put("video_continue");
			}

			new Thread(new Runnable() {
				public void run() {
					byte[] arraybyte = MamsSocket.GZIPReadLineSocket(context,
							null, "regzip " + jarray.toString(), 60000);
					String feedback = DataDispose
							.decompressionByteToStringGZIP(arraybyte);
					Log.i("test", "feed4pause:" + feedback);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every 18 s the worker asks VideoCore for the online users. An empty list while connected
	 * saves the duration, toasts, vibrates and closes the page. godead is checked before and after
	 * each sleep.
	 */
	public void sendConfirmInfo() {
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					if (godead) {
						break;
					}
					try {
						Thread.sleep(18000);
					} catch (Exception ex) {
					}
					if (godead)
						break;
					int[] people = vcore.anyChatGetOnlineUser();
					if (people.length < 1) // 连接断开,退出当前聊天
					{
						if (isConnection) {
							String saveContent = "";
							if (connectionType == 0) {
								show = "通话已结束";
							} else {
								show = "视频已结束";
							}
			
							if (connectionType == 0) // 语音
							{
								if (timerVideo != null) {
									saveContent = "通话时长 "
											+ timerVideo.getText().toString();
								} else {
									saveContent = "已结束通话";
								}
								
							} else {
								if (timerVideo != null) {
									saveContent = "视频聊天时长 "
											+ timerVideo.getText().toString();
								} else {
									saveContent = "已结束视频";
								}
								
							}
							handler.sendEmptyMessageDelayed(5, 0);
							saveMsg(saveContent, "0",sendID);
							vibrator.vibrate(pattern, -1);
							exitPage();
							break;
						}
					}
				}
			}
		}).start();
	}

	private class MyReceiver extends BroadcastReceiver {
		public void onReceive(Context context2, Intent intent) {
			// Every branch reads the action extra, so a voicechat broadcast without it throws
			// here.
			if (intent.getAction().equals("android.intent.action.voicechat")) {
				if (intent.getExtras().getString("action")
						.equals("voice_reject")) {
					show = "对方拒绝了邀请";
					handler.sendEmptyMessageDelayed(5, 0);
					if (connectionType == 0) {
						saveMsg("语音通话邀请被拒绝","0",sendID);
					} else {
						saveMsg("视频聊天邀请被拒绝","0",sendID);
					}
					exitPage();
				} else if (intent.getExtras().getString("action")
						.equals("voice_receive")) {
					vibrator.vibrate(pattern, -1);
					handler.sendEmptyMessageDelayed(8, 0);
				} else if (intent.getExtras().getString("action")
						.equals("voice_busy")) {
					show = "对方正在通话中，请稍后再试";
					handler.sendEmptyMessageDelayed(5, 0);
					try
					{
						if (mediaPlayer != null) // 把正在播放的铃声停止
						{
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}
						}
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setLooping(true);
						setDataSourceFromResource(getResources(), mediaPlayer,
								R.raw.notice_tonghuazhong);
						mediaPlayer
								.setAudioStreamType(AudioManager.STREAM_ALARM);
						audioManager.setStreamVolume(
								AudioManager.STREAM_ALARM, volume, 0);
						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}else if (intent.getExtras().getString("action").equals("voice_close")) {
					// A close from someone other than the current call does not end this page; it
					// only dismisses a pending new-call dialog.
					if (MamsServer.currentChatID == intent.getExtras().getInt("userId"))
					{
						if (isConnection) // 已在通话中，保存通话时长
						{
							vibrator.vibrate(pattern, -1);
							show = "对方已挂断";
							handler.sendEmptyMessageDelayed(5, 0);
							if (connectionType == 0) {
	
								// timerVideo is read directly here, unlike closeChatMsg, which
								// also handles a null timer.
								saveMsg("通话时长  " + timerVideo.getText().toString(),"0",sendID);
							} else {
								saveMsg("视频聊天时长  " +timerVideo.getText().toString(),"0",sendID);
							}
						}else {
							if (mediaPlayer != null) {
								if (mediaPlayer.isPlaying()) {
									mediaPlayer.stop();
								}
								mediaPlayer.release();
								mediaPlayer = null;
							}
							show = "对方已挂断";
							handler.sendEmptyMessageDelayed(5, 0);
						}
						vibrator.vibrate(pattern, -1);
						exitPage();
					}else{
						new_call_Dialog.dismiss();
					}
				} else if (intent.getExtras().getString("action")
						.equals("new_call")) {
					// Any other incoming call is refused with voice_busy, whatever its connection
					// type.
					int new_call_id = intent.getExtras().getInt("userId");
					intent.getExtras().getInt("new_connectionType");
					sendBusyMsg(new_call_id, 0);

				} else if (intent.getExtras().getString("action")
						.equals("video_reject")) {
					vcore.closeVideo();
					switch2mute();
					vcore.setPlayMode(1);
					isHands_off = false;
					hands_off.setImageResource(R.drawable.hands_off);
					hands_off_text.setTextColor(Color.parseColor("#ffffff"));
					show = "对方已切换到语音通话模式。";
					handler.sendEmptyMessageDelayed(5, 0);
				} else if (intent.getExtras().getString("action")
						.equals("video_request")) {
					// A video request while already in video mode is answered busy and the page
					// closes. Otherwise the user is shown the prefilled new-call dialog.
					if (connectionType == 1) {
						sendBusyMsg(sendID, 0);
						vibrator.vibrate(pattern, -1);
						exitPage();
					} else {
						TextView new_call_name = (TextView) popViewImages.findViewById(R.id.new_call_name);
						TextView new_call_hint = (TextView) popViewImages.findViewById(R.id.new_call_hint);
						Button new_call_refuse = (Button) popViewImages.findViewById(R.id.refuse_chat);
						Button new_call_accept = (Button) popViewImages.findViewById(R.id.accept_chat);
						RoundCornerImageView new_call_user_icon = (RoundCornerImageView) popViewImages.findViewById(R.id.new_call_avatar);

						new_call_accept.setText("接受");
						new_call_hint.setText("对方邀请您视频聊天");
						new_call_name.setText(userName);
						if (icon_bitmap != null) {
							new_call_user_icon.setImageBitmap(icon_bitmap);
						}
						new_call_refuse.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								new_call_Dialog.dismiss();
								// Refusing replies with video_busy and the call stays in voice
								// mode.
								sendBusyMsg(sendID, 1);
							}
						});
						new_call_accept.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try	{
									// VideoCore is switched to full video with play mode 2 before
									// the layout is swapped and video_receive is sent.
									vcore.openAllVideo();
									vcore.setPlayMode(2);
								}catch(Exception ex){
									
								}
								new_call_Dialog.dismiss();
								sendBusyMsg(sendID, 2);
								switch2Video();
							}
						});
						new_call_Dialog.show();
						vibrator.vibrate(pattern4new_call, -1);
					}
				} else if (intent.getExtras().getString("action")
						.equals("video_busy")) {
					// A refusal during a connected call falls back to voice. Before connection it
					// ends the page.
					if (isConnection) {
						switch2mute();
						show = "对方拒绝视频聊天";
						handler.sendEmptyMessageDelayed(5, 0);
						waiting_video.setVisibility(View.GONE);
					} else {
						show = "对方正忙，请稍后重试!";
						handler.sendEmptyMessageDelayed(5, 0);
						exitPage();
					}
				} else if (intent.getExtras().getString("action")
						.equals("video_receive")) {
					if (isConnection) {
						vcore.openAllVideo();
						show = "对方已接受视频聊天";
						handler.sendEmptyMessageDelayed(5, 0);
						cover_bigwindow.setVisibility(View.GONE);
						waiting_video.setVisibility(View.GONE);
					} else {
						show = "对方正忙，请稍后重试!";
						handler.sendEmptyMessageDelayed(5, 0);
						exitPage();
					}
				} else if (intent.getExtras().getString("action").equals("video_rebuild")) {
					// The old VideoCore is torn down, and one second later message 9 drops the
					// reference and builds a new one.
					vcore.onDestroy();
					handler.sendEmptyMessageDelayed(9, 1000);
				} else if (intent.getExtras().getString("action").equals("video_pause")) {
					cover_bigwindow.setVisibility(View.VISIBLE);
					waiting_video.setVisibility(View.VISIBLE);
					waiting_video.setText("对方已关闭摄像头");
				} else if (intent.getExtras().getString("action").equals("video_continue")) {
					cover_bigwindow.setVisibility(View.GONE);
					waiting_video.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * godead is set before finish, so the waiting threads stop and onDestroy knows not to send a
	 * second voice_close.
	 */
	private void exitPage() {
		try {
			godead = true;
			finish();
		} catch (Exception ex) {
		}
	}

	public void initVcore() {
		// A caller passes its own id and a callee passes sendID, which for an incoming call is the
		// inviting user, so both ends pass the caller's id. The current time is passed as a
		// string.
		if (type == 0) {
			vcore = new VideoCore(context, littleWindow, bigWindow,
					(int) ApplicationApp.selfId,
					"" + System.currentTimeMillis(), this.connectionType);
		} else {
			vcore = new VideoCore(context, littleWindow, bigWindow, sendID, ""
					+ System.currentTimeMillis(), this.connectionType);
		}
		vcore.setCallBackListener(new VideoCore.VideoChatcallback() {
			public void VideoChatLogin(boolean typeback, int selfID) {
				// Only a successful login moves the page to connected; a false result changes
				// nothing.
				if (typeback) {
					isConnection = true;
					showRingingLayout(false);
					vibrator.vibrate(pattern, -1);

					if (connectionType == 0) // 语音
					{
						switch2mute();
						isHands_off = false;
						vcore.setPlayMode(1);
					}
					else
					{
						switch2Video();
						vcore.setPlayMode(2);
					}
					// Starting from the current elapsed time makes the displayed duration count
					// from the moment of connection.
					timerVideo.setBase(SystemClock.elapsedRealtime());
					timerVideo.start();
					sendConfirmInfo();
				}
			}

			// The error text is set but not posted to the handler, so the page closes without a
			// toast.
			public void ErrorListener(String error, int type) {
				show = "创建连接失败，请检查网络重试！";
				exitPage();
			}
		});
		vcore.InitSDK();
	}

	public void playalarm() {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			}

			// rings6 decides the ringtone. none plays the bundled call sound, client plays
			// nothing, and any other value is treated as a ringtone URI. A URI that
			// RingtoneManager cannot resolve falls back to the bundled sound.
			String currentRingsUri = ApplicationApp.preferences.getString(
					"rings6", "none");

			if (!currentRingsUri.equals("none")) {
				try {
					RingtoneManager.getRingtone(context,
							Uri.parse(currentRingsUri)).getTitle(context);
				} catch (Exception ex) {
					currentRingsUri = "none";
				}
				if (!currentRingsUri.equals("client")) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setLooping(true);
					if (currentRingsUri.equals("none")) {
						setDataSourceFromResource(getResources(), mediaPlayer,
								R.raw.call);
					} else {
						mediaPlayer.setDataSource(currentRingsUri);
					}
					mediaPlayer
							.setAudioStreamType(AudioManager.STREAM_ALARM);
					// The ringtone plays on the alarm stream at the saved volume (default 7).
					// onDestroy restores the level captured in init.
					audioManager.setStreamVolume(
							AudioManager.STREAM_ALARM, volume, 0);
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
			} else {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setLooping(true);
				setDataSourceFromResource(getResources(), mediaPlayer,
						R.raw.call);
				mediaPlayer
						.setAudioStreamType(AudioManager.STREAM_ALARM);
				audioManager.setStreamVolume(
						AudioManager.STREAM_ALARM, volume, 0);
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Passes the raw resource as its offset and length inside the package file. When no descriptor
	 * comes back, no source is set and the caller's prepare fails into its catch.
	 */
	public void setDataSourceFromResource(Resources resources,
			MediaPlayer player, int res) throws IOException {
		AssetFileDescriptor afd = resources.openRawResourceFd(res);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		try {
			float[] distance = event.values;
			if (null != distance) {
				if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
					// A zero reading acquires the wake lock, and the lock is not acquired again
					// while it is held.
					if (distance[0] == 0.0) {
						if (!localWakeLock.isHeld()) {
							localWakeLock.acquire();
						}
					} else {
						if (!localWakeLock.isHeld()) {
							localWakeLock.setReferenceCounted(false);
							localWakeLock.release();
						}
					}
				}
			}

		} catch (Exception e) {

		}
	}

	protected void onDestroy() {
		super.onDestroy();

		// wasDead tells whether exitPage already ran. If it did not, for example after the back
		// key, the hang-up signal is still sent below.
		boolean wasDead = godead;
		godead = true;
		indexThread.flag = false;// 铃声动画线程随界面结束
		MamsServer.intoVoiceChat = false;
		try {
			unregisterReceiver(myReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The player is stopped and released on a separate thread.
		new Thread(new Runnable() {
			public void run() {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}).start();
		// Restores the alarm level that init captured before the ringtone raised it.
		MamsServer.audioManager.setStreamVolume(
				AudioManager.STREAM_ALARM, currentAlarmVolume, 0);

		if (!wasDead) {
			closeChatMsg(sendID, 0);
			godead = true;
		}
		try {
			if (mManager != null) {
				localWakeLock.release();
				mManager.unregisterListener(this);
				mManager = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (vcore != null)
			vcore.onDestroy();
		try {
			// A null bitmap, when no avatar was decoded, throws here and is ignored.
			icon_bitmap.recycle();
		} catch (Exception e) {
		}
		MamsServer.audioManager.setStreamVolume(
				AudioManager.STREAM_ALARM, currentAlarmVolume, 0);
		// Puts the audio mode back to normal after the call.
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	// Handler
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 1 and 2 show and hide the loading view. Codes 3 and 4 mark an indicator dot
			// focused or unfocused. Code 5 toasts the show text. Codes 6 and 7 fade the hint in
			// and out. Code 8 stops the ringtone and starts VideoCore. Code 9 rebuilds VideoCore.
			case 1:
				loading.setVisibility(View.VISIBLE);
				break;
			case 2:
				loading.setVisibility(View.GONE);
				break;
			case 3:
				((ImageView) VoiceChatPage.this.findViewById(msg.arg1))
						.setBackgroundResource(R.drawable.page_indicator_focused);
				break;
			case 4:
				((ImageView) VoiceChatPage.this.findViewById(msg.arg1))
						.setBackgroundResource(R.drawable.page_indicator_unfocused);
				break;
			case 5: {
				Toast.makeText(context, show, Toast.LENGTH_SHORT).show();
				break;
			}
			case 6: {
				chat_hint.setText(show + "");
				myAnimation.fadeIn(chat_hint, 1000, 0);
				break;
			}
			case 7: {
				chat_hint.setText(show + "");
				myAnimation.fadeOut(chat_hint, 1000, 0);
				break;
			}
			case 8: // 接听
			{
				try {
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
					}
				} catch (Exception ex) {

				}
				initVcore();
				break;
			}
			
			case 9: // 异常，开始重连
			{
				try{
					// The old VideoCore was already destroyed by the video_rebuild broadcast, so
					// only the reference is dropped before a new one is built.
					vcore = null;
					}catch(Exception ex) {
					
				}
				initVcore();
				break;
			}
			}
		}
	};

	// 铃声播放完毕后释放播放器并恢复闹钟音量
	MediaPlayer.OnCompletionListener ringsListener = new MediaPlayer.OnCompletionListener() {
		// Resets and releases the shared player and restores the alarm level from init.
		public void onCompletion(MediaPlayer mp) {
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
					currentAlarmVolume, 0);
		}
	};
}
