/*
 * Shows a list of ringtones to pick from, plays a preview when a row is tapped, and returns the
 * chosen name and path to the caller when Save is pressed. init reads the extras, queues a loading
 * dialog through the handler and fills templist: for type 0 it adds a silent row and a default
 * row, then rows from a list cached in ApplicationApp; for other types it adds alarm rows from a
 * second cached list. An empty cache is filled on a worker thread. Either way, message 3 builds
 * the adapter on the main thread, and loadListContent then sends message 2 to close the dialog.
 */
package com.elbefen.hhgnews.modify;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.RongsContent;
import com.elbefen.hhgnews.lib.LoadingDialog;
import com.elbefen.hhgnews.server.MamsServer;

import java.util.ArrayList;
import java.util.List;

// 选择铃声 显示列表

public class RingsChoosePage extends Activity {

	private MyListAdapter adapter;// adapter
	private Context context = null;
	private ListView myList;// ListView
	/**
	 * Index of the last tapped row, -1 before any tap; tapping the same row again skips the list
	 * refresh but still replays the preview.
	 */
	private int currentID = -1;// 正在播放铃声id
	private TextView titletext = null;// 标题
	private Button headRight = null;// 保存按钮
	private View headLeft;// 返回键
	/**
	 * saveName and savepath are set only by getView while it draws the selected row, so pressing
	 * Save before any tap returns two empty strings.
	 */
	private String saveName = "";// 保存铃声
	private String savepath = "";// 保存铃声
	/**
	 * While true, getView marks the row whose name equals ringname; the first tap clears it, and
	 * from then on the tapped row is marked instead.
	 */
	private boolean playLock = true;// 铃声播放锁

	private MediaPlayer mediaPlayer = null;// 播放器
	private Ringtone rt = null;// 默认铃声播放

	/**
	 * Last character of the "rings" extra; it becomes the default row's path and picks which raw
	 * resource createMediaplayer plays.
	 */
	private String whichOne = "";// 哪个类型的铃声
	private String ringname = "";

	List<RongsContent> templist = null;

	private int type = 0;// 0： choose_rings 1: choose_alarm

