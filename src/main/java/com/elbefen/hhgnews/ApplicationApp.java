/*
 * Holds the app's shared state in static fields and fills most of them once in onCreate: settings
 * and the saved login from the userInfo and alertInfo preferences, the server address, the save
 * folders, the hhgnews.db database, notification and window services, the network and image
 * queues, and a main-thread handler that starts the kick-out flow. Other code reads and writes
 * these fields directly, so they hold real values only after onCreate has run. The static helpers
 * for click throttling, toasts, ringtones and logging work on the same fields.
 */
package com.elbefen.hhgnews;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.search.MKSearch;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.elbefen.hhgnews.datacontent.RongsContent;
import com.elbefen.hhgnews.helper.MamsDBDispose;
import com.elbefen.hhgnews.helper.MsgNotification;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.NewsNotification;
import com.elbefen.hhgnews.helper.PhoneListenerDispose;
import com.elbefen.hhgnews.helper.PushSocket;
import com.elbefen.hhgnews.newslist.ShareIntegration;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局状态：设置、服务器地址、登录信息、数据库、通知、保存路径
 */
public class ApplicationApp extends Application {

	public static final String TAG = "hhgnews";

	/** 对话框样式，传给BaseDialog和HttpUpdateManager */
	public static final int DIALOG_STYLE = 1;

	/** 百度定位坐标类型 */
	public static final String locationType = "bd09ll";

	// 设置
	public static SharedPreferences preferences = null;
	/** 闹铃设置：vib+id、enable+id、path+id */
	public static SharedPreferences Alertpreferences = null;
	public static boolean logintrue = false;
	public static boolean showlog = false;
	public static boolean shownotify = false;
	public static boolean showonline = false;
	public static boolean showphonefloat = false;
	public static boolean topmsgpreview = false;
	public static String lastpage = "";
	/**
	 * Time of the last accepted click, shared by every caller of clickInterval, so a click on one
	 * screen also throttles a click on another.
	 */
	public static long clickTime = 0;
	public static int tempEnable = 0;
	public static int tempVib = 0;
	public static String tempAlert = "";
	public static int alarmCount4StatusBar = 0;
	public static int alarm_level = 0;

	// 服务器地址，onCreate从设置读取
	public static String ipAdd = "127.0.0.1";
	public static int port = 7001;
	public static String httpport = "";
	public static String uploadUrl = "";
	public static String elbefen_appid = "1501";
	public static ElbefenSocket elbefenSocket = null;
	public static PushSocket pushSocket = new PushSocket();
	public static List<Socket> socketList = new ArrayList<Socket>();
	public static RequestQueue mQueue = null;
	public static ImageLoader imageLoader = null;
	public static IWXAPI api = null;
	public static ShareIntegration shareSDK = null;

	// 百度地图，由地图界面创建
	public static BMapManager mBMapManager = null;
	public static MKSearch mSearch = null;

	// 保存路径
	public static String savePath = "";
	public static String errfileName = "errlog.txt";

	// 用户信息
	public static long selfId = -1;
	public static String mamsname = "";
	public static String securitycode = "";
	public static String accountName = "";
	public static String selfName = "";
	public static String selfFace = "";
	public static long getonlinetime = 0;
	public static JSONObject isonline = new JSONObject();
	public static JSONObject baijiaxing = new JSONObject();
	public static JSONObject clickLink = new JSONObject();
	public static JSONObject copyContent = new JSONObject();
	public static JSONObject groupLastMsg = new JSONObject();
	/** 铃声列表（语音、通知）和闹铃列表，由getRingtoneList加载 */
	public static List<RongsContent> rings_choose_listData = new ArrayList<RongsContent>();
	public static List<RongsContent> rings_choose_alarm_listData = new ArrayList<RongsContent>();

