package com.elbefen.hhgnews.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.elbefen.hhgnews.datacontent.MamsContent;
import com.elbefen.mynciclib.helper.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * 数据处理: the library's DataDispose (MD5, base64 files, dip2px, times) with what version b
 * adds: gzip, more time formats, sizes, downloads and the intents that open a file.
 */
public class DataDispose extends com.elbefen.mynciclib.helper.DataDispose {

	/**
	 * 解压gzip数据, 返回UTF-8字符串 ("" when the bytes are no gzip).
	 */
	public static String decompressionByteToStringGZIP(byte[] data) {
		return decompressionGZIPToString(data);
	}

	/**
	 * 压缩字符串 (UTF-8) 为gzip数据.
	 */
	public static byte[] StringCompressionToGZIP(String str) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes("UTF-8"));
			gzip.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** "yyyyMMddHHmmss" of a time in milliseconds, for file names. */
	public static String LongTimetoSString(long time) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
	}

	/** "yyyy-MM-dd HH:mm:ss" of a time in milliseconds, in the local zone. */
	public static String toLocalTime(long time) {
		return LongTimetoString(time);
	}

	/** Milliseconds of a local "yyyy-MM-dd HH:mm:ss"; 0 when it can't be read. */
	public static long toUnixTime(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/** Rounds to keep decimals; (1.456, 2) gives 1.46. A negative keep leaves the value. */
	public static double roundDoubleChange(double value, int keep) {
		if (keep < 0) {
			return value;
		}
		double k = Math.pow(10, keep);
		return Math.round(value * k) / k;
	}

	/**
	 * 下载网络文件到savepath (its folders made); true when it is stored.
	 */
	public static boolean savetHttpFile(String url, String savepath) {
		return ImageLoader.loadImage(url, savepath);
	}

	/**
	 * The entries of a JSON object as MamsContent (key, object, "data"), in the order of their
	 * numeric keys (keys that are no number come last, by name).
	 */
	public static List<MamsContent> jsonSortId(JSONObject json) {
		List<MamsContent> list = new ArrayList<MamsContent>();
		Iterator<?> it = json.keys();
		while (it.hasNext()) {
			String key = it.next().toString();
			JSONObject obj = json.optJSONObject(key);
			if (obj != null) {
				list.add(new MamsContent(key, obj, "data"));
			}
		}
		Collections.sort(list, new Comparator<MamsContent>() {
			@Override
			public int compare(MamsContent a, MamsContent b) {
				Long la = toLong(a.getId()), lb = toLong(b.getId());
				if (la != null && lb != null) {
					return la.compareTo(lb);
				} else if (la != null) {
					return -1;
				} else if (lb != null) {
					return 1;
				}
				return a.getId().compareTo(b.getId());
			}
		});
		return list;
	}

	private static Long toLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return context.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	private static Intent viewIntent(String path, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		return intent;
	}

	public static Intent getAllIntent(String path) {
		return viewIntent(path, "*/*");
	}

	public static Intent getApkFileIntent(String path) {
		return viewIntent(path, "application/vnd.android.package-archive");
	}

	public static Intent getVideoFileIntent(String path) {
		Intent intent = viewIntent(path, "video/*");
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		return intent;
	}

	public static Intent getAudioFileIntent(String path) {
		Intent intent = viewIntent(path, "audio/*");
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		return intent;
	}

	public static Intent getHtmlFileIntent(String path) {
		Uri uri = Uri.parse(path).buildUpon().encodedAuthority("com.android.htmlfileprovider")
				.scheme("content").encodedPath(path).build();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "text/html");
		return intent;
	}

	public static Intent getImageFileIntent(String path) {
		return viewIntent(path, "image/*");
	}

	public static Intent getPptFileIntent(String path) {
		return viewIntent(path, "application/vnd.ms-powerpoint");
	}

	public static Intent getExcelFileIntent(String path) {
		return viewIntent(path, "application/vnd.ms-excel");
	}

	public static Intent getWordFileIntent(String path) {
		return viewIntent(path, "application/msword");
	}

	public static Intent getChmFileIntent(String path) {
		return viewIntent(path, "application/x-chm");
	}

	/** paramBoolean: the path is a url rather than a file. */
	public static Intent getTextFileIntent(String path, boolean paramBoolean) {
		if (paramBoolean) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse(path), "text/plain");
			return intent;
		}
		return viewIntent(path, "text/plain");
	}

	public static Intent getPdfFileIntent(String path) {
		return viewIntent(path, "application/pdf");
	}

	public static Intent getZIPFileIntent(String path) {
		return viewIntent(path, "application/zip");
	}
}
