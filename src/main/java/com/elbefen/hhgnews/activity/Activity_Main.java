package com.elbefen.hhgnews.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.PushPupopWindow;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.HttpGetHtml;
import com.elbefen.hhgnews.helper.NetDataLayer;
import com.elbefen.hhgnews.lib.PartNoScrollViewPager;
import com.elbefen.hhgnews.newslist.MainFragmentAdapter;
import com.elbefen.hhgnews.newslist.New_MyFragmentListView;
import com.elbefen.hhgnews.newslist.SaveForFile;
import com.elbefen.hhgnews.newslist.WebDataContent;
import com.elbefen.hhgnews.server.MainServer;
import com.elbefen.mynciclib.helper.AndroidPermission;
import com.elbefen.mynciclib.helper.CheckDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.HttpUpdateManager;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.helper.UpdateInterface;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.DLog;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用的是GirdView+horizontalScrollView来实现
 * 
 */

public class Activity_Main extends FragmentActivity {
	/** 首页不在运行时为真（登录成功后据此决定是否打开首页） */
	public static boolean isDestroy = true;
	private ImageView slideline, application_img;
	private LinearLayout slidelayout, my_but_more, my_clickclose;
	private View main_title, noti_unread_point, search_lay, loading_ll, load_err_img;
	private TextView toptxtmore;
	private PartNoScrollViewPager viewPager;
	private HorizontalScrollView scrollview;
	private Context context;
	private GridView mygridview;
	private LinearLayout head_line_ll;
	ArrayList<TextView> textviewArray;
	SaveForFile saveFile;
	MainFragmentAdapter adapter;
	List<New_MyFragmentListView> viewData;
	public JSONArray webtotal;
	public final int HANDLER_SET_APPLICATION_ICON = 45;
	public final int HANDLER_SETTITLE_VIEW = 2;
	public final int HANDLER_TITLELINE_SCROLL = 3;
	public final int HANDLER_LOADTITLE_FAIL = 4;
	private View netlayout1 = null, choose_btn_lay = null, application_lay = null;
	private MyReceiver receiver;
	PushPupopWindow popupwindow;
	HttpUpdateManager update = null;
	public long keybackTime = 0;
	boolean morepressed = false;
	private int viewDistance = 0, chaochuDistance = 0, frompage = 0;
	String titleurl, titleListStr = "";
	JSONArray titleListArray = null;
	int[] change;
	boolean changetrue = true;
	private ArrayList<Button> butlist = new ArrayList<Button>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DLog.e("main", "onCreate~!!!!!!");
		if (savedInstanceState != null) {
			savedInstanceState.putParcelable("android:support:fragments", null);
		}
		context = this;
		isDestroy = false;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		SystemBarTintManager.setSystemTitleColorResource(this, R.color.text_hint_color, true);

		getViewId();
		init();
		addListener();

		CheckSoftUpdate();

