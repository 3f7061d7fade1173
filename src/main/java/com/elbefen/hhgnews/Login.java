/*
 * Implements the login screen: it loads up to a few remembered account names from a private file,
 * lets the user pick or delete one from a drop-down, and signs in over a raw socket on a worker
 * thread. mylogin drives each attempt: it posts a "loading" message to the main-thread handler,
 * has loginok build the worker thread, then starts it. The worker calls login, which sends a
 * hashed password, reads the server's reply and syncs user data, then reports an int code. The
 * worker maps that code to a toast or a successful exit. A broadcast receiver can fill in
 * credentials and start the same flow, and the boolLogin flag blocks repeated taps on the login
 * button while an attempt is running.
 */
package com.elbefen.hhgnews;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elbefen.hhgnews.activity.Activity_Main;
import com.elbefen.hhgnews.activity.Activity_Web;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.GetDataFunction;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.helper.MsgNotification;
import com.elbefen.hhgnews.lib.LoadingDialog;
import com.elbefen.hhgnews.mams.MyWebview;
import com.elbefen.hhgnews.server.MamsServer;
import com.elbefen.mynciclib.lib.BaseDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Activity that is the click listener for the saved-account icon and the dismiss listener for the
 * account drop-down; its handler field turns worker-thread progress into dialog changes on the
 * main thread.
 */
