/*
 * Holds at most one toast in a static field; cancelToast hides it if present and clears the field,
 * so repeat calls do nothing more.
 */
package com.elbefen.hhgnews.schedule;

import android.widget.Toast;

/**
 * 记住最后显示的闹钟提示，离开页面时把它收起
 */
public class ToastMaster {

	private static Toast sToast = null;

	private ToastMaster() {
	}

	public static void cancelToast() {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = null;
	}
}
