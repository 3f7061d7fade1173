/*
 * Static bitmap helpers: decoding from a content Uri, resource, file or path, rendering any
 * Drawable into a bitmap, saving as JPEG or PNG, and cropping a centered circle. Failures come
 * back as null or false rather than being thrown. getBitmapfrom_Path delegates to
 * getBitmapfrom_File, and both save methods share saveBitmap.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 图片处理方法
 */
public class BitmapDispose {

	/**
	 * Uri转图片，失败返回null
	 */
	public static Bitmap decodeUriAsBitmap(Uri uri, Context context) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Drawable转图片
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// A BitmapDrawable already holds a bitmap, so that bitmap is returned directly instead
			// of being redrawn.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size, such as a plain color, report -1, and clamping to 1
		// keeps createBitmap from getting a zero or negative size.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 读取资源图片
	 */
	public static Bitmap getBitmap_from_Resouce(int resId, Context context) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * 读取图片文件，失败返回null
	 */
	public static Bitmap getBitmapfrom_File(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	public static Bitmap getBitmapfrom_Path(String path) {
		if (path == null) {
			return null;
		}
		return getBitmapfrom_File(new File(path));
	}

	/**
	 * 保存为JPEG
	 * 
	 * @param path
	 * @param bitmap
	 * @param quality
	 *            0-100
	 */
	public static boolean saveBitmap_JPEG(String path, Bitmap bitmap, int quality) {
		return saveBitmap(path, bitmap, Bitmap.CompressFormat.JPEG, quality);
	}

	public static void saveBitmap_PNG(String path, Bitmap bitmap, int quality) {
		// PNG is lossless, so compress ignores quality here; the success flag is dropped, unlike
		// in saveBitmap_JPEG.
		saveBitmap(path, bitmap, Bitmap.CompressFormat.PNG, quality);
	}

	private static boolean saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		try {
			File file = new File(path);
			// Missing parent folders are created first so opening the stream does not fail for a
			// new path.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			boolean saved = bitmap.compress(format, quality, fos);
			fos.flush();
			fos.close();
			return saved;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 裁剪为居中的圆形图片
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The output's side is the shorter edge, e.g. 200x100 gives d=100.
		int d = Math.min(w, h);
		Bitmap output = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(d / 2f, d / 2f, d / 2f, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle was already drawn, so the corners
		// stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// This is a centered d x d source square; for 200x100 it is (50,0)-(150,100).
		Rect src = new Rect((w - d) / 2, (h - d) / 2, (w - d) / 2 + d, (h - d) / 2 + d);
		canvas.drawBitmap(bitmap, src, new Rect(0, 0, d, d), paint);
		return output;
	}
}
