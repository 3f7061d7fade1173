/*
 * Builds a readable device description from Build fields and supplies a device ID. The ID is
 * ANDROID_ID when available, otherwise a random UUID generated once and kept in the
 * "elbefendevice" preferences, so later calls return the same value.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceInf {

	/**
	 * 设备描述: 厂商 型号 Android版本 SDK版本
	 */
	public static String getDeviceInf(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " SDK " + Build.VERSION.SDK_INT;
	}

	/**
	 * 设备ID: ANDROID_ID，取不到时生成一次UUID并保存
	 */
	public static String loadDeviceId(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ElbefenString.isEmpty(id)) {
			SharedPreferences sp = context.getSharedPreferences("elbefendevice", Context.MODE_PRIVATE);
			id = sp.getString("deviceid", "");
			if (id.isEmpty()) {
				id = UUID.randomUUID().toString();
				// commit writes synchronously, so the ID is stored before it is returned.
				sp.edit().putString("deviceid", id).commit();
			}
		}
		return id;
	}
}