		loadApplicationIcon();

	}

	private void getViewId() {
		main_title = (View) findViewById(R.id.main_title);
		choose_btn_lay = (View) findViewById(R.id.choose_btn_lay);
		netlayout1 = (View) findViewById(R.id.netlayout1);
		application_lay = (View) findViewById(R.id.application_lay);
		search_lay = (View) findViewById(R.id.search_lay);
		noti_unread_point = (View) findViewById(R.id.noti_unread_point);

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if (info != null && info.isAvailable()) {
			netlayout1.setVisibility(View.GONE);
		} else {
			netlayout1.setVisibility(View.VISIBLE);
		}

		my_but_more = (LinearLayout) findViewById(R.id.mymorebut);
		my_but_more.setVisibility(View.GONE);

		loading_ll = (View) findViewById(R.id.loading_ll);
		loading_ll.setVisibility(View.GONE);
		load_err_img = (View) findViewById(R.id.load_err_img);
		load_err_img.setVisibility(View.GONE);

		viewPager = (PartNoScrollViewPager) findViewById(R.id.viewpager);
		scrollview = (HorizontalScrollView) findViewById(R.id.scroll);

		head_line_ll = (LinearLayout) findViewById(R.id.head_line_ll);
		slideline = (ImageView) findViewById(R.id.slideline);
		application_img = (ImageView) findViewById(R.id.application_img);
		slidelayout = (LinearLayout) findViewById(R.id.slidelinelayout);
		mygridview = (GridView) findViewById(R.id.myGridView1);
		my_clickclose = (LinearLayout) findViewById(R.id.mygrid);
		toptxtmore = (TextView) findViewById(R.id.toptextmor);

	}

	private void init() {
		if (!AndroidPermission.getExternalStrongePermissions(this)) {

		}

		try {
			saveFile = new SaveForFile();
			String clickStr = saveFile.openfile(context, "clicklink.obj");
			ApplicationApp.clickLink = new JSONObject(clickStr);
		} catch (Exception e1) {
		}

		try {
			titleurl = "http://" + ApplicationApp.ipAdd + "/cms/m/typename.php";
			titleListStr = saveFile.openfile(context, "arraydata.obj");
			titleListArray = new JSONArray(titleListStr);
			handler.sendEmptyMessage(HANDLER_SETTITLE_VIEW);
		} catch (Exception e1) {
		}

		setUnread();

		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("com.elbefen.hhgnews.setunread");
		registerReceiver(receiver, filter);

		choose_btn_lay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ApplicationApp.clickInterval(500))
					popupwindow.showPopupWindow(main_title);
			}
		});

		if (titleListArray == null) {
			loading_ll.setVisibility(View.VISIBLE);
		}
		loadTitleList();
	}

	public void loadTitleList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WebDataContent webData = HttpGetHtml.getCookieHtmlData(titleurl);
					if (webData == null || webData.data == null) {
						handler.sendEmptyMessage(HANDLER_LOADTITLE_FAIL);
						return;
					}
					if (titleListStr == null || titleListStr.isEmpty()) {
						titleListStr = webData.data;
						saveFile.savefile(context, titleListStr, "arraydata.obj");
						titleListArray = new JSONArray(titleListStr);
						handler.sendEmptyMessage(HANDLER_SETTITLE_VIEW);
					} else {
						if (!titleListStr.equals(webData.data)) {
							titleListStr = webData.data;
							saveFile.savefile(context, titleListStr, "arraydata.obj");
							titleListArray = new JSONArray(titleListStr);
							handler.sendEmptyMessage(HANDLER_SETTITLE_VIEW);
						}
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(HANDLER_LOADTITLE_FAIL);
			}
		}).start();
	}

	private void initTitleView() {
		DLog.e("down", "进入了initview");

		if (titleListArray != null && titleListArray.length() > 0) {
			textviewArray = new ArrayList<TextView>();
			butlist = new ArrayList<Button>();
			head_line_ll.removeAllViews();
			loading_ll.setVisibility(View.GONE);
			my_but_more.setVisibility(View.VISIBLE);
			viewDistance = DataDispose.dip2px(context, 12);
			chaochuDistance = DataDispose.dip2px(context, 10);
			scrollview.setSmoothScrollingEnabled(true);
			initViewPager();
		}
	}

	public String applicationIconUrl = "";

	public void loadApplicationIcon() {
		applicationIconUrl = ApplicationApp.preferences.getString("applicationiconurl", "");
		handler.sendEmptyMessage(HANDLER_SET_APPLICATION_ICON);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String img = NetDataLayer.http_globalparameter();
					JSONObject jo = new JSONObject(img);
					if (jo.optString("success", "0").equals("1")) {
						applicationIconUrl = new JSONObject(jo.optString("msg")).optString("iconurl");
						handler.sendEmptyMessage(HANDLER_SET_APPLICATION_ICON);

						Editor edit = ApplicationApp.preferences.edit();
						edit.putString("applicationiconurl", applicationIconUrl);
						edit.commit();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	public void addListener() {
		load_err_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				load_err_img.setVisibility(View.GONE);
				loading_ll.setVisibility(View.VISIBLE);

				loadTitleList();
			}
		});

		netlayout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);

				startActivity(wifiSettingsIntent);
			}
		});

		application_lay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ApplicationApp.clickInterval(500)) {
					if (ApplicationApp.selfId != -1) {
						Intent intent = new Intent(context, Activity_Application.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(context, Activity_Login.class);
						context.startActivity(intent);
					}
				}
			}
		});

		search_lay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ApplicationApp.clickInterval(500)) {
					Intent intent = new Intent(context, Activity_Search.class);
					startActivity(intent);
				}
			}
		});

		popupwindow = new PushPupopWindow(this, new PushPupopWindow.operPage() {
			public void opertype(String action) {
				if (action.equals("action.notification")) {
					Intent intent = new Intent(context, Activity_MSG.class);
					startActivity(intent);
				} else if (action.equals("action.setting")) {
					if (ApplicationApp.selfId == -1) {
						Intent intent = new Intent(context, Activity_Login.class);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context, Activity_Setting.class);
						startActivity(intent);
					}
				} else if (action.equals("action.share")) {
					ApplicationApp.shareSDK.setShareContent(titletextStr, shareContent, titletextStr, downloadurl, imgurl, null, R.drawable.ic_launcher_share128x128);
					ApplicationApp.shareSDK.adddialog_share(context, 5, titletextStr);
				}
			}
		});

		my_clickclose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toptxtmore.setVisibility(View.GONE);
				mygridview.setVisibility(View.GONE);
				my_clickclose.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				scrollview.setVisibility(View.VISIBLE);
				morepressed = false;

				Animation slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_top_out);
				mygridview.startAnimation(slideLeftIn);

			}
		});

		my_but_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ApplicationApp.clickInterval(300)) {
					if (morepressed) {
						toptxtmore.setVisibility(View.GONE);
						mygridview.setVisibility(View.GONE);
						my_clickclose.setVisibility(View.GONE);
						viewPager.setVisibility(View.VISIBLE);
						scrollview.setVisibility(View.VISIBLE);
						morepressed = false;

						Animation slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_top_out);
						mygridview.startAnimation(slideLeftIn);

					} else {
						mygridview.setAdapter(new MyAdapter1(context, butlist));
						mygridview.setVisibility(View.VISIBLE);
						my_clickclose.setVisibility(View.VISIBLE);
						viewPager.setVisibility(View.GONE);
						toptxtmore.setVisibility(View.VISIBLE);
						scrollview.setVisibility(View.GONE);
						morepressed = true;

						Animation slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_top_in);
						mygridview.startAnimation(slideLeftIn);
					}
				}
			}
		});

		ViewPager.OnPageChangeListener pagelistenChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (changetrue == true) {
					for (int j = 0; j < textviewArray.size(); j++) {
						change[j] = textviewArray.get(j).getWidth();

					}
					changetrue = false;
				}
				int aa = 0;
				aa = change[position] / 2 + aa;
				for (int i = 0; i < position; i++) {
					aa = aa + change[i];
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (viewData == null || viewData.size() <= 0) {
					return;
				}
				setLinePos(viewPager.getCurrentItem(), position, positionOffset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

				if (state == 0) {
					frompage = viewPager.getCurrentItem();
				}
				if (state == 0) {
					int slideto = 0;
					for (int i = 0; i < frompage; i++) {
						slideto += textviewArray.get(i).getWidth();
					}
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slidelayout.getLayoutParams();
					LinearLayout.LayoutParams imglp = (LinearLayout.LayoutParams) slideline.getLayoutParams();
					imglp.width = textviewArray.get(frompage).getWidth() - viewDistance * 2 + chaochuDistance;

					imglp.leftMargin = viewDistance - chaochuDistance / 2;

					lp.leftMargin = slideto;
					slidelayout.setLayoutParams(lp);
					slideline.setLayoutParams(imglp);
				}

			}
		};
		viewPager.addOnPageChangeListener(pagelistenChangeListener);

	}

	private void CheckSoftUpdate() {

		try {
			long cleardata = ApplicationApp.preferences.getLong("clearimgdata", 0);
			if (cleardata == 0) {
				Editor editor = ApplicationApp.preferences.edit();
				editor.putLong("clearimgdata", System.currentTimeMillis());
				editor.commit();
			} else {
				if (Math.abs(System.currentTimeMillis() - cleardata) > 1296000000) {// 保留15天

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							File imgf = new File(ApplicationApp.savePath + "/img/imgcache/");
							FileDispose.deleteFile(imgf);
							if (!imgf.exists()) {
								imgf.mkdirs();
							}
							ApplicationApp.mamsDB.execSQL("delete from hhgNews");
							ApplicationApp.preferences.edit().putLong("clearimgdata", System.currentTimeMillis()).commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					}).start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!CheckDispose.serverIsWorked(context, "com.elbefen.hhgnews.server.MainServer")) { // 启动后台服务
			Intent lbs = new Intent(context, MainServer.class);
			lbs.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(lbs);
			Log.d("tag", "start MainServer");
		}

		update = new HttpUpdateManager(this, false, ApplicationApp.DIALOG_STYLE, 13, true, new UpdateInterface() {
			@Override
			public void getUpdateContent(String data) {
				Log.e("tag", "data=" + data);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Math.abs(System.currentTimeMillis() - keybackTime) > 2000) {
				keybackTime = System.currentTimeMillis();
				Toast.makeText(getBaseContext(), "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
				;
			} else {
				finish();
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			return result;
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	public void initViewPager() {
		getjson();
		viewData = new ArrayList<New_MyFragmentListView>();

		for (int i = 0; i < titleListArray.length(); i++) {
			try {
				viewData.add(New_MyFragmentListView.newInstance(titleListArray.getJSONObject(i).getString("typeid"), i));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (viewPager.getChildCount() == 0) {
			adapter = new MainFragmentAdapter(getSupportFragmentManager(), viewData);
			viewPager.setAdapter(adapter);
		} else {
			adapter.set_Data(viewData);
		}
		viewPager.setCurrentItem(0);

		change = new int[textviewArray.size()];
		handler.sendEmptyMessageDelayed(HANDLER_TITLELINE_SCROLL, 1400);
	}

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case HANDLER_SETTITLE_VIEW:
				initTitleView();
				break;

			case HANDLER_TITLELINE_SCROLL:
				try {
					Log.e("tag", "HANDLER_TITLELINE_SCROLL setLinePos");

					handler.removeMessages(1);
					setLinePos(0, 0, 0.01f);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case HANDLER_LOADTITLE_FAIL:
				if (titleListArray == null) {
					load_err_img.setVisibility(View.VISIBLE);
				}
				loading_ll.setVisibility(View.GONE);
				break;

			case HANDLER_SET_APPLICATION_ICON:
				if (applicationIconUrl != null && !applicationIconUrl.isEmpty()) {
					ImageLoader.setImageView(applicationIconUrl, application_img, ApplicationApp.savePath);
				}
				break;
			}
		}
	};

	private void setLinePos(int from, int to, float distance) {
		slideline.setVisibility(View.VISIBLE);

		if (textviewArray.size() > 0) {
			if (distance == 0) {
			} else {
				int slideto = 0;
				for (int i = 0; i < from; i++) {
					slideto += textviewArray.get(i).getWidth();
				}
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slidelayout.getLayoutParams();
				LinearLayout.LayoutParams imglp = (LinearLayout.LayoutParams) slideline.getLayoutParams();
				int imgwidth = 0;
				int layoutmargin = 0;

				if (from == to) {
					float f = textviewArray.get(to).getWidth() - viewDistance * 2;
					imgwidth = (int) ((f + (textviewArray.get(to + 1).getWidth() - textviewArray.get(from).getWidth()) * distance)) + chaochuDistance;

					layoutmargin = slideto + (int) (textviewArray.get(to).getWidth() * distance);

				} else {
					float f = textviewArray.get(to).getWidth() - viewDistance * 2;
					imgwidth = (int) ((f + (textviewArray.get(from).getWidth() - textviewArray.get(to).getWidth()) * distance)) + chaochuDistance;

					layoutmargin = slideto - (int) (textviewArray.get(to).getWidth() * (1 - distance));

				}

				lp.leftMargin = layoutmargin;
				imglp.width = imgwidth;
				imglp.leftMargin = viewDistance - chaochuDistance / 2;

				slidelayout.setLayoutParams(lp);
				slideline.setLayoutParams(imglp);
				slideline.setBackgroundColor(Color.parseColor("#FFFFFF"));

				scrollview.scrollTo(layoutmargin, 0);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("InflateParams")
	private void getjson() {
		FileInputStream fin = null;
		try {
			fin = openFileInput("arraydata.obj");
			int lenght = fin.available();
			byte[] buffer = new byte[lenght];
			fin.read(buffer);
			String result = EncodingUtils.getString(buffer, "GB2312");
			titleListArray = new JSONArray(result);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
				}
			}
		}

		try {
			OnClickListener aa = new OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = ((Integer) v.getTag()).intValue();
					viewPager.setCurrentItem(i);
					toptxtmore.setVisibility(View.GONE);
					mygridview.setVisibility(View.GONE);
					my_clickclose.setVisibility(View.GONE);
					viewPager.setVisibility(View.VISIBLE);
					scrollview.setVisibility(View.VISIBLE);
					morepressed = false;

					Animation slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_top_out);
					mygridview.startAnimation(slideLeftIn);
				}
			};

			for (int i = 0; i < titleListArray.length(); i++) {
				Button view = (Button) LayoutInflater.from(context).inflate(R.layout.but_more_list, null);
				view.setText(titleListArray.getJSONObject(i).getString("typename"));
				view.setTag(Integer.valueOf(i));
				butlist.add(view);
				view.setOnClickListener(aa);
			}
		} catch (Exception e) {
		}

		try {
			for (int i = 0; i < titleListArray.length(); i++) {
				try {
					TextView t = new TextView(this);
					t.setTag(Integer.valueOf(i));
					t.setId(2000 + i);
					t.setText(titleListArray.getJSONObject(i).getString("typename"));
					t.setPadding(viewDistance, 0, viewDistance, 0);
					t.setTextSize(13f);
					t.setSingleLine(true);
					t.setGravity(Gravity.CENTER);
					t.setTextColor(Color.parseColor("#ffffff"));
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
					t.setLayoutParams(lp);
					textviewArray.add(t);
					head_line_ll.addView(t);
					head_line_ll.setGravity(Gravity.CENTER_VERTICAL);
					t.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int i = ((Integer) v.getTag()).intValue();
							viewPager.setCurrentItem(i);
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode == 10086) {
				if (update != null) {
					update.onActivityResult(requestCode, resultCode, data);
				}
			} else {
				if (ApplicationApp.shareSDK.weiboShare != null)
					ApplicationApp.shareSDK.weiboShare.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String imgurl = "";
	private String downloadurl = "http://app.vendor.example/1501";
	private String shareContent = "我正在使用“今日红花岗”关注遵义本地新闻，你也下载吧！";
	String titletextStr = "红花岗APP分享";

	public void aboutMe(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			View aboutView = LayoutInflater.from(context).inflate(R.layout.aboutlayout, null);
			TextView content1 = (TextView) aboutView.findViewById(R.id.dialogcontent);
			TextView content2 = (TextView) aboutView.findViewById(R.id.dialogcontent2);
			TextView content3 = (TextView) aboutView.findViewById(R.id.dialogcontent3);
			TextView content4 = (TextView) aboutView.findViewById(R.id.dialogcontent4);

			content1.setText("400-0000-000");
			content2.setText("www.vendor.example");
			content3.setText("Since 20141207 " + pi.versionName);
			content4.setText("示例软件开发有限公司");

			BaseDialog ask = new BaseDialog(context, "self_define", ApplicationApp.DIALOG_STYLE, null);
			ask.setTitleText("关于我们");
			ask.setSelfDefineView(aboutView);
			ask.setCanceledOnTouchOutside(true);
			ask.show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	class MyAdapter1 extends BaseAdapter {
		private ArrayList<Button> butlist;

		MyAdapter1(Context context, ArrayList<Button> butlist) {
			this.butlist = butlist;
		}

		@Override
		public int getCount() {
			return titleListArray == null ? 0 : titleListArray.length();
		}

		@Override
		public Object getItem(int item) {
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		class ViewHolder {
			Button adapterbut;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			return butlist.get(position);
		}

	}

	private void logout() {
		try {
			ApplicationApp.notification.clearAll();

			ApplicationApp.getonlinetime = 0;
			ApplicationApp.accountName = "";
			ApplicationApp.securitycode = "";
			ApplicationApp.selfId = -1;
			SharedPreferences preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putString("accountName", "");
			editor.putString("selfId", "");
			editor.putString("security", "");
			editor.commit();
			Toast.makeText(context, "注销成功！", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void setUnread() {
		// escape single quotes so the account name cannot break out of the SQL literal
		String sql = "select * from hhgNews where username='" + String.valueOf(ApplicationApp.accountName).replace("'", "''") + "' and isread=-1";
		Cursor c = ApplicationApp.mamsDB.querySQL(sql);
		if (c.moveToFirst()) {
			noti_unread_point.setVisibility(View.VISIBLE);
		} else {
			noti_unread_point.setVisibility(View.GONE);
		}
		c.close();
	}

	private void showtoast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					try {
						if (CheckDispose.checkNetUsable(context)) {
							netlayout1.setVisibility(View.GONE);
						} else {
							netlayout1.setVisibility(View.VISIBLE);
							ApplicationApp.toastShow("网络连接异常");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (intent.getAction().equals("com.elbefen.hhgnews.setunread")) {
					setUnread();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.e("mams", "FirstPage onDestory");
		isDestroy = true;
		unregisterReceiver(receiver);
		try {
			if (update != null) {
				update.stopDialog();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An interrupted request delivers empty arrays.
		if (permissions.length == 0 || grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
		case 10500: {
			if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				init();
			} else {
				BaseDialog dialog = new BaseDialog(context, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
					@Override
					public void OnClick(Dialog dialog, View view, String editTextStr) {
						if (view.getId() == R.id.dialogsure) {
							Intent intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", context.getPackageName(), null));
							startActivity(intent);
						} else if (view.getId() == R.id.dialogcancel) {
						}
						dialog.dismiss();
					}
				});
				dialog.setButtonText("去设置", "取消");
				dialog.setContentText("未获取到存储权限，图片无法正常显示，请设置！");
				dialog.dialogtitle.setVisibility(View.GONE);
				dialog.setCancelable(false);
				dialog.show();
			}
			break;
		}
		}
	}
}
