/*
 * Stand-in for ShareSDK (Mob's share service, not served by any registry). No share service is
 * reached: every Platform it hands out reports each share as not done (cancelled).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static boolean started;

	public static void initSDK(Context context) {
		started = true;
	}

	public static void stopSDK(Context context) {
		started = false;
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(name);
	}
}
