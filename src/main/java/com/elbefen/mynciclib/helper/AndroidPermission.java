/*
 * Checks one runtime permission and, if it is not granted, starts the system request with a fixed
 * request code and returns false. The caller must repeat its action once
 * onRequestPermissionsResult sees the matching code granted.
 */
package com.elbefen.mynciclib.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 运行时权限，未授权时申请并返回false，结果在onRequestPermissionsResult里处理
 */
public class AndroidPermission {
	/**
	 * onRequestPermissionsResult receives these codes to tell the two requests apart.
	 */
	public static final int REQUEST_EXTERNAL_STORAGE = 50;// 存储
	public static final int REQUEST_READ_PHONE_STATE = 130;// 电话状态

	public static boolean getExternalStrongePermissions(Activity activity) {
		return checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE);
	}

	public static boolean getReadPhoneStatePermissions(Activity activity) {
		return checkPermission(activity, Manifest.permission.READ_PHONE_STATE, REQUEST_READ_PHONE_STATE);
	}

	private static boolean checkPermission(Activity activity, String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
		return false;
	}
}
