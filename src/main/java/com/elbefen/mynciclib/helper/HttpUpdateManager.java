/*
 * Checks for, downloads and installs a newer APK from the app's server. With isCheck true, the
 * constructor runs checkRunnable on its own thread, which compares the published MD5 with the
 * installed APK's MD5. It hands the result JSON, or "", to UpdateInterface, then posts the ask
 * dialog or a toast. Confirming starts the download thread, which saves update.apk, verifies it
 * against apkHash and posts install(). interceptFlag is shared by the UI and download thread for
 * cancelling. The host forwards onActivityResult and calls stopDialog.
 */
package com.elbefen.mynciclib.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 在线更新
 * 
 * 检查: GET http://ipAdd+httpport/im_client/<名>.hash.txt (名为包名最后一段)，与本机安装包的MD5相同为已是最新
 * {"ret":"false"}，不同为有新版本 {"ret":"true","note":<名>.note.txt,"url":"/im_client/<名>.apk"}；
 * 结果交给UpdateInterface(在后台线程)，取不到时为""。有新版本时询问，确定后下载，MD5与公布的相同才安装。
 */
public class HttpUpdateManager {
	/**
	 * Passed to startActivityForResult for the unknown-sources settings page and checked again in
	 * onActivityResult.
	 */
	public static final int INSTALL_REQUEST = 10086;// 允许安装未知应用的设置页请求码
	private Context context;
	private boolean isShowToast;// 已是最新时是否提示
	private int dialogStyle;
	private int type;
	private UpdateInterface updateInterface;
	private BaseDialog askDialog;
	private BaseDialog downloadDialog;
	private boolean interceptFlag = false;// 取消下载
	private File apkFile;
	/**
	 * The check thread sets this, and the download thread reads it after the user confirms.
	 */
	private String apkHash = "";// 服务器公布的安装包MD5，下载完成后比对
	/**
	 * Bound to the main looper, so dialog, toast and progress updates posted from worker threads
	 * run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param activity
	 * @param isShowToast
	 *            已是最新版本时是否提示
	 * @param dialogStyle
	 *            对话框样式
	 * @param type
	 *            检查类型(调用处的编号，服务器的更新文件不区分)
	 * @param isCheck
	 *            是否立即检查
	 * @param updateInterface
	 *            检查结果回调
	 */
	public HttpUpdateManager(Activity activity, boolean isShowToast, int dialogStyle, int type, boolean isCheck, UpdateInterface updateInterface) {
		// The cast selects the private Context constructor; without it, the call would resolve to
		// this same constructor.
		this((Context) activity, isShowToast, dialogStyle, type, isCheck, updateInterface);
	}

	public HttpUpdateManager(Context context, boolean isShowToast, int dialogStyle, boolean isCheck, UpdateInterface updateInterface) {
		this(context, isShowToast, dialogStyle, 0, isCheck, updateInterface);
	}

	private HttpUpdateManager(Context context, boolean isShowToast, int dialogStyle, int type, boolean isCheck, UpdateInterface updateInterface) {
		this.context = context;
		this.isShowToast = isShowToast;
		this.dialogStyle = dialogStyle;
		this.type = type;
		this.updateInterface = updateInterface;
		if (isCheck) {
			new Thread(checkRunnable).start();
		}
	}

