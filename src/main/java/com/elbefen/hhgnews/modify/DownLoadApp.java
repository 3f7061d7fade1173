/*
 * Downloads one APK into a shared folder on a background thread, drives a list row's progress bar
 * and icon, and hands the finished file to the system installer. The constructor finds the row's
 * views, fills a DownLoadItem with the URL and target path, and starts DownLoadThread at once.
 * That thread and its UpdateProgress listener only post messages; the Handler turns them into UI
 * changes on the thread that built this object. That means the object must be created on a thread
 * with a Looper, normally the main thread. The item and downloadUtil are shared between the two
 * threads.
 */
package com.elbefen.hhgnews.modify;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;

import java.io.File;

public class DownLoadApp {
	public final int	DOWN_LOADING	= 1;
	public final int	DOWN_FAILD		= 2;
	public final int	DOWN_SUCCESS	= 3;

	private String		appName			= "";
	private String		packageName		= "";
	private String		downloadpath	= "";
	private ProgressBar	downbar			= null;
	DownloadUtil		downloadUtil	= null;
	private ImageView	icon;
	private DownLoadItem downLoadFileItem;
	/**
	 * Computed once at class load from ApplicationApp.savePath; the download target and the
	 * installer both use realPath + appName, so the two must stay in step.
	 */
	public static String realPath = ApplicationApp.savePath + "/toolsDownload/";
	PackageInfo 		packageInfo;
    Context context;

	private Handler		handler			= new Handler() {
											@Override
											public void handleMessage(Message msg) {
												switch (msg.what) {
												case DOWN_LOADING:
													downbar.setVisibility(View.VISIBLE);
													DownLoadItem downLoadItem = (DownLoadItem) msg.obj;
													downLoading(downLoadItem);
													break;
												case DOWN_FAILD:
													ApplicationApp.toastShow("下载失败，请检查网络！");
													downbar.setVisibility(View.INVISIBLE);
													break;
												case DOWN_SUCCESS:
													ApplicationApp.toastShow("下载成功！");
													downbar.setVisibility(View.INVISIBLE);
													installApk(realPath + appName);
													break;
												case 4:
													try {
														// Message 4 checks whether packageName is installed;
														// on NameNotFoundException packageInfo becomes null
														// and the icon is left unchanged.
														packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
													} catch (PackageManager.NameNotFoundException e) {
														packageInfo = null;
													}
													if (packageInfo != null) {
														// 已安装
														icon.setImageResource(R.drawable.ppt);
													}
													break;
												}
											}
										};

	/**
	 * view must contain ItemImagetool and downloadprocess. Building the object starts the download
	 * right away; there is no separate start call.
	 */
	public DownLoadApp(String appName, String packageName, String downloadpath, View view,Context context) {
		super();
		this.appName = appName;
		this.packageName = packageName;
		this.downloadpath = downloadpath;
		this.context = context;
		icon = (ImageView) view.findViewById(R.id.ItemImagetool);
		downbar = (ProgressBar) view.findViewById(R.id.downloadprocess);
		downLoadFileItem = new DownLoadItem();
		downLoadFileItem.setDownFileUrl(downloadpath);
		downLoadFileItem.setFileSdPath(realPath + appName);
		downLoadFileItem.setDownFileName(appName);
		downLoadFileItem.setTemp_downMaxValues(0);
		new DownLoadThread().start();
	}

	private void downLoading(DownLoadItem downLoadItem) {
		// The thread assigns downloadUtil only after posting its first DOWN_LOADING message, so
		// this check skips that early message instead of throwing on the missing max.
		if (downloadUtil != null) {
			downbar.setMax(downloadUtil.getappMax());
			downbar.setProgress((int) downLoadItem.getTemp_downProgress());
			Log.e("tag", downloadUtil.getappMax() + " downLoadItem.getTemp_downProgress()="
					+ downLoadItem.getTemp_downProgress());
		}
	}

	private void installApk(String filename) {
		File file = new File(filename);
		Intent intent = new Intent();
		// The flag lets a non-Activity context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.VIEW");
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		context.startActivity(intent);
	}

	class DownLoadThread extends Thread {
		@Override
		public void run() {
			downLoadFileItem.setTemp_downLoading(true);
			Message message = handler.obtainMessage();
			message.what = DOWN_LOADING;
			message.obj = downLoadFileItem;
			message.sendToTarget();
			// Each count reported during the transfer is stored in the same item and posted as
			// another DOWN_LOADING message.
			UpdateProgress updateProgress = new UpdateProgress(downLoadFileItem);
			downloadUtil = new DownloadUtil();
			// Blocks until the transfer ends; the boolean result alone chooses between the success
			// and failure messages.
			boolean is_success = downloadUtil.download(downLoadFileItem.getDownFileUrl(), downLoadFileItem.getFileSdPath(),
					updateProgress);
			if (is_success) {
				downLoadFileItem.setTemp_downLoading(false);
				downLoadFileItem.setTemp_downSuccess(true);
				Message message2 = handler.obtainMessage();
				message2.what = DOWN_SUCCESS;
				message2.sendToTarget();
			} else {
				// false
				downLoadFileItem.setTemp_downLoading(false);
				downLoadFileItem.setTemp_downSuccess(false);
				Message message2 = handler.obtainMessage();
				message2.what = DOWN_FAILD;
				message2.sendToTarget();
			}
		}
	}

	class UpdateProgress extends DownloadFileListener {
		DownLoadItem downLoadItem;

		public UpdateProgress(DownLoadItem downLoadItem) {
			super();
			this.downLoadItem = downLoadItem;
		}

		@Override
		public void downLoadNotify(long currentNumber) {
			super.downLoadNotify(currentNumber);
			downLoadItem.setTemp_downProgress(currentNumber);
			Message message = handler.obtainMessage();
			message.what = DOWN_LOADING;
			message.obj = downLoadItem;
			message.sendToTarget();
		}
	}
}
