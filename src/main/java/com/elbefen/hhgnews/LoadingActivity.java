/*
 * Shows a splash image for about three seconds, then opens Activity_Main and closes itself. The
 * image comes from a cached file under savePath, or from a bundled drawable when no file exists. A
 * cached file that fails to decode is deleted and its stored URL is cleared. Meanwhile a worker
 * thread asks a socket server for an image path and, when the resulting URL differs from the
 * stored one, downloads it over the cached file, so a new image shows on the next launch. The
 * handler holds the pending startAct, which onStop and onDestroy can cancel.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elbefen.hhgnews.activity.Activity_Main;
import com.elbefen.hhgnews.helper.BitmapDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.io.File;

import org.json.JSONArray;

public class LoadingActivity extends Activity {
	
	private ImageView			loadingimg				= null;			//加载页显示图标
	private Context 			context 				= null;			//上下文
	private String				loadimgpath				="";			//加载图文件
	private String				loadimgurl				="";			//加载图地址
	private Bitmap				bm						= null;			//加载图位图对象

	private Handler 			handler 				= null;
	private long				starttime				= 0;			//加载时间 
	/**
	 * Finishes the splash after starting the main screen, so Back does not return to it;
	 * exceptions are only printed.
	 */
	Runnable startAct = new Runnable() {
		public void run() {
			try {
				Intent intent = new Intent();
				intent.setClass(LoadingActivity.this, Activity_Main.class);
				startActivity(intent);
				LoadingActivity.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs on the thread started at the end of onCreate. The request is a JSON array holding
	 * "indexlogo", sent with a 30000 ms timeout, and the reply is a path appended straight after
	 * ipAdd and httpport.
	 */
	Runnable getimgRunnable = new Runnable() {
		public void run() {
			try {
				JSONArray send = new JSONArray();
				send.put("indexlogo");	//图片数据
				String getUrl = ElbefenSocket.singleSocketGetData(ApplicationApp.ipAdd, ApplicationApp.port,
						send.toString(), 30000);
				
				if (getUrl.length() > 0) {
					String gUrl = "http://" + ApplicationApp.ipAdd + ApplicationApp.httpport
							+ getUrl;
					// An unchanged URL skips the download. The URL is saved only after
					// savetHttpFile reports success, so a failed download is tried again on the
					// next launch.
					if (getUrl != null && getUrl != "" && !loadimgurl.equals(gUrl)) {
						if (DataDispose.savetHttpFile(gUrl, loadimgpath)) {
							SharedPreferences.Editor edit = ApplicationApp.preferences.edit();
							edit.putString("loadimgurl", gUrl);
							edit.commit();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		context = LoadingActivity.this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loadingpage);
		ApplicationApp.lastpage = "LoadingActivity";
		starttime = System.currentTimeMillis();
		handler 		= new Handler();
		
		// The screen width is measured once and kept in preferences; 0 means it has not been
		// stored yet.
		int dialogWidth = ApplicationApp.preferences.getInt("dialogWidth", 0);
		if (dialogWidth == 0) {
			WindowManager wm = this.getWindowManager();
			Display disp = wm.getDefaultDisplay();
			SharedPreferences.Editor edit = ApplicationApp.preferences.edit();
			dialogWidth = disp.getWidth(); // 屏幕宽度
			edit.putInt("dialogWidth", dialogWidth);
			edit.commit();
		}
		// The URL is read before the cache check so that a failed decode below can clear it, which
		// makes getimgRunnable see a new URL and download again.
		loadimgurl 		= ApplicationApp.preferences.getString("loadimgurl", "");
		loadingimg 		= (ImageView) this.findViewById(R.id.loadingimg1234);
		try {
			try {
				loadimgpath		= ApplicationApp.savePath + "/img/imgcache/loading.jpg";
				File imgfile	=  new File(loadimgpath);
				if (imgfile.exists()) {
					bm = BitmapDispose.getBitmapfrom_File(imgfile);
					if (bm == null) {
						imgfile.delete();
						loadimgurl = "";
						ApplicationApp.preferences.edit().remove("loadimgurl").commit();
					}
				} else {
					bm = BitmapDispose.getBitmap_from_Resouce(R.drawable.loadingimg,context);
				}
			} catch (Exception e1) {
				// If reading the image throws, the main screen is posted with no delay and this
				// activity ends at once.
				handler.postDelayed(startAct, 0);
				finish();
				return;
			}
			
			if (bm != null) {
				// The view background takes the image's top-left pixel, so the area around the
				// image matches its edge colour.
				loadingimg.setBackgroundColor(bm.getPixel(0, 0));
				loadingimg.setImageBitmap(bm);
			}
			else {
				// With no bitmap the main screen opens at once, and the return skips the 3-second
				// wait and the image download.
				handler.postDelayed(startAct, 0);
				return;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The splash stays 3000 ms, while the download runs alongside; its result is only used on
		// a later launch.
		handler.postDelayed(startAct, 3000);
		new Thread(getimgRunnable).start();
	}

	protected void onStop() {
		// Leaving within 1000 ms of onCreate cancels the launch and closes the splash; after that
		// the posted startAct still runs.
		if (System.currentTimeMillis() - starttime < 1000) {
			handler.removeCallbacks(startAct);
			finish();
		}
		super.onStop();
	}

	protected void onDestroy() {
		// Dropping the pending callback keeps startAct from starting the main screen after this
		// activity is gone.
		handler.removeCallbacks(startAct);
		super.onDestroy();
	}
	
}
