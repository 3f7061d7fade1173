/*
 * Shows one image full screen in a black dialog holding a PhotoView. The default resource appears
 * at once, then ImageLoader loads the url into the view using the photoview cache folder, and a
 * tap closes the dialog. cachePath is static and is set by createFileDir, which startShow always
 * runs first.
 */
package com.elbefen.mynciclib.photoview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.elbefen.mynciclib.helper.ImageLoader;

import java.io.File;

/**
 * 全屏查看一张网络图片，可缩放，点击关闭
 */
public class ImageDialogShow {
	private static String cachePath = "";

	/**
	 * 建立图片缓存文件夹(应用外部缓存目录下的photoview)
	 */
	public static void createFileDir(Activity activity) {
		File dir = activity.getExternalCacheDir();
		// Falls back to the internal cache when no external cache directory is available.
		if (dir == null) {
			dir = activity.getCacheDir();
		}
		File photoDir = new File(dir, "photoview");
		photoDir.mkdirs();
		cachePath = photoDir.getPath();
	}

	/**
	 * @param activity
	 * @param url
	 *            图片地址
	 * @param defaultResId
	 *            加载完成前显示的图片
	 */
	public static void startShow(Activity activity, String url, int defaultResId) {
		createFileDir(activity);
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		PhotoView photoView = new PhotoView(activity);
		photoView.setBackgroundColor(Color.BLACK);
		photoView.setImageResource(defaultResId);
		// PhotoView turns only a confirmed single tap into a click, so a double tap zooms instead
		// of closing the dialog.
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(photoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		dialog.show();
		ImageLoader.setImageView(url, photoView, cachePath);
	}
}
