/*
 * Error logging that callers can switch off globally by setting isDebug to false.
 */
package com.elbefen.mynciclib.lib;

import android.util.Log;

/**
 * 日志，isDebug为false时不输出
 */
public class DLog {
	public static boolean isDebug = true;

	public static void e(String tag, String msg) {
		if (isDebug) {
			Log.e(tag, msg);
		}
	}
}