public class Login extends MamsBaseActivity implements OnClickListener,
		PopupWindow.OnDismissListener {
	// 定义变量
	private Button submit = null, loginsetBtn = null;
	private EditText username = null, password = null;
	private TextView newuser = null, findpwd = null;
	/**
	 * True while a login attempt is in flight; the submit button checks it, and every result
	 * branch in the worker clears it.
	 */
	public Boolean boolLogin;
	private String usernumber, password1;
	private LinearLayout loginmenu;
	private String TAG = "mams";
	Dialog loadingDialog;

	/**
	 * Handler message codes: 1 shows the login dialog, 2 switches to the sync dialog, 3 dismisses
	 * it, and 4 refreshes the account list after a deletion; 5 and 6 hide the account-list icon.
	 */
	public final int UPLOAD_DATA1 = 1;
	public final int UPLOAD_DATA2 = 2;
	public final int UPLOAD_DATA3 = 3;
	public final int UPLOAD_DATA4 = 4;
	public final int UPLOAD_DATA5 = 5;
	public final int UPLOAD_DATA6 = 6;
	private LinearLayout menu_about = null;
	private LinearLayout menu_exit = null;
	private SharedPreferences preferences = null;
	private Context context = null;
	/**
	 * Socket used by login; the worker thread closes it after login returns, whatever the result.
	 */
	public Socket loginsc = null;
	/**
	 * Remembered account names, most recent first; it is loaded from and saved to account.obj, and
	 * both the drop-down adapter and the login worker change it.
	 */
	public ArrayList<String> mList = new ArrayList<String>();
	private ImageView mImageView = null;

	/** 是否显示popupwindow */
	private boolean mShowing;
	/** 是否初始化popup */
	private boolean mInitPopup;
	/** 滑动框中显示列表 */
	private ListView mListView;
	private ListViewAdapter adapter;
	/** 定义popUpwindow */
	private PopupWindow mPopup;
	private ImageView imageViewTitle = null;
	// 定义变量结束

	// 广播
	MyBroadcastReciver receiver = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 不弹出软键盘，也不让它自动弹出
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// requestWindowFeature has to run before setContentView, so the order of these calls
		// matters.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// The view lookups must come first, because init and addListener use those fields straight
		// away.
		getViewId();
		init();// 初始化变量
		addListener();// 增加监听

		// Clears the notifications 7195 and msgID, then posts a fresh entry through
		// AddNotification; the login worker repeats this after success.
		ApplicationApp.nm.cancel(7195);

		ApplicationApp.nm.cancel(ApplicationApp.msgID);
		MsgNotification.AddNotification("", "");

		// The receiver accepts credentials from the two actions below; from API 33 it is
		// registered as not exported, and before that senders need the package's own permission.
		// onDestroy unregisters it.
		receiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("newuserbroadcast");
		intentFilter.addAction("web.newuser.broadcast");
		// 注册广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter, getPackageName() + ".permission.OWN_BROADCAST", null);
	}

	/**
	 * Sets up state that does not depend on listeners: link styling, preferences, screen width for
	 * dialogs, the remembered accounts, optional prefilled test credentials, and shutdown of any
	 * running session.
	 */
	private void init() {
		findpwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
		findpwd.getPaint().setAntiAlias(true);// 抗锯齿
		newuser.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
		newuser.getPaint().setAntiAlias(true);// 抗锯齿
		context = this;
		// The login method later writes md5pwd, username, selfId and security into these
		// "userInfo" preferences.
		preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		boolLogin = false;
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// The full display width, passed to each LoadingDialog the handler creates.
		dialogWidth = display.getWidth();

		// 获取缓存文件，当前登录成功的用户名、手机号
		try {
			// Any read failure, such as the file not existing on first run, is swallowed and
			// leaves mList as the empty list it was set to at creation.
			InputStream is = openFileInput("account.obj");
			ObjectInputStream in = new ObjectInputStream(is);
			mList = (ArrayList<String>) in.readObject();
			in.close();
		} catch (Exception e) {
		}

		// Prefills the most recent account; with no saved accounts the drop-down icon is hidden,
		// so onClick never has to open an empty popup.
		if (mList != null && mList.size() > 0) {
			username.setText(mList.get(0));
		} else {
			mImageView.setVisibility(View.GONE);
		}
		// Resets the shared online-time counter at the start of each visit to this screen.
		ApplicationApp.getonlinetime = 0;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Prefills fixed credentials for specific device IDs, and for one of them the password
		// also depends on the server address; getDeviceId may throw, and the catch below ignores
		// that, leaving the fields empty.
		try {
			String imei = tm.getDeviceId();
			// 测试设备预填账号
			if (imei != null && imei.equals("353839880013176")) {
				username.setText("10000000001");

				if (ApplicationApp.ipAdd.equals("203.0.113.6")) {
					password.setText("<TEST_PASSWORD_2>");
				} else {
					password.setText("<TEST_PASSWORD>");
				}
			}
			else if (imei != null && imei.equals("867064018259448")) {
				username.setText("10000000002");
				password.setText("<TEST_PASSWORD>");
			}
			else if (imei != null && imei.equals("866323014279862")) {
				username.setText("10000000003");
				password.setText("<TEST_PASSWORD>");
			}
			else if (imei != null && imei.equals("004999010640000")) {
				username.setText("10000000004");
				password.setText("<TEST_PASSWORD>");
			}
			else if (imei != null && imei.equals("352494060704193")) {
				username.setText("10000000005");
				password.setText("<TEST_PASSWORD>");
			}
			else if(imei != null && imei.equals("862116020902178")){
				username.setText("12345");
				password.setText("<TEST_PASSWORD>");
			}
		} catch (Exception e) {
		}

		loginmenu.setVisibility(View.GONE);// 菜单隐藏

		// Broadcasts an "exit" action to any receiver of MY_RECEIVER, then stops MamsServer, so no
		// older session keeps running while this screen is showing.
		Intent it = new Intent();
		it.setAction("android.intent.action.MY_RECEIVER");
		Bundle bundle = new Bundle();
		bundle.putString("action", "exit");
		it.putExtras(bundle);
		sendBroadcast(it);
		// 关闭服务
		Intent it2 = new Intent(context, MamsServer.class);
		context.stopService(it2);
	}

	/**
	 * Wires every control; the two text links open web pages built from the current server address
	 * and HTTP port.
	 */
	private void addListener() {
		findpwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens MyWebview with the title, a "findpassword" type and the password-return
				// page URL, all passed as extras.
				Intent intent = new Intent();
				intent.setClass(Login.this, MyWebview.class);

				Bundle bu = new Bundle();
				bu.putString("title", "密码修改");
				bu.putString("type", "findpassword");
				bu.putString("url", "http://" + ApplicationApp.ipAdd
						+ ApplicationApp.httpport + "/web/return_password.php");
				intent.putExtras(bu);
				startActivity(intent);
			}
		});

		// Changes the link colour on press and restores it on any action other than move;
		// returning false lets the click listener still receive the tap.
		findpwd.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					findpwd.setTextColor(Color.parseColor("#fa841b"));
					break;
				case MotionEvent.ACTION_MOVE: {
					break;
				}
				default:
					findpwd.setTextColor(Color.parseColor("#2a37db"));
					break;
				}
				return false;
			}
		});

		newuser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The registration page URL goes in as a Serializable extra under "url", the key
				// Activity_Web reads.
				Intent intent = new Intent(Login.this, Activity_Web.class);
				Bundle bl = new Bundle();
				bl.putSerializable("url", "http://" + ApplicationApp.ipAdd
						+ ApplicationApp.httpport + "/register/");
				intent.putExtras(bl);
				startActivity(intent);
			}

		});
		newuser.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					newuser.setTextColor(Color.parseColor("#fa841b"));
					break;
				case MotionEvent.ACTION_MOVE: {
					break;
				}
				default:
					newuser.setTextColor(Color.parseColor("#2a37db"));
					break;
				}
				return false;
			}
		});

		mImageView.setOnClickListener(this);

		// 关于我们;菜单与对话框
		menu_about.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				aboutMe(context);
			}
		});

		// 关闭程序
		menu_exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 设置菜单
		loginsetBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMenu();
			}
		});

		// 登录框点击，菜单消失
		OnClickListener l = new OnClickListener() {
			// Tapping either input field closes the settings menu if it is showing, running the
			// same slide-out animation that showMenu uses.
			@Override
			public void onClick(View v) {
				if (loginmenu.getVisibility() != View.GONE) {
					loginmenu.setVisibility(View.GONE);
					loginmenu.startAnimation(AnimationUtils.loadAnimation(
							context, R.anim.menu_out));
				}
			}
		};

		username.setOnClickListener(l);
		password.setOnClickListener(l);

		// 登录
		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The checks run in order: an empty username is reported first, then an empty
				// password, and only when both are filled does boolLogin decide whether a new
				// attempt starts.
				if(username.getText().toString().isEmpty()){
					ApplicationApp.toastShow("请输入用户名!");
				}else{
					if (password.getText().toString().isEmpty()) {
						ApplicationApp.toastShow("请输入密码!");
					}else {
						// Setting the flag before mylogin stops a second tap from starting another
						// worker while this one runs.
						if(!boolLogin){
							boolLogin=true;
							mylogin();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Set in init from the display width; zero until then.
	 */
	int dialogWidth = 0;

	/**
	 * 关于我们
	 * 
	 * @param context
	 */
	public void aboutMe(Context context) {
		// Builds the About dialog from a custom layout; the third line joins a fixed prefix with
		// the installed versionName, so looking up the package info must succeed first.
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			View aboutView = LayoutInflater.from(context).inflate(
					R.layout.aboutlayout, null);
			TextView content1 = (TextView) aboutView
					.findViewById(R.id.dialogcontent);
			TextView content2 = (TextView) aboutView
					.findViewById(R.id.dialogcontent2);
			TextView content3 = (TextView) aboutView
					.findViewById(R.id.dialogcontent3);
			TextView content4 = (TextView) aboutView
					.findViewById(R.id.dialogcontent4);
			content1.setText("400-0000-000");
			content2.setText("www.vendor.example");
			content3.setText("Since 20141207" + " " + pi.versionName);
			content4.setText("示例软件有限公司");

			// The dialog is built and shown only when the package lookup succeeds; otherwise the
			// exception is just printed.
			BaseDialog ask = new BaseDialog(context, 10, 1, null);
			ask.setTitleText("关于我们");
			ask.setSelfDefineView(aboutView);
			ask.show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	// 登录
	public void mylogin() {
		// Order matters: the loading dialog is queued first, then loginok assigns a new
		// threadLogin, and only then is it started, so each attempt runs on a fresh Thread object.
		handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
		// The username and password are read from the fields here on the main thread and captured
		// by the worker.
		loginok(username.getText().toString(), password.getText().toString());
		threadLogin.start();
	}

	@Override
	protected void onDestroy() {
		// 取消注册广播
		unregisterReceiver(receiver);
		// The receiver was registered in onCreate, so it is unregistered before the activity goes
		// away.
		super.onDestroy();
	}

	/**
	 * 广播接收传来的用户名和密码，自动登录
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 获取intent中action中的值
			String action = intent.getAction();
			// Both actions need a username longer than five characters and a non-empty password;
			// they differ only in their extra keys, and only this branch logs a rejection. Neither
			// branch checks boolLogin before calling mylogin.
			if (action.equals("newuserbroadcast")) {
				String username = intent.getStringExtra("username");
				String password = intent.getStringExtra("password");
				Log.d(ApplicationApp.TAG, "广播传过来的是：" + username);
				// 判断传过来数据是否正确
				if (username != null && password != null
						&& username.length() > 5 && password.length() > 0) {
					// The fields are filled before mylogin, because the worker reads the username
					// field again after success to record the account.
					Login.this.username.setText(username);
					Login.this.password.setText(password);
					mylogin();
				} else {
					Log.d(ApplicationApp.TAG, "用户名和密码不对：" + username);
				}
			}
			// Same flow as above, but the credentials come in the usernumber and userpassword
			// extras.
			if (action.equals("web.newuser.broadcast")) {
				String username = intent.getStringExtra("usernumber");
				String password = intent.getStringExtra("userpassword");
				Log.d(ApplicationApp.TAG, "广播传过来的是：" + username);
				// 判断传过来数据是否正确
				if (username != null && password != null
						&& username.length() > 5 && password.length() > 0) {
					Login.this.username.setText(username);
					Login.this.password.setText(password);
					mylogin();
				}
			}
		}
	}

	/**
	 * Looks up every view this screen uses; it has to run after setContentView.
	 */
	private void getViewId() {
		loginsetBtn = (Button) findViewById(R.id.loginsetting);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		findpwd = (TextView) findViewById(R.id.findpwd);
		mImageView = (ImageView) findViewById(R.id.show);
		imageViewTitle = (ImageView) findViewById(R.id.imageViewTitle);
		submit = (Button) findViewById(R.id.submit);
		loginmenu = (LinearLayout) findViewById(R.id.loginmenu);
		menu_about = (LinearLayout) findViewById(R.id.menu_about);
		menu_exit = (LinearLayout) findViewById(R.id.menu_exit);
		newuser = (TextView) findViewById(R.id.newuser);
	}

	/**
	 * Back closes the screen and Menu toggles the settings panel; returning false reports the key
	 * as not handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
		}
		// The result is false whichever key was pressed.
		return false;
	}

	// 显示menu
	private void showMenu() {
		// Toggles the settings panel and plays the matching in or out animation, based on whether
		// it is visible now.
		if (loginmenu.getVisibility() != View.VISIBLE) {
			loginmenu.setVisibility(View.VISIBLE);
			loginmenu.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.menu_in));
		} else {
			loginmenu.setVisibility(View.GONE);
			loginmenu.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.menu_out));
		}
	}

	// 登陆
	public int login(String user, String pwd) {
		// Returns 0 on success, 1 to 5 for the server's -100 to -500 replies, -1 for a network,
		// parse or unknown-reply failure, and -2 when syncing user data fails. It runs on the
		// worker thread and blocks on the socket.
		String md5pwd = DataDispose.getMD5(pwd); // 密码MD5校验的值
		if (md5pwd == null) {
			return 0;
		}
		// The current time in milliseconds is mixed into the second hash and also sent as its own
		// field, so each request carries a fresh value.
		long check = System.currentTimeMillis();
		// 根据md5密码、登录时间和校验串再做MD5
		String sendmd5pwd = DataDispose.getMD5(md5pwd + "<LOGIN_SALT>" + check);
		// 向服务器发送登录请求
		try {
			// The request is a JSON array of URL-encoded fields in this fixed order: the command
			// "login", the user, the salted hash, the timestamp, "1", and a device-info text.
			JSONArray jsonlogin = new JSONArray();
			jsonlogin.put(URLEncoder.encode("login", "UTF-8"));
			jsonlogin.put(URLEncoder.encode(user, "UTF-8"));
			jsonlogin.put(URLEncoder.encode(sendmd5pwd, "UTF-8"));
			jsonlogin.put(URLEncoder
					.encode(check + "", "UTF-8"));
			jsonlogin.put(URLEncoder.encode("1", "UTF-8"));

			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			String ss = "";

			// The device text joins the account name, model, SDK, OS release and APK version code
			// and name, one per CRLF line; if building it fails, an empty string is sent instead.
			try {
				ss = "phone number:"
						+ ApplicationApp.mamsname
						+ "\r\n" + "phone model:"
						+ android.os.Build.MODEL + "\r\n"
						+ "SDK version:" + android.os.Build.VERSION.SDK
						+ "\r\n" + "OS version:"
						+ android.os.Build.VERSION.RELEASE + "\r\n"
						+ "APK version:" + pi.versionCode + "\r\n"
						+ "APK versionName:" + pi.versionName + "\r\n";
			} catch (Exception e) {
				e.printStackTrace();
				ApplicationApp
						.Loge(TAG,
								"Login get mobilephone detail inf exception e");
			}
			
			jsonlogin.put(URLEncoder.encode(ss, "UTF-8"));
			// Connects with a 40 s timeout, then sends the "regzip "-prefixed request and reads a
			// gzip reply with a 25 s limit; a null reply counts as a failure (-1).
			loginsc = new Socket();
			SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd,
					ApplicationApp.port);
			loginsc.connect(isa, 40000);
			byte[] resultbyte = MamsSocket.GZIPReadLineSocket(context,
					loginsc, "regzip " + jsonlogin.toString(), 25000);
			if (resultbyte == null) {
				return -1;
			}

			// A reply starting with "+" carries a JSON array after the sign: for example
			// "+[42,\"abc\"]" sets selfId to 42 and securitycode to "abc". Any other reply is
			// matched by its error prefix.
			String result = DataDispose.decompressionByteToStringGZIP(resultbyte);
			if (result != null && !result.isEmpty() && result.startsWith("+")) {
				result = result.substring(1, result.length());
				JSONArray loginArray = new JSONArray(result);
				ApplicationApp.selfId = loginArray.getLong(0);
				ApplicationApp.securitycode = loginArray.getString(1);
				ApplicationApp.mamsname = user;
				ApplicationApp.accountName = user;
			} else if (result != null && result.startsWith("-100")) {
				// Each error prefix maps to a small code that the worker thread turns into a
				// toast; 4 and 5 have no toast of their own and fall into the unknown-error
				// message.
				return 1;
			} else if (result != null && result.startsWith("-200")) {
				return 2;
			} else if (result != null && result.startsWith("-300")) {
				return 3;
			} else if (result != null && result.startsWith("-400")) {
				return 4;
			} else if (result != null && result.startsWith("-500")) {
				return 5;
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		// Reached only after a "+" reply; the dialog switches to "syncing local data" while the
		// same open socket fetches the user's profile.
		handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
		if (GetDataFunction.get_UserInf(context, loginsc, ApplicationApp.selfId + "")) {
			// Credentials and the session token are saved only when the profile sync succeeds; the
			// stored password is the single MD5, not the salted one.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("md5pwd", md5pwd);
			editor.putString("username", user);
			editor.putString("selfId", ApplicationApp.selfId + "");
			editor.putString("security", ApplicationApp.securitycode);
			editor.commit();
			ApplicationApp.mamsname = user;
			// 程序全局变量中标记已经登录
			ApplicationApp.logintrue = true;
		} else {
			// A sync failure leaves logintrue unchanged, and the worker shows the "sync failed"
			// toast.
			return -2;
		}
		return 0;
	}

	// 自适应字体大小
	public static int adjustFontSize(int m_screenWidth, int m_screenHeight) {
		// Uses the shorter screen side, whatever the orientation: for example 480x800 gives 480
		// and font size 16, while 720x1280 falls past every threshold and keeps 18.
		int screenWidth = m_screenWidth > m_screenHeight ? m_screenHeight
				: m_screenWidth;
		int fontSize = 18;

		if (screenWidth <= 240) { // 240X320 低分辨率手机
			fontSize = 10;

		} else if (screenWidth <= 320) { // 320X480 mdpi手机
			fontSize = 13;

		} else if (screenWidth <= 480) { // 480X800 hdpi手机
			fontSize = 16;
		}
		return fontSize;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Only the saved-account icon is handled here. The popup is built once, the first time the
		// list has entries, and each later tap toggles it, with mShowing tracking its state.
		if (v.getId() == R.id.show) {
			if (null != mList && mList.size() > 0) {
				if (!mInitPopup) {
					mInitPopup = true;
					initPopup();
				}
			}

			if (null != mPopup) {
				if (!mShowing) {
					// The drop-down opens just under the username field, 10 px in and 5 px up.
					mPopup.showAsDropDown(username, 10, -5);
					mShowing = true;
				} else {
					mPopup.dismiss();
				}
			}

		}
	}

	/**
	 * Creates the account drop-down: a ListView over mList inside a focusable PopupWindow, sized
	 * 20 px narrower than the username field. onDismiss is hooked up so mShowing is reset however
	 * the popup closes.
	 */
	private void initPopup() {
		adapter = new ListViewAdapter(context);
		mListView = new ListView(this);
		mListView.setAdapter(adapter);

		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The width comes from the username field's laid-out width, so this must run after layout;
		// it is called lazily from a click.
		int width = username.getWidth() - 20;

		mPopup = new PopupWindow(mListView, width, height, true);
		mPopup.setOutsideTouchable(true);
		mPopup.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.home_btn_bg_d));
		mPopup.setOnDismissListener(this);
	}

	@Override
	public void onDismiss() {
		// Runs for every dismissal, including outside taps and account selection, so the next icon
		// tap opens the popup again.
		mShowing = false;
	}

	/**
	 * Only builds the worker thread and stores it in threadLogin; mylogin starts it. The return
	 * value is always 1 and carries no result.
	 */
	public int loginok(final String usernumber, final String userpassword) {
		threadLogin = new Thread(new Runnable() {
			@Override
			public void run() {

				// Looper.prepare gives this worker its own message queue, which Looper.loop at the
				// end then runs; any Looper-bound work started on this thread, such as the toasts,
				// relies on it.
				Looper.prepare();
				int login_state = login(usernumber, userpassword);
				// The socket is closed whatever login returned, since the profile sync inside
				// login needs it open until then.
				if (loginsc != null) {
					try {
						loginsc.close();
					} catch (IOException e) {
					}
				}
				// On success the account moves to the front of mList. For example, with
				// [a,b,c,d,e] a login as f gives [f,a,b,c,d,e], and the last entry e is dropped.
				if (login_state == 0) {
					String userString=username.getText().toString();
					mList.remove(userString);
					mList.add(0, userString);
					
					if (mList.size() > 5) {
						mList.remove(mList.size() - 1);
					}

					try {
						// Rewrites account.obj with the updated list; mode 0 is private and
						// replaces the old file.
						FileOutputStream os = openFileOutput(
								"account.obj", 0);
						ObjectOutputStream out = new ObjectOutputStream(os);
						out.writeObject(mList);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// 转义单引号，避免SQL注入
					String safeUser = userString.replace("'", "''");
					// Loads the local profile row whose username and phone both match the login
					// name; if there is no row, the selfId that login set is kept.
					String getInf="select * from MsgUserInf where username='"+safeUser+"' and phone='"+safeUser+"'";
					Cursor c=ApplicationApp.mamsDB.querySQL(getInf);
					if(c.moveToFirst()){
						ApplicationApp.selfId=c.getLong(c.getColumnIndex("id"));
						ApplicationApp.selfFace=c.getString(c.getColumnIndex("faceurl"));
						ApplicationApp.selfName=c.getString(c.getColumnIndex("loginname"));
					}
					c.close();

					boolLogin = false;
					// 登陆成功，恢复状态栏消息提示
					ApplicationApp.nm.cancel(7195);
					MsgNotification.AddNotification("", "");

					// Opens the main screen only if the shared flag says it was destroyed, then
					// closes the login screen either way.
					if (Activity_Main.isDestroy) {
						Intent intent = new Intent();
						intent.setClass(Login.this, Activity_Main.class);
						Login.this.startActivity(intent);
					}
					Login.this.finish();
				} else if (login_state == 1) {
					ApplicationApp.toastShow("软件校验失败,请重试!");
					boolLogin = false;
				}else if (login_state == 2) {
					ApplicationApp.toastShow("用户不存在,请检查!");
					boolLogin = false;
				}else if (login_state == 3) {
					ApplicationApp.toastShow("用户密码不对,请重试!");
					boolLogin = false;
				}else if (login_state == -1) {
					ApplicationApp.toastShow("登录失败,请检查!");
					boolLogin = false;
				}else if (login_state == -2) {
					ApplicationApp.toastShow("同步数据失败,请重试!");
					boolLogin = false;
				}else {
					ApplicationApp.toastShow("登录失败,未知异常!");
					boolLogin = false;
				}

				// Dismisses the loading dialog on the main thread after every outcome, success or
				// failure.
				handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
				// Blocks this worker on its message queue; nothing in this class quits the loop.
				Looper.loop();

			}
		});
		return 1;
	}

	/**
	 * Replaced by each loginok call; it is started once in mylogin.
	 */
	public Thread threadLogin;

	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there,
	 * and the worker can update dialogs and views safely by posting message codes.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Keeps the created dialog in loadingDialog so that later messages can dismiss or
			// replace it.
			case UPLOAD_DATA1:
				try {
					LoadingDialog ld = new LoadingDialog(context, dialogWidth,
							"正在登录中...请稍后...");
					loadingDialog = ld.getLoadingDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Replaces the login dialog with the sync dialog; both steps are guarded, so a failure
			// only gets logged.
			case UPLOAD_DATA2:
				try {
					if (null != loadingDialog)
						loadingDialog.dismiss();
					try {
						LoadingDialog ld = new LoadingDialog(context,
								dialogWidth, "正在同步本地数据....");
						loadingDialog = ld.getLoadingDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Closes whichever dialog is current; a failure is logged under the mams tag.
			case UPLOAD_DATA3:
				try {
					if (null != loadingDialog)
						loadingDialog.dismiss();
				} catch (Exception e) {
					ApplicationApp.Loge(TAG, "proDialog exception e");
				}
				break;
			case UPLOAD_DATA4:
				// 更新列表
				adapter.notifyDataSetChanged();
				// After a deletion the username shows the new first account; when the list is
				// empty, the field is cleared and both the popup and its icon are hidden.
				if (mList.size() > 0) {
					username.setText(mList.get(0));
				} else {
					username.setText("");
					mPopup.dismiss();
					mImageView.setVisibility(View.GONE);
				}
				break;
			case UPLOAD_DATA5:
				mImageView.setVisibility(View.GONE);
				break;
			case UPLOAD_DATA6:
				mImageView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Adapter reading the outer mList directly, so changes to that list show up after
	 * notifyDataSetChanged; each row can fill in the username or delete the account.
	 */
	class ListViewAdapter extends BaseAdapter {

		private Context mContext;

		/**
		 * Returns the shared outer list itself, so a caller that changes it changes the adapter's
		 * data.
		 */
		public ArrayList<String> getListData() {
			return mList;
		}

		public ListViewAdapter(Context paramContext) {
			mContext = paramContext;

		}

		/**
		 * The row count follows mList.size() at the moment the list asks.
		 */
		public int getCount() {
			return mList.size();
		}

		/**
		 * Returns null for every position; rows get their text from mList in getView.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses recycled rows through the ViewHolder kept in the view's tag, so findViewById
			// runs only when a row is first inflated.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.loginitem, null);
				viewHolder.accountnum = (TextView) convertView
						.findViewById(R.id.accountnum);
				viewHolder.accountnum_del = (ImageView) convertView
						.findViewById(R.id.accountnum_del);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Binds the account text to this position and attaches new listeners that capture the
			// same position on every bind, because rows are recycled.
			viewHolder.accountnum.setText(mList.get(position));

			// Picking a row copies that account into the username field and closes the popup.
			viewHolder.accountnum.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					username.setText(mList.get(position));
					mPopup.dismiss();
				}
			});

			viewHolder.accountnum_del.setOnClickListener(new OnClickListener() {

				// Removes the entry, queues the list refresh, then rewrites account.obj so the
				// deletion lasts; a write failure is ignored, and the stream is closed in finally.
				public void onClick(View arg0) {
					// The captured position has to still match mList; the refresh queued next
					// re-binds every row with its new index.
					mList.remove(position);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
					ObjectOutputStream out = null;
					try {
						FileOutputStream os = openFileOutput(
								"account.obj", 0);
						out = new ObjectOutputStream(os);
						out.writeObject(mList);
					} catch (Exception e) {
					} finally {
						if (out != null){
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			return convertView;
		}

		/**
		 * Holds one row's views so a recycled row can be bound without looking them up again.
		 */
		class ViewHolder {
			TextView accountnum;
			ImageView accountnum_del;
		}
	}
}
