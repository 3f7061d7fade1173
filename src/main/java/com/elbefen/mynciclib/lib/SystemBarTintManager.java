/*
 * Sets the status bar colour of an activity's window and, on API 23 and up, whether its icons are
 * drawn dark. The resource variant resolves a colour id and delegates.
 */
package com.elbefen.mynciclib.lib;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色
 */
public class SystemBarTintManager {

	/**
	 * 设置状态栏颜色
	 * 
	 * @param activity
	 * @param color
	 *            颜色值
	 * @param darkText
	 *            状态栏文字图标是否用深色(浅色背景时)
	 */
	public static void setSystemTitleColor(Activity activity, int color, boolean darkText) {
		Window window = activity.getWindow();
		// The window paints the status bar colour only with the bar-background flag set and
		// without translucency, hence the clear and add before setting the colour.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
		if (Build.VERSION.SDK_INT >= 23) {
			View decor = window.getDecorView();
			// Read-modify-write keeps the other system UI flags already set on the decor view.
			int flags = decor.getSystemUiVisibility();
			if (darkText) {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			} else {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			decor.setSystemUiVisibility(flags);
		}
	}

	/**
	 * 设置状态栏颜色
	 * 
	 * @param colorRes
	 *            颜色资源ID
	 */
	public static void setSystemTitleColorResource(Activity activity, int colorRes, boolean darkText) {
		setSystemTitleColor(activity, activity.getResources().getColor(colorRes), darkText);
	}
}
