/*
 * Runs one chat conversation: it pages the conversation's stored messages out of the local SQLite
 * tables into a list, and sends text, voice, position, picture, drawing, handwriting, alarm and
 * file messages. Small messages go through sendInf and uploads through sendFile. Both first insert
 * the group, message and content rows in one transaction, then post the new item to the handler,
 * then send it or queue the upload, then move the row to sent or draft. Worker threads never touch
 * views; they post UPLOAD_DATA codes to the handler, which belongs to the main thread and owns
 * list refreshes, toasts and the loading dialog. sendlistData, curPos, msgCount, isQuary and the
 * static groupid, listView and uploadfileSendData are shared by the workers, the handler and
 * MyReceiver, which applies send results, incoming messages, upload progress and network errors to
 * the list.
 */
package com.elbefen.hhgnews.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.MamsBaseActivity;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.MsgSendContent;
import com.elbefen.hhgnews.helper.BitmapDispose;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.CondimentDialog;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.FileDispose;
import com.elbefen.hhgnews.helper.GetDataFunction;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.helper.UploadFile;
import com.elbefen.hhgnews.helper.scrawl.paint.PaintActivity;
import com.elbefen.hhgnews.lib.AskDialog;
import com.elbefen.hhgnews.lib.LoadingDialog;
import com.elbefen.hhgnews.schedule.Alarm;
import com.elbefen.hhgnews.server.MamsServer;
import com.elbefen.mynciclib.fileexplorer.FileExplorerTabActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送信息界面
 */
