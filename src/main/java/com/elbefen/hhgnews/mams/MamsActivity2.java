/*
 * Shows the data of the node held in the static classId and acts on broadcasts whose action extra
 * asks it to reload the list, show or hide a map, or show or hide a statistics web page. Data is
 * fetched on a background thread through MamsSocket as a gzip reply and parsed into MamsContent
 * items. The items then go to the main thread through handler, which installs a new adapter with
 * the check and handle permissions. classId is static, so it is set elsewhere before the broadcast
 * arrives and is read here by loadData and showWeb.
 */
package com.elbefen.hhgnews.mams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.MamsSocket;

/**
 * 工作台翻页容器的第三页：按 classId 这个节点的类型显示它的 ListView、MapView 或 WebView。
 * 工作台用广播 sourseManagerPageChange 通知它。
 */
public class MamsActivity2 extends Activity {

	/** 当前节点号，为空时没有可显示的集合 */
	public static String classId = "";
	/** 当前集合的类型：view 只可查看，work_flow 可处理 */
	public static String conditionClassType = "";
	/** 地图，第一次打开地图节点时创建 */
	public static MapView mMapView = null;

	private Context context;
	private FrameLayout root;
	private ListView listView;
	private WebView webView = null;
	private MamsConAdapter adapter;
	private List<MamsContent> listData = new ArrayList<MamsContent>();
	private boolean checkPermission = false;
	private boolean handlePermission = false;
	private MyReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		root = new FrameLayout(this);
		listView = new ListView(this);
		root.addView(listView);
		setContentView(root);
		adapter = new MamsConAdapter(this, listData, listView);
		listView.setAdapter(adapter);
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.sourseManagerPageChange");
		// Registered for the whole life of the activity and removed in onDestroy.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		try {
			// A failed unregister is ignored so the map is still torn down.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		if (mMapView != null) {
			mMapView.destroy();
		}
		// mMapView is static, so it is cleared here; otherwise a later showMap would reuse the
		// destroyed view instead of creating one.
		mMapView = null;
		super.onDestroy();
	}

	/** 向服务端要 classId 节点的数据，在后台线程里 */
	private void loadData() {
		// classId is copied before the thread starts, so a change that arrives mid-request does
		// not alter the node of this request.
		final String cid = classId;
		if (cid == null || cid.isEmpty()) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					JSONArray param = new JSONArray();
					param.put("getmamsdata");
					// The request is the JSON array ["getmamsdata", user id, security code, node
					// id], each value URL-encoded, sent as one line prefixed with "regzip " and a
					// timeout of 40000.
					param.put(URLEncoder.encode("" + ApplicationApp.selfId, "UTF-8"));
					param.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
					param.put(URLEncoder.encode(cid, "UTF-8"));
					byte[] reply = MamsSocket.GZIPReadLineSocket(context, null, "regzip " + param.toString(), 40000);
					String feedback = DataDispose.decompressionByteToStringGZIP(reply);
					// A good reply is "+" followed by a JSON object; a null or other reply only
					// shows a toast and leaves the list unchanged.
					if (feedback == null || !feedback.startsWith("+")) {
						ApplicationApp.toastShow("数据获取失败，请重试!");
						return;
					}
					JSONObject result = new JSONObject(feedback.substring(1));
					List<MamsContent> items = new ArrayList<MamsContent>();
					JSONArray list = result.optJSONArray("list");
					// If "list" is missing, the item list is empty, and it still replaces what is
					// shown.
					for (int i = 0; list != null && i < list.length(); i++) {
						JSONObject o = list.getJSONObject(i);
						items.add(new MamsContent(o.optLong("id"), o.optString("classid", cid),
								o.optString("title", ""), o.optString("contents", ""), o.optString("label", ""),
								o.optString("icon", ""), o.optString("color", ""), o.optString("backcolor", ""),
								o.optString("url", ""), o.optString("link_name", ""), o.optJSONObject("copy")));
					}
					Message msg = handler.obtainMessage(1, items);
					// The flags travel in arg1 and arg2; handleMessage grants a permission only
					// when its value is 1.
					msg.arg1 = result.optInt("check", 0);
					msg.arg2 = result.optInt("handle", 0);
					conditionClassType = result.optString("type", "");
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					ApplicationApp.toastShow("数据获取失败，请重试!");
				}
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				listData = (List<MamsContent>) msg.obj;
				checkPermission = msg.arg1 == 1;
				handlePermission = msg.arg2 == 1;
				// A fresh adapter is built because listData now points to the list taken from the
				// message.
				adapter = new MamsConAdapter(context, listData, listView);
				adapter.checkPermission = checkPermission;
				adapter.handlePermission = handlePermission;
				listView.setAdapter(adapter);
			}
		}
	};

	private void showMap() {
		// The map is created once and laid over the list in the root FrameLayout; later calls only
		// show it again.
		if (mMapView == null) {
			mMapView = new MapView(this);
			root.addView(mMapView);
		}
		mMapView.setVisibility(View.VISIBLE);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.mamsmainboard");
		intent.putExtra("action", "mapLoadOver");
		// Reports mapLoadOver on the main-board broadcast action once the map is visible.
		sendBroadcast(intent);
	}

	private void showWeb() {
		if (webView == null) {
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			root.addView(webView);
		}
		webView.setVisibility(View.VISIBLE);
		try {
			// The whole target URL, carrying the classid, is URL-encoded and passed as the url
			// parameter of proxy.php together with the user id and security code.
			String tail = URLEncoder.encode("http://" + ApplicationApp.ipAdd + ApplicationApp.httpport
					+ "/web/mams_manager.php?step=statistics&classid=" + classId, "UTF-8");
			webView.loadUrl("http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + "/web/proxy.php?uid="
					+ ApplicationApp.selfId + "&scode=" + ApplicationApp.securitycode + "&clienttype=1&url=" + tail);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			if (action == null) {
				return;
			}
			if (action.equals("changeClassId")) {
				loadData();
			} else if (action.equals("loadmap")) {
				showMap();
				// Opening the map also reloads the list, while loadweb only shows the page.
				loadData();
			} else if (action.equals("loadweb")) {
				showWeb();
			} else if (action.equals("closeMap")) {
				if (mMapView != null) {
					mMapView.setVisibility(View.GONE);
				}
			} else if (action.equals("closeWeb")) {
				if (webView != null) {
					webView.setVisibility(View.GONE);
				}
			}
		}
	}
}
