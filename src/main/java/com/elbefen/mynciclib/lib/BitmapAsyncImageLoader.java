/*
 * Downloads an image on a new background thread for each call, decodes the saved file, and hands
 * the result to the callback on the main thread. A failed download gives a null bitmap. The url
 * and tag come back unchanged, so the caller can match a reply to its request.
 */
package com.elbefen.mynciclib.lib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.ImageLoader;

/**
 * 异步下载图片到文件，完成后在主线程回调(失败时图片为null)
 */
public class BitmapAsyncImageLoader {
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param imageUrl
	 *            图片地址
	 * @param savePath
	 *            保存路径
	 * @param callback
	 * @param tag
	 *            原样回传
	 */
	public void loadBitmap(final String imageUrl, final String savePath, final BitmapImageCallback callback, final String tag) {
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				if (ImageLoader.loadImage(imageUrl, savePath)) {
					bitmap = BitmapDispose.getBitmapfrom_Path(savePath);
				}
				final Bitmap result = bitmap;
				// Posting through the main-looper handler lets the callback update views.
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(result, imageUrl, tag);
					}
				});
			}
		}.start();
	}

	public interface BitmapImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl, String tag);
	}
}
