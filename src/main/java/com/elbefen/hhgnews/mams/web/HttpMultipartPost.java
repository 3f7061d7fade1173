/*
 * Uploads one file to a URL as a multipart POST in the background while a progress dialog with a
 * cancel button is shown. onPreExecute queues a message that builds the dialog. doInBackground
 * then sends the file, turns the byte counts into a percentage for the progress bar, and parses
 * the JSON reply. The reply and the file name are broadcast in an intent, and onPostExecute queues
 * a message that closes the dialog. All dialog and toast work goes through the handler, keyed by
 * the int constants, and the dialog and progress bar are fields shared between the handler and the
 * task callbacks.
 */
package com.elbefen.hhgnews.mams.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.lib.CustomDialogListener;
import com.elbefen.hhgnews.lib.ProgressCondimentDialog;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpMultipartPost extends AsyncTask<String, Integer, String>
{
	/**
	 * Message codes for the handler; this class sends only UP_PROGRESS, UP_ERROR, UP_ABORT and
	 * closeDialog.
	 */
	private final int UP_UPDATE = 1;
	private final int UP_OVER = 2;
	private final int UP_ABORT = 3;
	private final int UP_ERROR = 4;
	private final int UP_PROGRESS=5;
	private final int closeDialog=6;
	private Context context;
	private String upfileurl = "";
	/**
	 * Set in doInBackground before the request runs, because the progress callback divides by it.
	 */
	private long totalSize;
	private ProgressBar mProgress;
	private Dialog uploadDialog;
	ProgressCondimentDialog downloadDialog;
	private HttpPost httpPost = null;
	private String filePath;
	public String serverResponse = "";
	
	public HttpMultipartPost(Context context, String filePath, String upfileurl)
	{
		this.context = context;
		this.filePath = filePath;
		this.upfileurl = upfileurl;
	}
	
	protected void onPreExecute()
	{
		// The dialog is built on the handler's thread, and the task callbacks run there too. This
		// message is queued before any progress update, so mProgress is assigned before
		// onProgressUpdate first reads it.
		handler.sendEmptyMessageDelayed(UP_PROGRESS, 0);
	}

	@Override
	protected String doInBackground(String... params)
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		httpPost = new HttpPost(upfileurl);
		try
		{
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener()
					{
						@Override
						public void transferred(long num)
						{
							// Bytes sent are turned into a whole percentage, for example 500 of
							// 2000 bytes gives 0.25 * 100 = 25.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});
			
			File file = new File(filePath);
			Log.e("filename", "filename=" + file.getName());
			
			multipartContent.addPart("upfile", new FileBody(file));
			multipartContent.addPart("mobile_file_post_name", new StringBody(
					file.getName()));
			
			// Read after both parts are added, so the total includes the file and the name field.
			totalSize = multipartContent.getContentLength();
			httpPost.setEntity(multipartContent);
			Thread.sleep(1000);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			serverResponse = EntityUtils.toString(response.getEntity());
			
			// A reply that is not a JSON object throws here and ends in the catch block, which
			// shows the failure toast.
			JSONObject jObject = new JSONObject(serverResponse);
			serverResponse = jObject.toString();
			ApplicationApp.Loge("mams","serverResponse="+serverResponse);
			
			// A state other than SUCCESS shows the failure toast, but the broadcast below is still
			// sent with the reply.
			if (!jObject.getString("state").equals("SUCCESS"))
			{
				handler.sendEmptyMessageDelayed(UP_ERROR, 0);
			}
			Intent intent = new Intent();
			intent.setAction("android.intent.action.webboardcast");
			intent.putExtra("action", "loadjs");
			intent.putExtra("fileid", serverResponse);
			intent.putExtra("filename", file.getName());
			context.sendBroadcast(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			handler.sendEmptyMessageDelayed(UP_ERROR, 0);
		}
		finally
		{
			// Runs on success, failure and abort, so the client's connections are always released.
			httpClient.getConnectionManager().shutdown();
		}
		return serverResponse;
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		mProgress.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result)
	{
		try
		{
			System.out.println("result: " + result);
			handler.sendEmptyMessageDelayed(closeDialog, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled()
	{
		System.out.println("cancle");
	}
	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates this
	 * object, so the task must be created on a thread that has a looper, such as the main thread.
	 */
	private  Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case UP_PROGRESS:
					try
					{
						downloadDialog = new ProgressCondimentDialog(context,
								"", "取消", new CustomDialogListener()
								{
									@Override
									public void OnClick(View view)
									{
										switch (view.getId())
										{
											case R.id.dialogcancel:
												try
												{
													// Aborting makes the pending execute call fail,
													// which also reaches the catch block in
													// doInBackground and its failure toast.
													if (httpPost != null)
														httpPost.abort();
													handler.sendEmptyMessageDelayed(UP_ABORT, 0);
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
												break;
											default:
												break;
										}
									}
								});
						mProgress = downloadDialog.getProgressBar();
						downloadDialog.setTitleText("正在上传数据中...");
						downloadDialog.setCanceledOnTouchOutside(false);

						downloadDialog.show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}					
					break;

				case UP_OVER:
					try
					{
						if (uploadDialog != null)
						{
							uploadDialog.dismiss();
						}
						Toast.makeText(context, "上传完成!", Toast.LENGTH_SHORT)
								.show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case UP_ABORT:
					try
					{
						if (uploadDialog != null)
						{
							uploadDialog.dismiss();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;

				case UP_ERROR:
					Toast.makeText(context, "上传失败!", Toast.LENGTH_SHORT).show();
					break;
					
				case closeDialog:
					try
					{
						// The catch also covers the case where downloadDialog is still null
						// because building it failed.
						downloadDialog.dismiss();
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
					break;
			}
		}
	};
}
