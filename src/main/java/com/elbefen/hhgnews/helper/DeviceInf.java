/*
 * Collects device and app details for an error log. getDeviceInf builds a text block from build
 * properties, the package version, the active network type and the current user. It then appends
 * that block, together with available and total memory, to the error file under savePath.
 * getVersion and getTotalMemory read the first line of /proc/version and /proc/meminfo, while
 * getAvailMemory asks ActivityManager. Each helper catches its own failures and returns empty or
 * partial text instead of throwing.
 */
package com.elbefen.hhgnews.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.mynciclib.helper.DataDispose;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * 设备信息
 */
public class DeviceInf {
	public static String getDeviceInf(Activity context) {
		String phoneInf = "";
		try {
			PackageManager pm = (PackageManager) context.getPackageManager();
			PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(context.getPackageName(), 0);
			} catch (Exception e) {
			}

			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);         
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); 
			String netname = "";
			// The network name stays empty when there is no available active network.
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				netname = activeNetInfo.getTypeName();
			}

			phoneInf = "\r\ncollect start" + "\r\n\r\nSDK version:"
					+ android.os.Build.VERSION.SDK 
					+ "\r\nOS version:"
					+ android.os.Build.VERSION.RELEASE 
					+ "\r\nBuild.DEVICE:"
					+ android.os.Build.DEVICE 
					+ "\r\nBuild.PRODUCT:"
					+ android.os.Build.PRODUCT 
					+ "\r\n设备:"
					+ android.os.Build.MODEL  
					+ "\r\n网络:"
					+ netname  
					+ "\r\n版本号:"
					+ pi.versionCode 
					+ "\r\nAPK versionName:"
					+ pi.versionName 
					+ "\r\n时间:"
					+ DataDispose.LongTimetoString(System.currentTimeMillis())
					+ "\r\n用户ID:"
					+ ApplicationApp.selfId   
					+ "\r\n用户名:"
					+ ApplicationApp.selfName  
					+ "\r\n";
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File file = new File(ApplicationApp.savePath,
					ApplicationApp.errfileName);
			// The true flag opens the file in append mode, so each report is added after earlier
			// ones in the same file.
			FileOutputStream fos = new FileOutputStream(file, true);
			try {
			fos.write(phoneInf.getBytes());
			fos.write(("getAvailMemory=" + getAvailMemory(context) + "\r\n")
					.getBytes());
			fos.write(("getTotalMemory=" + getTotalMemory(context) + "\r\n")
					.getBytes());
			fos.write(("\r\ncollect over" + "\r\n").getBytes());
			fos.flush();
			} finally {
			// Closed in finally, so the stream is released even when a write fails.
			fos.close();
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
		}

		// Always returns an empty string; the report only goes to the file.
		return "";
	}

	// 手机unix版本号
	public static String getVersion() {
		String str = "/proc/version";
		String ver = "";
		try {
			FileReader fr = new FileReader(str);
			BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
			// Only the first line is read; if reading fails, ver stays "" and the build lines are
			// still appended, so the result starts with a line break.
			ver = localBufferedReader.readLine();
			localBufferedReader.close();
		} catch (IOException e) {
		}
		ver += "\r\n" + android.os.Build.VERSION.RELEASE;
		ver += "\r\n" + android.os.Build.MODEL;
		ver += "\r\n" + android.os.Build.DISPLAY;
		return ver;
	}

	// 取可用内存
	public static String getAvailMemory(Activity activity) {// 获取android当前可用内存大小
		String ret = "";
		try {
			ActivityManager am = (ActivityManager) activity
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// formatFileSize turns the byte count into a human-readable size string.
			ret = Formatter.formatFileSize(activity.getBaseContext(),
					mi.availMem);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	// 取总内存
	public static String getTotalMemory(Activity activity) {

		String str1 = "/proc/meminfo";// 系统内存信息文件
		String str2;
		String[] arrayOfString;
		String ret = "";
		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			str2 = localBufferedReader.readLine();// 读取meminfo第一行，系统总内存大小

			// Splitting on whitespace, a line such as "MemTotal:  2048000 kB" gives ["MemTotal:",
			// "2048000", "kB"], so index 1 is the kilobyte count, returned without its unit.
			arrayOfString = str2.split("\\s+");
			for (String num : arrayOfString) {
				Log.i(str2, num + "/t");
			}

			localBufferedReader.close();
			ret = arrayOfString[1];
		} catch (Exception e) {
		}
		// Returns "" when the file cannot be read or the first line has fewer than two tokens.
		return ret;
	}

}
