/*
 * Interprets server reply strings and checks for app updates over HTTP. CheckStrReturn passes
 * through replies that start with "+", sends known "-" error codes to intoKickOut with a message,
 * and shows any other "-" text as a toast. get_update_version downloads a hash text and compares
 * it with the installed package MD5 from DataDispose. If they match, it records the check date in
 * the preferences; otherwise it downloads and returns the update note.
 */
package com.elbefen.hhgnews.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.mynciclib.helper.DataDispose;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckData {

	public static void intoKickOut(Context con, String ckString) {
	}

	/**
	 * 处理返回的错误码
	 * 
	 * @param mString
	 * @param con
	 * @return 以+开头时返回原值，否则返回null
	 */
	public static String CheckStrReturn(String mString, Context con) {
		// Null or empty replies give null, as does every reply that is not "+"-prefixed.
		if (mString == null || mString.length() <= 0) {
			return null;
		}

		// 以+开头的，则为有效值
		if (mString.startsWith("+")) {
			return mString;
		}

		// Prefixes are tested in order, so "-1001" matches the "-100" branch before the generic
		// "-" branch.
		if (mString.startsWith("-安全效验失败")) {
			intoKickOut(con, "软件校验失败");
		} else if (mString.startsWith("-100")) {
			intoKickOut(con, "软件校验失败");
		} else if (mString.startsWith("-200")) {
			intoKickOut(con, "用户不存在");
		} else if (mString.startsWith("-300")) {
			intoKickOut(con, "密码不正确");
		} else if (mString.startsWith("-400")) {
			intoKickOut(con, "安全码不正确");
		} else if (mString.startsWith("-500")) {
			intoKickOut(con, "安全码过期");
		} else if (mString.startsWith("-")) {
			try {
				ApplicationApp.toastShow(mString.substring(1));
			} catch (Exception e) {
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns "" when either request fails or throws, "new" when the server hash equals the
	 * package MD5, and otherwise the UTF-8 note text; all network I/O blocks the caller.
	 */
	public static String get_update_version(Context act) {
		String path = "http://" + ApplicationApp.ipAdd + "/app/";
		String hashtxt = "zyfy.hash.txt";
		try {
			String contenttxt = "zyfy.note.txt";
			URL url = new URL(path + hashtxt);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(12000);
			conn.setConnectTimeout(12000);
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return "";
			}
			InputStream inStream = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			try {
				// Reads 1024-byte chunks until -1; finally closes the stream even when a read
				// throws.
				while ((len = inStream.read(buffer)) != -1) {
					data.write(buffer, 0, len);
				}
			} finally {
				inStream.close();
				conn.disconnect();
			}
			String updataCon = new String(data.toByteArray(), "utf-8")
					.toString();
			String md5 = DataDispose.getPackageMD5(act);
			// An exact match against the whole response body.
			if (md5.equals(updataCon)) {
				Log.e("zyfy", "get_update_version checkUpdata 当前版本已是最新");
				conn.disconnect();
				SharedPreferences.Editor et = ApplicationApp.preferences.edit();
				// Stores the first 10 characters of the formatted current time under "update".
				et.putString("update",DataDispose.LongTimetoString(System.currentTimeMillis()).substring(0, 10));
				et.commit();
				return "new";
			} else {
				try {
					URL condurl = new URL(path + contenttxt);
					HttpURLConnection condconn = (HttpURLConnection) condurl
							.openConnection();
					condconn.setRequestMethod("GET");
					condconn.setReadTimeout(12000);
					condconn.setConnectTimeout(12000);
					if (condconn.getResponseCode() != 200) {
						condconn.disconnect();
						return "";
					}
					InputStream condinStream = condconn.getInputStream();
					ByteArrayOutputStream condata = new ByteArrayOutputStream();
					byte[] condbuffer = new byte[1024];
					int condlen = 0;
					try {
						while ((condlen = condinStream.read(condbuffer)) != -1) {
							condata.write(condbuffer, 0, condlen);
						}
					} finally {
						condinStream.close();
					}

					return new String(condata.toByteArray(), "utf-8")
							.toString();

				} catch (Exception e) {
					Log.e("zyfy",
							"get_update_version UPDATE get_update_version exception e");
					e.printStackTrace();
					return "";
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("zyfy", "get_update_version get_update_version IOException e1");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("zyfy", "get_update_version get_update_version Exception e");
		}
		return "";
	}

}
