/*
 * Shows a pull-to-refresh list of applications fetched from a server, with up to three entries per
 * row. onCreate builds the base title bar, inflates this screen's layout into it, wires the views
 * and starts a load, and pulling the list starts another. Each load runs getNetData on a new
 * thread. getNetData sends a four-field JSON request over the app socket, turns the reply into
 * MamsContent items via disposeContent and packs them in threes. Results and spinner changes
 * return to the UI thread through handler message codes, and mainListData is the list the adapter
 * displays.
 */
package com.elbefen.hhgnews.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ListView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.adapter.AppListViewAdapter;
import com.elbefen.hhgnews.adapter.MamsContent;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.ThreeMamsContent;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Application extends Activity_Base{
	/**
	 * Message codes dispatched by handler; getAppList in this class sends 14 and 16.
	 */
	private final int UPLOAD_DATA1_1=11;
	private final int UPLOAD_DATA1_2=12;
	private final int UPLOAD_DATA1_3=13;
	private final int UPLOAD_DATA1_4=14;
	private final int UPLOAD_DATA1_5=15;
	private final int UPLOAD_DATA1_6=16;
	private final int UPLOAD_DATA1_7=17;
	private final int UPLOAD_DATA1_8=18;
	private final int UPLOAD_DATA1_9=19;
	
	/**
	 * Backing list for the adapter, holding one entry per row of up to three items; in this class
	 * only the UPLOAD_DATA1_6 case changes it, on the UI thread.
	 */
	public List<ThreeMamsContent> mainListData = new ArrayList<ThreeMamsContent>();
	
	private BaseDialog loadingDialog;
	
	private Context context = null;
	
	private ListView mainListView = null;
	
	private AppListViewAdapter gridadapter = null;
	
	private SwipeRefreshLayout mSwipeRefresh = null;
	
	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler
	 * binds to that thread's looper and handleMessage runs there; the worker thread posts here
	 * instead of touching views itself.
	 */
	public Handler handler = new Handler(){
		/**
		 * 当有消息发送出来的时候就执行Handler的这个方法
		 */
		@Override
		public void handleMessage(Message msg) {
			// 处理UI
			switch (msg.what) {
			case UPLOAD_DATA1_1:
				
				break;
			case UPLOAD_DATA1_2:
				
				break;
			case UPLOAD_DATA1_3:
				if(gridadapter!=null){
					gridadapter.notifyDataSetChanged();
				}
				break;
			case UPLOAD_DATA1_4:
				// getAppList sends this from its finally block with no delay, so the spinner stops
				// whether the load worked or not, about 500 ms before any new rows arrive.
				mSwipeRefresh.setRefreshing(false);
				break;
			case UPLOAD_DATA1_5:
				break;
			case UPLOAD_DATA1_6:
				// The list arrives in msg.obj from the worker thread: its contents replace the
				// displayed rows.
				try {
					if(mSwipeRefresh!=null){
						mSwipeRefresh.setRefreshing(false);
					}
					if(gridadapter!=null){
						@SuppressWarnings("unchecked")
						List<ThreeMamsContent> loaded = (List<ThreeMamsContent>) msg.obj;
						// The list is cleared and refilled in place so the field keeps the same
						// list object that init handed to the adapter.
						mainListData.clear();
						mainListData.addAll(loaded);
					}
				}catch (Exception e) {
					
				}
				
				gridadapter.notifyDataSetChanged();
				break;
			case UPLOAD_DATA1_7:
				try{
					// A new cancelable progress dialog is built on each message; context must
					// already have been set in onCreate.
					loadingDialog = new BaseDialog(context, "progress", null);
					loadingDialog.setProgressText("正在获取数据中...请稍后...");
					loadingDialog.setCancelable(true);
					loadingDialog.show();
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA1_8:
				try {
					// The dialog may never have been created, hence the null check.
					if(loadingDialog!=null){
						loadingDialog.dismiss();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				try{
					if(mSwipeRefresh!=null){
						mSwipeRefresh.setRefreshing(false);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA1_9:
				try {
					if(loadingDialog!=null){
						loadingDialog.dismiss();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				ApplicationApp.toastShow("获取数据失败");
				break;
			}
		}

	};
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, because that call sets the base layout and window
		// features cannot be requested once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Goes to Activity_Base.setContentView(int), which inflates this layout into the base
		// mainlayout, so it has to follow super.onCreate.
		setContentView(R.layout.activity_application);
		//沉浸式状态栏
		SystemBarTintManager.setSystemTitleColorResource(this, R.color.text_hint_color, true);
		
		// Set before getViewId, which needs context for the dip-to-pixel conversion.
		context = this;
		
		ApplicationApp.lastpage = "Application_Activity";
		
		getViewId();
		
		// init needs the views found by getViewId, and it starts the first load.
		init();
		
		addListener();
	}
	
	 
	@SuppressLint("ResourceAsColor")
	private void getViewId(){
		mSwipeRefresh= (SwipeRefreshLayout) findViewById(R.id.uprefresh);
		mainListView = (ListView)findViewById(R.id.mainListView);
		
		
		mSwipeRefresh.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
		mSwipeRefresh.setProgressBackgroundColor(R.color.swipe_background_color);
		// 设置下拉刷新进度圈的位置偏移
		mSwipeRefresh.setProgressViewOffset(false, 0, DataDispose.dip2px(context, 24));
	}
	
	private void init(){
		gridadapter = new AppListViewAdapter(this,mainListData);
		mainListView.setAdapter(gridadapter);
		
		gridadapter.notifyDataSetChanged();
		
		titletext.setText("应用中心");
		
		getAppList();
	}
	
	private void addListener(){
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Each pull starts its own worker thread, so overlapping pulls each replace the
				// list when their result arrives.
				getAppList();
			}
		});
	}
	
	
	/**
	 * Description:获取内容数据,按每三个一组返回
	 * @param action1 操作类型
	 * @param action2 传入的数据
	 * @param pos
	 */
	private List<ThreeMamsContent> getNetData(String action1,String action2,int pos){
		try {
			JSONArray jsonsynchronization = new JSONArray();
			// The request is a JSON array of four URL-encoded strings in this order: operation,
			// user id, security code, payload.
			jsonsynchronization.put(URLEncoder.encode(action1, "UTF-8"));// 操作类型
			jsonsynchronization.put(URLEncoder.encode(ApplicationApp.selfId+"", "UTF-8"));// ONLY标识
			jsonsynchronization.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));// 验证码
			jsonsynchronization.put(URLEncoder.encode(action2, "UTF-8"));// 传入的数据
			
			String result = ApplicationApp.elbefenSocket.socketGetData(jsonsynchronization.toString(),30000);//连接服务器
			
			// A check value of 0 means the reply is usable; any other value falls through to
			// return null, as does any exception.
			int check = CheckDispose.checkReturn(result,context);//检测服务器返回值
			if(check == 0){//表示当前数据连接正常
				// The first character of the reply is dropped before the rest is parsed as a JSON
				// object.
				JSONObject jo = new JSONObject(result.substring(1, result.length()));
				List<MamsContent> datalist = Activity_Application.disposeContent(jo);
				List<ThreeMamsContent> list = new ArrayList<ThreeMamsContent>();
				// Items are grouped in threes and the last row is padded with null: 7 items give
				// rows (0,1,2), (3,4,5), (6,null,null), and 0 items give an empty list.
				for(int i=0;i<datalist.size();i+=3){
					MamsContent con1 = datalist.get(i);
					MamsContent con2 = null;
					MamsContent con3 = null;
					if(i+1<datalist.size()){
						con2 = datalist.get(i+1);
					}
					if(i+2<datalist.size()){
						con3 = datalist.get(i+2);
					}
					ThreeMamsContent con = new ThreeMamsContent(con1, con2, con3);
					list.add(con);
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public void getAppList(){
		new Thread(new Runnable() {
			public void run() {
				try {
					List<ThreeMamsContent> loaded = getNetData("getapplist","",0);
					if(loaded!=null){
						// Posted after 500 ms. A null result sends nothing, so the rows on screen
						// stay as they were.
						handler.sendMessageDelayed(handler.obtainMessage(UPLOAD_DATA1_6, loaded),500);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1_4,0);
				}
			}
		}).start(); 
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 4 is KeyEvent.KEYCODE_BACK. Returning false for every key leaves the event unconsumed.
		if(keyCode==4){
			finish();
		}
		return false;
	}
	
	/**
	 * 处理从服务器获取下来的数据
	 * @param con
	 */
	public static List<MamsContent> disposeContent(JSONObject con) {
		List<MamsContent> content = new ArrayList<MamsContent>();
		// Each top-level key becomes one MamsContent built from the key and its object value; keys
		// whose value is not a JSON object throw JSONException and are skipped without notice.
		Iterator<?> it = con.keys();
		while (it.hasNext()) {
			String tempss = it.next().toString();
			try {
				JSONObject tempObject = con.getJSONObject(tempss);

				MamsContent tempSort = new MamsContent(tempss, tempObject,"data");
				
				content.add(tempSort);
			} catch (JSONException e) {

			}
		}
		return content;
	}
	
	/**
	 * 设置字体资源不受手机设置大小影响的方法
	 */
	@Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Runs on every getResources call: a default Configuration, with font scale 1.0, is
        // applied before returning, so text sizes ignore the system font-size setting.
        Configuration config=new Configuration();
        config.setToDefaults();//设置默认为100%
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }
}