	// 图片内存缓存：头像（按最近使用保留100张）和新闻图片（最多占八分之一内存）
	public static Map<String, Bitmap> memoryCache = Collections
			.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					// Called after each put; with access order (the true passed above) the eldest
					// is the least recently read or written entry, so the map keeps at most 100
					// bitmaps.
					return size() > 100;
				}
			});
	/**
	 * The limit is counted in bytes through sizeOf: with a 256 MB heap limit the cap is 32 MB of
	 * bitmap data, and the least recently used bitmaps are evicted past it.
	 */
	public static LruCache<String, Bitmap> news_memorycache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	// 通知、数据库、悬浮窗
	public static NotificationManager nm = null;
	public static int msgID = 0;
	public static Notification msgnotification = null;
	public static NewsNotification notification = null;
	public static Handler handler = null;
	public static RemoteViews rv = null;
	public static SQLiteDatabase db = null;
	public static MamsDBDispose mamsDB = null;
	public static Context context = null;
	public static WindowManager wm = null;
	/**
	 * A single shared instance, handed out by getMywmParams; callers change it in place.
	 */
	public static WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	public static View view = null;

	/**
	 * Set in onCreate; toastShow posts through it so a toast can be requested from any thread.
	 */
	private static Handler mainHandler = null;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		mainHandler = new Handler(Looper.getMainLooper());

		preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		Alertpreferences = getSharedPreferences("alertInfo", Context.MODE_PRIVATE);
		showlog = preferences.getBoolean("showlog", false);
		shownotify = preferences.getBoolean("shownotify", false);
		showphonefloat = preferences.getBoolean("showphonefloat", false);
		topmsgpreview = preferences.getBoolean("topmsgpreview", false);

		// 服务器地址
		ipAdd = preferences.getString("IP", "127.0.0.1");
		port = preferences.getInt("PORT", 7001);
		httpport = preferences.getString("HTTPPORT", "");
		// httpport is appended right after the host, so a stored HTTPPORT has to carry its own
		// leading colon to name a port, while an empty one leaves the scheme's default port.
		uploadUrl = "http://" + ipAdd + httpport + "/app/zyfy.apk";

		// 登录时保存的账号
		accountName = preferences.getString("accountName", "");
		securitycode = preferences.getString("security", "");
		try {
			// The stored value may be a number or text, so it goes through String.valueOf before
			// parsing; with no saved selfId the text is "null", parsing fails and selfId falls
			// back to -1.
			selfId = Long.parseLong(String.valueOf(preferences.getAll().get("selfId")));
		} catch (Exception e) {
			selfId = -1;
		}

		// 保存路径
		File base = getFilesDir();
		// Files go under Elbefen/.hhgnews on external storage when it is mounted, otherwise under
		// the app's internal files folder.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = new File(Environment.getExternalStorageDirectory(), "Elbefen/.hhgnews");
		}
		savePath = base.getAbsolutePath();
		// Needs savePath from the line above, since every folder is made relative to it.
		createFileDir();

		db = openOrCreateDatabase("hhgnews.db", Context.MODE_PRIVATE, null);
		mamsDB = new MamsDBDispose(db);
		// mamsDB wraps the database opened just above, so createTable runs only after both exist.
		mamsDB.createTable();

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		view = LayoutInflater.from(this).inflate(R.layout.popfloatview, null);
		PhoneListenerDispose.createView();

		elbefenSocket = new ElbefenSocket(ipAdd, port);

		mQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
			// This LruCache has no sizeOf, so its limit of 20 counts bitmaps, not bytes.
			private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});

		api = WXAPIFactory.createWXAPI(this, null);
		shareSDK = new ShareIntegration();
		notification = new NewsNotification(this);
		MsgNotification.createNotification();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only what 1 is handled: the kick-out text comes from the message data under
				// kickout_con and goes to CheckDispose with the application context; other
				// messages are ignored.
				if (msg.what == 1) {// 踢出
					CheckDispose.startKickOut(context, msg.getData().getString("kickout_con"));
				}
			}
		};
	}

	/**
	 * 百度地图引擎初始化监听
	 */
	public static class MyGeneralListener implements MKGeneralListener {
	}

	/**
	 * 创建保存文件的目录
	 */
	public void createFileDir() {
		String[] dirs = { "/img/imgcache/", "/voice/", "/files/", "/webcache/",
				"/style/face/upload/" };
		for (String dir : dirs) {
			new File(savePath + dir).mkdirs();
		}
	}

	/**
	 * 距上次点击不到ms毫秒返回true（不处理这次点击），否则记录点击时间并返回false
	 */
	public static boolean clickInterval(int ms) {
		long now = System.currentTimeMillis();
		// Example with ms 500: last accepted click at 1000, a click at 1300 returns true and
		// leaves clickTime as it was; a click at 1600 returns false and becomes the new clickTime.
		// Math.abs also counts a clock set back by less than ms as too soon.
		if (Math.abs(now - clickTime) <= ms) {
			return true;
		}
		clickTime = now;
		return false;
	}

	/**
	 * 在主线程显示提示
	 */
	public static void toastShow(final String str) {
		// Before onCreate both context and mainHandler are null, so the call does nothing then.
		if (context == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 加载系统铃声：type为RingtoneManager的类型，7（全部）加载到闹铃列表，其他加载到铃声列表
	 */
	public static void getRingtoneList(int type) {
		// Entries are appended, so the chosen list keeps whatever earlier calls already put in it.
		List<RongsContent> list = type == RingtoneManager.TYPE_ALL ? rings_choose_alarm_listData
				: rings_choose_listData;
		try {
			RingtoneManager manager = new RingtoneManager(context);
			manager.setType(type);
			Cursor cursor = manager.getCursor();
			while (cursor.moveToNext()) {
				// Each row gives its title column and the uri of the ringtone at the cursor's
				// position.
				list.add(new RongsContent(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX),
						manager.getRingtoneUri(cursor.getPosition()).toString()));
			}
		} catch (Exception e) {
			// A failure part way leaves the rows read so far in the list.
			Loge(TAG, "ApplicationApp getRingtoneList exception e");
		}
	}

	/**
	 * 悬浮窗参数
	 */
	public static WindowManager.LayoutParams getMywmParams() {
		return wmParams;
	}

	// 日志：错误总是输出，其他在设置中打开日志后输出
	public static void Loge(String tag, String msg) {
		// Concatenating with "" turns a null msg into the text null.
		Log.e(tag, "" + msg);
	}

	public static void Logw(String tag, String msg) {
		if (showlog)
			Log.w(tag, "" + msg);
	}

	public static void Logi(String tag, String msg) {
		if (showlog)
			Log.i(tag, "" + msg);
	}

	public static void Logd(String tag, String msg) {
		if (showlog)
			Log.d(tag, "" + msg);
	}

	public static void Logv(String tag, String msg) {
		if (showlog)
			Log.v(tag, "" + msg);
	}
}
