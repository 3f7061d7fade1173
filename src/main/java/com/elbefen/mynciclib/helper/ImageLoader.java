/*
 * Shows network images in ImageViews using an optional memory LruCache, a file cache under
 * savePath/img/imgcache/, and a download when both miss. All public variants go through show,
 * which tags the view with the URL and then checks the file, downloads and decodes on a shared
 * pool of three threads. The bitmap is posted to the main thread only if the view still carries
 * that URL. loadImage writes a temporary file and renames it into place, so the cache path never
 * holds a partly written file.
 */
package com.elbefen.mynciclib.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.view.RoundCornerImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载: 图片缓存在 savePath/img/imgcache/ 下，文件名为URL的MD5加"1"
 */
public class ImageLoader {
	/**
	 * Shared by all calls, so at most three loads run at a time.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(3);
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 下载图片到文件(先写临时文件，成功后改名；同一图片同时下载时各用各的临时文件)
	 * 
	 * @param url
	 * @param path
	 *            保存路径
	 * @return 是否成功
	 */
	public static boolean loadImage(String url, String path) {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		// The thread id in the name keeps two pool threads fetching the same URL from writing one
		// temp file.
		File tempFile = new File(path + "." + Thread.currentThread().getId() + ".tmp");
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			is = conn.getInputStream();
			fos = new FileOutputStream(tempFile);
			byte[] buf = new byte[8192];
			int len, total = 0;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				total += len;
			}
			fos.close();
			is.close();
			// An empty body counts as failure, so no zero-byte file enters the cache.
			if (total == 0) {
				tempFile.delete();
				return false;
			}
			// File.renameTo may fail when the target exists, so the old file is removed first.
			file.delete();
			return tempFile.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(fos);
			closeQuietly(is);
			tempFile.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return false;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 缓存文件路径
	 */
	private static String getCachePath(String url, String savePath) {
		// Each URL has one cache file per savePath, named by the URL's MD5 with "1" appended.
		return savePath + "/img/imgcache/" + DataDispose.getStringMD5(url) + "1";
	}

	public static void setImageView(String url, ImageView imageView, String savePath) {
		setImageView(url, imageView, savePath, null);
	}

	/**
	 * 显示网络图片: 内存缓存、文件缓存，都没有时下载
	 * 
	 * @param memoryCache
	 *            可为null
	 */
	public static void setImageView(String url, ImageView imageView, String savePath, LruCache<String, Bitmap> memoryCache) {
		show(url, imageView, savePath, memoryCache, null, false);
	}

	/**
	 * 显示圆形网络图片
	 */
	public static void setRoundImageView(String url, ImageView imageView, String savePath) {
		show(url, imageView, savePath, null, null, true);
	}

	/**
	 * 显示网络图片，缓存文件MD5与hash不同时重新下载
	 */
	public static void setHashImageView(String url, RoundCornerImageView imageView, String savePath, String hash) {
		show(url, imageView, savePath, null, hash, false);
	}

	private static void show(final String url, final ImageView imageView, final String savePath, final LruCache<String, Bitmap> memoryCache,
			final String hash, final boolean round) {
		if (url == null || url.isEmpty()) {
			return;
		}
		// 列表复用时只显示最后一次请求的图片
		imageView.setTag(R.id.lib_imageloader_url, url);
		// A memory hit is shown on the calling thread with no pool work, and the tag set above
		// already voids any earlier pending load for this view.
		if (memoryCache != null && memoryCache.get(url) != null) {
			imageView.setImageBitmap(memoryCache.get(url));
			return;
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				String path = getCachePath(url, savePath);
				File file = new File(path);
				// With a non-empty hash, a cached file whose MD5 differs is deleted and then
				// fetched again.
				if (file.exists() && hash != null && !hash.isEmpty() && !hash.equalsIgnoreCase(DataDispose.FileMD5(path))) {
					file.delete();
				}
				if (!file.exists() && !loadImage(url, path)) {
					return;
				}
				Bitmap bitmap = BitmapDispose.getBitmapfrom_File(file);
				if (bitmap == null) {
					// 无法解码的缓存文件删除，下次重新下载
					file.delete();
					return;
				}
				if (memoryCache != null) {
					// The decoded bitmap is cached before any rounding is applied.
					memoryCache.put(url, bitmap);
				}
				final Bitmap show = round ? BitmapDispose.toRoundBitmap(bitmap) : bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The result is dropped if the view was reused for another URL while
						// loading.
						if (url.equals(imageView.getTag(R.id.lib_imageloader_url))) {
							imageView.setImageBitmap(show);
						}
					}
				});
			}
		});
	}
}
