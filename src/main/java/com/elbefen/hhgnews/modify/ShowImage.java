/*
 * Shows one image full screen with zoom buttons and multi-touch, preferring a cached copy in the
 * app's imgcache directory named by the MD5 of the image URL. init uses the cached file only if
 * its file checksum equals the expected imagemd5; otherwise it shows the local preview at
 * imagepath and downloads on a worker thread. When no usable URL was passed, that thread first
 * asks the server for the URL and checksum. The worker and the UI thread share facebitmap,
 * loadsize and the URL fields, and results reach the UI only as handler messages.
 */
package com.elbefen.hhgnews.modify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.BitmapDispose;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.FileDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.lib.MulitPointTouchListener;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowImage extends Activity {
	/**
	 * Handler message codes: 1 refreshes the percent text, 2 shows facebitmap and enables touch, 3
	 * hides the progress overlay.
	 */
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	/**
	 * Written on the worker thread before UPLOAD_DATA2 is sent, then read by the handler on the UI
	 * thread.
	 */
	private Bitmap facebitmap = null;
	private ImageView dView = null;

	private RelativeLayout showprogress = null;
	private TextView progresscount = null;
	/**
	 * Download percent from 0 to 100, set in loadImage only when the content length is known.
	 */
	private int loadsize = 0;
	private String imagepath = "";
	private String imageurl = "";
	private String imagemd5 = "";
	private String id = "";
	private Context context;

	private Button smallImageBtn = null;
	private Button bigImageBtn = null;

	private View headLeft;
	private TextView titletext = null;
	private Button headRight = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showimage);

		// getViewId must run first, since init writes titletext and can show a preview in dView at
		// once.
		getViewId();
		init();
		addListener();
	}

	private void init() {
		try {
			context = this;
			Intent intent = this.getIntent();
			Bundle bunde = intent.getExtras();
			imagepath = bunde.getString("imagepath");
			imageurl = bunde.getString("imageurl");
			imagemd5 = bunde.getString("imagemd5");
			id = bunde.getString("id");
			titletext.setText(bunde.getString("name"));

			final String savepath = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getMD5(imageurl);
			
			File file = new File(savepath);
			// A missing file or a checksum mismatch both count as a cache miss and lead to a new
			// download.
			if (!file.exists()||!imagemd5.equals(DataDispose.FileMD5(savepath))) {    
				File file1 = new File(imagepath);
				if (file1.exists()) {
					// The preview bitmap stays visible while the full image downloads, and also if
					// the download fails.
					dView.setImageBitmap(BitmapDispose.getBitmapfrom_File(file1));
				}
				
				if(MamsServer.netUsable){
				new Thread(new Runnable() {
					public void run() {
						try {
							// The strings "false" and "null" count as no URL, so the URL and
							// checksum are first fetched by loadData.
							if (imageurl == null || imageurl.isEmpty()||imageurl.equals("false")||imageurl.equals("null")) {
								if (loadData()) {
									// loadData() 更新了 imageurl，重新计算缓存路径
									String savepath = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getMD5(imageurl);
									File file1 = new File(savepath);
									if (file1.exists()&&imagemd5.equals(DataDispose.FileMD5(savepath))) {
										facebitmap = BitmapDispose.getBitmapfrom_File(file1);
										handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
									} else {
										loadImage(imageurl);
									}
								}
							} else {
								loadImage(imageurl);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent whatever the outcome, so the overlay hides even after an error; on
						// success it is queued behind UPLOAD_DATA2.
						handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
					}
				}).start();
				}else{
					ApplicationApp.toastShow("网络未连接");
					handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
				}
			} else {
				// Cache hit: the bitmap is decoded here, and the view update goes through the
				// handler like the download path.
				facebitmap = BitmapDispose.getBitmapfrom_File(file);
				handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
			}
		} catch (Exception e) {
			// Any setup error, for example an intent without extras, ends here with the progress
			// overlay still shown.
			ApplicationApp.toastShow("数据错误");
		}
	}

	private void getViewId() {
		showprogress = (RelativeLayout) findViewById(R.id.showprogress);
		progresscount = (TextView) findViewById(R.id.progresscount);

		dView = (ImageView) findViewById(R.id.myImage);

		smallImageBtn = (Button) findViewById(R.id.smallImageBtn);
		bigImageBtn = (Button) findViewById(R.id.bigImageBtn);

		headLeft = (View) findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);

		headRight.setVisibility(View.GONE);
	}

	private void addListener() {
		smallImageBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float[] p = new float[9];
				Matrix matrix = dView.getImageMatrix();
				matrix.getValues(p);
				// 缩放比率判断，避免缩放次数过多，变成一个点，看不见了
				if (!(p[0] < 0.5)) {
					dView.setScaleType(ImageView.ScaleType.MATRIX);
					// Scales around the fixed view point (200, 200), not the image centre.
					matrix.postScale((float) 0.8, (float) 0.8, 200, 200);
					dView.setImageMatrix(matrix);
					dView.invalidate();
				}
			}
		});

		bigImageBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float[] p = new float[9];

				Matrix matrix = dView.getImageMatrix();
				matrix.getValues(p);
				// 缩放比率判断，避免放大倍数过大
				if (!(p[0] > 4)) {
					dView.setScaleType(ImageView.ScaleType.MATRIX);
					matrix.postScale((float) 1.2, (float) 1.2, 200, 200);
					dView.setImageMatrix(matrix);
					dView.invalidate();
				}
			}
		});

		headLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// clickTime is shared app-wide, so taps within 1000 of the last recorded click
				// anywhere are ignored; Math.abs also accepts a clock that moved backwards.
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			finish();
			break;
		}
		// Returns false for every key, so no key is reported as handled.
		return false;
	}

	/**
	 * Created on the main thread as a field, so handleMessage and posted runnables run on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				progresscount.setText(loadsize + "%");
				break;
			case UPLOAD_DATA2:

				showprogress.setVisibility(View.GONE);
				dView.setImageBitmap(facebitmap);
				// Touch zoom is attached only once the full bitmap is shown, not for the preview.
				dView.setOnTouchListener(new MulitPointTouchListener(dView));

				break;
			case UPLOAD_DATA3:
				showprogress.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Sends the URL-encoded array [get_user_info, selfId, securitycode, id] over the socket and,
	 * on check code 0, sets imageurl and imagemd5. Returns true only if both fields were read.
	 */
	private boolean loadData() {
		boolean urlstatus = false;
		try {
			JSONArray jsonget_user = new JSONArray();
			jsonget_user.put("get_user_info");
			jsonget_user.put(URLEncoder.encode(ApplicationApp.selfId + "", "UTF-8"));
			jsonget_user.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
			jsonget_user.put(URLEncoder.encode(id, "UTF-8"));

			String result = MamsSocket.mySocket(jsonget_user.toString(), 30000);

			int checktype = CheckDispose.CheckStrReturn(result);

			if (checktype == 0) {

				// The first character of the reply is dropped and the rest is parsed as a JSON
				// object.
				JSONObject json_con = new JSONObject(result.substring(1, result.length()));
				try {
					imageurl ="http://"+ApplicationApp.ipAdd + json_con.getString("bigfaceurl");
					imagemd5 = json_con.getString("bigfacemd5");
					urlstatus = true;
				} catch (Exception e2) {
					e2.printStackTrace();
					showDataError();
				}

			} else {
				// Any non-zero check code goes to errorReturn; note this runs on the worker
				// thread.
				CheckDispose.errorReturn(checktype, context);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			showDataError();
		}
		return urlstatus;
	}

	private void showDataError() {
		// Posted because loadData runs on the worker thread and the toast must appear on the UI
		// thread.
		handler.post(new Runnable() {
			public void run() {
				ApplicationApp.toastShow("数据错误");
			}
		});
	}

	/**
	 * Buffers the whole response in memory in 1024-byte reads, saves it under the cache name for
	 * url, decodes it and posts UPLOAD_DATA2. URL and network errors propagate to the caller.
	 */
	public void loadImage(String url) throws IOException {
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		int fileSize = conn.getContentLength();// 根据响应获取文件大小
		// With no known length the image is still downloaded, but no progress is reported.
		if (is == null) {
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int downLoadFileSize = 0;
		try {
			while (true) {
				int numread = is.read(buf);
				if (numread == -1) {
					break;
				}
				baos.write(buf, 0, numread);
				downLoadFileSize += numread;
				if (fileSize > 0) {
					// Example: 51200 of 204800 bytes read gives 5120000 / 204800 = 25 percent.
					loadsize = downLoadFileSize * 100 / fileSize;
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				}
			}
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				ApplicationApp.Loge(ApplicationApp.TAG, "error: " + ex.getMessage());
			}
		}

		// The cache directory is created before writing, since it may not exist on first use.
		File file = new File(ApplicationApp.savePath + "/img/imgcache/");
		if (!file.exists()) {
			file.mkdirs();
		}

		// Same naming rule as init, so the next open finds this file if its checksum matches
		// imagemd5.
		final String pathString = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getMD5(url);

		FileDispose.writeByteFileSdcard(pathString, baos.toByteArray());

		baos.reset();
		baos.close();

		File imagefile = new File(pathString);

		facebitmap = BitmapDispose.getBitmapfrom_File(imagefile);

		handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);

	}

}