	AudioManager mAudioManager;// 音量控制类
	Dialog loadingDialog;// 加载进度对话框

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.choose_rings);
		context = this;
		init();
	}

	public void init() {
		Intent intent = this.getIntent();
		Bundle bunde = intent.getExtras();
		type = bunde.getInt("type", 0);
		ringname = bunde.getString("ringname");
		templist = new ArrayList<RongsContent>();

		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Message 1 creates the loading dialog on the main looper; message 2 sent from
		// loadListContent dismisses it.
		handler.sendEmptyMessageDelayed(1, 0);
		headLeft = findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);

		headRight = (Button) findViewById(R.id.headRight);
		headRight.setText("保存");

		myList = (ListView) findViewById(R.id.choose_list);
		headLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignores the tap if another click was recorded in the app-wide
				// ApplicationApp.clickTime less than 1000 ms earlier.
				if (Math.abs(System.currentTimeMillis()
						- ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}

			}
		});

		headRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("title", saveName);
				bundle.putString("path", savepath);
				// Result code 2 for a ring choice and 3 for an alarm choice, with the name under
				// "title" and the path under "path".
				if (type == 0) {
					setResult(2, getIntent().putExtras(bundle));
				} else {
					setResult(3, getIntent().putExtras(bundle));
				}

				finish();
			}
		});
		if (type == 0) {
			try {
				whichOne = bunde.getString("rings");
				// Keeps only the final character, so a value ending in "6" gives "6"; an empty or
				// missing value throws, and the outer catch ends list setup.
				whichOne = whichOne.substring(whichOne.length() - 1,
						whichOne.length());
				// The path "client" marks this row as silent, and onItemClick plays nothing for
				// it.
				RongsContent json = new RongsContent("静音", "client");
				templist.add(json);
				// For "6" the digit is appended to the name, giving "默认铃声6"; otherwise the name is
				// plain "默认铃声".
				if (whichOne.equals("6")) {
					titletext.setText("语音通话铃声");
					json = new RongsContent("默认铃声" + whichOne, whichOne);
				} else {
					titletext.setText("通知提示音");
					json = new RongsContent("默认铃声", whichOne);
				}
				templist.add(json);

				// The cached list lives in ApplicationApp, so it is loaded once and later openings
				// of this page reuse it.
				if (ApplicationApp.rings_choose_listData == null
						|| ApplicationApp.rings_choose_listData.size() < 1) {// 为空加载
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The worker needs its own Looper so that new Handler() below can be
							// created; the posted quit runs once loop() starts, which ends the
							// thread.
							Looper.prepare();
							try {
								if (ApplicationApp.rings_choose_listData == null) {
									ApplicationApp.rings_choose_listData = new ArrayList<RongsContent>();
								}
								if (whichOne.equals("6")) {
									ApplicationApp.getRingtoneList(1);// 加载语音铃声
								} else {
									ApplicationApp.getRingtoneList(2);// 通知提示
								}
								// templist is filled off the main thread, and message 3 then hands
								// adapter creation back to the main thread.
								templist.addAll(ApplicationApp.rings_choose_listData);
								handler.sendEmptyMessageDelayed(3, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									Looper.myLooper().quit();
								}
							});
							Looper.loop();
						}
					}).start();
				} else {
					templist.addAll(ApplicationApp.rings_choose_listData);
					handler.sendEmptyMessageDelayed(3, 0);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				titletext.setText("闹铃提示音");
				if (ringname.startsWith("默认铃声")) {
					// Drops the first five characters and the last one, so "默认铃声(xyz)" becomes
					// "xyz".
					ringname = ringname.substring(5, ringname.length() - 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ApplicationApp.rings_choose_alarm_listData == null
					|| ApplicationApp.rings_choose_alarm_listData.size() < 1) {// 为空加载
				new Thread(new Runnable() {

					@Override
					public void run() {
						Looper.prepare();
						try {
							if (ApplicationApp.rings_choose_alarm_listData == null) {
								ApplicationApp.rings_choose_alarm_listData = new ArrayList<RongsContent>();
							}
							// 加载闹铃
							ApplicationApp.getRingtoneList(7);
							templist.addAll(ApplicationApp.rings_choose_alarm_listData);
							handler.sendEmptyMessageDelayed(3, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								Looper.myLooper().quit();
							}
						});
						Looper.loop();
					}
				}).start();
			} else {
				templist.addAll(ApplicationApp.rings_choose_alarm_listData);
				handler.sendEmptyMessageDelayed(3, 0);
			}

		}
	}

	/**
	 * Runs on the main thread from message 3; it sets the adapter and tap handling, then queues
	 * message 2 to close the loading dialog.
	 */
	public void loadListContent() {
		adapter = new MyListAdapter(context);
		myList.setAdapter(adapter);
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != currentID) {
					adapter.setCurrentID(position);
					adapter.notifyDataSetChanged();

				}

				currentID = position;
				playLock = false;
				// Stops any preview still playing from either player before starting the next one.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}

				if (rt != null && rt.isPlaying()) {
					rt.stop();
				}
				// The silent row plays nothing; a one-character path marks the built-in default,
				// played from a raw resource; any other path is parsed as a URI and played through
				// RingtoneManager.
				if (!templist.get(position).getPath()
						.equals("client")) {
					if (templist.get(position).getPath().length() == 1) {
						try {
							// The resource is chosen by whichOne, not by the row, so the default
							// row plays the sound for the digit passed in.
							int path = Integer.valueOf(whichOne);
							switch (path) {
							case 1:
								createMediaplayer(1);
								break;
							case 2:
								createMediaplayer(2);
								break;
							case 3:
								createMediaplayer(3);
								break;
							case 4:
								createMediaplayer(4);
								break;
							case 5:
								createMediaplayer(5);
								break;
							case 6:
								createMediaplayer(6);
								break;
							default:
								break;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							rt = RingtoneManager.getRingtone(context,
									Uri.parse(templist.get(position).getPath()));
							rt.play();
						} catch (Exception e) {
						}
					}
				}
			}

		});
		handler.sendEmptyMessageDelayed(2, 0);
	}

	/**
	 * 创建播放器
	 */
	private void createMediaplayer(int ring) {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.prepare();
			}
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = null;
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				if (ring == 1) {
					MamsServer.setDataSourceFromResource(this.getResources(),
							mediaPlayer, R.raw.level1);
				} else if (ring == 2) {
					MamsServer.setDataSourceFromResource(this.getResources(),
							mediaPlayer, R.raw.level2);
				} else if (ring == 3) {
					MamsServer.setDataSourceFromResource(this.getResources(),
							mediaPlayer, R.raw.level3);
				} else if (ring == 4) {
					MamsServer.setDataSourceFromResource(this.getResources(),
							mediaPlayer, R.raw.level4);
				} else if (ring == 5) {
					MamsServer.setDataSourceFromResource(this.getResources(),
							mediaPlayer, R.raw.level5);
				} else if (ring == 6) {
					MamsServer.setDataSourceFromResource(this.getResources(),
							mediaPlayer, R.raw.call);
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
				// With a ring outside 1–6 no data source was set, so prepare throws and the catch
				// below leaves the preview silent.
				mediaPlayer.prepare();
			} else {
				mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
			}
			mediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handler
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 显示加载进度条
				try {
					WindowManager windowManager = getWindowManager();
					Display display = windowManager.getDefaultDisplay();
					// The loading dialog is given the full width of the default display.
					int dialogWidth = display.getWidth();
					LoadingDialog ld = new LoadingDialog(context, dialogWidth,
							"正在加载铃声，请稍等...");

					loadingDialog = ld.getLoadingDialog();

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:// 隐藏进度条

				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				break;
			case 3:
				loadListContent();
				break;
			case 4:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Adapter 铃声列表
	 * 
	 */
	class MyListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		Context c;
		/**
		 * The adapter's own selection, separate from the activity's currentID field; it is set
		 * through setCurrentID before each refresh.
		 */
		int currentID = -1;

		public MyListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			c = context;
		}

		@Override
		public int getCount() {
			return templist.size();
		}

		@Override
		public Object getItem(int position) {
			return templist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder myHolder = null;
			// New row views get a Holder stored as their tag; recycled views reuse it to skip the
			// findViewById lookups.
			if (convertView == null) {
				myHolder = new Holder();
				convertView = inflater.inflate(R.layout.choose_rings_items,
						null);
				myHolder.choose_ring = (LinearLayout) convertView
						.findViewById(R.id.choose_ring);
				myHolder.ring_name = (TextView) convertView
						.findViewById(R.id.ring_name);
				myHolder.ring_confirm = (ImageView) convertView
						.findViewById(R.id.ring_confirm);
			} else {
				myHolder = (Holder) convertView.getTag();
			}
			convertView.setTag(myHolder);
			myHolder.ring_name.setText(templist.get(position).getName());

			if (playLock) {

				try {
					if (type == 0) {
						if (ringname.equals(templist.get(position).getName())) {
							myHolder.ring_confirm.setVisibility(View.VISIBLE);
						} else {
							myHolder.ring_confirm.setVisibility(View.GONE);
						}
					} else {
						if (ringname.equals(templist.get(position).getName())) {
							myHolder.ring_confirm.setVisibility(View.VISIBLE);
						} else {
							myHolder.ring_confirm.setVisibility(View.GONE);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				if (position == currentID) {
					myHolder.ring_confirm.setVisibility(View.VISIBLE);
					try {
						// Saving happens as a side effect of drawing, so Save returns whichever
						// selected row getView drew last.
						saveName = templist.get(position).getName();
						savepath = templist.get(position).getPath();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					myHolder.ring_confirm.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		public void setCurrentID(int currentID) {
			this.currentID = currentID;
		}

		class Holder {
			LinearLayout choose_ring;
			TextView ring_name;
			ImageView ring_confirm;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is the back key; returning false leaves the event unconsumed.
		if (keyCode == 4) {
			finish();
		}
		return false;
	};

	@Override
	protected void onDestroy() {
		// Stops any preview so that sound does not keep playing after the page closes.
		super.onDestroy();
		if (rt != null) {
			rt.stop();
		}

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
	}
}