	/**
	 * As an instance field initializer, it is assigned before any constructor body runs, so the
	 * constructor can start it.
	 */
	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			String data = "";
			try {
				// The file base name is the last package segment, e.g. package a.b.news gives
				// /im_client/news.
				String name = "/im_client/" + context.getPackageName().substring(context.getPackageName().lastIndexOf('.') + 1);
				String url = "http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + name;
				String hash = ElbefenHttp.http_Get(context, url + ".hash.txt", null).trim();
				apkHash = hash;
				final JSONObject json = new JSONObject();
				// An empty hash means the request failed or returned nothing; data then stays "",
				// and no dialog or toast follows.
				if (!hash.isEmpty()) {
					// Equal hashes mean the installed APK is the published one, so ret is "false"
					// and there is no update.
					boolean isNew = hash.equalsIgnoreCase(DataDispose.getPackageMD5(context));
					json.put("ret", isNew ? "false" : "true");
					if (!isNew) {
						json.put("note", ElbefenHttp.http_Get(context, url + ".note.txt", null));
						json.put("url", name + ".apk");
					}
					data = json.toString();
				}
				if (updateInterface != null) {
					// This is called on the worker thread before any UI is shown, so
					// implementations that touch views need to post to the main thread.
					updateInterface.getUpdateContent(data);
				}
				if (data.isEmpty()) {
					return;
				}
				if (json.optString("ret").equals("true")) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showAskDialog(json);
						}
					});
				} else if (isShowToast) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void showAskDialog(JSONObject json) {
		String apkUrl = json.optString("url");
		// A URL starting with "/" is made absolute against the update server, and checkRunnable
		// always produces such a URL.
		final String downUrl = apkUrl.startsWith("/") ? "http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + apkUrl : apkUrl;
		askDialog = new BaseDialog(context, "base", dialogStyle, new BaseDialogListener() {
			@Override
			public void OnClick(Dialog dialog, View view, String editTextStr) {
				dialog.dismiss();
				if (view.getId() == R.id.dialogsure) {
					showDownloadDialog(downUrl);
				}
			}
		});
		askDialog.setTitleText("发现新版本");
		askDialog.setContentText(json.optString("note"));
		askDialog.setButtonText("立即更新", "以后再说");
		askDialog.show();
	}

	private void showDownloadDialog(final String url) {
		// Cleared here so an earlier cancel or stopDialog does not end the new download at once.
		interceptFlag = false;
		downloadDialog = new BaseDialog(context, "progressbar", dialogStyle, new BaseDialogListener() {
			@Override
			public void OnClick(Dialog dialog, View view, String editTextStr) {
				// 取消下载
				interceptFlag = true;
				dialog.dismiss();
			}
		});
		downloadDialog.setTitleText("正在下载新版本");
		downloadDialog.setButtonText("", "取消");
		// The dialog cannot be dismissed by a back press, so only its button or stopDialog stops
		// the download.
		downloadDialog.setCancelable(false);
		downloadDialog.show();
		File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		apkFile = new File(dir, "update.apk");
		new Thread() {
			@Override
			public void run() {
				// The APK is installed only when the download completed and its MD5 equals the
				// published one; a mismatch or cancel just closes the dialog.
				boolean success = download(url) && apkHash.equalsIgnoreCase(DataDispose.FileMD5(apkFile.getPath()));
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (downloadDialog != null) {
							downloadDialog.dismiss();
						}
					}
				});
				if (success) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							install();
						}
					});
				}
			}
		}.start();
	}

	private boolean download(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			int length = conn.getContentLength();
			is = conn.getInputStream();
			fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[8192];
			int len, count = 0;
			while (!interceptFlag && (len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				count += len;
				// getContentLength returns -1 when the size is unknown, and then no progress is
				// posted.
				if (length > 0) {
					// 100L makes the product a long so large files do not overflow int: 5,000,000
					// of 20,000,000 bytes gives 25.
					final int progress = (int) (count * 100L / length);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (downloadDialog != null) {
								downloadDialog.setProgressValue(progress);
							}
						}
					});
				}
			}
			fos.close();
			is.close();
			// A cancel exits the loop early and returns false, so the partial file is never
			// verified or installed.
			return !interceptFlag;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return false;
	}

	/**
	 * 安装下载的apk，Android 8.0起没有安装未知应用权限时先打开设置页
	 */
	private void install() {
		if (apkFile == null || !apkFile.exists()) {
			return;
		}
		try {
			// From API 26, installing needs the unknown-sources grant. Only an Activity can open
			// that settings page for a result, so other contexts go straight to the installer.
			if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls() && context instanceof Activity) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
				((Activity) context).startActivityForResult(intent, INSTALL_REQUEST);
				return;
			}
			// The authority must match a declared FileProvider; otherwise getUriForFile throws and
			// the exception is caught below.
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			// The read grant lets the installer open the content Uri, and NEW_TASK is needed when
			// context is not an Activity.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从设置页返回后再次安装
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-checks the grant, so returning from settings without allowing it does nothing.
		if (requestCode == INSTALL_REQUEST && Build.VERSION.SDK_INT >= 26 && context.getPackageManager().canRequestPackageInstalls()) {
			install();
		}
	}

	/**
	 * 关闭对话框并停止下载(界面销毁时调用)
	 */
	public void stopDialog() {
		// The download loop checks this flag before each read and then returns false, so nothing
		// gets installed.
		interceptFlag = true;
		if (askDialog != null && askDialog.isShowing()) {
			askDialog.dismiss();
		}
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
	}
}
