/*
 * Runs the sign-in screen: it takes an account and password, keeps up to five recently used
 * accounts in a private file shown in a drop-down, and performs the login over the app's socket on
 * a background thread. The submit button or a matching broadcast calls mylogin, which posts a
 * progress dialog through handler and starts loginok's thread. That thread calls login, which
 * hashes the password, sends a JSON request, maps the reply to a status code, clears local tables
 * and fetches user info. Dialog and toast changes go back through handler messages and the shared
 * toastStr field, while boolLogin blocks a second submit during a running attempt.
 */
package com.elbefen.hhgnews.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.DataDisposeLayer;
import com.elbefen.mynciclib.dataget.DataInfServer;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.DeviceInf;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

public class Activity_Login extends Activity implements View.OnClickListener,PopupWindow.OnDismissListener {

	private Button submit = null;
	private EditText username = null;
	private EditText password = null;
	private TextView newuser = null;
	private TextView findpwd = null;
	private String TAG = "mams";
	public Thread threadLogin;
	private String usernumber;
	private String password1;
	/**
	 * Set true by the submit button before mylogin and set back to false at the end of every path
	 * of the login thread, so repeated taps start only one attempt.
	 */
	public Boolean boolLogin;
	/**
	 * Message codes for handler: 1 shows the login progress dialog, 2 swaps it for the sync
	 * dialog, 3 dismisses it, 4 refreshes the drop-down after a deletion, 5 and 6 hide the arrow,
	 * and 7 shows toastStr.
	 */
	public final int UPLOAD_DATA1 = 1;
	public final int UPLOAD_DATA2 = 2;
	public final int UPLOAD_DATA3 = 3;
	public final int UPLOAD_DATA4 = 4;
	public final int UPLOAD_DATA5 = 5;
	public final int UPLOAD_DATA6 = 6;
	public final int UPLOAD_SHOWTOAST = 7;
	private SharedPreferences preferences = null;
	private Context context = null;

	private boolean mInitPopup; // 判断是否需要初始化PopupWindow，false，需要进行初始化操作
	private boolean mShowing; // 判断PopuoWindow是否正在显示
	private PopupWindow mPopup;
	private ListView mListView;
	private ListViewAdapter adapter;

	/**
	 * Most recent account first; it is read from and written to the private file account.obj and
	 * trimmed to five entries after each successful login.
	 */
	public ArrayList<String> mList = new ArrayList<String>();

	/**
	 * The arrow view with id show that toggles the saved-account drop-down; it is hidden whenever
	 * no account is saved.
	 */
	private ImageView mImageView = null;
	BaseDialog loaddialog;
	private ImageView imageViewTitle = null;
	MyBroadcastReciver receiver = null;
	/**
	 * Written by the login thread just before it sends UPLOAD_SHOWTOAST and read on the main
	 * thread when that message is handled.
	 */
	private String toastStr = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature has to run before setContentView, which the platform rejects
		// otherwise.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		SystemBarTintManager.setSystemTitleColorResource(this, R.color.app_color_bg, false);