public class MsgSendPage extends MamsBaseActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Message codes for the handler at the end of the class. Worker threads post one of these
	 * instead of changing views themselves, and handleMessage picks its action by switching on the
	 * code.
	 */
	public final int UPLOAD_DATA1=1;
	public final int UPLOAD_DATA2=2;
	public final int UPLOAD_DATA3=3;
	public final int UPLOAD_DATA4=4;
	public final int UPLOAD_DATA5=5;
	public final int UPLOAD_DATA6=6;
	public final int UPLOAD_DATA7=7;
	public final int UPLOAD_DATA8=8;
	public final int UPLOAD_DATA9=9;
	public final int UPLOAD_DATA10=10;
	public final int UPLOAD_DATA11=11;
	public final int UPLOAD_DATA12=12;
	public final int UPLOAD_DATA13=13;
	public final int UPLOAD_DATA14=14;
	public final int UPLOAD_DATA15=15;
	public final int UPLOAD_DATA16=16;
	public final int UPLOAD_DATA17=17;
	public final int UPLOAD_DATA18=18;
	public final int UPLOAD_DATA19=19;
	public final int UPLOAD_DATA20=20;
	public final int UPLOAD_DATA21=21;
	public final int UPLOAD_DATA22=22;
	public final int UPLOAD_DATA23=23;
	public final int UPLOAD_DATA24=24;
	public final int UPLOAD_DATA25=25;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. OPER_PHOTO and
	 * OPER_IMAGE share the values 9 and 10 with UPLOAD_DATA9 and UPLOAD_DATA10. The two sets never
	 * meet, because one goes to onActivityResult and the other to the handler.
	 */
	public final int OPER_PHOTO = 9;
	public final int OPER_IMAGE = 10;
	public final int SEND_POS = 12;
	public final int SEND_IMAGE = 13;
	public final int SEND_PHTOT = 14;
	public final int SEND_FILE = 16;
	public final int SEND_WRITE = 24;
	public final int SEND_TUYA = 25;
	public final int SEND_ALARM = 26;
	
	/**
	 * States stored in MsgList.sendtype, MsgGroupList.messagetype and each MsgSendContent. sendInf
	 * writes MSG_SENDING and sendFile writes MSG_FILESENDING. A reply moves the row to MSG_SEND on
	 * success or MSG_DRAFT on failure, and MSG_GET marks incoming messages added by the receiver.
	 */
	public final static int MSG_GET = 0;
	public final static int MSG_SEND = 1;
	public final static int MSG_DRAFT = 2;
	public final static int MSG_SENDING = 3;
	public final static int MSG_FILESENDING = 4;
	public final static int MSG_FILESEND = 5;
	
	/** 发送组id */
	public static long groupid = 0;
	
	/** 发送目标组 */
	private JSONArray sendToGroup = null, tempSendToGroup = null;
	
	/** 用户资料 */
	private JSONObject msgUserInf = null;
	/**
	 * Maps each member id in sendToGroup to true when ApplicationApp.isonline holds a non-empty
	 * string for it. getMsgInf builds it and hands it to the adapter.
	 */
	private JSONObject onlineJSONData = null;
	
	/** 控件id */
	private Button sendBtn=null, voiceBtn=null, addsendBtn=null, imageBtn=null, photoBtn=null, addpeople=null, changeBtn=null, 
			positionBtn=null, fileBtn=null, sendreturn=null, tuya=null, writepadBtn=null, phonecall = null;
	
	/** 输入框 */
	private EditText contentEt=null;
	
	/**
	 * toname shows the conversation title set by UPLOAD_DATA16; empty is the placeholder whose
	 * visibility the handler switches on whenever the list may be empty.
	 */
	private TextView toname=null, empty=null; 
	/**
	 * Static and reassigned by every getViewId call, so it always refers to the list of the most
	 * recently created page.
	 */
	public static ListView listView;
	/**
	 * The overlay shown while the voice button is held. Its issend and showcancel flags, changed
	 * by finger movement, decide in VoiceActionUp whether the recording is sent or dropped.
	 */
	private CondimentDialog dialog = null;
	/**
	 * Loading row added as the list header in init. UPLOAD_DATA14 removes it once no older
	 * messages are left to page in.
	 */
	private View progressview = null;
	
	/** socket **/
	private Socket alarmPermissionSocket = null;
	
	
	private BufferedReader reader = null;
	private PrintWriter printer = null;
	/**
	 * Static path that onActivityResult reads for SEND_TUYA and SEND_WRITE. An empty value means
	 * there is nothing to send, and it is reset to empty after a successful send.
	 */
	public static String tuyaPath = "";
	/**
	 * Volatile because VoiceActionUp sets it on the main thread while VoiceActionDown and the
	 * meter thread read it on workers. True ends the meter loop and makes a recorder that has only
	 * just started stop itself.
	 */
	private volatile boolean voiceStop = false;
	/**
	 * True while a history load is running. onScroll will not start another one, the share thread
	 * waits on it, and the receiver ignores "getmsglist" while it is set.
	 */
	private boolean isQuary = false;
	/**
	 * Screen size in pixels from init. The voice MOVE handler uses it to test whether the finger
	 * is over the dialog centred on screen.
	 */
	private int screenX = 0;
	private int screenY = 0;
	
	//当前可见信息的pos
	private int curPos = 0;
	//用于判断是否显示progress
	private int msgCount = 0;
	/**
	 * Row count for the next page query: 30 normally, cut to the rows left when the oldest page is
	 * read, and set back to 30 by UPLOAD_DATA18. UPLOAD_DATA13 also uses it as the index to select
	 * after a page is prepended.
	 */
	public int RequestCount = 30;
	
	private String TAG="mams";
	
	public String keyBoxString = Context.INPUT_METHOD_SERVICE;

	/** 最后一张需要删除的临时图片 */
	private String deleteFile = "";
	/** 显示会话人员名称 **/
	private String showname = "";
	/** 分享文件 **/
	public String sharefile = "";
	/** 分享内容 **/
	public String sharecon = "";
	/**
	 * Display name for the shared file. sendFile uses it only when the path being sent equals
	 * sharefile and the name is non-empty.
	 */
	public String shareFileName = "";
	
	/**
	 * Text of the input box just before the latest edit, saved by beforeTextChanged. It is put
	 * back when pasted text turns out to be a file path, so the path does not stay in the box.
	 */
	private String edittextChange = "";
	
	/**
	 * Starts with its own empty list; sendlistData is handed to it through setListData when the
	 * first item arrives or a page is swapped in.
	 */
	public MsgSendAdapter adapter = null;
	
	LayoutInflater inflater;
	
	private RelativeLayout input_layout;// 输入框布局
	private JSONArray alarmsSend;
	private LinearLayout sendmenuLayout;// 被隐藏的 可多个选文件
	private LinearLayout voice_chat_layout;// 语音通话
	private LinearLayout video_chat_layout;// 视频通话
	private LinearLayout replace_empty;
	private RelativeLayout return_layout;// 返回
	private Button voice_chat, video_chat;
	private LayoutInflater factory;
	/** 文件上传任务列表 **/
	public static List<UploadFile> uploadfileSendData = new ArrayList<UploadFile>();
	/** 设置闹钟编辑用 **/
	private ListView manager_Alarm_listView;
	
	/**
	 * Created in init, registered at the end of addListener for three actions, and unregistered in
	 * onDestroy.
	 */
	private MyReceiver receiver;
	
	/**
	 * Screen-bright wake lock, acquired in VoiceActionDown and released in VoiceActionUp, so the
	 * screen stays on during recording.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * sendlistData is the list the adapter shows; new messages are appended at its end.
	 * tempsendlistData is a staging list that RequestQuarySQL fills on a worker and UPLOAD_DATA24
	 * copies into sendlistData on the main thread.
	 */
	public List<MsgSendContent> 
			sendlistData = new ArrayList<MsgSendContent>(), 
			tempsendlistData = new ArrayList<MsgSendContent>();
	
	/**
	 * Static map read by setManagerAlarmDialog under the keys "0.", "1.", and so on. Each value is
	 * a comma-separated string whose second field is taken as a target id.
	 */
	public static JSONObject deleteAlarmJson=null;
	
	private Context context = null;
	
	// 录音对象
	private MediaRecorder recorder = null;
	/**
	 * Set once the recorder has started. VoiceActionUp measures the clip from it, and a null value
	 * there counts as too short.
	 */
	private Date beginTime;
	/**
	 * Defaults to 480 and is replaced in init by the display width; every dialog built here sizes
	 * itself from it.
	 */
	int dialogWidth = 480;
    /**
     * The latest "processing" dialog, created by UPLOAD_DATA10 and dismissed by UPLOAD_DATA11.
     */
    private Dialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.msgsendpage);
		ApplicationApp.lastpage = "MsgSendPage";
		
		// Above API level 9, every StrictMode thread check is turned off, so disk or network work
		// done on the main thread, such as the UPLOAD_DATA18 query or exitPage's updates, is not
		// flagged.
		if(Build.VERSION.SDK_INT>9){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
			StrictMode.setThreadPolicy(policy);
		}
		
		// The MY_RECEIVER receiver answers the "exit" action by finishing. This page's own
		// receiver is registered only later, at the end of addListener.
		Intent handlerIntent = new Intent();
		handlerIntent.setAction("android.intent.action.MY_RECEIVER");
		handlerIntent.putExtra("action", "exit");
		sendBroadcast(handlerIntent);//启动广播来停掉其它listview页面
		
		// The order matters: init sets the visibility of views that getViewId looks up, and
		// addListener uses the receiver and adapter that init creates.
		getViewId();
		init();
		addListener();
		
		changeBtn.requestFocus();//消除edittext的焦点,防止自动显示输入法
		
		// Runs after init, so sendToGroup and context are set when the worker reads them.
		getFace();
	}	
	
	/**
	 * Loads the next older page into tempsendlistData and returns true when a query ran; it
	 * returns false when curPos is already 0 or the query throws. curPos is the offset where the
	 * rows already shown begin. Each call moves it back by 30 and reads 30 rows. When 30 or fewer
	 * remain, it reads all curPos rows from offset 0 and zeros curPos and msgCount, which stops
	 * onScroll loading. With 75 rows: the first call reads offsets 45–74, the second 15–44, and
	 * the third reads 15 rows from 0.
	 */
	public boolean RequestQuarySQL(){
		boolean isread_data = false;
		try {
			if (curPos == 0) {
				isread_data = false;
			} else {
				if (curPos > 30) {
					curPos -= 30;
				} else {
					RequestCount = curPos;
					curPos = 0;
					msgCount = 0;
				}
				// groupid and the paging numbers are concatenated into the SQL, while username is
				// bound. The LEFT JOINs keep MsgList rows that lack content, but those rows have a
				// null msgtype and are skipped below.
				String sqlString = "select l.isread,l.fromid,l.sendtype,l.time,c.content,f.sendpos,f.filesize,c.encode,l.other as mlother,l.id as mid,c.type as msgtype from MsgList l left join MsgContent c on c.msgid=l.id LEFT JOIN FileInf f on f.id=l.id where l.username=? and l.groupid =" + groupid + " limit " + curPos + "," + RequestCount;
				// Cleared first because onScroll appends the current list after this page, so the
				// staging list must hold only the older rows.
				tempsendlistData.clear();
				Cursor mamsCursor=ApplicationApp.db.rawQuery(sqlString, new String[]{String.valueOf(ApplicationApp.mamsname)});
				if (mamsCursor.moveToFirst()) {
					long currenttime = System.currentTimeMillis();
					do{
						try {
							JSONArray jsonArray = new JSONArray();
							int isread = 0;
							// isread is read in its own try, so a bad value leaves 0 instead of
							// dropping the row.
							try {
								isread = mamsCursor.getInt(mamsCursor.getColumnIndex("isread"));
							} catch (Exception e) {}
							if (mamsCursor.getString(mamsCursor.getColumnIndex("msgtype")) != null) {
								jsonArray.put(mamsCursor.getLong(mamsCursor.getColumnIndex("fromid")) + "");
								String fromid = "", fromfaceurl = "";
								// Names and face URLs come from msgUserInf under "<id>_ln" and
								// "<id>_fu". If msgUserInf is null or has no entry for the sender,
								// both stay empty.
								try {
									fromid = msgUserInf.getString(mamsCursor.getLong(mamsCursor.getColumnIndex("fromid")) + "_" + "ln");
									fromfaceurl = msgUserInf.getString(mamsCursor.getLong(mamsCursor.getColumnIndex("fromid")) + "_" + "fu");
								} catch (Exception e) {
									
								}
								int sendtype = mamsCursor.getInt(mamsCursor.getColumnIndex("sendtype"));
								// A row still in state 3 (MSG_SENDING) more than 120000 ms after
								// its time is treated as failed. Its database row moves to
								// MSG_DRAFT, but only if it is still sending, and the item is
								// shown as a draft. Example: a message sent 121000 ms before this
								// load passes the test; one sent 90000 ms before stays sending.
								if(sendtype == 3){
									if(Math.abs(currenttime - mamsCursor.getLong(mamsCursor.getColumnIndex("time"))) > 1000*120){
										ApplicationApp.mamsDB.execSQL("update MsgList set sendtype=" + MsgSendPage.MSG_DRAFT + " where id=" + mamsCursor.getInt(mamsCursor.getColumnIndex("mid")) + " and sendtype=" + MsgSendPage.MSG_SENDING);
										sendtype = MsgSendPage.MSG_DRAFT;
									}
								}
								// The address array holds only the sender id. sendpos and filesize
								// come from the FileInf join and read as 0 for non-file rows.
								tempsendlistData.add(new MsgSendContent(mamsCursor.getInt(mamsCursor.getColumnIndex("mid")), mamsCursor.getLong(mamsCursor.getColumnIndex("fromid")) + "", sendtype, mamsCursor.getString(mamsCursor.getColumnIndex("msgtype")), mamsCursor.getLong(mamsCursor.getColumnIndex("time")), jsonArray, fromid, "", sendToGroup.toString(), mamsCursor.getString(mamsCursor.getColumnIndex("content")), mamsCursor.getInt(mamsCursor.getColumnIndex("sendpos")), mamsCursor.getInt(mamsCursor.getColumnIndex("filesize")), fromfaceurl, mamsCursor.getString(mamsCursor.getColumnIndex("encode")), isread, mamsCursor.getString(mamsCursor.getColumnIndex("mlother"))));
							}
						} catch (Exception e) {
							ApplicationApp.Loge(TAG, "MsgContentPage Exception exception RequestQuarySQL mamsCursor.moveToFirst()");
							e.printStackTrace();
						}
					} while(mamsCursor.moveToNext());
				}
				// Closed after the loop. If rawQuery or a cursor call outside the per-row try
				// throws, the outer catch returns false.
				mamsCursor.close();
				
				isread_data = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationApp.Loge(TAG, "MsgSendPage RequestQuarySQL listData add exception e");
			isread_data = false;
		}
		return isread_data;
	}
	
	/**
	 * 获取聊天人员头像信息
	 */
	private void getFace() {
		// Refreshes member faces only on Wi-Fi with the network usable, and only when now is more
		// than 300000 ms (5 minutes) away from the stored "loadmsgfacetime". Math.abs also lets a
		// stored time in the future pass. The preference is read here but not written.
		long msgfacetime = ApplicationApp.preferences.getLong("loadmsgfacetime", 0);// 返回的应是毫秒数
		if (MamsServer.netType.toUpperCase().equals("WIFI") && MamsServer.netUsable && Math.abs((System.currentTimeMillis() - msgfacetime)) > 5 * 60 * 1000) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// On the worker, faces are fetched only when the group row shows unread
						// messages; UPLOAD_DATA8 then redraws the list so the new faces appear.
						if (sendToGroup != null) {
							Cursor facecCursor = ApplicationApp.db.rawQuery("select * from MsgGroupList where usergroupid=?", new String[]{sendToGroup.toString()});
							if (facecCursor.moveToFirst()) {
								if (facecCursor.getInt(facecCursor.getColumnIndex("unreadcount")) > 0) {
									GetDataFunction.get_UserFace(context, sendToGroup);
									handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
								}
							}
							facecCursor.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	
	/**
	 * Looks up every view field. It has to run before init and addListener, which use these fields
	 * without null checks.
	 */
	private void getViewId(){
		sendBtn=(Button)findViewById(R.id.sendBtn);
		voiceBtn=(Button)findViewById(R.id.sendvoicdBtn);
		imageBtn=(Button)findViewById(R.id.sendimageBtn);
		photoBtn=(Button)findViewById(R.id.sendphotoBtn);
		addsendBtn=(Button)findViewById(R.id.addsendBtn);
		changeBtn=(Button)findViewById(R.id.changeBtn);
		positionBtn=(Button)findViewById(R.id.sendpositionBtn);
		fileBtn=(Button)findViewById(R.id.sendfileBtn);
		tuya=(Button)findViewById(R.id.scrawlBtn);
		voice_chat = (Button) findViewById(R.id.voice_chat);
		video_chat = (Button) findViewById(R.id.video_chat);
		writepadBtn=(Button)findViewById(R.id.writepadBtn);
		toname = (TextView)findViewById(R.id.toname);
		empty = (TextView)findViewById(R.id.empty);
		sendreturn=(Button)findViewById(R.id.sendreturn);
		addpeople=(Button)findViewById(R.id.addpeople);
		sendmenuLayout = (LinearLayout)findViewById(R.id.sendmenu);
		contentEt = (EditText)findViewById(R.id.msgcontentEt);
		listView=(ListView)findViewById(R.id.msgsendlist);
		voice_chat_layout = (LinearLayout) findViewById(R.id.voice_chat_layout);
		video_chat_layout = (LinearLayout) findViewById(R.id.video_chat_layout);
		replace_empty = (LinearLayout) findViewById(R.id.replace_empty);
		return_layout = (RelativeLayout) findViewById(R.id.return_layout);
		input_layout = (RelativeLayout) findViewById(R.id.input_layout);
		phonecall = (Button) findViewById(R.id.phonecall);
	}
	
	
	/**
	 * Reads the launch extras and builds the non-view state. "sendgroup" must be a JSON array of
	 * member ids. Its toString form is also the usergroupid key in MsgGroupList and the value
	 * broadcasts are matched against.
	 */
	private void init(){
		
		context = this;
		
		//获取传递值,进行初始化
		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		
		inflater = getLayoutInflater();
		
		factory = LayoutInflater.from(this);
		
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dialogWidth = display.getWidth() ;
		
		
		try {
			// If "sendgroup" does not parse as JSON, the page finishes, since no conversation can
			// be identified.
			sendToGroup = new JSONArray(bunde.getString("sendgroup"));
			// More than two entries means a group conversation. The call buttons are hidden then,
			// because makePhone calls only the first member that is not the current user.
			if(sendToGroup.length() > 2){
				voice_chat_layout.setVisibility(View.GONE);
				video_chat_layout.setVisibility(View.GONE);
				replace_empty.setVisibility(View.INVISIBLE);
				phonecall.setVisibility(View.GONE);//只显示唯一的发送信息的方式
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			finish();//如果无法获取id原则上就直接返回
			return;
		}
		// Each share extra is read on its own. A missing key gives null, and later checks test for
		// both null and empty.
		try {
			sharefile = bunde.getString("sharefile");
		} catch (Exception e) {
			sharefile = "";
		}
		try {
			sharecon = bunde.getString("sharecon");
		} catch (Exception e) {
			sharecon = "";
		}
		try {
			shareFileName = bunde.getString("sharefilename");
		} catch (Exception e) {
			shareFileName = "";
		}
		
		if (sendlistData != null) {
			sendlistData.clear();
		}

		// Added before setAdapter, which older platform versions require for header views.
		progressview = LayoutInflater.from(this).inflate(R.layout.loadprogress, null);
		listView.addHeaderView(progressview);
		listView.setOnScrollListener(this);
		
		//把数据传给adapter
		adapter = new MsgSendAdapter(context, new ArrayList<MsgSendContent>(), empty, this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		//注册一个接受器，用以更新页面
		receiver = new MyReceiver();
		
		dialog = new CondimentDialog(this, R.style.dialogOn);
		dialog.setCanceledOnTouchOutside(false);
		
		//获取锁
		wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "goodev");
		
		//获取屏幕大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);   
		screenX=dm.widthPixels;
		screenY=dm.heightPixels;
		
		//更新控件显示
		addsendBtn.setText("");
		// The text of addsendBtn and changeBtn doubles as state: "" means the menu is closed and
		// keyboard input is active, and " " means the opposite. Their click listeners toggle by
		// testing that text.
		sendmenuLayout.setVisibility(View.GONE);
		changeBtn.setText("");
		voiceBtn.setVisibility(View.GONE);
		
		// Starts the asynchronous metadata load. The messages themselves are paged in later by
		// onScroll.
		getMsgInf();
	}
	
	
	/**
	 * Loads the conversation on a worker thread: the group id, the saved draft, the message count,
	 * the title, member names and online flags. It then either removes the loading header (no
	 * messages) or redraws the list. With empty-list placeholders, the header is the first visible
	 * row, so onScroll starts the first page load once msgCount is non-zero. If share extras
	 * exist, a second thread sends them after this load.
	 */
	public void getMsgInf(){
		//获取信息列表
		isQuary = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Looper.prepare and Looper.loop give this thread a message loop, which is
					// quit before loop so the thread ends after the work is posted.
					Looper.prepare();
					
					ApplicationApp.Loge(ApplicationApp.TAG, "sendgroup="+String.valueOf(sendToGroup));
					Cursor quarygroupid;
					quarygroupid=ApplicationApp.db.rawQuery("select * from MsgGroupList where usergroupid=? and username=?", new String[]{sendToGroup.toString(), String.valueOf(ApplicationApp.mamsname)});
					
					// A stored conversation sets the static groupid before UPLOAD_DATA17 is
					// posted, because that handler case restores the draft stored under this id.
					if(quarygroupid.moveToFirst()){
						groupid = quarygroupid.getLong(quarygroupid.getColumnIndex("id"));
						handler.sendEmptyMessageDelayed(UPLOAD_DATA17, 0);
						// curPos is set to the full count, so the first RequestQuarySQL call reads
						// the newest 30 rows. Example: 75 rows give curPos 75, and the first page
						// is offsets 45–74.
						Cursor countcur=ApplicationApp.db.rawQuery("select count(*) as msgcount from MsgList where groupid=? and username=?", new String[]{groupid + "", String.valueOf(ApplicationApp.mamsname)});
						if(countcur.moveToFirst()){
							msgCount = countcur.getInt(countcur.getColumnIndex("msgcount"));
							curPos = msgCount;
						}
						countcur.close();
						// The stored group name is preferred; the member-name lookup is the
						// fallback when it is null or empty.
						showname = quarygroupid.getString(quarygroupid.getColumnIndex("groupname"));
						if(showname == null || showname.length() == 0){
							showname = ApplicationApp.mamsDB.quaryNameInId(sendToGroup.toString());
						}
						handler.sendEmptyMessageDelayed(UPLOAD_DATA16, 0);
						
						// msgUserInf is built only when this query returns rows; otherwise it
						// stays null and RequestQuarySQL leaves sender names empty.
						Cursor usercur = ApplicationApp.mamsDB.quaryUserInId(sendToGroup.toString(),true);//耗时操作 查询所有人名字
						if(usercur.moveToFirst()){
							msgUserInf = new JSONObject();
							do{
								msgUserInf.put(usercur.getString(usercur.getColumnIndex("id")) + "_ln", usercur.getString(usercur.getColumnIndex("loginname")));
								msgUserInf.put(usercur.getString(usercur.getColumnIndex("id")) + "_fu", usercur.getString(usercur.getColumnIndex("faceurl")));
							}while(usercur.moveToNext());
						}
						usercur.close();
					}else{
						// No stored conversation yet: only the title is set. msgCount stays 0, so
						// the header is removed below and the empty placeholder shows.
						showname = ApplicationApp.mamsDB.quaryNameInId(sendToGroup.toString());
						handler.sendEmptyMessageDelayed(UPLOAD_DATA16, 0);
					}
					quarygroupid.close();
					
					handler.sendEmptyMessageDelayed(UPLOAD_DATA23, 0);
					
					// Online flags are rebuilt for every member on each load.
					onlineJSONData = new JSONObject();
					for(int i=0;i<sendToGroup.length();i++){
						boolean isonline = false;
						try {
							// A missing key throws inside getString; the catch leaves that member
							// offline.
							if(ApplicationApp.isonline != null
							&& ApplicationApp.isonline.getString(sendToGroup.getString(i)).length() > 0){
								isonline = true;
							}
						} catch (Exception e) {
							
						}
						onlineJSONData.put(sendToGroup.getString(i), isonline);
					}
					
					adapter.setOnlinePerson(onlineJSONData);
					
					// With no messages there is nothing older to page in, so the loading header is
					// removed at once.
					if(msgCount == 0){
						handler.sendEmptyMessageDelayed(UPLOAD_DATA14, 0);
					}else{
						handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
					}
					// Cleared before the looper exits. This releases onScroll and the share
					// thread, which polls this flag.
					isQuary = false;
					Looper.myLooper().quit();
					Looper.loop();
				} catch (Exception e) {
					// Any failure shows the "data error" toast through UPLOAD_DATA22 and finishes
					// the page.
					e.printStackTrace();
					handler.sendEmptyMessageDelayed(UPLOAD_DATA22, 0);
					isQuary = false;
					Looper.myLooper().quit();
					Looper.loop();
					finish();//如果无法获取id原则上就直接返回
				}
			}
		}).start();
		
		//处理分享功能
		if((sharecon != null && !sharecon.isEmpty()) || (sharefile != null && !sharefile.isEmpty())){
			// Share handling runs on its own thread because it has to wait for the metadata load
			// first.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Looper.prepare();
						
						// Polls isQuary every 500 ms for at most 15 tries (7.5 s), then proceeds
						// even if the load has not finished.
						int time = 0;
						while(isQuary==true){
							if(time<15){
								time++;
								try {
									Thread.sleep(500);//休眠500ms
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}else{
								break;
							}
						}
						
						// A shared file is sent before shared text. UPLOAD_DATA19 is posted in
						// both branches, so the "return or stay" dialog opens once sharing is
						// handed off.
						if(sharefile != null && !sharefile.isEmpty()){
							sendFile(sharefile, false, "file");
						}
						
						if(sharecon != null && !sharecon.isEmpty()){
							handler.sendEmptyMessageDelayed(UPLOAD_DATA19, 0);
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonText = new JSONObject();
							jsonText.put("type", "text");
							jsonText.put("encode", "");
							jsonText.put("content", sharecon);
							jsonArray.put(jsonText);
							// The current list size is passed as the expected index of the new
							// item; sendInf falls back to searching by id when the index does not
							// match.
							sendInf(sendlistData.size(), jsonArray, jsonArray);
						}else{
							handler.sendEmptyMessageDelayed(UPLOAD_DATA19, 0);
						}
						Looper.myLooper().quit();
						Looper.loop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	
	/*******************************************************************************/
	//显示是否退出
	public void chooseExit() {
		// Both buttons dismiss the dialog; only the cancel button, relabelled as return, also
		// finishes the page.
		final AskDialog ask = new AskDialog(context, dialogWidth, "请选择操作去向", false);
		ask.getCancel().setText("返回");
		ask.getSure().setText("留在运维");
		
		ask.getCancel().setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				ask.getAskDialogDialog().dismiss();
				finish();
			}
		});
		
		ask.getSure().setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				ask.getAskDialogDialog().dismiss();
			}
		});
	}
	
	
	/**
	 * 添加侦听器
	 */
	public void addListener(){
		// Every tap handler here shares ApplicationApp.clickTime as a global debounce. A tap
		// within 1000 ms of the last accepted tap anywhere is ignored (1500 ms for the position
		// button). Example: taps at t and t+800 ms, so the second does nothing. Math.abs also lets
		// a tap through if the clock has gone back by more than the threshold.
		voice_chat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					makePhone(0);
				}
			}
		});
		video_chat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					makePhone(1);
				}
			}
		});
		
		sendreturn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					exitPage();
				}
			}
		});

		return_layout.setOnClickListener(new OnClickListener() {// 返回实现
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					exitPage();
				}
			}
		});
		
		//添加用户
		addpeople.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					
					// The page finishes before AddPersonPage starts. The current members go along
					// as "person", with addpeople true and sharemsg false.
					finish();
					Intent intent = new Intent();
					intent.setClass(MsgSendPage.this, AddPersonPage.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("addpeople", true);
					try {
						bundle.putString("person", sendToGroup.toString());
						bundle.putBoolean("sharemsg", false);
					} catch (Exception e) {
						ApplicationApp.Loge(TAG, "bundle.putString(person, jsonAddress.toString());");
						e.printStackTrace();
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		//发送文本消息
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					
					// Only an empty box is refused; whitespace-only text is sent.
					if(contentEt.getText().toString().isEmpty()){
						ApplicationApp.toastShow("请输入信息内容！");
					}else{
						// The text is read on the main thread before the worker starts. The box is
						// cleared right after the thread starts, and UPLOAD_DATA6 clears it again
						// once the row is stored.
						final String textCon = contentEt.getText().toString();
						new Thread() {
							@Override
							public void run() {
								try {
									// Read on the worker thread, before the handler appends the
									// item. That is why sendInf treats this index only as a hint.
									int position = sendlistData.size();
									JSONArray jsonArray = new JSONArray();
									JSONObject jsonText = new JSONObject();
									jsonText.put("type", "text");
									jsonText.put("encode", "");
									jsonText.put("content", textCon);
									jsonArray.put(jsonText);
									sendInf(position, jsonArray, jsonArray);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
						contentEt.setText("");//清空输入框文本
					}
				}
			}
		});
		
		//发送位置
		positionBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses a 1500 ms debounce instead of the 1000 ms used elsewhere.
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1500){
					ApplicationApp.clickTime = System.currentTimeMillis();
					Intent addIntent = new Intent();
					Bundle addbundle = new Bundle();
					// Opens the position picker with an empty "pos" and type 0. The chosen place
					// comes back under SEND_POS.
					addbundle.putString("pos", "");
					addbundle.putInt("type", 0);
					addIntent.setClass(context, SendPositionPage.class);
					addIntent.putExtras(addbundle);
					startActivityForResult(addIntent, SEND_POS);
				}
			}
		});
		
		//文件发送
		fileBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					Intent intent = new Intent();
					intent.setClass(context, FileExplorerTabActivity.class);
					intent.putExtra("ischoosePic", false);
					startActivityForResult(intent, SEND_FILE);
					
				}
			}
		});
		
		//语音发送 上下滑动取消录音 监听
		voiceBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN opens the overlay and starts the recorder on a worker. MOVE switches
				// between the send and cancel prompts. UP and CANCEL both end the recording
				// through VoiceActionUp.
				switch(event.getAction()){
					// The debounce guards only DOWN. UP always calls VoiceActionUp, which returns
					// early when no recorder exists.
					case MotionEvent.ACTION_DOWN:
						// 按下按钮，开始录制
						if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
							ApplicationApp.clickTime = System.currentTimeMillis();
							// An open menu is closed first, so the overlay does not appear over
							// it.
							if(!addsendBtn.getText().toString().isEmpty()){
								sendmenuLayout.setVisibility(View.GONE);
								addsendBtn.setText("");
								addsendBtn.setBackgroundResource(R.drawable.add_btn_chat);
							}
							// A recorder left from an earlier gesture is stopped and released
							// before a new one is made. Errors from stopping it are only logged.
							try {
								if (recorder != null) {
									recorder.stop();
									recorder.release();
									recorder = null;
								}
							} catch (Exception e) {
								ApplicationApp.Loge(TAG, "voice Action_DOWN recorder exception e");
							}
							voiceBtn.setBackgroundResource(R.drawable.bg_content_press);
							
							// Flags are reset so the default on release is "send": issend true,
							// showcancel false.
							dialog.setShowcancel(false);
							dialog.setIssend(true);
							dialog.ShowSend();
							dialog.show();
							
							dialog.setStep(0);
							// voiceStop is cleared before the worker starts. If UP arrives before
							// the worker has started the recorder, VoiceActionDown finds it set
							// again and tears the recorder down.
							voiceStop = false;
							dialog.ShowLoad();
							new Thread(new Runnable() {
								public void run() {
									VoiceActionDown();
								}
							}).start();
						}
						break;
					// MOVE makes two independent tests. First, the view-relative position against
					// the button's bounds switches between the send and cancel prompts. Second,
					// the raw screen position against the dialog box decides issend.
					case MotionEvent.ACTION_MOVE:
						// 手指滑动过程中,判断是否手指方向滑动超过边界
						if(0 < event.getX() && event.getX() < voiceBtn.getWidth() &&
							0 < event.getY() && event.getY() < voiceBtn.getHeight()){
							// Each prompt is redrawn only when the state flips, not on every move
							// event.
							if(dialog.isShowcancel()){
								dialog.setShowcancel(false);
								dialog.ShowSend();
								dialog.setStep(0);
							}
						}else{
							if(!dialog.isShowcancel()){
								dialog.setShowcancel(true);
								dialog.ShowCancel();
								dialog.cancelShow();
							}
						}
						
						// A box the size of the dialog, centred on screen. Example: a 1080×1920
						// screen and a 400×400 dialog accept x between 340 and 740 and y between
						// 760 and 1160. A finger inside clears issend, which VoiceActionUp treats
						// as a cancel.
						if((screenX/2 - (dialog.returnWidth()/2)) < event.getRawX() 
						&& event.getRawX() < (screenX/2 + (dialog.returnWidth()/2)) 
						&& screenY/2 - dialog.returnHeight()/2 < event.getRawY() 
						&& event.getRawY() < screenY/2 + dialog.returnHeight()/2 ){
							if(dialog.getIssend()){
								dialog.setIssend(false);
								dialog.cancelSend();
							}
						}else{
							if(!dialog.getIssend()){
								dialog.setIssend(true);
								dialog.cancelShow();
							}
						}
						break;
					// Lifting the finger ends the recording whether or not it is over the button.
					case MotionEvent.ACTION_UP:
						// 松开按钮，结束录音
						VoiceActionUp();
						break;
					case MotionEvent.ACTION_CANCEL:
						// 当按钮取消
						VoiceActionUp();
						break;
				}
				// Returns false, so the button's own touch handling still runs.
				return false;
			}
		});
		
		//添加功能按键
		addsendBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Text "" means the menu is hidden and " " means it is shown. Each click flips the
				// text, the visibility and the icon together.
				if (addsendBtn.getText().toString().length() == 0) {// 隐藏状态
					sendmenuLayout.setVisibility(View.VISIBLE);
					addsendBtn.setText(" ");
					addsendBtn.setBackgroundResource(R.drawable.del_btn_chat);
				} else {
					sendmenuLayout.setVisibility(View.GONE);
					addsendBtn.setText("");
					addsendBtn.setBackgroundResource(R.drawable.add_btn_chat);
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(changeBtn.getWindowToken(), 0);
				// Scrolls the list to its last item after the menu opens or closes.
				handler.sendEmptyMessageDelayed(UPLOAD_DATA9, 0);
			}
		});

		//打开相机拍摄照片发送
		photoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					// The camera writes to a fixed tempphoto.jpg under savePath/img. The next step
					// builds its path from the same name, so external storage must be mounted.
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						ApplicationApp.toastShow("文件无法存储,请插入SD卡");
					} else {
						//调用相机
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Each capture overwrites the previous temporary photo.
						File imageFile = new File(ApplicationApp.savePath + "/img/" + "tempphoto.jpg");
						Uri imageFileUri = Uri.fromFile(imageFile);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
						startActivityForResult(intent, OPER_PHOTO);
					}
				}
			}
		});
		
		//选择图片发送
		imageBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					Intent intent = new Intent();
					intent.setClass(context, FileExplorerTabActivity.class);
					intent.putExtra("ischoosePic", true);
					startActivityForResult(intent, OPER_IMAGE);
				}
			}
		});

		//输入框语音 输入框切换
		changeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Text "" means keyboard input is showing. A click switches to the hold-to-talk
				// button and sets the text to " "; the other branch reverses this.
				if (changeBtn.getText().toString().isEmpty()) {// 显示键盘
					//显示语音输入
					voiceBtn.setVisibility(View.VISIBLE);
					contentEt.setVisibility(View.GONE);
					sendBtn.setVisibility(View.GONE);
					changeBtn.setText(" ");
					changeBtn.setBackgroundResource(R.drawable.keyboard_btn);
					input_layout.setVisibility(View.GONE);// 隐藏了输入框
				} else {// 显示语音输入按钮
					changeBtn.setText("");
					voiceBtn.setVisibility(View.GONE);
					contentEt.setVisibility(View.VISIBLE);
					sendBtn.setVisibility(View.VISIBLE);
					changeBtn.setBackgroundResource(R.drawable.voice_btn_chat);
					input_layout.setVisibility(View.VISIBLE);// 显示了输入框
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(changeBtn.getWindowToken(), 0);
			}
		});

		/* 点击列表时隐藏输入法和功能菜单 */
		listView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN is handled. It hides the keyboard and closes the menu, and
				// returning false lets the list still scroll.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					listView.requestFocus();
					InputMethodManager imm = (InputMethodManager) context.getSystemService(keyBoxString);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(changeBtn.getWindowToken(), 0);
					}
					
					if (addsendBtn.getText().toString().length() > 0) {
						sendmenuLayout.setVisibility(View.GONE);
						addsendBtn.setText("");
						addsendBtn.setBackgroundResource(R.drawable.type_select_btn_nor);
					}
				}
				return false;
			}
		});
		
		/* 点击输入框时刷新列表并隐藏功能菜单 */
		contentEt.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Redraws the list 300 ms after the box is touched; UPLOAD_DATA1 jumps to the
					// end only when the list is already near it.
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 300);
					if (addsendBtn.getText().equals(" ")) {
						sendmenuLayout.setVisibility(View.GONE);
						addsendBtn.setText("");
						addsendBtn.setBackgroundResource(R.drawable.type_select_btn_nor);
					}
				}
				return false;
			}
		});

		//图片涂鸦功能
		tuya.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					// Drawing and handwriting open the same paint activity, with "open" set to 0
					// or 1. The result comes back through tuyaPath.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Intent tuyaIntent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("open", 0);
						tuyaIntent.putExtras(bundle);
						tuyaIntent.setClass(MsgSendPage.this, PaintActivity.class);
						startActivityForResult(tuyaIntent, SEND_TUYA);
					} else {
						ApplicationApp.toastShow("请插入存储卡");
					}
				}
			}
		});
		
		//手写页
		writepadBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Intent tuyaIntent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("open", 1);
						tuyaIntent.putExtras(bundle);
						tuyaIntent.setClass(MsgSendPage.this, PaintActivity.class);
						startActivityForResult(tuyaIntent, SEND_WRITE);
					} else {
						ApplicationApp.toastShow("请插入存储卡");
					}
				}
			}
		});
		
		phonecall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Builds a two-entry chooser that is 80 percent of the screen width (a 1080 px
				// width gives 864 px). The entries start a voice call (makePhone(0)) or a video
				// chat (makePhone(1)).
				View listView = factory.inflate(R.layout.choose_list, null);
				final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
				loadingDialog.setCancelable(true);
				loadingDialog.setCanceledOnTouchOutside(true);
				loadingDialog.setContentView(listView, new LinearLayout.LayoutParams((int) (dialogWidth * 0.8), LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
				LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);
				
				TextView choose = new TextView(context); 
				choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 15), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 15));
				choose.setTextColor(Color.parseColor("#007aff"));
				choose.setBackgroundResource(R.drawable.dialog_btn3);
				choose.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				choose.setTextSize(19);
				choose.setText("发起语音通话");
				choose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						loadingDialog.dismiss();
						makePhone(0);
					}
				});
				listLayout.addView(choose);
				
				ImageView line = new ImageView(context);
				line.setBackgroundColor(Color.parseColor("#b2b2b2"));
				// The no-argument constructor gives these parameters a parent-matching width.
				// Setting the height to 1 then makes the ImageView a full-width, one-pixel
				// divider.
				ViewPager.LayoutParams para;  
				para = new ViewPager.LayoutParams();  
				para.height = 1;
				line.setLayoutParams(para);
				listLayout.addView(line);
				
				TextView choose1 = new TextView(context); 
				choose1.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 15), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 15));
				choose1.setTextColor(Color.parseColor("#007aff"));
				choose1.setBackgroundResource(R.drawable.dialog_btn);
				choose1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				choose1.setTextSize(19);
				choose1.setText("发起视频聊天");
				choose1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						loadingDialog.dismiss();
						makePhone(1);
					}
				});
				listLayout.addView(choose1);
				
				loadingDialog.show();
			}
		});
		
		//注册广播,来更新对应页面
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MY_RECEIVER");
		filter.addAction("android.intent.action.netchange");
		filter.addAction("android.intent.action.filemsg");
		registerReceiver(receiver, filter);
	}
	
	
	/**
	 * SEND_TUYA and SEND_WRITE are tested first and without regard to resultCode: a non-empty
	 * tuyaPath alone decides that they send. Every other request code is handled only when the
	 * result was not cancelled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == SEND_TUYA && tuyaPath.length() > 0){
			//涂鸦图片发送
			handler.sendEmptyMessageDelayed(UPLOAD_DATA10, 0);
			// The loading dialog is posted first. The worker waits 500 ms and then calls sendFile,
			// which posts UPLOAD_DATA11 to close the dialog on every path except a failed digest.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);   
						// The "tuya" type makes sendFile build a 180 px preview and label the
						// group row as a drawing.
						sendFile(tuyaPath,false, "tuya");
						tuyaPath = "";
					} catch (Exception e) {
						handler.sendEmptyMessageDelayed(UPLOAD_DATA11, 0);
						ApplicationApp.Loge(TAG, "MsgSendPage 文件发送Exception e2");
					}
					
				}
			}.start();
		} else if(requestCode == SEND_WRITE && tuyaPath.length() > 0){
			//手写板插入
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
						File writeFile = new File(tuyaPath);
						// A missing file shows the "file not found" toast, and nothing is sent.
						if(!writeFile.exists()){
							handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
						}else{
							int position = sendlistData.size();
							String writecon = DataDispose.readFileBase64(tuyaPath);
							// If the file reads as empty, nothing is sent and tuyaPath keeps its
							// value.
							if(writecon == null || writecon.isEmpty()){
							}else{
								// The stored form keeps only the local path. The form sent over
								// the socket, built next, carries the file itself as base64 inside
								// the content JSON string.
								JSONArray jsonArray = new JSONArray();
								JSONObject jsonWrite = new JSONObject();
								jsonWrite.put("type","write");
								jsonWrite.put("encode","");
								JSONObject jsonconsave = new JSONObject();
								jsonconsave.put("content", tuyaPath);
								jsonWrite.put("content", jsonconsave.toString());
								jsonArray.put(jsonWrite);
								
								JSONArray jsonArraysend = new JSONArray();
								JSONObject jsonWritesend = new JSONObject();
								JSONObject jsoncon = new JSONObject();
								jsoncon.put("content", writecon);
								jsonWritesend.put("type","write");
								jsonWritesend.put("encode","");
								jsonWritesend.put("content",jsoncon.toString());
								jsonArraysend.put(jsonWritesend);
								
								sendInf(position, jsonArray, jsonArraysend);
								tuyaPath = "";
							}
						}
					} catch (Exception e) {
						handler.sendEmptyMessageDelayed(UPLOAD_DATA11, 0);
						ApplicationApp.Loge(TAG, "MsgSendPage 文件发送Exception e2");
					}
				}
			}.start();
		} else if(resultCode != RESULT_CANCELED){
			try {
				// The picker returns the path under "data". A missing file makes the worker return
				// without a message or a dialog.
				if(requestCode == SEND_FILE){
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(500);
								String path = data.getExtras().getString("data");
								try {
									File f = new File(path);
									if (!f.exists()) {
										return;
									}
								} catch (Exception ex) {
									(Toast.makeText(context, "文件路径错误,请重新选择", Toast.LENGTH_SHORT)).show();
									return;
								}
								
								// The loading dialog is shown only after the path has been
								// checked.
								handler.sendEmptyMessageDelayed(UPLOAD_DATA10, 0);
								sendFile(path,false, "file");
							} catch (Exception e) {
								handler.sendEmptyMessageDelayed(UPLOAD_DATA11, 0);
								ApplicationApp.Loge(TAG, "MsgSendPage 文件发送Exception e3");
							}
						}
					}.start();
				} else if(requestCode == SEND_POS){
					Bundle bundle = data.getExtras();
					// Sent only when the picker sets "send". Latitude and longitude default to 0,
					// and the place JSON is stored as a string inside the message content.
					if(bundle.getBoolean("send", false)){
						final JSONObject posJson = new JSONObject();
						posJson.put("lat", bundle.getDouble("lat", 0));
						posJson.put("lon", bundle.getDouble("lon", 0));
						ApplicationApp.Logi(TAG, "发送位置lat" + bundle.getDouble("lat", 0) + " lon:" + bundle.getDouble("lon", 0));
						posJson.put("pos", bundle.getString("pos"));
						new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(500);
									int position = sendlistData.size();
									JSONArray jsonArray = new JSONArray();
									JSONObject jsonPos = new JSONObject();
									jsonPos.put("type", "pos");
									jsonPos.put("encode", "");
									jsonPos.put("content", posJson.toString());
									jsonArray.put(jsonPos);
									sendInf(position, jsonArray, jsonArray);
								} catch (Exception e) {
									ApplicationApp.Loge(TAG, "MsgSendPage onActivityResult 12 exception e");
								}
							}
						}.start();
					}
				} else{
					if(resultCode == RESULT_OK){
						if(requestCode == OPER_IMAGE){//选择图片单独处理
							String path = data.getExtras().getString("data");
							// The extension test ignores case. Any other file is refused with a
							// toast before anything is copied.
							if(path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".gif") 
								|| path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".bmp")
								|| path.toLowerCase().endsWith(".jpeg")){
								
							}else{
								ApplicationApp.toastShow("请选择正确的图片文件!");
								return;
							}
							ApplicationApp.toastShow(path);
							// The picked image is copied to savePath/img/<current millis>.jpg, and
							// ImageRotate works on the copy. deleteFile remembers the copy, so it
							// can be removed after sending.
							String pathfileimg = ApplicationApp.savePath + "/img/" + System.currentTimeMillis() + ".jpg";
							deleteFile = pathfileimg;
							File fromFile = new File(path);
							File toFile = new File(pathfileimg);
							FileDispose.copyfile(fromFile, toFile, true);
							
							//打开图片全屏处理
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("type", "image");
							bundle.putString("path", pathfileimg);
							intent.setClass(context, ImageRotate.class);
							intent.putExtras(bundle);
							startActivityForResult(intent, SEND_IMAGE);
						}else{//拍摄图片单独处理
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("type", "photo");
							bundle.putInt("clickType", 5);
							bundle.putString("path", ApplicationApp.savePath + "/img/" + "tempphoto.jpg");
							intent.setClass(context, ImageRotate.class);
							intent.putExtras(bundle);
							startActivityForResult(intent, SEND_PHTOT);
						}
					}
					
					//读取返回的图片文件地址发送消息
					if(requestCode == SEND_IMAGE || requestCode == SEND_PHTOT){
						// ImageRotate must return "send" equal to "yes". The returned file is
						// renamed to a new timestamped name before its upload starts.
						Bundle bundlefileimg = data.getExtras();
						if(bundlefileimg.getString("send").toString().equals("yes")){
							final String pathfileimg = ApplicationApp.savePath + "/img/" + System.currentTimeMillis() + ".jpg";
							File tempFile = new File(bundlefileimg.getString("path").toString());
							tempFile.renameTo(new File(pathfileimg));
							handler.sendEmptyMessageDelayed(UPLOAD_DATA10, 0);
							
							//图片数据发送
							new Thread() {
								@Override
								public void run() {
									try {
										Thread.sleep(500);
										sendFile(pathfileimg,false, "file");
										// After the upload is started, the copy made for the
										// picker is deleted. For camera photos this path is
										// whatever the last picker copy was.
										File temp = new File(deleteFile);
										if(temp.exists()){
											temp.delete();
										}
									} catch (Exception e) {
										handler.sendEmptyMessageDelayed(UPLOAD_DATA11, 0);
										ApplicationApp.Loge(TAG, "MsgSendPage 文件发送Exception e2");
									}
								}
							}.start();
						}
					} else if(requestCode == SEND_ALARM){
						// Closes the menu and hides the keyboard. After 1000 ms the worker sends a
						// "setalarm" text that summarises successName and failName, each included
						// only when longer than one character.
						sendmenuLayout.setVisibility(View.GONE);
						addsendBtn.setText("");
						addsendBtn.setBackgroundResource(R.drawable.type_select_btn_nor);
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(changeBtn.getWindowToken(), 0);
						final Bundle bundle = data.getExtras();
						new Thread(){
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
									int position = sendlistData.size();
									JSONArray jsonArray = new JSONArray();
									JSONObject jsonAlarm = new JSONObject();
									jsonAlarm.put("type", "setalarm");
									jsonAlarm.put("encode", "");
									StringBuffer sb=new StringBuffer();
									if(bundle.getString("successName").length()>1)
									sb.append("闹钟发送给："+bundle.getString("successName")+"成功。");
									if(bundle.getString("failName").length()>1)
									sb.append("发送给："+bundle.getString("failName")+"失败。");
									jsonAlarm.put("content", sb.toString());
									jsonArray.put(jsonAlarm);
									sendInf(position, jsonArray, jsonArray);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				}
			} catch (Exception e1) {
				ApplicationApp.Loge(TAG, "MsgSendPage onActivityResult exception e");
			}
		}
	}
	
	
	
	/**
	 * 拨号
	 */
	public void makePhone(int connectionType){
		// A call needs the network. The first member id that differs from selfId becomes "user_id"
		// and MamsServer.currentChatID. If none is found, currentChatID is -1 and no user_id is
		// set.
		if(!MamsServer.netUsable){
			ApplicationApp.toastShow("网络未连接！");
		}else{
			//设置语音通信对象
			Intent intent = new Intent();
			intent.setClass(MsgSendPage.this, VoiceChatPage.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			bundle.putInt("connectionType", connectionType);
			int qq = -1;
			try {
				for(int i=0;i<sendToGroup.length();i++){
					if(ApplicationApp.selfId != sendToGroup.getInt(i)){
						bundle.putInt("user_id", sendToGroup.getInt(i));
						qq = sendToGroup.getInt(i);
						break;
					}
				}
			} catch (Exception e) {}
			MamsServer.currentChatID = qq;
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * 显示闹钟管理对话框,可发送删除闹钟指令
	 */
	public void setManagerAlarmDialog(final List<Alarm> alarmsList) {
		// Editing is offered only when at least one alarm exists; an empty list gives a toast
		// instead.
		if (alarmsList.size() < 1) {
			ApplicationApp.toastShow("还未对用户设置过闹钟！");
		} else {
			try {
				View layout = inflater.inflate(R.layout.manager_alarms_dialog, (ViewGroup) findViewById(R.id.manager_alarm_dialog));
				manager_Alarm_listView = (ListView) layout.findViewById(R.id.manager_alarm_list);
				ManagerAlarmsAdapter managerAdapter = new ManagerAlarmsAdapter(context, alarmsList, manager_Alarm_listView);
				manager_Alarm_listView.setAdapter(managerAdapter);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(layout);
				builder.setTitle("编辑闹钟");
				builder.setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.delete_now), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Runs on a worker. It collects the deleteAlarmJson entries "0."
								// up to one less than the alarm count and skips missing keys.
								// Example: value "a,5,b" adds "5" to tempSendToGroup and the whole
								// string to the step array.
								JSONArray deleteAlarmArray = new JSONArray();
								tempSendToGroup = new JSONArray();
								for (int i = 0; i < alarmsList.size(); i++) {
									try {
										String data = deleteAlarmJson.getString(String.valueOf(i) + ".");
										String[] datas = data.split(",");
										tempSendToGroup.put(datas[1]);
										deleteAlarmArray.put(data);
									} catch (Exception e) {
									}
								}
								// A single "deleteAlarm" message goes through sendInf like any
								// other message. Its "step" holds the collected entries as a JSON
								// array string.
								if (deleteAlarmArray.length() > 0) {
									JSONObject jsonText = new JSONObject();
									int position = sendlistData.size();
									JSONArray jsonArray = new JSONArray();
									
									try {
										jsonText.put("step",deleteAlarmArray.toString());// 步骤
										jsonText.put("sender",ApplicationApp.selfId);// 发送人
										jsonText.put("type","deleteAlarm");
										jsonText.put("encode","");
										jsonText.put("content","已发送删除指令，请等待回复。");// 删除闹钟
									} catch (Exception e) {
										e.printStackTrace();
									}
									jsonArray.put(jsonText);
									
									sendInf(position, jsonArray, jsonArray);
								}
							}
						}).start();
						// The dialog closes at once, without waiting for the worker.
						dialog.cancel();
					}
				});
				builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on a worker started by the DOWN handler. It stops playback, holds the wake lock, and
	 * records AMR-NB from the microphone into savePath/voice/recorder.amr, overwriting the
	 * previous take. It then starts a meter thread that pulses the overlay's level step while
	 * recording lasts.
	 */
	private void VoiceActionDown() {
		adapter.stopVoice();
		
		//获取锁
		wakeLock.acquire();
		
		try {
			try {
				//开始录音
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(ApplicationApp.savePath+"/voice/recorder.amr");
				recorder.prepare();//准备录制
				recorder.start();
				// UP arrived while the recorder was being set up: it is stopped, released and
				// cleared, and the lock is dropped, so VoiceActionUp finds nothing to send.
				if(voiceStop){
					try {
						recorder.stop();
					} catch (RuntimeException e) {
					}
					recorder.release();
					recorder = null;
					if(wakeLock.isHeld())wakeLock.release();
					return;
				}
				
				ApplicationApp.Logi(TAG, dialog.getIssend()+" "+dialog.isShowcancel());
				
				// The send prompt is restored unless the finger has already moved to cancel.
				if(dialog.getIssend() && !dialog.isShowcancel()){
					dialog.ShowSend();
				}
			} catch (IllegalStateException e1) {
				// A start failure sets voiceStop. recorder stays non-null, so VoiceActionUp still
				// tries to stop it.
				ApplicationApp.Loge(TAG, "Mediaplayer start exception1");
				e1.printStackTrace();
				voiceStop = true;
				return;
			} catch (IOException e1) {
				// An I/O failure, for example a missing voice directory, also asks the application
				// to recreate its directories before the next try.
				ApplicationApp.Loge(TAG, "Mediaplayer start exception2");
				e1.printStackTrace();
				voiceStop = true;
				((ApplicationApp)getApplication()).createFileDir();
				return;
			}

			// Taken only after start() succeeded, so the measured clip length excludes setup time.
			beginTime = new Date(System.currentTimeMillis());
			new Thread(){
				public void run() {
					try {
						// Polls getMaxAmplitude until voiceStop is set or the recorder is cleared.
						// Values between 3000 and 8000 show step 1, between 8000 and 18000 step 2,
						// and 18000 or more step 3. Example: 12000 pulses step 2 for 100 ms, then
						// resets to 0; 2000 shows nothing.
						while(true){
							if(voiceStop||recorder==null)break;
							int xxx = recorder.getMaxAmplitude();
							int vuSize = 0;
							if (3000 < xxx && xxx < 8000) {
								vuSize = 1;
							}else if(8000 < xxx && xxx < 18000){
								vuSize = 2;
							}else if(xxx >= 18000){
								vuSize = 3;
							}else{
								vuSize = 0;
							}
							if(vuSize != 0){
								if (vuSize != 0){
									dialog.setStep(vuSize);
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										ApplicationApp.Loge(TAG, "voice sleep(100)");
										e.printStackTrace();
									}
									dialog.setStep(0);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e1) {
			ApplicationApp.Loge(TAG, "mediaPlay exception");
		}
	}
	
	
	/**
	 * Runs on the main thread. It stops the recording and then decides what to do with it: a
	 * cancel drops it, a clip under one second gives a toast, and otherwise the clip is sent on a
	 * worker.
	 */
	private void VoiceActionUp() {
		voiceBtn.setBackgroundResource(R.drawable.send);//设置背景
		voiceStop = true;
		dialog.dismiss();
		
		try {
			// If the release throws, beginTime is cleared, which turns the outcome below into the
			// "too short" case.
			if(wakeLock!=null)wakeLock.release();
		} catch (Exception e1) {
			beginTime = null;
			ApplicationApp.Loge(TAG, "wakeLock.release() exception");
		}
		try {
			if (recorder != null) {
				// If stop fails, for example because it is called right after start, beginTime is
				// cleared, so nothing is sent.
				recorder.stop();
				recorder.release();
				recorder = null;
			}else{
				// No recorder means nothing was recorded (a debounced DOWN or a torn-down start),
				// so there is nothing to send.
				return;
			}
		} catch (Exception e1) {
			beginTime = null;
			ApplicationApp.Loge(TAG, "voice VoiceActionUp recorder exception e11");
		}
		
		// issend false means the finger was released over the dialog: the flags are reset for the
		// next gesture, and nothing is sent.
		if(!dialog.getIssend()){
			dialog.setIssend(true);
			dialog.setShowcancel(false);
		}else{
			Date curDate = new Date(System.currentTimeMillis());
			
			if(beginTime == null){
				handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
			}else{
				final long voicelength = curDate.getTime() - beginTime.getTime();
				// Clips shorter than 1000 ms are refused with the "too short" toast.
				if (voicelength < 1000) {
					handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
				} else {
					beginTime = null;
					
					//音频数据发送
					new Thread() {
						@Override
						public void run() {
							try {
								// The recording is read as base64 and rewritten under a new name
								// in the voice directory. That name goes into the stored message,
								// so the next recording cannot overwrite it.
								int position = sendlistData.size();
								String voicecon = DataDispose.readFileBase64(ApplicationApp.savePath+"/voice/recorder.amr");
								if(voicecon == null||voicecon.isEmpty()){
									return;
								}else{
									
									String voicename = DataDispose.writeFileBase64(voicecon, ApplicationApp.savePath + "/voice/", "amr");
									
									JSONArray jsonArray = new JSONArray();
									JSONObject jsonVoice = new JSONObject();
									jsonVoice.put("type","voice");
									jsonVoice.put("encode","");
									JSONObject jsonconsave = new JSONObject();
									jsonconsave.put("content", voicename);
									// Length in whole seconds as text; integer division truncates,
									// so 2600 ms becomes "2".
									jsonconsave.put("voicelength",voicelength/1000+"");
									jsonVoice.put("content", jsonconsave.toString());
									jsonArray.put(jsonVoice);
									
									JSONArray jsonArraysend = new JSONArray();
									JSONObject jsonVoicesend = new JSONObject();
									JSONObject jsoncon = new JSONObject();
									// The form sent over the socket carries the recording itself,
									// read again as base64, instead of the saved file name.
									jsoncon.put("content", 
											DataDispose.readFileBase64(ApplicationApp.savePath+"/voice/recorder.amr"));
									jsoncon.put("voicelength",voicelength/1000+"");
									jsonVoicesend.put("type","voice");
									jsonVoicesend.put("encode","");
									jsonVoicesend.put("content",jsoncon.toString());
									jsonArraysend.put(jsonVoicesend);
									
									sendInf(position, jsonArray, jsonArraysend);
								}
							} catch (JSONException e) {
								ApplicationApp.Loge(TAG, "voice send Exception");
							}catch (Exception e) {
								ApplicationApp.Loge(TAG, "voiceThread exception");
								e.printStackTrace();
								((ApplicationApp)getApplication()).createFileDir();
							}
							
							// The flags are reset after the send attempt, so the next gesture
							// starts from the default "send on release".
							dialog.setIssend(true);
							dialog.setShowcancel(false);
						}
					}.start();
				}
			}
		}
	}
	
	
	/**
	 * Records a file message and starts or queues its upload. The file id is the file's MD5 plus
	 * the lower-cased last extension of its name. If the digest cannot be computed, the method
	 * returns without writing anything.
	 */
	private void sendFile(String path, boolean isCopy, String msgtype){
		Date curDate = new Date(System.currentTimeMillis());
		
		String fileId;
		try {
			fileId = DataDispose.FileMD5(path);
		} catch (Exception e) {
			return;
		}
		
		try {
			File file = new File(path);
			if(file.exists()){
				long filesize = file.length();
				// Counts entries named cpu0 to cpu9 under /sys/devices/system/cpu. The count is
				// used below as the number of upload parts for large files.
				File dir = new File("/sys/devices/system/cpu/");
				class CpuFilter implements FileFilter{
				    @Override
				    public boolean accept(File pathname) {
				        if(Pattern.matches("cpu[0-9]", pathname.getName())){
				            return true;
				        }
				        return false;
				    }      
				}
				//统计cpu且过滤cpu数目
				File[] files = dir.listFiles(new CpuFilter());
				
				// The name is the last path segment. The extension is whatever follows the last
				// dot, or the whole name when there is no dot. Example: "/a/Report.PDF" gives
				// "<md5>.pdf", and "/a/data" gives "<md5>.data".
				String[] nn = path.replace("/", "@").split("@");
				String filename = nn[nn.length-1];
				String[] nnn = filename.replace(".", "@").split("@");
				
				fileId = (fileId + "."+nnn[nnn.length-1]).toLowerCase();
				
				long startpos = 0;
				long endpos = 0;
				
				int threadcount = 0;
				// The sizes are in whole MiB after integer division. Under 2 MiB gives one part,
				// under 3 MiB two parts, and anything larger one part per counted core. Example:
				// 2621440 bytes gives 2 MiB and two parts, so blocksize is 1310721.
				if(file.length()/1024/1024 <= 1){
					threadcount = 1;
				}else if(file.length()/1024/1024 <=2){
					threadcount = 2;
				}else{
					threadcount = files.length;
				}
				
				long blocksize = file.length()/threadcount + 1;
				
				JSONObject jsonFile = new JSONObject();
				jsonFile.put("fileid", fileId);
				// Pasted files take their display name from ApplicationApp.copyContent, falling
				// back to the file's own name. Other sends use the share name only for the shared
				// file itself.
				if(isCopy){
					try {
						jsonFile.put("filename", ApplicationApp.copyContent.getString(path));
					} catch (Exception e) {
						jsonFile.put("filename", file.getName());
						e.printStackTrace();
					}
				}else{
					if(shareFileName == null || shareFileName.isEmpty() || !path.equals(sharefile)){
						jsonFile.put("filename", filename);
					}else{
						jsonFile.put("filename", shareFileName);
					}
				}
				// Starts at 0. The receiver's updatedata action later sets the item's filehas from
				// the broadcast's "filepos".
				jsonFile.put("filehas", 0);
				jsonFile.put("filesize", filesize);
				jsonFile.put("filepath", path);
				
				// Images get a base64 preview: 180 for drawings and 120 for other image
				// extensions. Any failure, including running out of memory, only logs, and the
				// message goes without a preview.
				try {
					if(msgtype.equals("tuya")){
						jsonFile.put("content", BitmapDispose.MatricBase64_90Bitmap(path, 180));
					}else if(path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".gif") 
							|| path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".bmp")
							|| path.toLowerCase().endsWith(".jpeg")){
						jsonFile.put("content", BitmapDispose.MatricBase64_90Bitmap(path, 120));
					}
				} catch (Exception | OutOfMemoryError e) {
					ApplicationApp.Loge(TAG, "can't create bitmap");
				}
				
				JSONObject mlotherJsonObject = new JSONObject();
				mlotherJsonObject.put("alarm-level", ApplicationApp.alarm_level);
				
				//开启数据库事务
				ApplicationApp.db.beginTransaction();
				
				// 保存消息到数据库
				if(msgtype.equals("tuya")){
					// This is inside the transaction begun just above. The group row's preview is
					// the drawing label for "tuya" and the file name otherwise, and the returned
					// id replaces the static groupid.
					groupid = ApplicationApp.mamsDB.insertMsgGroupList(
															sendToGroup.toString(), 
															curDate.getTime(),
															"涂鸦",
															MSG_FILESENDING,
															"",
															1,
															false);
				}else{
					groupid = ApplicationApp.mamsDB.insertMsgGroupList(
						sendToGroup.toString(), 
						curDate.getTime(),
						filename,
						MSG_FILESENDING,
						"",
						1,
						false);
				}
				
				long msgid = ApplicationApp.mamsDB.insertMsgList(groupid,
															MSG_FILESENDING,
															curDate.getTime(), 
															ApplicationApp.selfId,
															"",
															"0",
															mlotherJsonObject.toString());
				
				ApplicationApp.mamsDB.insertMsgContent(msgid,
														jsonFile.toString(),
														"",
														msgtype,
														"");
				
				// Only the first part is stored in FileInf. Its end offset is capped at the file
				// length, so with one part it equals the length.
				endpos = startpos + blocksize - 1;
				if(endpos >= file.length())endpos = file.length();
				
				ApplicationApp.mamsDB.insertFileInf(msgid,
												"block",
												fileId,
												file.length(),
												startpos,
												endpos,
												filename,
												"",
												path,
												"");
				
				// Marking the transaction successful before ending it commits the group, message,
				// content and file rows together.
				ApplicationApp.db.setTransactionSuccessful();
				ApplicationApp.db.endTransaction();
				
				startpos = endpos +1;
				
				// The current size is the index the item should take once UPLOAD_DATA25 appends
				// it; UploadFile keeps it, and the receiver's updatedata action corrects it when
				// it is wrong.
				int position = sendlistData.size();
				
				MsgSendContent msc = new MsgSendContent(
														msgid,
														ApplicationApp.selfId+"",
														MSG_FILESENDING,
														msgtype,
														curDate.getTime(),
														sendToGroup,
														"",
														"",
														sendToGroup.toString(),
														jsonFile.toString(),
														0,
														(int)file.length(),
														ApplicationApp.selfFace,
														"",
														0,
														mlotherJsonObject.toString());
				
				// The item travels to the main thread in the message bundle, so only the handler
				// changes sendlistData when appending it.
				Message msg = new Message();
				msg.what = UPLOAD_DATA25;
				Bundle data = new Bundle();
				data.putSerializable("data", msc);
				msg.setData(data);
				handler.sendMessage(msg);
				
				// Closes the loading dialog now that the row is stored.
				handler.sendEmptyMessageDelayed(UPLOAD_DATA11, 0);
				
				UploadFile ulfs = new UploadFile(msgid, 
					fileId,
					sendToGroup.toString(), 
					true, 
					position,
					context,
					jsonFile.toString(),
					msgtype
				);
				// At most three uploads run at once: those with sendstatus true are counted.
				// Example: two running, so this one starts; three running, so it is kept with
				// sendstatus false, and the receiver's "resend" action can start it later.
				int filesendingcount = 0;
				for(int i=0;i<uploadfileSendData.size();i++){
					if(uploadfileSendData.get(i).sendstatus)filesendingcount++;
				}
				if(filesendingcount < 3){
					ulfs.UploadFileSend();
				}else{
					ulfs.sendstatus = false;
					handler.sendEmptyMessageDelayed(UPLOAD_DATA15, 0);
				}
				// Added to the static list in both cases, so resend, reget and the network-error
				// handling can find it.
				uploadfileSendData.add(ulfs);
			}else{
				// A missing file shows "file not found" and closes the loading dialog.
				handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
				handler.sendEmptyMessageDelayed(UPLOAD_DATA11, 0);
			}
		} catch (Exception e) {
			ApplicationApp.Loge(TAG, "readFileBase64 Exception e");
			ApplicationApp.Loge(TAG,"MsgSendPage fileThread jsonexceptione  e");
			handler.sendEmptyMessageDelayed(UPLOAD_DATA11, 0);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 发送消息处理
	 */
	private void sendInf(int position, JSONArray jsonArray, JSONArray jsonArraysend){
		// Stores one message and sends it over the socket synchronously, so callers must be on a
		// worker thread. jsonArray is the stored form and jsonArraysend the form sent on the wire;
		// they are the same except for voice and handwriting, where the wire form carries base64
		// data. position is the caller's guess at the new item's index. Since the handler appends
		// the item later, each update checks the id and falls back to a reverse search.
		Date curDate = new Date(System.currentTimeMillis());
		long msgid = 0;
		
		try {
			// 保存消息到数据库
			String showStr = "";
			JSONObject temp = jsonArray.getJSONObject(0);
			// The group row's preview text follows the message type: text and alarm summaries show
			// their own content, and other listed types show a fixed label. Any unlisted type
			// leaves the preview empty.
			if(temp.getString("type").equals("text") || temp.getString("type").equals("setalarm")) {
				showStr = temp.getString("content");
			}else if(temp.getString("type").equals("voice")){
				showStr = "声音";
			}else if(temp.getString("type").equals("pos")){
				showStr = "位置";
			}else if(temp.getString("type").equals("write")){
				showStr = "手写";
			}else if(temp.getString("type").equals("deleteAlarm")){
				showStr = "已发送删除指令，请等待回复。";
			}else if(temp.getString("type").equals("voice_chat")){
				showStr = "语音聊天";
			}
			
			JSONObject mlotherJsonObject = new JSONObject();
			mlotherJsonObject.put("alarm-level", ApplicationApp.alarm_level);
			 
			//开启数据库事务
			ApplicationApp.db.beginTransaction();
			
			// The static groupid is replaced by the id this insert returns, and the failure
			// updates below use it.
			groupid = ApplicationApp.mamsDB.insertMsgGroupList(
														sendToGroup.toString(), 
														curDate.getTime(),
														showStr,
														MSG_SENDING,
														"",
														1,
														false);
			
			msgid = ApplicationApp.mamsDB.insertMsgList(groupid,
														MSG_SENDING,
														curDate.getTime(), 
														ApplicationApp.selfId,
														"",
														"0",
														mlotherJsonObject.toString());
			
			ApplicationApp.mamsDB.insertMsgContent(msgid,
														temp.getString("content"),
														temp.getString("encode"),
														temp.getString("type"),
														"");
			
			// The group, message and content rows are committed together, all in MSG_SENDING
			// state.
			ApplicationApp.db.setTransactionSuccessful();
			ApplicationApp.db.endTransaction();

			MsgSendContent msc = new MsgSendContent(
														msgid,
														ApplicationApp.selfId+"",
														MSG_SENDING,
														temp.getString("type"),
														curDate.getTime(),
														sendToGroup,
														"",
														"",
														sendToGroup.toString(),
														temp.getString("content"),
														0,
														0,
														ApplicationApp.selfFace,
														"",
														0,
														mlotherJsonObject.toString());
			
			Message msg = new Message();
			msg.what = UPLOAD_DATA25;
			Bundle data = new Bundle();
			data.putSerializable("data", msc);
			msg.setData(data);
			handler.sendMessage(msg);
			
			// Clears the input box once the row is stored and shown.
			handler.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
			
			// Blocks until the server answers; CheckStrReturn maps the reply to 0 for success and
			// to an error code otherwise.
			String result = MamsSocket.sendMsg(sendToGroup, jsonArraysend);
			
			int checktype = CheckDispose.CheckStrReturn(result); //检查服务器返回结果
			if(checktype != 0){
				CheckDispose.errorReturn(checktype, context);
				
				// 保存发送失败信息
				ApplicationApp.mamsDB.execSQL("update MsgList set sendtype=" + MSG_DRAFT + " where sendtype=" + MSG_SENDING + " and id=" + msgid);
				// Both rows become drafts only if they are still MSG_SENDING, so a state written
				// meanwhile by another path is not overwritten.
				ApplicationApp.mamsDB.execSQL("update MsgGroupList set messagetype=" + MSG_DRAFT + " where messagetype=" + MSG_SENDING + " and id=" + groupid);
				
				// The new item is usually at the end, so the expected index is tried first and the
				// search runs backwards from the last item.
				if(sendlistData.size() > position && sendlistData.get(position).getId() == msgid){
					sendlistData.get(position).setSendtype(MSG_DRAFT);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
				}else{
					for(int i=sendlistData.size()-1;i>-1;i--){
						if(sendlistData.get(i).getId() == msgid){
							sendlistData.get(i).setSendtype(MSG_DRAFT);
							handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
							break;
						}
					}
				}
				
				// Broadcasts the failure so other screens can update. This page's own receiver
				// also gets it and sets the draft state again, which changes nothing.
				Intent handlerIntent = new Intent();
				handlerIntent.setAction("android.intent.action.MY_RECEIVER");
				handlerIntent.putExtra("action", "send");
				handlerIntent.putExtra("msgid", msgid);
				handlerIntent.putExtra("sendtype", "fail");
				handlerIntent.putExtra("position", position);
				handlerIntent.putExtra("sendgroup", sendToGroup.toString());
				sendBroadcast(handlerIntent);//广播发送结果
				handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
			}else{
				long stime = 0;
				try {
					ApplicationApp.Logd(TAG, "发送成功！ result=" + result);
					// The first character of the reply is dropped and the rest is parsed as a JSON
					// array. Element 0 is the server message id, stored as "smid", and element 1
					// is a time in seconds. Example: a reply ending in "[42,1000]" gives smid 42
					// and stime 1000000 ms.
					JSONArray sArray = new JSONArray(result.substring(1));
					try {
						mlotherJsonObject.put("smid", sArray.getLong(0));
					} catch (Exception e) {
						ApplicationApp.Loge(TAG, "MsgSendPage sendinf get server mid exception resut=" + result);
					}
					try {
						stime = 1000 * sArray.getLong(1);
					} catch (Exception e) {
						ApplicationApp.Loge(TAG, "MsgSendPage sendinf get server time exception resut=" + result);
					}
				} catch (Exception e) {
					ApplicationApp.Loge(TAG, "MsgSendPage sendinf get server mid exception resut=" + result);
				}
				
				// 成功发送 更新数据库
				if(stime == 0){
					// With no server time, the local send time stays. Otherwise the row's time is
					// replaced by the server's, and the list item gets the same time below.
					ApplicationApp.db.execSQL("update MsgList set sendtype=" + MSG_SEND + " , other=? where sendtype=" + MSG_SENDING + " and id=" + msgid, new Object[]{mlotherJsonObject.toString()});
				}else{
					ApplicationApp.db.execSQL("update MsgList set sendtype=" + MSG_SEND + " ,time=" + stime + ", other=? where sendtype=" + MSG_SENDING + " and id=" + msgid, new Object[]{mlotherJsonObject.toString()});
				}
				ApplicationApp.mamsDB.execSQL("update MsgGroupList set messagetype=" + MSG_SEND + " where messagetype=" + MSG_SENDING + " and id=" + groupid);
				
				if(sendlistData.size() > position && sendlistData.get(position).getId() == msgid){
					sendlistData.get(position).setSendtype(MSG_SEND);
					if(stime != 0)sendlistData.get(position).setTime(stime);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
				}else{
					for(int i=sendlistData.size()-1;i>-1;i--){
						if(sendlistData.get(i).getId() == msgid){
							sendlistData.get(i).setSendtype(MSG_SEND);
							if(stime != 0)sendlistData.get(i).setTime(stime);
							handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
							break;
						}
					}
				}
				
				Intent handlerIntent = new Intent();
				handlerIntent.setAction("android.intent.action.MY_RECEIVER");
				handlerIntent.putExtra("action", "send");
				handlerIntent.putExtra("msgid", msgid);
				handlerIntent.putExtra("sendtype", "success");
				handlerIntent.putExtra("position", position);
				handlerIntent.putExtra("time", stime);
				handlerIntent.putExtra("sendgroup", sendToGroup.toString());
				sendBroadcast(handlerIntent);//广播发送结果
				
				handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
			}
			// Jumps to the newest item after either outcome.
			handler.sendEmptyMessageDelayed(UPLOAD_DATA9, 0);
		} catch (Exception e) {
			// If the failure came before the message row was inserted, msgid is still 0, and the
			// updates and the search use that id.
			ApplicationApp.Loge(TAG, "MsgSendPage sendInf exceptino e xxiey");
			try {
				ApplicationApp.mamsDB.execSQL("update MsgList set sendtype=" + MSG_DRAFT + " where sendtype=" + MSG_SENDING + " and id=" + msgid);
				ApplicationApp.mamsDB.execSQL("update MsgGroupList set messagetype=" + MSG_DRAFT + " where messagetype=" + MSG_SENDING + " and id=" + groupid);
				
				for(int i=sendlistData.size()-1;i>-1;i--){
					if(sendlistData.get(i).getId() == msgid){
						sendlistData.get(i).setSendtype(MSG_DRAFT);
						handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
						break;
					}
				}
				
			} catch (Exception ex) {
				ApplicationApp.Loge(TAG, "发送失败更新 exception");
			}
			try {
				ApplicationApp.Loge(TAG, "sendInf MsgSendPage exception e");
				Intent handlerIntent = new Intent();
				handlerIntent.setAction("android.intent.action.MY_RECEIVER");
				handlerIntent.putExtra("action", "send");
				handlerIntent.putExtra("msgid", msgid);
				handlerIntent.putExtra("sendtype", "fail");
				handlerIntent.putExtra("position", position);
				handlerIntent.putExtra("sendgroup", sendToGroup.toString());
				sendBroadcast(handlerIntent);//广播发送结果
			} catch (Exception ex) {
				ApplicationApp.Loge(TAG, "发送失败更新广播  exception");
			}
		}
	}
	
	
	/**
	 * 粘贴信息
	 */
	private void pasteMsg(){
		// Treats the clipboard text as a file path and asks for confirmation before sending it.
		// The dialog shows a name, a readable size and an icon chosen by extension.
		try {
			ClipboardManager clip;
			clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);   
			if (clip.getText() != null) {
				final String filePath = clip.getText().toString().trim();
				
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.copysendpage, null);
				TextView filename = (TextView) textEntryView.findViewById(R.id.copyname);
				TextView filesizetv = (TextView)textEntryView.findViewById(R.id.copysize);
				ImageView fileimg = (ImageView) textEntryView.findViewById(R.id.copyimg);
				
				File file = new File(filePath);
				// The display name comes from copyContent. If there is none, the file's own name
				// is used when the file exists; otherwise the method returns without a dialog.
				try {
					filename.setText(ApplicationApp.copyContent.getString(filePath));
				} catch (Exception e) {
					try {
						if(file.exists()){
							filename.setText(file.getName());
						}else{
							return;
						}
					} catch (Exception ex) {
						e.printStackTrace();
					}
				}
				long filelong = file.length();
				String filesize = "";
				// Sizes of 1 MiB or more are shown in MB rounded to two places, then whole KB from
				// 1 KiB, then bytes. Example: 1536 gives "1KB", and 500 gives "500B".
				if(filelong/1024/1024>0){
					filesize = DataDispose.roundDoubleChange((filelong/1024.0/1024.0),2)+"MB";
				}else if(filelong/1024>0){
					filesize = filelong/1024+"KB";
				}else{
					filesize = filelong+"B";
				}
				filesizetv.setText(filesize);
				
				// The extension is everything after the last dot, in lower case. With no dot,
				// lastIndexOf gives -1 and the whole path is tested.
				String end = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length()).toLowerCase();
				
				try {
					if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg")
							|| end.equals("wav") || end.equals("3gp") || end.equals("mp4")) {
						fileimg.setImageResource(R.drawable.file_media);
					} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
						try {
							// Image files get a 200 px preview; if it cannot be built, the generic
							// image icon is used.
							Bitmap bitmap=BitmapDispose.MatricBitmap(filePath, 200);
							fileimg.setImageBitmap(bitmap);
						} catch (Exception e1) {
							fileimg.setImageResource(R.drawable.file_image);
							ApplicationApp.Loge(ApplicationApp.TAG,"MsgSendPage contentEt LongClickListener can't get small bitmap");
						}
					} else if (end.equals("apk")) {
						fileimg.setImageResource(R.drawable.file_apk);
					} else if (end.equals("ppt") || end.equals("pptx") || end.equals("xls") ||
							end.equals("xlsx") || end.equals("doc") || end.equals("docx") ||
							end.equals("pdf") || end.equals("chm") || end.equals("txt") ){
						fileimg.setImageResource(R.drawable.file_text);
					} else {
						fileimg.setImageResource(R.drawable.file_unknown);
					}
				} catch (Exception e1) {
					ApplicationApp.Loge(TAG, "未找到合适的打开方式!");
				}
				
				final AskDialog ask = new AskDialog(context, dialogWidth, "", true);
				ask.setTitle("确定要发送此文件吗?");
				ask.getContent().setVisibility(View.GONE);
				ask.getLayout().addView(textEntryView);
				
				ask.getCancel().setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						ask.getAskDialogDialog().dismiss();
					}
				});
				
				// On confirm, the outer thread posts the loading dialog and the inner one runs
				// sendFile with isCopy true, so the name comes from copyContent.
				ask.getSure().setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						ask.getAskDialogDialog().dismiss();
						//文件发送
						new Thread(new Runnable() {
							@Override
							public void run() {
								
								handler.sendEmptyMessageDelayed(UPLOAD_DATA10, 0);
								
								//文件数据发送
								new Thread(new Runnable(){
									@Override
									public void run() {
										try {
											sendFile(filePath, true, "file");
											handler.sendEmptyMessageDelayed(UPLOAD_DATA11, 0);
										} catch (Exception e) {
											handler.sendEmptyMessageDelayed(UPLOAD_DATA11, 0);
											ApplicationApp.Loge(TAG, "MsgSendPage 文件发送Exception e1");
										}
									}
								}).start();
							}
						}).start();
					}
				});
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * 创建一个menu,为选项对话框
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.msgsendmenu, menu);
		return true;
	}
	
	/**
	 * 菜单选项被点击事件  
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Clearing happens only after confirmation. msgCount becomes 0, so onScroll stops paging,
		// and UPLOAD_DATA14 removes the loading header.
		if(item.getItemId() == R.id.sendm_clear) {
			//确定是否要清除记录
			final AskDialog ask = new AskDialog(context, dialogWidth, "确定要清除聊天记录吗?", true);
			ask.getCancel().setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					ask.getAskDialogDialog().dismiss();
				}
			});
			
			ask.getSure().setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					ask.getAskDialogDialog().dismiss();
					ApplicationApp.mamsDB.clearMsgGroup(groupid + "");
					msgCount = 0;//归0
					sendlistData.clear();
					empty.setVisibility(View.VISIBLE);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA14, 0);
				}
			});
		} 
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 按键信息响应
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// super is never called, so the default back handling does not run; exitPage does the
		// finishing instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				exitPage();
				return false;
		}
		return false;
	}
	
	/**
	 * Saves the conversation's state before leaving. It cancels the notification whose id equals
	 * groupid, turns rows with isread -1 into 0, and sets unreadcount to the number of rows with
	 * isread -2. It also copies the last item's send state to the group row and keeps the unsent
	 * text for UPLOAD_DATA17. Then it finishes and asks the conversation list to refresh.
	 */
	private void exitPage(){
		try {
			if(groupid == ApplicationApp.msgID){
				ApplicationApp.nm.cancel(ApplicationApp.msgID);
			}
			
			adapter.stopVoice();
			//更新当前MsgList状态
			ContentValues msglistValues = new ContentValues();
			// Incoming messages are added by the receiver with isread -1; leaving the page marks
			// those as 0.
			msglistValues.put("isread", 0);
			ApplicationApp.db.update("MsgList", msglistValues, " username=? and groupid="+groupid+" and isread=-1", new String[]{String.valueOf(ApplicationApp.mamsname)});

			//更新未读数
			ContentValues initialValues = new ContentValues();
			Cursor unCursor = ApplicationApp.mamsDB.querySQL("select count(isread) as countunread from MsgList where groupid="+groupid+" and isread=-2");
			if(unCursor.moveToFirst()){
				initialValues.put("unreadcount",unCursor.getInt(unCursor.getColumnIndex("countunread")));
			}else{
				initialValues.put("unreadcount", 0);
			}
			unCursor.close();
			
			// With an empty list, messagetype is left as it is in the group row.
			if(sendlistData.size() > 0){
				initialValues.put("messagetype",sendlistData.get(sendlistData.size()-1).getSendtype());
			}
			
			ApplicationApp.db.update("MsgGroupList", initialValues," username=? and id="+groupid, new String[]{String.valueOf(ApplicationApp.mamsname)});
			
			try {
				// The draft is kept in memory under the group id, and UPLOAD_DATA17 restores it
				// the next time this conversation opens.
				ApplicationApp.groupLastMsg.put(groupid+"", contentEt.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			MamsServer.stopTTS();
			
			// The refresh broadcast is sent after finish(). Any exception still finishes the page,
			// but the broadcast is skipped.
			finish();
			
			//通知会话列表刷新
			Intent handlerIntent = new Intent();
			handlerIntent.setAction("android.intent.action.msglistpage");
			handlerIntent.putExtra("action", "refresh");
			sendBroadcast(handlerIntent);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			ApplicationApp.Loge(TAG, "MsgSendPage exitPage() exception e");
		}
	}
	
	/**
	 * 接收广播消息进行相应响应 
	 */
	private class MyReceiver extends BroadcastReceiver {
		/**
		 * Handles three broadcast actions. "filemsg" carries upload and download progress and
		 * errors. "MY_RECEIVER" carries incoming messages, send results, exit and recount
		 * requests. "netchange" reports network errors. Most branches act only when the
		 * broadcast's "sendgroup" matches this conversation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// "stopall" and the two "fileexist" cases apply to any conversation. Every other
			// filemsg action is handled further down.
			if(intent.getAction().equals("android.intent.action.filemsg")){
				if(bundle.getString("action").equals("stopall")){
					handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
				}else if(bundle.getString("action").equals("fileexist_get")){
					ApplicationApp.toastShow("文件已存在,下载完成!");
				}else if(bundle.getString("action").equals("fileexist_send")){
					ApplicationApp.toastShow("服务器已存在该文件,上传完成 ！");
				}else{
					// "filesend_retry" only shows a toast and then falls through to the
					// group-specific handling below. "fileerror" removes the upload entry with the
					// matching msgid and returns.
					if(bundle.getString("action").equals("filesend_retry")){
						ApplicationApp.toastShow("文件上传出错,尝试重传！");
					}else if(bundle.getString("action").equals("fileerror")){
						ApplicationApp.toastShow("服务器端文件已损坏,请提示用户重传！");
						for(int i=0;i<uploadfileSendData.size();i++){
							if(uploadfileSendData.get(i).msgid == bundle.getLong("id")){
								uploadfileSendData.remove(i);
								break;
							}
						}
						return;
					}
					// The remaining actions apply only to this conversation's upload entries and
					// list items.
					if(bundle.getString("sendgroup").equals(sendToGroup.toString())){
						if(bundle.getString("action").equals("update")){
							handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
						}else if(bundle.getString("action").equals("updatedata")){
							try {
								// The item at the broadcast's position is tried first. Otherwise
								// the list is searched by id, and the UploadFile with the matching
								// "fileid" is given the item's real index. In that search path the
								// item is updated only when such an upload is found.
								int filepos = bundle.getInt("position");
								if(sendlistData.get(filepos).getId()==bundle.getLong("id")){
									sendlistData.get(filepos).setFilehas(bundle.getInt("filepos"));
									sendlistData.get(filepos).setSendtype(bundle.getInt("MSG_TYPE"));
								}else{
									for(int i=0;i<sendlistData.size();i++){
										if(sendlistData.get(i).getId()==bundle.getLong("id")){
											for(int j=0;j<uploadfileSendData.size();j++){
												if(uploadfileSendData.get(j).getFileId().equals(bundle.getString("fileid"))){
													uploadfileSendData.get(j).setPosition(i);
													sendlistData.get(i).setFilehas(bundle.getInt("filepos"));
													sendlistData.get(i).setSendtype(bundle.getInt("MSG_TYPE"));
													break;
												}
											}
											break;
										}
									}
								}
							} catch (Exception e) {
								// An index outside the list throws in the fast path and lands
								// here, where the same search by id runs.
								try {
									for(int i=0;i<sendlistData.size();i++){
										if(sendlistData.get(i).getId()==bundle.getLong("id")){
											for(int j=0;j<uploadfileSendData.size();j++){
												if(uploadfileSendData.get(j).getFileId().equals(bundle.getString("fileid"))){
													uploadfileSendData.get(j).setPosition(i);
													sendlistData.get(i).setFilehas(bundle.getInt("filepos"));
													sendlistData.get(i).setSendtype(bundle.getInt("MSG_TYPE"));
													break;
												}
											}
											break;
										}
									}
								} catch (Exception ex) {
									ApplicationApp.Loge(TAG, "MsgSendPage MyReceiver sendBoardCast listSize exception e"+sendlistData.size());
								}
							}
							adapter.notifyDataSetChanged();
							ApplicationApp.Loge(ApplicationApp.TAG,"id="+bundle.getLong("id")+"  filepos="+bundle.getInt("position")+" MSG_TYPE="+bundle.getInt("MSG_TYPE"));
						}else if(bundle.getString("action").equals("resend")){
							// Matches uploads by "blockid" and msgid, and restarts a matching one
							// that is paused. With no match, a new UploadFile is built from the
							// list item at "position" and started.
							boolean hasdata = false;
							
							for(int blocki=0;blocki<uploadfileSendData.size();blocki++){
								if(uploadfileSendData.get(blocki).fileId.equals(bundle.getString("blockid")) 
									&& uploadfileSendData.get(blocki).msgid == bundle.getLong("id")){
									if(!uploadfileSendData.get(blocki).sendstatus){
										uploadfileSendData.get(blocki).sendstatus = true;
										uploadfileSendData.get(blocki).UploadFileSend();
									}
									hasdata = true;
								}
							}
							if(!hasdata){
								UploadFile fssc = new UploadFile(bundle.getLong("id"), bundle.getString("blockid"),bundle.getString("sendgroup"), 
													true, bundle.getInt("position"), context,
													sendlistData.get(bundle.getInt("position")).getContent(),
													sendlistData.get(bundle.getInt("position")).getMsgtype());
								fssc.UploadFileSend();
								uploadfileSendData.add(fssc);
							}
							
						}else if(bundle.getString("action").equals("reget")){
							
							// The same as "resend", but it matches on "fileid" and starts a
							// download through UploadFileGet.
							boolean hasdata = false;
							
							for(int blocki=0;blocki<uploadfileSendData.size();blocki++){
								if(uploadfileSendData.get(blocki).fileId.equals(bundle.getString("fileid")) 
									&& uploadfileSendData.get(blocki).msgid == bundle.getLong("id")){
									if(!uploadfileSendData.get(blocki).sendstatus){
										uploadfileSendData.get(blocki).sendstatus = true;
										uploadfileSendData.get(blocki).UploadFileGet();
									}
									hasdata = true;
								}
							}
							if(!hasdata){
								UploadFile fssc = new UploadFile(bundle.getLong("id"), bundle.getString("fileid"),
																bundle.getString("sendgroup"), true,
																bundle.getInt("position"), context,
																sendlistData.get(bundle.getInt("position")).getContent(),
																sendlistData.get(bundle.getInt("position")).getMsgtype());
								uploadfileSendData.add(fssc);
								fssc.UploadFileGet();
							}
						}
					}
				}
			} else {
				try {
					if (intent.getAction().equals("android.intent.action.MY_RECEIVER")) {
						// Adds a message for this conversation only when it comes from someone
						// else, since the user's own sends are already added by sendInf and
						// sendFile.
						if (bundle.getString("action").equals("get")) {
							if (bundle.getString("sendgroup").equals(sendToGroup.toString()) && !bundle.getString("fromid").equals(ApplicationApp.selfId + "")) {
								// groupid is taken from the broadcast, so a conversation opened
								// before its group row existed picks up the id.
								groupid = bundle.getLong("groupid");
								try {
									sendlistData.add(new MsgSendContent(
														bundle.getLong("id"),
														bundle.getString("fromid"), 
														MSG_GET, 
														bundle.getString("type"), 
														bundle.getLong("time"), 
														new JSONArray(bundle.getString("address")), 
														bundle.getString("name"), "", 
														bundle.getString("sendgroup"), 
														bundle.getString("content"), 0, 
														bundle.getInt("filesize"), 
														bundle.getString("facepath"), 
														bundle.getString("encode"), -1,
														bundle.getString("mlother")));
									// The first item hands sendlistData to the adapter, which
									// until then holds its own empty list.
									if (sendlistData.size() == 1) {
										adapter.setListData(sendlistData);
									}
									handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 300);// 延时刷新列表
								} catch (JSONException e) {
									ApplicationApp.Loge(TAG, "MyReceiver JSONException");
									e.printStackTrace();
								} catch (Exception e) {
									ApplicationApp.Loge(TAG, "MyReceiver Exception");
									e.printStackTrace();
								} 
							}
						} else if (bundle.getString("action").equals("send")) {
							// Applies a send result to this conversation: success sets MSG_SEND
							// and takes the server time when it is non-zero, and failure sets
							// MSG_DRAFT. The expected index is tried first, then a reverse search
							// by msgid.
							if (bundle.getString("sendgroup").equals(sendToGroup.toString())) {// 传递的字符串组
								if (bundle.getString("sendtype").equals("success")) {
									long msgid = bundle.getLong("msgid");
									if (sendlistData.size() > bundle.getInt("position") && sendlistData.get(bundle.getInt("position")).getId() == msgid) {
										sendlistData.get(bundle.getInt("position")).setSendtype(MSG_SEND);
										if (bundle.getLong("time") != 0)
											sendlistData.get(bundle.getInt("position"))
													.setTime(bundle.getLong("time"));
										handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
									} else {
										for (int i = sendlistData.size() - 1; i > -1; i--) {
											if (sendlistData.get(i).getId() == msgid) {
												sendlistData.get(i).setSendtype(MSG_SEND);
												if (bundle.getLong("time") != 0)
													sendlistData.get(i).setTime(bundle.getLong("time"));
												handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
												break;
											}
										}
									}
								} else {
									long msgid = bundle.getLong("msgid");
									if (sendlistData.size() > bundle.getInt("position") && sendlistData.get(bundle.getInt("position")).getId() == msgid) {
										sendlistData.get(bundle.getInt("position")).setSendtype(MSG_DRAFT);
										handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
									} else {
										for (int i = sendlistData.size() - 1; i > -1; i--) {
											if (sendlistData.get(i).getId() == msgid) {
												sendlistData.get(i).setSendtype(MSG_DRAFT);
												handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
												break;
											}
										}
									}
								}
							}
						} else if (bundle.getString("action").equals("exit")) {// 退出界面
							// "exit" is what another page's onCreate broadcasts, so only one chat
							// page stays open.
							try {
								finish();
							} catch (Exception e) {
								ApplicationApp.Loge(TAG,
										"MsgSendPage MyReceiver action = exit exception e");
							}
						} else if (bundle.getString("action").equals("getmsglist")) {// 重新统计消息数
							try {
								// While a load runs, the recount is skipped; otherwise
								// UPLOAD_DATA18 resets the paging on the main thread.
								if (isQuary) {
									return;
								} else {
									handler.sendEmptyMessageDelayed(UPLOAD_DATA18, 0);
								}
							} catch (Exception e) {
								ApplicationApp.Loge(TAG, "MsgSendPage MyReceiver action = getmsglist exception e");
							}
						}
					}
				} catch (Exception e) {
					ApplicationApp.Loge(TAG, "MsgSendPage MyReceiver exception e");
				}
				// Checked separately from the MY_RECEIVER branch. Every upload is paused so the
				// "resend" action can restart it.
				if (intent.getAction().equals("android.intent.action.netchange")) {
					try {
						if (intent.getExtras().getString("action").equals("network_error")) {
							for (int i = 0; i < uploadfileSendData.size(); i++) {
								if (uploadfileSendData.get(i).sendstatus)uploadfileSendData.get(i).sendstatus = false;
							}
							
							// Items still sending become drafts only when "sendtype" is "change".
							// This changes only the list, not the database.
							if (intent.getExtras().getString("sendtype") == null
								|| !intent.getExtras().getString("sendtype").equals("change")) {
								return;
							}
							
							boolean sendfail = false;
							for (int i = 0; i < sendlistData.size(); i++) {
								if (sendlistData.get(i).getSendtype() == MSG_SENDING) {
									sendlistData.get(i).setSendtype(MSG_DRAFT);
									sendfail = true;
								}
							}
							if(sendfail){
								ApplicationApp.toastShow("发送失败！");
								handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
							}
						}
					} catch (Exception e) {
						ApplicationApp.Loge(TAG, "MsgSendPage action is not network");
					}
				}
			}
		}
	}
	
	/**
	 * 注销广播接收器
	 */
	@Override
	protected void onDestroy() {
		// Unregistering pairs with the registerReceiver call at the end of addListener.
		MamsServer.stopTTS();
		unregisterReceiver(receiver);// 取消广播
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 滑动事件的响应
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Pages in older rows when the top row is visible, rows remain (msgCount is not 0) and no
		// load is running. isQuary is set here on the main thread, so repeated scroll callbacks
		// start only one load. UPLOAD_DATA24 or an exception clears it.
		if(firstVisibleItem==0 && msgCount!=0&&!isQuary){
			isQuary = true;
			new Thread(){
				@Override
				public void run() {
					try {
						Thread.sleep(500);//休眠500ms
						if(RequestQuarySQL()){
							// The staging list ends up holding the older page followed by the
							// current items, in display order, ready for UPLOAD_DATA24 to swap in.
							tempsendlistData.addAll(sendlistData);
						}else{
							tempsendlistData.clear();
						}
						handler.sendEmptyMessageDelayed(UPLOAD_DATA24, 0);
					} catch (Exception e) {
						isQuary = false;
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	
	
	/**
	 * Created while the activity is constructed, so it runs on the main thread. Every code posted
	 * by workers and the receiver is handled here.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case UPLOAD_DATA1:
					adapter.notifyDataSetChanged();
					// The list jumps to the end only when its last visible row is unknown (-1) or
					// within 5 rows of the end. Example: 40 items with row 36 visible gives 41 ≥
					// 40, so it jumps; with row 20 visible it stays put.
					if(sendlistData.size() != 0){
						if(listView.getLastVisiblePosition() == -1 
							|| listView.getLastVisiblePosition()+5 >= sendlistData.size()){
							listView.setAdapter(adapter);
							listView.setSelection(listView.getCount());
						}
					}
					ApplicationApp.Loge(TAG, listView.getLastVisiblePosition()+" "+sendlistData.size());
					if(sendlistData.size() == 0){
						empty.setVisibility(View.VISIBLE);
					}else{
						empty.setVisibility(View.GONE);
					}
					break;
				case UPLOAD_DATA2:
					ApplicationApp.toastShow("发送成功");
					break;
				case UPLOAD_DATA3:
					ApplicationApp.toastShow("发送失败，已保存为草稿");
					break;
				case UPLOAD_DATA4:
					ApplicationApp.toastShow("录音太短,请重发");
					break;
				case UPLOAD_DATA5:
					ApplicationApp.toastShow("文件不存在");
					break;
				case UPLOAD_DATA6:
					contentEt.setText("");
					break;
				case UPLOAD_DATA8:
					adapter.notifyDataSetChanged();
					break;
				// Unlike UPLOAD_DATA1, this always jumps to the last row.
				case UPLOAD_DATA9:
					if(sendlistData.size() != 0){
						listView.setAdapter(adapter);
						listView.setSelection(listView.getCount());
						adapter.notifyDataSetChanged();
					}
					break;
				case UPLOAD_DATA10:
					// Each post creates a new dialog and keeps only the latest in loadingDialog,
					// so each UPLOAD_DATA11 closes only that one.
					LoadingDialog ld = new LoadingDialog(context, MsgSendPage.this.dialogWidth, "正在处理中，请稍后...");
					loadingDialog=ld.getLoadingDialog();
					break;
				case UPLOAD_DATA11:
					if(loadingDialog!=null){
						loadingDialog.dismiss();
					}
					break;
				case UPLOAD_DATA12:
					ApplicationApp.toastShow("发送失败!");
					break;
				case UPLOAD_DATA13:
					if(sendlistData.size() != 0){
						// Used after a page is prepended to a list of more than 30 items.
						// Selecting index RequestCount keeps the view near the rows the user was
						// reading instead of jumping to the end.
						listView.setAdapter(adapter);
						listView.setSelection(RequestCount);
						adapter.notifyDataSetChanged();
					}
					break;
				case UPLOAD_DATA14:
					// Removing the header stops the loading row from showing once no older rows
					// remain.
					listView.removeHeaderView(progressview);
					adapter.notifyDataSetChanged();
					break;
				case UPLOAD_DATA15:
					ApplicationApp.toastShow("正在上传或下载的文件过多,请等待操作完成!");
					break;
				case UPLOAD_DATA16:
					toname.setText(showname);
					break;
				case UPLOAD_DATA17:
					try {
						// Restores the text saved by exitPage for this group; with none saved, the
						// lookup throws and the box stays as it is.
						contentEt.setText(ApplicationApp.groupLastMsg.getString(groupid + ""));
					} catch (Exception e) {
						ApplicationApp.Logi(TAG, "no write msg");
					}
					break;
				case UPLOAD_DATA18:
					// Recounts the messages and resets paging to the newest page. The list is
					// cleared, so the next onScroll at the top reloads the newest rows.
					Cursor countcur=ApplicationApp.db.rawQuery("select count(*) as msgcount from MsgList where groupid=? and username=?", new String[]{groupid + "", String.valueOf(ApplicationApp.mamsname)});
					if(countcur.moveToFirst()){
						msgCount = countcur.getInt(countcur.getColumnIndex("msgcount"));
					}
					countcur.close();
					curPos = msgCount;
					RequestCount = 30;
					//获取信息列表
					sendlistData.clear();
					adapter.notifyDataSetChanged();
					break;
				case UPLOAD_DATA19://分享功能执行结束
					chooseExit();
					break;
				case UPLOAD_DATA22:
					ApplicationApp.toastShow("数据错误!");
					break;
				case UPLOAD_DATA23:
					if(msgCount == 0){
						empty.setVisibility(View.VISIBLE);
					}else{
						empty.setVisibility(View.GONE);
					}
					// Installs the paste watcher once the conversation is loaded. When an
					// insertion of more than one character equals the trimmed clipboard text and
					// names an existing file, pasteMsg opens the send dialog and the box goes back
					// to its earlier text. Example: pasting "/sdcard/a.txt" into an empty box
					// opens the dialog and leaves the box empty.
					contentEt.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							if(count > 1){
								// 粘贴的文本若为剪贴板中存在的文件路径,则改为发送该文件
								String filepath = s.toString().substring(start, start + count).trim();
								ClipboardManager clip = 
										(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								if (clip.getText() != null) {
									if (filepath.equals(clip.getText().toString().trim())) {
										File file = new File(clip.getText().toString().trim());
										if (file.exists()) {
											pasteMsg();
											contentEt.setText(edittextChange);
										}
									}
								}
							}
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							// Keeps the text before each change, so onTextChanged can restore it.
							edittextChange = s.toString();
						}
						@Override
						public void afterTextChanged(Editable s) {
						}
					});
					break;
				case UPLOAD_DATA24:
					// An empty staging list means nothing was loaded: the list is only redrawn and
					// the load flag is cleared.
					if(tempsendlistData.size() != 0){
						sendlistData.clear();
						sendlistData.addAll(tempsendlistData);
						tempsendlistData.clear();
						adapter.setListData(sendlistData);
						
						// A result of 30 or fewer items is the first page, so the list jumps to
						// its end; a larger result keeps the position through UPLOAD_DATA13.
						if(sendlistData.size() <= 30){
							handler.sendEmptyMessageDelayed(UPLOAD_DATA9, 0);
						}else{
							handler.sendEmptyMessageDelayed(UPLOAD_DATA13, 0);
						}
						// curPos 0 means the oldest row is now loaded, so the header is removed.
						if(curPos == 0){
							handler.sendEmptyMessageDelayed(UPLOAD_DATA14, 0);
						}
						isQuary = false;
					} else {
						handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
						isQuary = false;
					}
					if(sendlistData.size() == 0){
						empty.setVisibility(View.VISIBLE);
					}else{
						empty.setVisibility(View.GONE);
					}
					break;
				case UPLOAD_DATA25:
					final Bundle databundle = msg.getData();
					MsgSendContent msc = (MsgSendContent) databundle.getSerializable("data");
					// Only the main thread appends, so the adapter's list never changes while it
					// is being drawn. The first item also hands sendlistData to the adapter.
					sendlistData.add(msc);
					if (sendlistData.size()==1){
						adapter.setListData(sendlistData);
					}
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					break;
			}
		}
	};

}
