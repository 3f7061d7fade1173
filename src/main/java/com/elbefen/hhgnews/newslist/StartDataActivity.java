/*
 * Startup screen that makes sure the news category list is available before opening Activity_Main.
 * When the stored category file already holds a non-empty JSON array it moves on at once;
 * otherwise it starts a MyWebDataTask for typename.php and waits for a downloaddata broadcast
 * whose action extra is loadtrue or loadfalse. A delayed handler message 1 acts as a 15-second
 * timeout. Success cancels it and moves on, while failure or timeout shows a retry dialog that
 * re-checks the file, restarts the request with a fresh timeout, or closes the screen.
 */
package com.elbefen.hhgnews.newslist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.activity.Activity_Main;
import com.elbefen.hhgnews.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.io.FileInputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;

public class StartDataActivity extends Activity {
	/**
	 * Set when the timeout fires, so a loadfalse arriving afterwards does not open a second retry
	 * dialog; cleared on retry.
	 */
	private boolean istimeout = false;
	private MyReceiver receiver;
	BaseDialog dialog;
	String titleurl = "http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + "/cms/m/typename.php";
	MyWebDataTask getcontent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Even on the cached path the receiver and timeout are still set up below; onDestroy
		// removes them once finish takes effect.
		if(judgejson()){
			finishload();
		}else{
			getwebcontent(titleurl, 1, 999);
		}
		setContentView(R.layout.activity_loaddata);
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		// 指定BroadcastReceiver监听的Action     
		filter.addAction("android.intent.action.downloaddata");
		// 注册BroadcastReceiver   
		registerReceiver(receiver,filter);
		// Message 1 is the timeout; each path that stops waiting removes it first.
		handler.sendEmptyMessageDelayed(1, 15000);  //15000毫秒后视为超时
	}

	
	/**  
     * 接受系统广播  
     * 用于接受数据的标示
     */  
	private class MyReceiver extends BroadcastReceiver  
    {  
        @Override  
        public void onReceive(Context aContext, Intent aIntent)  
        {  
            // 判断该广播是否是我们要接收的广播     
            if (aIntent.getAction().equals("android.intent.action.downloaddata"))  
            {  
                // A downloaddata broadcast without extras or an action extra throws here.
                if (aIntent.getExtras().getString("action").equals("loadtrue")){  
                      handler.removeMessages(1);
                      finishload();
                }  
               else if(aIntent.getExtras().getString("action").equals("loadfalse")&&!istimeout){
                      handler.removeMessages(1);
                      reloadDialog();
               }
            } 
        }  
    } 
	
	//请求新闻类别json
	private void getwebcontent(String url, int type, int count) {
		// getcontent always holds the latest task, so the timeout and retry can cancel it.
		getcontent = new MyWebDataTask(this, url, false, type,"" + count);
		getcontent.execute();
	}
	
	//跳转到首页
	private void finishload(){
		try {
			Intent intent = new Intent();
			intent.setClass(StartDataActivity.this, Activity_Main.class);
			this.startActivity(intent);
			// finish() drops this screen, so Back from the main screen does not return here.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onDestroy() {
		// Removing message 1 keeps the timeout from opening a dialog on a destroyed activity.
		handler.removeMessages(1);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	//判断是否有数据
	private boolean judgejson() {
		boolean boo = false;
		FileInputStream fin = null;
		try {
			fin = openFileInput("arraydata.obj");
			// A missing file or unreadable JSON lands in the empty catch and yields false; the
			// bytes are read as GB2312 text.
			int lenght = fin.available();
			byte[] buffer = new byte[lenght];
			fin.read(buffer);
			String result = EncodingUtils.getString(buffer, "GB2312");
			JSONArray array = new JSONArray(result);
			if (array!=null&&array.length()!=0) {
				boo = true;
			}
		} catch (Exception e) {
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {}
			}
		}
		return boo;
	}
	 //加载失败dialog
	private void reloadDialog() {
		dialog = new BaseDialog(StartDataActivity.this,
				0, 1,new BaseDialogListener() {

					@Override
					public void OnClick(View Clickview, String getvalue) {
						dialog.cancel();
						if (Clickview.getId() == R.id.dialogsure) {
							try {
								// Retry first re-checks the file, since a download may have saved
								// it meanwhile.
								if(judgejson()){
									getcontent.cancel(true);
									finishload();
								}
								else{
									// Restart: cancel the old task, drop any pending timeout,
									// start a new request with a new 15-second timer, and allow
									// loadfalse to show the dialog again.
									getcontent.cancel(true);
									handler.removeMessages(1);
									getwebcontent(titleurl, 1, 999);
									handler.sendEmptyMessageDelayed(1, 15000);  //15000毫秒后视为超时
									istimeout = false;
								};
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (Clickview.getId() == R.id.dialogcancel) {
							StartDataActivity.this.finish();
						}
					}
				});
		dialog.setTitleText("提示");
		dialog.setContentText("数据加载失败，是否重试！");
		dialog.setButtonText("确定", "取消");
		dialog.setCancelable(false);
		dialog.show();
	}
	
	//利用Handler解决数据超时请求的问题
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// Clearing any queued timeout before cancelling the task avoids a second
					// dialog.
					handler.removeMessages(1);       //删除消息队列
					istimeout = true;
					getcontent.cancel(true);         //取消线程请求
					reloadDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