		// The views must be looked up first, because init and addListener dereference them
		// immediately.
		getViewId();
		init();
		addListener();
		receiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("newuserbroadcast");
		intentFilter.addAction("web.newuser.broadcast");
		// From API 33 on, a runtime receiver must declare whether it is exported; older versions
		// instead accept only senders that hold this package's own permission. The receiver is
		// unregistered in onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter, getPackageName() + ".permission.OWN_BROADCAST", null);
	}

	private void init() {
		findpwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		findpwd.getPaint().setAntiAlias(true);
		newuser.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		newuser.getPaint().setAntiAlias(true);

		context = this;
		// Mode 0 is MODE_PRIVATE; login later stores the session values in this file.
		preferences = getSharedPreferences("userInfo", 0);
		boolLogin = false;

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dialogWidth = display.getWidth();//dialog默认的宽度与屏幕宽度相等
		InputStream is;
		// Reads the serialized account list; if the file is missing or unreadable, the exception
		// is ignored and mList stays the empty list it was initialised with.
		try {
			is = openFileInput("account.obj");
			ObjectInputStream in = new ObjectInputStream(is);
			mList = (ArrayList<String>) in.readObject();
			in.close();
		} catch (Exception e) {
			// 没有保存过的账号列表时忽略
		}
		// Entry 0 is the last account that logged in successfully, so it prefills the name field.
		if (mList != null && mList.size() > 0) {
			username.setText(mList.get(0));
		} else {
			mImageView.setVisibility(View.INVISIBLE);
		}
		ApplicationApp.getonlinetime = 0;
	}

	private void addListener() {
		findpwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Activity_Login.this, Activity_LocalWeb.class);
				Bundle bu = new Bundle();
				bu.putString("title", "密码修改");
				bu.putString("url", "http://" + ApplicationApp.ipAdd +"/web/return_password.php");
				intent.putExtras(bu);
				startActivity(intent);
			}
		});
		// Recolors the link while pressed; the default branch restores the color on up or cancel.
		// Returning false leaves the event unconsumed, so the click listener above still fires.
		findpwd.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					findpwd.setTextColor(Color.parseColor("#fa841b"));
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				default://MotionEvent.ACTION_UP 
					findpwd.setTextColor(Color.parseColor("#2a37db"));
					break;
				}
				return false;
			}
		});

		newuser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_Login.this, Activity_Web.class);
				Bundle bl = new Bundle();
				bl.putString("title", "注册");
				bl.putString("url", "http://" + ApplicationApp.ipAdd +"/register/index.php");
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
				case MotionEvent.ACTION_MOVE:
					break;
				default://MotionEvent.ACTION_UP 
					newuser.setTextColor(Color.parseColor("#2a37db"));
					break;
				}
				return false;
			}
		});

		mImageView.setOnClickListener(this);

		// Checks run in order: empty name, then empty password, then an attempt already in
		// progress, in which case the tap does nothing.
		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (username.getText().toString().isEmpty()) {
					ApplicationApp.toastShow("请输入用户名!");
				} else if (password.getText().toString().isEmpty()) {
					ApplicationApp.toastShow("请输入密码!");
				} else if (!boolLogin) {
					boolLogin = true;
					mylogin();
				}

			}
		});
	} 

	/**
	 * Builds the about dialog from the aboutlayout view, filling four text fields with fixed text
	 * plus the package's versionName; if the package info can't be found, the stack trace is
	 * printed and no dialog appears.
	 */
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
			content2.setText("www.company.example");
			content3.setText("Since 20141207 " + pi.versionName);
			content4.setText("示例企业");

			BaseDialog ask = new BaseDialog(context, "self_define", 1, null);
			ask.setTitleText("关于我们");
			ask.setSelfDefineView(aboutView);
			ask.show();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	int dialogWidth = 0; 

	/**
	 * The progress message is only queued here; it runs on the main loop after this method
	 * returns, while loginok's thread is already working.
	 */
	public void mylogin() {
		handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
		loginok(username.getText().toString(), password.getText().toString());
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void getViewId() {
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		findpwd = (TextView) findViewById(R.id.findpwd);
		mImageView = (ImageView) findViewById(R.id.show);
		imageViewTitle = (ImageView) findViewById(R.id.imageViewTitle);
		submit = (Button) findViewById(R.id.submit);
		newuser = (TextView) findViewById(R.id.newuser);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen; every key event returns false, marking it as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return false;
	}

	/**
	 * Returns 0 on success, -1 for an empty reply, an unknown reply or any exception, 1 to 5 for
	 * replies starting with -100 to -500, and -2 when fetching the user info fails. It blocks, so
	 * it runs on loginok's thread.
	 */
	public int login(String user, String pwd) {

		String md5pwd = DataDispose.getStringMD5(pwd);

		if (md5pwd == null)
			return 0;

		long check = System.currentTimeMillis();

		// The plain password is never sent: the request carries the MD5 of the password's MD5, a
		// fixed string and the current time, together with that time, so each request hash is
		// different.
		String sendmd5pwd = DataDispose.getStringMD5(md5pwd + "SALT_PLACEHOLDER" + check);

		try {

			// Request fields in order: command, user, salted hash, timestamp, the string "1" and
			// the device info, each URL-encoded as UTF-8.
			JSONArray jsonlogin = new JSONArray();

			jsonlogin.put(URLEncoder.encode("login", "UTF-8"));
			jsonlogin.put(URLEncoder.encode(user, "UTF-8"));
			jsonlogin.put(URLEncoder.encode(sendmd5pwd, "UTF-8"));
			jsonlogin.put(URLEncoder.encode(check + "", "UTF-8"));
			jsonlogin.put(URLEncoder.encode("1", "UTF-8"));
			jsonlogin.put(URLEncoder.encode(DeviceInf.getDeviceInf(context), "UTF-8"));

			// Blocks this thread until the socket call returns; a null or empty result is treated
			// as failure below.
			String result = ApplicationApp.elbefenSocket.socketGetData(jsonlogin.toString(), 30000);				

			if (result == null || result.isEmpty())
				return -1;

			// A success reply is "+" followed by a JSON array holding the id and the security
			// code; for "+[42,\"ab\"]", selfId becomes 42 and securitycode "ab".
			if (result.startsWith("+")) {

				ApplicationApp.notification.clearAll();

				JSONArray loginArray = new JSONArray(result.substring(1, result.length()));

				ApplicationApp.selfId = loginArray.getLong(0);
				ApplicationApp.securitycode = loginArray.getString(1);
				ApplicationApp.accountName = user;

				// Both local tables are emptied so data from an earlier account isn't shown to
				// this one.
				ApplicationApp.mamsDB.execSQL("delete from MsgUserInf");
				ApplicationApp.mamsDB.execSQL("delete from hhgNews");


			} else if (result.startsWith("-100"))
				return 1;
			else if (result.startsWith("-200"))
				return 2;
			else if (result.startsWith("-300"))
				return 3;
			else if (result.startsWith("-400"))
				return 4;		
			else if (result.startsWith("-500"))
				return 5;		
			else
				return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		// Only reached after a "+" reply; every other case has already returned.
		handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);

		// On success only the password's MD5, never the plain password, is stored with the name,
		// id and security code; commit writes synchronously. On failure the session globals are
		// reset before returning -2.
		if (DataDisposeLayer.get_UserInf(ApplicationApp.selfId + "", context)) {
			Editor editor = preferences.edit();
			editor.putString("md5pwd", md5pwd);
			editor.putString("accountName", user);
			editor.putString("selfId",ApplicationApp.selfId+"");
			editor.putString("security", ApplicationApp.securitycode);
			editor.commit();
			ApplicationApp.accountName = user;
		} else {

			ApplicationApp.selfId = -1;
			ApplicationApp.securitycode = "";
			return -2;	
		}

		return 0;

	}

	/**
	 * Created while the activity is constructed on the main thread, so every case runs on the UI
	 * thread even when the login thread sends the message.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case UPLOAD_DATA1:
				try {
					loaddialog = new BaseDialog(context, "progress", ApplicationApp.DIALOG_STYLE, null);
					loaddialog.setProgressText("正在登录中...请稍后...");
					loaddialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case UPLOAD_DATA2:
				try {
					if(null!=loaddialog)
						loaddialog.dismiss();
					loaddialog = new BaseDialog(context, "progress", ApplicationApp.DIALOG_STYLE, null);
					loaddialog.setProgressText("正在同步本地数据....");
					loaddialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case UPLOAD_DATA3:
				try {
					if(null!=loaddialog)
						loaddialog.dismiss();
				} catch (Exception e) {
					ApplicationApp.Loge(TAG, "proDialog exception e");
				}

				break;
			case UPLOAD_DATA4:
				// After a deletion, the name field shows the new first entry; an empty list clears
				// the field, closes the drop-down and hides the arrow.
				adapter.notifyDataSetChanged();				
				if (mList.size()>0)
					username.setText(mList.get(0));
				else
				{
					username.setText("");
					mPopup.dismiss();
					mImageView.setVisibility(View.INVISIBLE);
				}
				break;
			case UPLOAD_DATA5:
				mImageView.setVisibility(View.INVISIBLE);

				break;	
			case UPLOAD_DATA6:
				mImageView.setVisibility(View.INVISIBLE);

				break;
				
			case UPLOAD_SHOWTOAST:
				// toastStr is read when the message is handled, not when it is sent.
				Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
				break;
				default:
					break;	
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// 选项菜单的选项监听
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.show) {
			// Building the popup on the first tap instead of in init means username has been laid
			// out, so getWidth returns its measured width instead of 0.
			if (mList!=null&&mList.size() > 0&&!mInitPopup) {
				mInitPopup = true;  // 初始化了一次后，就不需要在初始化了。
				initPopup();
			}
			if (mPopup != null) {
				// One tap shows the list and the next dismisses it; onDismiss clears mShowing for
				// every dismissal, including taps outside the popup.
				if (!mShowing) {  // 这个标志位也是必不可少的
					mPopup. showAsDropDown(username, 10, -5);
					mShowing = true;  
				} else {
					mPopup.dismiss();
				}
			}
		}
	}

	private void initPopup() {

		adapter = new ListViewAdapter(context);
		mListView = new ListView(this);
		mListView.setAdapter(adapter);

		int height = LayoutParams.WRAP_CONTENT;
		int width = username.getWidth()-20;

		// Twenty pixels narrower than the name field, as tall as its content, and focusable so it
		// takes touches.
		mPopup = new PopupWindow(mListView, width, height, true);

		// 设置点击外部使窗口消失
		mPopup.setOutsideTouchable(true);

		// On older platform versions, setOutsideTouchable only dismisses the popup when a
		// background drawable is set.
		mPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_btn_bg_d));
		mPopup.setOnDismissListener(this);
	}

	@Override
	public void onDismiss() {
		mShowing = false;
	}

	/**
	 * Reads the activity's mList directly instead of keeping a copy; getItem returns null, so rows
	 * use mList.get(position).
	 */
	class ListViewAdapter extends BaseAdapter {
		private Context mContext;

		public ListViewAdapter(Context context) {
			mContext = context;
		}

		public ArrayList<String> getListData() {
			return mList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through ViewHolder, but attaches fresh listeners each time so they
		 * capture the current position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder ho;
			if (convertView == null) {
				ho = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.loginitem, null);
				ho.accountnum = (TextView) convertView.findViewById(R.id.accountnum);
				ho.accountnum_del = (ImageView) convertView.findViewById(R.id.accountnum_del);

				convertView.setTag(ho);
			} else {
				ho = (ViewHolder) convertView.getTag();
			}
			ho.accountnum.setText(mList.get(position));
			ho.accountnum.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Picking an entry puts it in the name field and closes the list; the password
					// isn't filled in.
					username.setText(mList.get(position));
					mPopup.dismiss();
				}
			});
			ho.accountnum_del.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the entry, queues the UI refresh and rewrites the whole list to
					// account.obj; write errors are ignored and the stream is closed in finally.
					mList.remove(position);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
					ObjectOutputStream out = null;
					try {
						FileOutputStream os = openFileOutput("account.obj",
								Context.MODE_PRIVATE);
						out = new ObjectOutputStream(os);
						out.writeObject(mList);
					} catch (Exception e) {
						// 保存失败时忽略
					}	finally {
						if(out!=null)
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
				}
			});

			return convertView;
		}

		class ViewHolder { 
			TextView accountnum; 
			ImageView accountnum_del;

		}
	}

	/**
	 * Runs login off the main thread, then either opens the main screen or queues a toast chosen
	 * from the status code; codes 4, 5 and any other code share the generic message.
	 */
	public void loginok(final String usernumber, final String userpassword) {
		threadLogin = new Thread(new Runnable() {

			@Override
			public void run() {
				int login_state;
				login_state = login(usernumber, userpassword);
				Intent sintent;
				if (login_state == 0) {
					String userString = username.getText().toString();
					// Removing before inserting moves an existing account to the front without
					// duplicating it: [b, a, c] after logging in as a becomes [a, b, c].
					mList.remove(userString);
					mList.add(0, userString);

					// 最多保留5个账号，去掉最旧的
					if (mList.size()>5) {
						// A single insert can only grow the list from five to six, so dropping the
						// last, oldest entry restores the limit.
						mList.remove(mList.size() - 1);
					} 

					//Save List<String>
					try {
						FileOutputStream os = openFileOutput("account.obj",
								Context.MODE_PRIVATE);
						ObjectOutputStream out = new ObjectOutputStream(os);
						out.writeObject(mList);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Single quotes are doubled so the name can sit inside the SQL string literal.
					// If a stored profile matches the phone column, it replaces selfId and sets
					// the face URL and display name.
					String getInf = "select * from MsgUserInf where phone='"+ userString.replace("'", "''") +"'";
					Cursor c = ApplicationApp.mamsDB.querySQL(getInf);
					if(c.moveToFirst()){
						ApplicationApp.selfId = c.getLong(c.getColumnIndex("id"));
						ApplicationApp.selfFace = c.getString(c.getColumnIndex("faceurl"));
						ApplicationApp.selfName = c.getString(c.getColumnIndex("loginname"));
					}
					c.close();

					boolLogin = false;
					// Closes the push socket with a reason string, opens the main screen,
					// broadcasts the unread refresh and starts DataInfServer with the login type
					// and phone before finishing.
					ApplicationApp.pushSocket.closePushSocket("login login");
					Intent intent = new Intent();
					intent.setClass(Activity_Login.this, Activity_Main.class);
					startActivity(intent);
					Intent bintent = new Intent("com.elbefen.hhgnews.setunread");
					sendBroadcast(bintent);
					sintent=new Intent(context, DataInfServer.class);
					Bundle b=new Bundle();
					b.putString("clicktype", "login");
					b.putString("tel", userString);
					sintent.putExtras(b);
					context.startService(sintent);
					finish();
				} else if (login_state == 1) { 
					toastStr = "软件校验失败,请重试!";
					handler.sendEmptyMessage(UPLOAD_SHOWTOAST);
				} else if (login_state == 2) {
					toastStr = "用户不存在,请检查!";
					handler.sendEmptyMessage(UPLOAD_SHOWTOAST);
				} else if (login_state == 3) {
					toastStr = "用户密码不对,请重试!";
					handler.sendEmptyMessage(UPLOAD_SHOWTOAST);
				} else if (login_state == -1) {
					toastStr = "登录失败,请检查!";
					handler.sendEmptyMessage(UPLOAD_SHOWTOAST);
				} else if (login_state == -2) {
					toastStr = "同步数据失败,请重试!";
					handler.sendEmptyMessage(UPLOAD_SHOWTOAST);
				} else {
					toastStr = "登录失败!";
					handler.sendEmptyMessage(UPLOAD_SHOWTOAST);
				}
				// Runs on every outcome, including success, so the guard flag is cleared and the
				// progress dialog is dismissed.
				boolLogin = false;
				handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);

			}
		});

		threadLogin.start();
	}

	/**
	 * Both actions carry credentials under different extra keys. A name must be longer than five
	 * characters and the password non-empty, so "12345" is rejected; accepted values fill the
	 * fields and log in at once without the submit button's checks.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String usernumber_get;
			String userpassword_get;
			String action = intent.getAction();
			if (action.equals("newuserbroadcast")) {
				usernumber_get = intent.getStringExtra("username");
				userpassword_get = intent.getStringExtra("password");
				Log.d(ApplicationApp.TAG, "广播传过来的是：" + usernumber_get);
				if (usernumber_get != null && userpassword_get != null
						&& usernumber_get.length() > 5
						&& userpassword_get.length() > 0) {
					username.setText(usernumber_get);
					password.setText(userpassword_get);
					mylogin();
				}else
					Log.d(ApplicationApp.TAG, "用户名和密码不对：" + usernumber_get);
			}
			if (action.equals("web.newuser.broadcast")) {
				usernumber_get = intent.getStringExtra("usernumber");
				userpassword_get = intent.getStringExtra("userpassword");
				Log.d(ApplicationApp.TAG, "广播传过来的是：" + usernumber_get);
				if (usernumber_get != null && userpassword_get != null
						&& usernumber_get.length() > 5
						&& userpassword_get.length() > 0) {
					username.setText(usernumber_get);
					password.setText(userpassword_get);
					mylogin();
				}
			}

		}

	}

}
