/*
 * Uploads one file as a multipart POST on a background thread while a dialog shows the percentage
 * sent. onPreExecute asks the handler to build the dialog. doInBackground streams the file through
 * CustomMultipartEntity, whose listener turns bytes written into a percentage for
 * onProgressUpdate, then parses the JSON reply and broadcasts it. onPostExecute asks the handler
 * to close the dialog. The dialog's cancel button aborts the shared HttpPost, which makes the
 * upload fail.
 */
package com.elbefen.hhgnews.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpMultipartPost extends AsyncTask<String, Integer, String> {

	private final int UP_UPDATE = 0x01;
	private final int UP_OVER = 0x02;
	private final int UP_ABORT = 0x03;
	private final int UP_ERROR = 0x04;
	private final int UP_PROGRESS = 0x05;
	private final int closeDialog = 6;

	private Context context;
	private String upfileurl = "";
	private String filePath;
	private Dialog uploadDialog;
	/**
	 * Full length of the multipart body in bytes, set before sending so the progress listener has
	 * a divisor.
	 */
	private long totalSize;
	private HttpPost httpPost = null;
	/**
	 * Task result: empty until a reply arrives, then the raw reply, replaced by its re-serialised
	 * JSON once it parses.
	 */
	public String serverResponse = new String("");

	BaseDialog downloadDialog;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param filePath
	 * @param upfileurl
	 */
	public HttpMultipartPost(Context context, String filePath, String upfileurl) {
		this.context = context;
		this.filePath = filePath;

		this.upfileurl = upfileurl;
	}

	@Override
	protected void onPreExecute() {
		// show the progress dialog
		handler.sendEmptyMessageDelayed(UP_PROGRESS, 0);
	}

	@Override
	protected String doInBackground(String... params) {
		HttpClient httpClient = new DefaultHttpClient();

		HttpContext httpContext = new BasicHttpContext();

		// setting the upload URL
		httpPost = new HttpPost(upfileurl);

		try {
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE, null,
					Charset.forName("UTF-8"),
					new CustomMultipartEntity.ProgressListener() {
						// Float division avoids integer truncation: 512000 of 1024000 bytes gives
						// 0.5, times 100 is 50.
						@Override
						public void transferred(long num) {
							// calculating progress percentage
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});
			// Adding file data to http body
			File file = new File(filePath);

			Log.e("filename", "filename=" + file.getName());
			FileBody fileb = new FileBody(file);
			multipartContent.addPart("upfile", fileb);

			// Extra parameters if you want to pass to server
			multipartContent.addPart("mobile_file_post_name", new StringBody(
					URLEncoder.encode(file.getName(), "UTF-8")));

			// Taken after both parts are added, so it counts the file and the name field.
			totalSize = multipartContent.getContentLength();

			// Sending multipart files data to server
			httpPost.setEntity(multipartContent);

			Thread.sleep(300);
			
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			// Getting server response
			serverResponse = EntityUtils.toString(response.getEntity());
			JSONObject jObject = new JSONObject(serverResponse);

			serverResponse = jObject.toString();
			Log.e("mams", "serverResponse=" + serverResponse);
			String state = jObject.getString("state");

			// A reply whose state is not SUCCESS only shows the failure toast; the broadcast below
			// still goes out with that reply.
			if (!state.equals("SUCCESS")) {
				handler.sendEmptyMessageDelayed(UP_ERROR, 0);
			}

			Intent intent = new Intent();
			intent.setAction("com.elbefen.hhgnews.webboardcast");
			intent.putExtra("action", "loadjs");
			// The fileid extra carries the whole JSON reply, not one field of it.
			intent.putExtra("fileid", serverResponse);
			intent.putExtra("filename", file.getName());
			context.sendBroadcast(intent);

		} catch (Exception e) {
			// Upload failed
			e.printStackTrace();
			handler.sendEmptyMessageDelayed(UP_ERROR, 0);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return serverResponse;
	}

	/**
	 * Progress that arrives before the handler has built the dialog is dropped.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// setting progress percentage
		if (downloadDialog != null)
			downloadDialog.setProgressValue(progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			System.out.println("result: " + result);
			handler.sendEmptyMessageDelayed(closeDialog, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		System.out.println("cancle");
	}

	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates this task; messages sent from doInBackground are handled there, where the dialog and
	 * toasts can be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {			
			case UP_ABORT:
				try {
					if (uploadDialog != null)
						uploadDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UP_ERROR:
				Toast.makeText(context, "上传失败!", Toast.LENGTH_SHORT)
						.show();
				break;
			case UP_OVER:
				try {
					if (uploadDialog != null)
						uploadDialog.dismiss();
					Toast.makeText(context, "上传完成!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UP_PROGRESS:
				try {
					
					downloadDialog = new BaseDialog(
							context, "progressbar",
							ApplicationApp.DIALOG_STYLE,
							new BaseDialogListener() {
								@Override
								public void OnClick(Dialog dialog, View view,
										String editTextStr) {

									dialog.dismiss();
									// Any button closes the dialog, but only the cancel button
									// aborts: the abort makes execute throw in doInBackground,
									// which posts UP_ERROR, while UP_ABORT is posted from here.
									if (view.getId() == R.id.dialogcancel) {
										try {
											if (httpPost != null) {
												httpPost.abort();
											}
											handler.sendEmptyMessageDelayed(
													UP_ABORT, 0);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});

					// Back cannot close the dialog, so the only way to close it early is a button,
					// and the cancel button aborts the request.
					downloadDialog.setCancelable(false);
					downloadDialog.setTitleText("正在上传数据中...");		

					downloadDialog.setButtonText("", "取消");
					downloadDialog.show();
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case closeDialog:
				try {
					// If the dialog was never built, downloadDialog is null and the catch swallows
					// the exception.
					downloadDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
}
