package com.elbefen.hhgnews.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片处理: the library's BitmapDispose with what version b adds: scaled thumbnails (also as
 * base64), base64 to bitmap, grayscale.
 */
public class BitmapDispose extends com.elbefen.mynciclib.helper.BitmapDispose {

	/**
	 * Decodes path with inSampleSize (at least minSample). With within false the width stays at
	 * least maxWidth, for scaling to it; with within true it is at most maxWidth.
	 */
	private static Bitmap decodeSampled(String path, int maxWidth, int minSample, boolean within) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = Math.max(1, minSample);
		while (within ? (options.outWidth + sample - 1) / sample > maxWidth
				: options.outWidth / (sample * 2) >= maxWidth) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Scales the picture of path by a matrix so that its longer side is size pixels. */
	public static Bitmap MatricBitmap(String path, int size) {
		return MatricBitmap_compress(path, size, 1);
	}

	/** As MatricBitmap, decoding the file at 1/inSampleSize first. */
	public static Bitmap MatricBitmap_compress(String path, int size, int inSampleSize) {
		Bitmap bitmap = decodeSampled(path, size, inSampleSize, false);
		if (bitmap == null) {
			return null;
		}
		float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** The MatricBitmap thumbnail as base64 JPEG at quality 90. */
	public static String MatricBase64_90Bitmap(String path, int size) {
		Bitmap bitmap = MatricBitmap(path, size);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** The picture of path, sampled down so its width is at most width. */
	public static Bitmap getBitmapWidth(String path, int width) {
		try {
			return decodeSampled(path, width, 1, true);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Base64 picture data to Bitmap; null when it is no picture. */
	public static Bitmap stringtoBitmap(String string) {
		try {
			byte[] bytes = Base64.decode(string, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	/** 灰度图 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}
}
