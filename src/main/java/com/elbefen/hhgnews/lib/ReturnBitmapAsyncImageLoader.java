package com.elbefen.hhgnews.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.elbefen.hhgnews.helper.DataDispose;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 异步加载位图: loadBitmap gives the Bitmap at once when it is cached, else null. On a thread
 * it reads localPath, or first downloads imageUrl to localPath, and hands the Bitmap to the
 * callback on the main thread (null when it fails).
 */
public class ReturnBitmapAsyncImageLoader {

	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface BitmapImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

	public Bitmap loadBitmap(final String imageUrl, final String localPath, final BitmapImageCallback imageCallback) {
		synchronized (imageCache) {
			SoftReference<Bitmap> softReference = imageCache.get(localPath);
			if (softReference != null && softReference.get() != null) {
				return softReference.get();
			}
		}
		new Thread() {
			@Override
			public void run() {
				File file = new File(localPath);
				if (!file.exists() || file.length() == 0) {
					download(imageUrl, file);
				}
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeFile(localPath);
				} catch (OutOfMemoryError e) {
					bitmap = null;
				}
				if (bitmap != null) {
					synchronized (imageCache) {
						imageCache.put(localPath, new SoftReference<Bitmap>(bitmap));
					}
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageCallback.imageLoaded(result, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	private static void download(String imageUrl, File file) {
		DataDispose.savetHttpFile(imageUrl, file.getPath());
	}
}
