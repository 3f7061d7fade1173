/*
 * Answers two state questions: whether an active network is connected, and whether a service with
 * a given fully qualified class name is among ActivityManager's running services. serverIsWorked
 * and getServerPackageName both go through getRunningService, which returns the first match.
 */
package com.elbefen.mynciclib.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

/**
 * 状态检查方法
 */
public class CheckDispose {

	/**
	 * 网络是否可用
	 */
	public static boolean checkNetUsable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// With no active network, info is null, which counts as unusable; any exception also
			// ends in false.
			return info != null && info.isConnected();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 服务是否正在运行
	 * 
	 * @param context
	 * @param className
	 *            服务完整类名
	 */
	public static boolean serverIsWorked(Context context, String className) {
		return getRunningService(context, className) != null;
	}

	/**
	 * 正在运行该服务的应用包名，没有则返回""
	 */
	public static String getServerPackageName(Context context, String className) {
		ActivityManager.RunningServiceInfo info = getRunningService(context, className);
		return info == null ? "" : info.service.getPackageName();
	}

	private static ActivityManager.RunningServiceInfo getRunningService(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list, so the search is not cut short.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(className)) {
				return info;
			}
		}
		return null;
	}
}
