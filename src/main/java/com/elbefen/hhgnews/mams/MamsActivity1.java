/*
 * Shows a grid of server "data" entries, locally installed tools and an add tile, and lets the
 * user drill into a class tree shown one level at a time in a list. totalData is a stack of
 * levels: element 0 feeds the grid and the last element feeds the list. Network calls run on
 * worker threads through getNetData, which reuses one socket, and results reach the UI as messages
 * or runnables posted to handler on the main thread. Navigation state is shared through the static
 * MamsMainPage.pathlist and MamsActivity2.classId, and changes go out as
 * "android.intent.action.mamsmainboard" broadcasts.
 */
package com.elbefen.hhgnews.mams;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.MamsContent;
import com.elbefen.hhgnews.datacontent.MamsPathContent;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.lib.LoadingDialog;
import com.elbefen.hhgnews.lib.UpPullToRefreshView;
import com.elbefen.hhgnews.lib.UpPullToRefreshView.OnHeaderRefreshListener;
import com.elbefen.hhgnews.modify.AddToolsPage;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//mamsTree\u754C\u9762
public class MamsActivity1 extends Activity implements OnHeaderRefreshListener {
	/**
	 * Message codes for handler; each value maps to one case in handleMessage, and worker threads
	 * use them to reach the main thread.
	 */
	private final int UPLOAD_DATA1_1=11;//\u663E\u793AmamsGoToNextPageBTN
	private final int UPLOAD_DATA1_2=12;//\u9690\u85CFmamsGoToNextPageBTN
	private final int UPLOAD_DATA1_3=13;//\u5237\u65B0gridapdate
	private final int UPLOAD_DATA1_4=14;//\u7ED3\u675F\u5237\u65B0
	private final int UPLOAD_DATA1_5=15;
	private final int UPLOAD_DATA1_6=16;
	private final int UPLOAD_DATA1_7=17;//\u663E\u793A\u52A0\u8F7Dloading\u6846
	private final int UPLOAD_DATA1_8=18;//\u5173\u95ED\u52A0\u8F7Dloading\u6846
	private final int UPLOAD_DATA1_9=19;
	private final int UPLOAD_DATA1_10=110;//\u5237\u65B0\u4E0Aadapter
	private final int UPLOAD_DATA1_11=111;//\u7F6E\u7A7Ea,totalData adapter
	private final int UPLOAD_DATA1_12=112;//send change boardcast
	private final int UPLOAD_DATA1_13=113;//listadapter notifychange
	/**
	 * Stack of levels: index 0 is the grid contents and each later element is one tree level. init
	 * seeds one element and UPLOAD_DATA1_11 trims back to it.
	 */
	public List<List<MamsContent>> totalData=null;
	/**
	 * Installed tools read by readToolList; getAppList places them after the server entries in the
	 * grid.
	 */
	public List<MamsContent> appData=new ArrayList<MamsContent>();
	/**
	 * mams_action of the last tapped grid entry, sent to getNetData as the second argument of the
	 * tree request.
	 */
	private String action="";
	private Context context = null;
	private UpPullToRefreshView uprefresh=null;
	private GridView mamsGridView=null;
	private ListView mlistView=null;
	private TextView detail_currentpath=null,detail_pointtype=null,detail_tabletype=null;
	private Button mams_up=null,mams_totop=null,mamsgotonextbtn=null;
	private mamsGridViewAdapter gridadapter=null;
	private mamsListViewAdapter listadapter=null;
	JSONArray dataArray;
	private MyReceiver receiver;
	/**
	 * Maps each app's mams_action to its name and is rebuilt on every getapplist reply. It stays
	 * null until the first reply, so earlier lookups throw and fall back to the default label.
	 */
	private JSONObject tableshow=null;
	/**
	 * Node last selected in the grid or list; UPLOAD_DATA1_12 passes it to sendChangeBoardCast
	 * when the message is handled.
	 */
	private JSONObject boardCon=null;
	private String appid="";
	/**
	 * Socket shared by both worker threads; every use in getNetData happens under a lock on the
	 * activity.
	 */
	private Socket mamssocket=null;
	/**
	 * Time of the last successful reply. Zero forces getNetData to open a new socket.
	 */
	private long sockettime=0;
	/**
	 * Set while a class tree request runs, so a second tap does not start another one.
	 */
	private boolean isconnect=false;
	private Dialog loadingDialog;
	/**
	 * context must be set before readToolList, which uses it, and views must be found before init
	 * binds adapters. readToolList also runs before init because init starts getAppList, which
	 * appends appData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.mamsfirst);
		context = MamsActivity1.this;
		ApplicationApp.lastpage="MamsActivity1";
		getViewId();
		readToolList();
		init();
		addListener();
	}
	private void getViewId(){
		uprefresh=(UpPullToRefreshView) findViewById(R.id.uprefresh);
		mamsGridView=(GridView) findViewById(R.id.mamsGridView);
		mlistView=(ListView)findViewById(R.id.mamsListView);
		detail_currentpath=(TextView) findViewById(R.id.detail_currentpath);
		detail_pointtype=(TextView) findViewById(R.id.detail_pointtype);
		detail_tabletype=(TextView) findViewById(R.id.detail_tabletype);
		mams_up=(Button) findViewById(R.id.mams_up);
		mams_totop=(Button) findViewById(R.id.mams_totop);
		mamsgotonextbtn=(Button) findViewById(R.id.mamsgotonextbtn);
		
	}
	private void init(){
		
		// Seeds the grid with only the add tile so it shows something before the server answers.
		totalData=new ArrayList<List<MamsContent>>();
		List<MamsContent> adddata=new ArrayList<MamsContent>();
		adddata.add(new MamsContent("", null, "addapp"));
		totalData.add(adddata);
		// The adapter holds the list object totalData.get(0) itself, so getAppList refills that
		// list in place rather than replacing it.
		gridadapter=new mamsGridViewAdapter(MamsActivity1.this, totalData.get(0));
		mamsGridView.setAdapter(gridadapter);
		gridadapter.notifyDataSetChanged();
		listadapter=new mamsListViewAdapter(MamsActivity1.this, new ArrayList<MamsContent>());
		mlistView.setAdapter(listadapter);
		receiver = new MyReceiver();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("android.intent.action.mamsfirst");
		// Registered here and unregistered in onDestroy.
		MamsActivity1.this.registerReceiver(receiver, intentfilter);
		getAppList();
		
	}
	/**
	 * Reads a serialized String from the private file toollist.inf, parses it as a JSON array and
	 * keeps only entries whose "package" is installed. If the file is missing or unreadable, the
	 * outer catch leaves appData empty. An entry without "package" is skipped by the inner catch.
	 */
	private void readToolList(){
		appData.clear();
		try{
			InputStream is = this.openFileInput("toollist.inf");
			try {
				ObjectInputStream in = new ObjectInputStream(is);
				String str =(String) in.readObject();
				dataArray = new JSONArray(str);
				in.close();
			} finally {
				is.close();
			}
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject data;
				try {
					data = dataArray.getJSONObject(i);
					PackageInfo pInfo = null;
					try {
						// getPackageInfo throws NameNotFoundException for a package that is not
						// installed, so pInfo stays null and the entry is dropped.
						pInfo=context.getPackageManager().getPackageInfo(data.getString("package"), 0);
					} catch (PackageManager.NameNotFoundException e) {
						
					}
					if (pInfo!=null) {
						appData.add(new MamsContent("", data, "app"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}catch(Exception e){
			
		}
	}
	/**
	 * Launches a tool by package. The computed entry class is used only when
	 * getLaunchIntentForPackage returns null. Two packages map to fixed activities; any other
	 * package "a.b" falls back to "a.b.MainActivity".
	 */
	private void startApp(String packageName) { 
	        try {
	        	String enterpoint="";
	        	if (packageName.equals("com.elbefen.screencontrol")) {
	        		enterpoint="com.elbefen.screencontrol.ScreenControl";
				}else if (packageName.equals("com.elbefen.intelligentcontroller")) {
					enterpoint="com.elbefen.intelligentcontroller.CC3XSplashScreen";
				} else {
					enterpoint=packageName+".MainActivity";
				}
	            PackageManager pm = context.getPackageManager();
	            Intent intent = pm.getLaunchIntentForPackage(packageName);
	            if (null == intent) {  
	                intent = new Intent();
	                intent.setClassName(packageName, enterpoint);
	            }
	            // Passes the session's user id, security code, server address and port to the
	            // launched tool as extras.
	            Bundle bundle=new Bundle();
				bundle.putString("id",""+ApplicationApp.selfId);
				bundle.putString("securitycode", ApplicationApp.securitycode);
				bundle.putString("ipadd", ApplicationApp.ipAdd);
				bundle.putInt("port", ApplicationApp.port);
	            intent.putExtras(bundle);
	            context.startActivity(intent);  
	        } catch (Exception e) {  
	            e.printStackTrace();
	        }
	}
	private void addListener(){
		uprefresh.setOnHeaderRefreshListener(this);
		mams_up.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Debounce. ApplicationApp.clickTime is shared by all controls here, so a second
				// tap on any of them within 300 ms is ignored. A tap at 1000 ms followed by one at
				// 1250 ms drops the second; one at 1301 ms is accepted.
				if (Math.abs(System.currentTimeMillis() -ApplicationApp.clickTime) <= 300) {
					return;
				} else {
					ApplicationApp.clickTime = System.currentTimeMillis();
				}
				mamsUp();
			}
		});;
		mams_totop.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() -ApplicationApp.clickTime) <= 300) {
					return;
				} else {
					ApplicationApp.clickTime = System.currentTimeMillis();
				}
				mamsToTop();
			}
		});
		mamsgotonextbtn.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				if (Math.abs(System.currentTimeMillis() -ApplicationApp.clickTime) <= 300) {
					return;
				} else {
					ApplicationApp.clickTime = System.currentTimeMillis();
				}

				//\u68C0\u6D4B\u5F53\u524D\u76D1\u63A7\u96C6\u5408\u70B9\u4E0D\u4E3A\u7A7A\uFF0C\u5219\u53BB\u5F80\u76D1\u63A7\u754C\u9762
				if (!MamsActivity2.classId.isEmpty()) {
					// Asks the main board to switch to page 2, but only when a path entry has set
					// MamsActivity2.classId.
					Intent intent1=new Intent();
					intent1.setAction("android.intent.action.mamsmainboard");
					Bundle bundle=new Bundle();
					bundle.putString("action", "skippage");
					bundle.putInt("intopage", 2);
					intent1.putExtras(bundle);
					context.sendBroadcast(intent1);			
				}
			
				
			}
		});
		mamsGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (Math.abs(System.currentTimeMillis() -ApplicationApp.clickTime) <= 300) {
					return;
				} else {
					ApplicationApp.clickTime = System.currentTimeMillis();
				}

				
				try {
					// A "data" entry with type "2" opens a web view through the server proxy. Any
					// other "data" entry loads its class tree.
					if (totalData.get(0).get(arg2).getType().equals("data")) {
						if (totalData.get(0).get(arg2).getDatacon().getString("type").equals("2")) {
							String tail="";
							String string=totalData.get(0).get(arg2).getDatacon().getString("mams_action");
							try{
								// URL-encodes the action so it can sit as the value of the url
								// query parameter; if encoding fails, tail stays empty.
								tail=URLEncoder.encode(string, "UTF-8");
							}catch(UnsupportedEncodingException e){
								e.printStackTrace();
							}
							// Prefix built from the server address, HTTP port, user id and
							// security code; the encoded action is appended as the url parameter.
							String head="http://"+ApplicationApp.ipAdd+ApplicationApp.httpport+"/web/proxy.php?"+"uid="+ ApplicationApp.selfId+"&scode="+ApplicationApp.securitycode+"&clienttype=1&url=";
							Intent intent=new Intent();
							intent.setClass(MamsActivity1.this, MyWebview.class);
							Bundle bundle=new Bundle();
							bundle.putString("url", head+tail);
							bundle.putString("type", "");
							bundle.putString("title", totalData.get(0).get(arg2).getDatacon().getString("name"));
							intent.putExtras(bundle);
							context.startActivity(intent);
						} else {
							try {
								// While a tree request is in flight, the tap only closes the
								// shared socket and returns without starting another request.
								if (isconnect) {
									closeMamsSocket();
									return;
								}
								action = totalData.get(0).get(arg2).getDatacon().getString("mams_action");
								appid=totalData.get(0).get(arg2).getId();
							} catch (JSONException e) {
								// If mams_action is missing, the request is sent with an empty
								// action.
								action = "";
							}
							getmamsClassTree(arg2);				
						}
					} else if (totalData.get(0).get(arg2).getType().equals("app")) {
						// A tool tile launches the installed package stored in its entry.
						startApp(totalData.get(0).get(arg2).getDatacon().getString("package"));
					} else if (totalData.get(0).get(arg2).getType().equals("addapp")) {
						// The add tile opens the page for choosing tools.
						Intent intent=new Intent();
						intent.setClass(MamsActivity1.this, AddToolsPage.class);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});

		// Pushes the tapped child of the current level as a new level. The UPLOAD_DATA1_12 message
		// is handled only after this listener returns, so sendChangeBoardCast sees the boardCon
		// assigned just above.
		mlistView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				
				if (Math.abs(System.currentTimeMillis() -ApplicationApp.clickTime) <= 300) {
					return;
				} else {
					ApplicationApp.clickTime = System.currentTimeMillis();
				}
				
					try {
						boardCon=totalData.get(totalData.size()-1).get(position).getDatacon();
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1_12, 0);
						
						// A node without "class" throws here. The catch logs it and no level is
						// pushed, although the path broadcast is already queued.
						String tempStr=boardCon.getString("class");
						//class\u4E3A\u7A7A\u65F6\u76F4\u63A5\u8F6C\u5230\u76D1\u63A7\u96C6\u5408\u754C\u9762
						if(tempStr==null||tempStr.equals("null")||tempStr.isEmpty()){
							MamsMainPage.isclickitem=true;
							tempStr=boardCon.toString();
						}
						// When "class" is empty or "null", the node itself is parsed and its
						// sorted children become the next level; MamsMainPage.isclickitem marks
						// that case.
						JSONObject temp=new JSONObject(tempStr);
						totalData.add(DataDispose.jsonSortId(temp));
						listadapter.setMamslistData(totalData.get(totalData.size()-1));
							
						if (uprefresh!=null) {
							// Hides the pull-to-refresh view while a tree level is listed;
							// UPLOAD_DATA1_10 and UPLOAD_DATA1_11 make it visible again.
							uprefresh.setVisibility(View.GONE);
						} else {
							
						}
						if (listadapter!=null) {
							listadapter.setMamslistData(totalData.get(totalData.size()-1));
							listadapter.notifyDataSetChanged();
							if (listadapter.getListData().size()!=0) {
								mlistView.setSelection(0);
							} else {
								
							}
						} else {
							
						}
						// Refreshes the list once more after one second.
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1_13, 1000);
					} catch (JSONException e) {
						ApplicationApp.Loge(ApplicationApp.TAG, "MamsActivity1 actualListView OnItem Click Exceptino e");
					}						
				
			}
		});
		
		// On touch down, stops the parent from intercepting in three cases: inside the 300 ms
		// window, when the current path entry has an empty classid, or when its final type is not
		// one of the six accepted kinds. Returning false otherwise lets the list keep scrolling
		// and handling clicks.
		mlistView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v,MotionEvent event) {

				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:{
						try {
							if (Math.abs(System.currentTimeMillis() -ApplicationApp.clickTime) <= 300) {
								//\u901A\u77E5\u72B6\u6001listview\u4E0Euprefresh\uFF0C\u5DF2\u9694\u6597
								v.getParent().requestDisallowInterceptTouchEvent(true);
								// Consuming the down event inside the debounce window keeps the
								// click from going on.
								return true;
							}
							
							if (MamsMainPage.pathlist!=null&&MamsMainPage.pathlist.size()>0) {
								String finaltype=MamsMainPage.pathlist.get(MamsMainPage.pathlist.size()-1).getFinaltype();
								String string=MamsMainPage.pathlist.get(MamsMainPage.pathlist.size()-1).getClassid();
								if (string==null||string.isEmpty()) {
									v.getParent().requestDisallowInterceptTouchEvent(true);
								}
								// A null final type throws here, and the empty catch ends the
								// check.
								if (!(finaltype.equals("statistics")||finaltype.equals("search")||finaltype.equals("workflow")||finaltype.equals("data")||finaltype.equals("map")||finaltype.equals("filelist"))) {
									v.getParent().requestDisallowInterceptTouchEvent(true);
								}
								
							}
						} catch (Exception e) {
							
						}
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:{
						//\u901A\u77E5\u72B6\u6001listview\u4E0Euprefresh\uFF0C\u5171\u8840
						try {
							if (MamsMainPage.pathlist!=null&&MamsMainPage.pathlist.size()>0) {
								String string=MamsMainPage.pathlist.get(MamsMainPage.pathlist.size()-1).getClassid();
								if (string==null||string.isEmpty()) {
									v.getParent().requestDisallowInterceptTouchEvent(true);
								} else {
									
								}
							}
						} catch (Exception e) {
							
						}
						break;				
					}
				}
				return false;
			}
		});
	}
	/**
	 * Pops the last path entry and rebuilds the path as the remaining names, each followed by "/".
	 * For entries A, B, C, it removes C and broadcasts "A/B/". It then resets classId and the
	 * labels from the new last entry. Returns false when the path is already empty.
	 */
	private boolean mamsUp(){
		
		if (MamsMainPage.pathlist.size()==0) {
			return false;
		} else {
			
		}
		MamsMainPage.pathlist.remove(MamsMainPage.pathlist.size()-1);
		String path="";
		for (int i = 0; i < MamsMainPage.pathlist.size(); i++) {
			path=path+MamsMainPage.pathlist.get(i).getPath()+"/";
		}
		Intent intent1=new Intent();
		intent1.setAction("android.intent.action.mamsmainboard");
		Bundle bundle=new Bundle();
		bundle.putString("action", "setpath");
		bundle.putString("path", path);
		intent1.putExtras(bundle);
		context.sendBroadcast(intent1);
		if (MamsMainPage.pathlist.size()>0) {
			// The next-page button is shown only when the new current entry has a class id.
			MamsActivity2.classId=MamsMainPage.pathlist.get(MamsMainPage.pathlist.size()-1).getClassid();
			if (MamsActivity2.classId.isEmpty()) {
				mamsgotonextbtn.setVisibility(View.GONE);
			} else {
				mamsgotonextbtn.setVisibility(View.VISIBLE);
			}
			
		} else {
			MamsActivity2.classId="";
			mamsgotonextbtn.setVisibility(View.GONE);
		}	
		// Queues the matching pop of totalData on the main thread.
		handler.sendEmptyMessageDelayed(UPLOAD_DATA1_10, 0);
		if (MamsMainPage.pathlist.size()!=0) {
			detail_currentpath.setText(MamsMainPage.pathlist.get(MamsMainPage.pathlist.size()-1).getPath());
			String pointtype=MamsMainPage.pathlist.get(MamsMainPage.pathlist.size()-1).getPointtype();
			// Maps the point type to a display label. Unknown values leave the previous text
			// unchanged because there is no final else.
			if (pointtype.equals("file_list")){
				detail_pointtype.setText("\u6587\u4EF6\u5217\u8868");
			}else if (pointtype.equals("list")){
				detail_pointtype.setText("\u6570\u636E\u5217\u8868");
			} else if (pointtype.equals("import")){
				detail_pointtype.setText("\u6C47\u603B\u5217\u8868");
			} else if (pointtype.equals("map")){
				detail_pointtype.setText("\u5730\u56FE");
			} else if (pointtype.equals("search")){
				detail_pointtype.setText("\u67E5\u8BE2\u8282\u70B9");
			} else if (pointtype.equals("statistics")){
				detail_pointtype.setText("\u7EDF\u8BA1\u8282\u70B9");
			} else if (pointtype.equals("")){
				detail_pointtype.setText("\u672A\u9009\u62E9\u8282\u70B9");
			}																	
			try {
				// Looks up the table name by the entry's table type; a missing key or a null
				// tableshow falls back to the default label.
				detail_tabletype.setText(tableshow.getString(MamsMainPage.pathlist.get(MamsMainPage.pathlist.size()-1).getTabletype()));
			} catch (Exception e) {
				detail_tabletype.setText("\u672A\u9009\u62E9\u8282\u70B9");
			}
		}
		return true;

	}
	/**
	 * Resets to the grid: clears the path, labels, button and classId, queues UPLOAD_DATA1_11 to
	 * drop every tree level, and broadcasts an empty path.
	 */
	private void mamsToTop(){
		if (MamsMainPage.pathlist.size()==0) {
			return;
		} else {
			
		}
		MamsMainPage.pathlist.clear();
		detail_currentpath.setText("");
		detail_pointtype.setText("");
		detail_tabletype.setText("");

		mamsgotonextbtn.setVisibility(View.GONE);
		MamsActivity2.classId="";
		handler.sendEmptyMessageDelayed(UPLOAD_DATA1_11, 0);
		Intent intent1=new Intent();
		intent1.setAction("android.intent.action.mamsmainboard");
		Bundle bundle=new Bundle();
		bundle.putString("action", "setpath");
		bundle.putString("path", "");
		intent1.putExtras(bundle);
		context.sendBroadcast(intent1);		
	}
	/**
	 * Reads name, value_type, type, final_type and id from the node into the labels, using empty
	 * values and default labels when a field is missing. It then decides classId and appends one
	 * MamsPathContent to MamsMainPage.pathlist. The "change" broadcast carries only the action, so
	 * the new path entry is shared through the static list.
	 */
	private void sendChangeBoardCast(JSONObject con){

		Intent intent1=new Intent();
		intent1.setAction("android.intent.action.mamsmainboard");
		Bundle bundle=new Bundle();
		bundle.putString("action", "change");
		String currentpath="";
		String pointtype="";
		String tabletype="";
		String finaltype="";
		String classid="";
		try {
			try {
				currentpath=con.getString("name");
				detail_currentpath.setText(currentpath);
			} catch (JSONException e) {
				currentpath="";
				detail_currentpath.setText("".toString());
			}
			try {
				pointtype=con.getString("value_type");
				// Same type-to-label mapping as mamsUp, except that unknown types are shown as
				// their raw value.
				if (pointtype.equals("file_list")){
					detail_pointtype.setText("\u6587\u4EF6\u5217\u8868");
				}else if (pointtype.equals("list")){
					detail_pointtype.setText("\u6570\u636E\u5217\u8868");
				} else if (pointtype.equals("import")){
					detail_pointtype.setText("\u6C47\u603B\u5217\u8868");
				} 
				 else if (pointtype.equals("map")) {
					detail_pointtype.setText("\u5730\u56FE");
				}
				else if (pointtype.equals("search")) {
					detail_pointtype.setText("\u67E5\u8BE2\u8282\u70B9");
				}
				else if (pointtype.equals("statistics")) {
					detail_pointtype.setText("\u7EDF\u8BA1\u8282\u70B9");
				}
				else {
					detail_pointtype.setText(pointtype);
				}
			} catch (JSONException e) {
				pointtype="";
				detail_pointtype.setText("\u672A\u9009\u62E9\u8282\u70B9".toString());
			}
			try {
				tabletype=con.getString("type");
				detail_tabletype.setText(tableshow.getString(tabletype));
			} catch (JSONException e) {
				tabletype="";
				detail_tabletype.setText("\u672A\u9009\u62E9\u8282\u70B9".toString());
			}
			
			//set final_type put key to mamspathlist
			try {
				finaltype=con.getString("final_type");
				Log.e("tag", "finaltype="+finaltype);
			} catch (JSONException e) {
				finaltype="";
				ApplicationApp.Loge(ApplicationApp.TAG, "finaltype\u4E3A\u7A7A");
			}
			
			try {
				classid=con.getString("id");
				// classId is set only when id and final_type are both present and final_type is
				// one of the six accepted kinds. For example, id "7" with final_type "map" sets
				// classId "7" and shows the button.
				if (classid!=null&&!classid.isEmpty()&&!finaltype.isEmpty()) {
					if (finaltype.equals("statistics")||finaltype.equals("search")||finaltype.equals("workflow")||finaltype.equals("data")||finaltype.equals("map")||finaltype.equals("filelist")) {
						MamsActivity2.classId=classid;
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1_1, 0);
					} else {
						// Cleared so the stored path entry has no class id, matching the hidden
						// button.
						classid="";
						ApplicationApp.Loge(ApplicationApp.TAG, "MamsAcivity1 sendChangeBoardCast classid final finaltype="+finaltype+" classid="+classid);
						MamsActivity2.classId="";
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1_2, 0);
					}				
				} else {
					MamsActivity2.classId="";
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1_2, 0);
				}
			} catch (Exception e) {
				MamsActivity2.classId="";
				handler.sendEmptyMessageDelayed(UPLOAD_DATA1_2, 0);	
			}
			//class\u4E3A\u7A7A\u65F6\u76F4\u63A5\u8F6C\u5230\u76D1\u63A7\u96C6\u5408\u754C\u9762
			String tempStr=con.getString("class");
			// A leaf node (empty or "null" class) jumps straight to page 2, but only if classId
			// was set above. A node without "class" throws to the outer catch.
			if (tempStr==null||tempStr.equals("null")||tempStr.isEmpty()) {
				String key1=con.toString();
				if (!MamsActivity2.classId.isEmpty()) {
					Intent intentcon=new Intent();
					intentcon.setAction("android.intent.action.mamsmainboard");
					Bundle bundlecon=new Bundle();
					bundlecon.putString("action", "skippage");
					bundlecon.putInt("intopage", 2);
					intentcon.putExtras(bundlecon);
					context.sendBroadcast(intentcon);			
				}
			}
					
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG, "MamsPageAdapter send detail boardcast  exception e");
		}
		Log.e("mams", "finaltype="+finaltype);
		Log.e("mams", con.toString());
		// Appended after the try block, so a path entry is added even when reading the node failed
		// partway, with empty fields for the missing parts.
		MamsMainPage.pathlist.add(new MamsPathContent(currentpath,pointtype,tabletype,finaltype,classid,appid));
		intent1.putExtras(bundle);
		context.sendBroadcast(intent1);
	} 
	/**
	 * Sends "regzip " followed by a JSON array of the URL-encoded request name, user id, security
	 * code and argument, then gunzips the reply. Returns null for an empty security code, no
	 * reply, a failed status check or any exception. A getapplist reply becomes "data" entries and
	 * refills tableshow; any other reply is sorted by DataDispose.jsonSortId.
	 */
	private List<MamsContent> getNetData(String action1,String action2,int pos){
		try {
			JSONArray jsonsynchronization = new JSONArray();
			jsonsynchronization.put(URLEncoder.encode(action1, "UTF-8"));
			jsonsynchronization.put(URLEncoder.encode(""+ApplicationApp.selfId, "UTF-8"));
			jsonsynchronization.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
			jsonsynchronization.put(URLEncoder.encode(action2, "UTF-8"));
			List<MamsContent> temp;
			byte[] resultbyte=null;
			if (ApplicationApp.securitycode.isEmpty()) {
				return null;
			} else {
				// Locking on the activity serialises socket use between the app list and tree
				// threads, and matches the locks taken around closeMamsSocket.
				synchronized (this) {
					// Reuses the socket for up to two minutes after the last success. With a
					// success at 0 s, a call at 90 s reuses it and a call at 130 s opens a new one
					// with a 30 s connect timeout.
					if (mamssocket==null||sockettime==0||Math.abs(System.currentTimeMillis()-sockettime)>2*60*1000||mamssocket.isClosed()) {
						mamssocket=new Socket();
						SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);  
						mamssocket.connect(isa, 30000);
					} else {
						
					}
					resultbyte = MamsSocket.GZIPReadLineSocket(context,mamssocket, "regzip " + jsonsynchronization.toString(), 30 * 1000);
				}
			}
			if (resultbyte==null) {
				return null;
			} else {
				
			}
			String result=DataDispose.decompressionByteToStringGZIP(resultbyte);
			int checktype=CheckDispose.CheckStrReturn(result);
			JSONObject jsonObject;
			if (checktype==0) {
				// Only a reply that passes the status check extends the reuse window.
				sockettime=System.currentTimeMillis();
			} else {
				CheckDispose.errorReturn(checktype, context);
				return null;
			}
			// Parses the reply after dropping its first character. A one-character reply leaves an
			// empty string, whose parse throws and yields null.
			jsonObject = new JSONObject(result.substring(1, result.length()));
			if (action1.equals("getapplist")) {
				if (jsonObject==null||!(jsonObject.length()>0)) {
					temp=new ArrayList<MamsContent>();
				} else {
					// Entries come in the JSONObject's key order, not sorted. An entry is added
					// before its tableshow mapping, so one missing name is still listed but not
					// mapped.
					Iterator<?> it = jsonObject.keys();
					temp = new ArrayList<MamsContent>();
					tableshow=new JSONObject();
					while (it.hasNext()) {
						String mainId = (String)it.next().toString();
						JSONObject tempObject;
						try {
							tempObject = jsonObject.getJSONObject(mainId);
							temp.add(new MamsContent(mainId, tempObject, "data"));
							tableshow.put(tempObject.getString("mams_action"), tempObject.getString("name"));	
						} catch (JSONException e) {
							
						}
					}
					Log.i("test", ""+temp);
				}				
			} else {
				temp=DataDispose.jsonSortId(jsonObject);
			}
			return temp;
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG, "MamsActivity1 Synchronization exception e");
			return null;
		}

	}
	/**
	 * Fetches the tree for the tapped grid entry on a worker thread. Because handler's queue is
	 * FIFO, the posted runnable pushes the level and sets boardCon before UPLOAD_DATA1_12
	 * broadcasts the path and UPLOAD_DATA1_8 shows the list.
	 */
	private void getmamsClassTree(final int position)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<MamsContent> temp;
				// handler was created with the activity, so it posts to the main thread whichever
				// thread calls it.
				Looper.prepare();
				if (!isconnect) {
					isconnect=true;
				} else {
					return;
				}
								
				try {
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1_7, 0);
					temp=getNetData("getmamsclasstree", action, 1);
					if (temp==null) {
						// Closing under the same lock as getNetData keeps this from interleaving
						// with a request running on the other thread.
						synchronized (MamsActivity1.this) {
							closeMamsSocket();
						}
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1_9, 0);
					} else {
						final List<MamsContent> result=temp;
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									totalData.add(result);
									boardCon=totalData.get(0).get(position).getDatacon();
								} catch (Exception e) {
									ApplicationApp.Loge(ApplicationApp.TAG, "MamsPageAdapter getmamsClassTree exception e");
								}
							}
						});
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1_12, 0);
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1_8, 0);						
					}
					
				} catch (Exception e) {
					ApplicationApp.Loge(ApplicationApp.TAG, "MamsPageAdapter getmamsClassTree exception e");
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1_9, 0);
				}
				// Cleared on both success and failure so the next tap can start a request.
				isconnect=false;
				Looper.myLooper().quit();
				Looper.loop();	
			}
		}).start();
	}
	/**
	 * Reloads the server entries on a worker thread. It is called from init, from a pull-down
	 * refresh and from the "appchange" broadcast. The finally block always queues UPLOAD_DATA1_4
	 * to end the refresh animation.
	 */
	public void  getAppList() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<MamsContent> temp;
				Looper.prepare();
				try {
					temp=getNetData("getapplist", "", 0);
					if (temp==null) {
						synchronized (MamsActivity1.this) {
							closeMamsSocket();
						}
					} else {
						final List<MamsContent> result=temp;
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Grid order is server entries, then installed tools, then the add
								// tile. Three server entries and two tools give six tiles, with
								// the add tile at index 5.
								result.addAll(appData);
								result.add(new MamsContent("", null, "addapp"));	
								// Refilled in place because gridadapter holds this exact list.
								totalData.get(0).clear();
								totalData.get(0).addAll(result);
								result.clear();
							}
						});
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1_6, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1_4, 0);
				}				
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();

	}
	/**
	 * Closes the input stream, the output stream and the socket, each in its own try so one
	 * failure does not stop the rest. The field ends up null in every path, so getNetData opens a
	 * new socket next time.
	 */
	private void closeMamsSocket() {
		if (mamssocket!=null) {
			try {
				mamssocket.getInputStream().close();
			} catch (Exception e) {
					
			}
			try {
				mamssocket.getOutputStream().close();
			} catch (Exception e) {
					
			}
			try {
				mamssocket.close();
				mamssocket=null;
			} catch (Exception e) {
				mamssocket=null;
			} 
		} else {
			 
		}
	}
	/**
	 * Runs on the main thread. Every view change started by the worker threads passes through
	 * these cases.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message  msg){
			switch (msg.what) {
			case UPLOAD_DATA1_1:
				mamsgotonextbtn.setVisibility(View.VISIBLE);
				break;
			case UPLOAD_DATA1_2:
				mamsgotonextbtn.setVisibility(View.GONE);
				break;
			case UPLOAD_DATA1_3:
				if (gridadapter!=null) {
					gridadapter.notifyDataSetChanged();
				} else {
					
				}
				break;
			case UPLOAD_DATA1_4:
				uprefresh.onHeaderRefreshComplete();
				break;
			case UPLOAD_DATA1_5:
				break;
			case UPLOAD_DATA1_6:
				//receive gridbox content
				if (uprefresh!=null) {
					uprefresh.setVisibility(View.VISIBLE);
				} else {
					
				}
				if (gridadapter!=null) {
					gridadapter.notifyDataSetChanged();
				} else {
					
				}
				break;
				
			case UPLOAD_DATA1_7:
				// Builds the loading dialog with the main page's context and the screen width, and
				// keeps it so UPLOAD_DATA1_8 and UPLOAD_DATA1_9 can dismiss it.
				try {
					WindowManager windowManager = getWindowManager();  
					Display display = windowManager.getDefaultDisplay();
					int screenWidth = display.getWidth(); 
					LoadingDialog ld = new LoadingDialog(MamsMainPage.context,screenWidth,"\u6B63\u5728\u83B7\u53D6\u6570\u636E\u4E2D...\u8BF7\u7A0D\u540E...");
					loadingDialog = ld.getLoadingDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA1_8:

				try {
					if (loadingDialog!=null) {
						loadingDialog.dismiss();
					} else {
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (uprefresh!=null) {
						uprefresh.setVisibility(View.GONE);
					} else {
						
					}
					if (listadapter!=null) {
							// Shows the newest level, which the earlier posted runnable has just
							// pushed.
							listadapter.setMamslistData(totalData.get(totalData.size()-1));
							listadapter.notifyDataSetChanged();
							if (listadapter.getListData().size()!=0) {
								mlistView.setSelection(0);
							} else {
								
							}
					} else {
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA1_9:
				try {
					if (loadingDialog!=null) {
							loadingDialog.dismiss();
					} else {
				
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Failure path: dismisses the dialog and shows a toast; totalData is left
				// unchanged.
				ApplicationApp.toastShow("\u83B7\u53D6\u6570\u636E\u5931\u8D25");
				break;
			// Pops one tree level to match mamsUp. With [grid, L1, L2], the list shows L1 and L2
			// is removed. With [grid, L1], L1 is removed and the refresh view reappears. With only
			// the grid, it just shows the refresh view.
			case UPLOAD_DATA1_10:
				if (totalData.size()>2) {
					listadapter.setMamslistData(totalData.get(totalData.size()-2));
					listadapter.notifyDataSetChanged();
					totalData.remove(totalData.size()-1);
					if (listadapter.getListData().size()!=0) {
						mlistView.setSelection(0);
					} else {
						
					}	
				} else if (totalData.size()>1) {
					if (uprefresh!=null) {
						uprefresh.setVisibility(View.VISIBLE);
					} else {
						
					}
					totalData.remove(totalData.size()-1);
				} else if (totalData.size()==1) {
					uprefresh.setVisibility(View.VISIBLE);
				} else {
					
				}
				break;
			// Keeps only element 0, the grid list, so the grid adapter's list object survives.
			case UPLOAD_DATA1_11:
				listadapter.setMamslistData(new ArrayList<MamsContent>());
				listadapter.notifyDataSetChanged();
				List<MamsContent> temp=totalData.get(0);
				totalData.clear();
				totalData.add(temp);
				if (uprefresh!=null) {
					uprefresh.setVisibility(View.VISIBLE);
				} else {
					
				}
				break;
			// Reads boardCon when the message is handled, not when it was queued.
			case UPLOAD_DATA1_12:
				sendChangeBoardCast(boardCon);			
				break;
			case UPLOAD_DATA1_13:
				listadapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Unregisters the receiver registered in init and closes the shared socket.
	 */
	@Override
	protected void onDestroy() {
		MamsActivity1.this.unregisterReceiver(receiver);
		closeMamsSocket();
		super.onDestroy();
	}
	/**
	 * Returns false without calling the superclass, so default key handling, including finishing
	 * on back, does not run here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Pull-down reloads the grid; getAppList always ends the refresh through UPLOAD_DATA1_4.
	 */
	@Override
	public void onHeaderRefresh(UpPullToRefreshView view) {
		getAppList();
	}
	/**
	 * Handles "mamsup" by going up one level, and "appchange" by re-reading the tools and
	 * reloading the grid. Missing extras throw and are logged by the catch.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("android.intent.action.mamsfirst")) {
					Bundle bundle=intent.getExtras(); 
					if (bundle.getString("action").equals("mamsup")) {
						mamsUp();
					} else if(bundle.getString("action").equals("appchange")){
						// Re-read first, so appData is current before getAppList's posted runnable
						// appends it.
						readToolList();
						getAppList();
					}
				} else {
					
				}
			} catch (Exception e) {
				ApplicationApp.Loge(ApplicationApp.TAG, "MamsMainPage Mreceiver exception e");
			}
		
		}
		
	}
}
