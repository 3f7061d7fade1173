/*
 * Static data helpers: GZIP decompression, dp-to-pixel conversion, MD5 of strings and files, date
 * formatting, Base64 file reading and writing, toasts, and app lookups by package name. readAll
 * and toHex are the shared building blocks: readAll drains and closes a stream, and toHex turns a
 * digest into lowercase hex. Errors are caught and turned into "" or null instead of being thrown.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

/**
 * 数据处理方法
 */
public class DataDispose {

	/**
	 * 解压GZIP字节为字符串(UTF-8)，失败或为空时返回""
	 * 
	 * @param bs
	 * @return
	 */
	public static String decompressionGZIPToString(byte[] bs) {
		if (bs == null) {
			return "";
		}
		try {
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bs));
			// readAll closes the GZIP stream after reading, and the bytes are then decoded as
			// UTF-8.
			return new String(readAll(gis), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * dip转像素
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5 +
		// 0.5 = 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 文件MD5
	 * 
	 * @param path
	 * @return 32位小写十六进制，失败返回""
	 */
	public static String FileMD5(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] buf = new byte[8192];
				int len;
				// Reading in 8 KB chunks keeps memory flat for large files such as the installed
				// APK.
				while ((len = fis.read(buf)) != -1) {
					md.update(buf, 0, len);
				}
				return toHex(md.digest());
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 获取已安装应用的图标，未安装返回null
	 */
	public static Bitmap getApplicationIcon(Context context, String packageName) {
		try {
			Drawable d = context.getPackageManager().getApplicationIcon(packageName);
			return BitmapDispose.drawableToBitmap(d);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 根据包名获得该应用的启动Intent
	 */
	public static Intent getIntentFromPackage(Context context, String packageName) {
		return context.getPackageManager().getLaunchIntentForPackage(packageName);
	}

	/**
	 * 字符串MD5
	 */
	public static String getMD5(String str) {
		return getStringMD5(str);
	}

	/**
	 * 本应用安装包的MD5
	 */
	public static String getPackageMD5(Context context) {
		// getPackageCodePath is the file this app runs from; HttpUpdateManager compares this hash
		// with the server's published one.
		return FileMD5(context.getPackageCodePath());
	}

	/**
	 * 字符串MD5(UTF-8)，32位小写十六进制
	 */
	public static String getStringMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 时间转 时:分
	 */
	public static CharSequence LongTimetoHMString(long time) {
		// Each call makes a new formatter, so none is shared between threads; the device's default
		// time zone applies.
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	/**
	 * 时间转 年-月-日 时:分:秒
	 */
	public static String LongTimetoString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/**
	 * 读取文件为Base64字符串(不换行)，失败返回""
	 */
	public static String readFileBase64(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			byte[] bs = readAll(fis);
			return Base64.encodeToString(bs, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void showToast(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Base64内容写入文件夹，文件名为内容的MD5加扩展名
	 * 
	 * @param content
	 *            Base64字符串
	 * @param dirPath
	 *            文件夹，以/结尾
	 * @param ext
	 *            扩展名
	 * @return 文件路径，失败返回""
	 */
	public static String writeFileBase64(String content, String dirPath, String ext) {
		try {
			// The name is the MD5 of the decoded bytes, so writing the same content twice targets
			// and overwrites the same file. dirPath is concatenated directly, hence the trailing
			// "/".
			byte[] bs = Base64.decode(content, Base64.DEFAULT);
			MessageDigest md = MessageDigest.getInstance("MD5");
			new File(dirPath).mkdirs();
			String path = dirPath + toHex(md.digest(bs)) + "." + ext;
			FileOutputStream fos = new FileOutputStream(path);
			try {
				fos.write(bs);
			} finally {
				fos.close();
			}
			return path;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		// Closing here means callers hand over the stream and must not reuse it.
		is.close();
		return bos.toByteArray();
	}

	static String toHex(byte[] bs) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bs) {
			// Masking with 0xff stops negative bytes from sign-extending: byte -1 becomes 255,
			// printed as "ff", so a 16-byte MD5 gives 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
