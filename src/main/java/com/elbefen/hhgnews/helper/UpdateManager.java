/*
 * Runs the in-app update: a prompt dialog, then a progress dialog, then a background APK download,
 * then the system installer. checkUpdateInfo clears the stored "update" preference and shows the
 * prompt. Confirming it opens the progress dialog and starts a thread that writes apkUrl to
 * saveFileName. The thread posts DOWN_UPDATE after each buffer and DOWN_OVER at the end to
 * mHandler. mHandler updates the progress bar and launches the install on its own thread.
 * interceptFlag is shared between the cancel button and the download loop.
 */
package com.elbefen.hhgnews.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ProgressBar;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.lib.CustomDialogListener;
import com.elbefen.hhgnews.lib.TProgressCondimentDialog;
import com.elbefen.hhgnews.lib.UpdateAskDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {

	private Context mContext;
	// 控制取消的标志
	private boolean interceptFlag = false;
	// 更新信息提示框
	private Dialog noticeDialog;
	// 下载提示框
	private TProgressCondimentDialog downloadDialog;

	private ProgressBar mProgress;

	/**
	 * Message code for a progress update; progress holds the percentage.
	 */
	private static final int DOWN_UPDATE = 1;

	/**
	 * Message code sent once the stream ends; it triggers installApk.
	 */
	private static final int DOWN_OVER = 2;

	/**
	 * Percentage written by the download thread and read by the handler.
	 */
	private int progress;
	private Thread downLoadThread;
	/**
	 * Total byte count from the first response's content length, used as the denominator for
	 * progress.
	 */
	private int startPosition = 0;
	private int downloadSize = 0;
	private String apkUrl = "";
	private String saveFileName = "";

	public UpdateManager(Context context, String apkUrl, String saveFileName) {
		this.apkUrl = apkUrl;
		this.mContext = context;
		this.saveFileName = saveFileName;
	}

	/**
	 * Clears the stored "update" value before prompting.
	 */
	public void checkUpdateInfo(String updateMsg) {
		SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
		editor.putString("update", "");
		editor.commit();
		showNoticeDialog(updateMsg);
	}

	/**
	 * Created with the looper of the thread that builds the manager, so handleMessage and
	 * installApk run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				try {
					downloadDialog.setProgressValue(progress);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DOWN_OVER:
				installApk();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		try {
			downloadDialog = new TProgressCondimentDialog(mContext, "", "取消",
					new CustomDialogListener() {

						@Override
						public void OnClick(View view) {
							switch (view.getId()) {
							case R.id.dialogcancel:// 取消
								// Stops the download loop, then finishes the activity and exits
								// the process.
								interceptFlag = true;
								try {
									Activity m = (Activity) mContext;
									m.finish();
									System.exit(0);
								} catch (Exception e) {
								}
								break;
							}
						}
					});
			downloadDialog.setTitleText("软件更新");
			downloadDialog.setCanceledOnTouchOutside(false);
			downloadDialog.show();
			downloadApk();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Runnable mdownApkRunnable = new Runnable() {
		// Bytes received so far; it survives retries, so each reconnect asks for the range
		// starting at this offset.
		int count = 0;

		@Override
		public void run() {
			boolean flag = true;
			int trytimes = 0;
			String apkFile = saveFileName;
			File ApkFile = new File(apkFile);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(ApkFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				ApplicationApp.toastShow("更新异常，请您重新下载！");
				flag = false;
			}
			while (flag) {
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					URL url = new URL(apkUrl);
					conn = (HttpURLConnection) url
							.openConnection();
					// 从已下载的位置续传
					conn.setRequestProperty("Range", "bytes=" + count + "-");
					conn.connect();
					int length = conn.getContentLength();
					// Only the first attempt requests the whole file, so only its length is taken
					// as the total.
					if (trytimes == 0)
						startPosition = length;
					is = conn.getInputStream();
					byte[] buf = new byte[1024];
					do {
						int numread;
						// For example, 500000 of 2000000 bytes gives progress 25.
						progress = (int) (((float) count / startPosition) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWN_UPDATE);
						numread = is.read(buf);
						count += numread;
						// A read of zero or fewer bytes ends the stream; the install message is
						// sent and the loop stops.
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWN_OVER);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!interceptFlag);// 点击取消就停止下载.
					// Reached at the end of the stream or on cancel; both end the retry loop.
					fos.close();
					is.close();
					flag = false;
				} catch (Exception e) {
					try {
						if (is != null)
							is.close();
					} catch (IOException e2) {
					}
					if (conn != null)
						conn.disconnect();
					// Each failure waits 2 seconds and retries; the 16th consecutive failure gives
					// up.
					if (trytimes >= 15) {
						ApplicationApp.toastShow("更新异常，请您重新下载！");
						try {
							fos.close();
						} catch (IOException e2) {
						}
						break;
					}
					trytimes++;
					try {
						Thread.sleep(2000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}

			try {
				// Finishes the activity after any outcome, including a failed file open.
				Activity m = (Activity) mContext;
				m.finish();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * 下载apk
	 */

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * Cancels the app notification, posts an empty one, then broadcasts the close-page action and
	 * an "exit" action to the connection receiver.
	 */
	private void loginout() {
		ApplicationApp.nm.cancel(ApplicationApp.msgID);
		// 通知
		MsgNotification.AddNotification("", "");

		Intent intentclose = new Intent();
		intentclose.setAction("android.intent.action.closefirstpage");
		mContext.sendBroadcast(intentclose);

		// 退出链接服务
		Intent intent1 = new Intent();
		intent1.setAction("android.intent.action.MY_RECEIVER");
		Bundle bundle = new Bundle();
		bundle.putString("action", "exit");
		intent1.putExtras(bundle);
		mContext.sendBroadcast(intent1);
	}

	/**
	 * 安装APK文件
	 */
	private void installApk() {
		try {
			downloadDialog.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File apkfile = new File(saveFileName);
			if (!apkfile.exists()) {
				return;
			}
			// Makes the downloaded file world-readable before handing it to the installer.
			String command2[] = { "chmod", "644", saveFileName };
			ProcessBuilder builder2 = new ProcessBuilder(command2);
			try {
				builder2.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Shares the APK through the app's FileProvider authority and grants the installer
			// read access.
			i.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkfile),
					"application/vnd.android.package-archive");
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示更新程序提示
	 */
	private void showNoticeDialog(String amsg) {
		try {
			// The dialog width comes from the stored "dialogWidth" value and defaults to 480.
			int width = ApplicationApp.preferences.getInt("dialogWidth", 480);
			final UpdateAskDialog ask = new UpdateAskDialog(mContext,
					width, amsg, false);
			ask.setTitle("版本更新提示");
			ask.getCancel().setOnClickListener(new View.OnClickListener() { // 为按钮绑定点击监听事件
						@Override
						public void onClick(View v) {
							ask.getAskDialogDialog().dismiss();
						}
					});
			ask.getSure().setOnClickListener(new View.OnClickListener() { // 为按钮绑定点击监听事件
						@Override
						public void onClick(View v) {
							// Confirming closes the prompt and starts the download dialog.
							ask.getAskDialogDialog().dismiss();
							try {
								showDownloadDialog();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			ask.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
