/*
 * Performs a blocking HTTP GET with an optional Cookie header built from a JSON object, and
 * returns the body as UTF-8. It returns "" on a non-200 status or any error, and an opened
 * connection is disconnected in finally.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * HTTP请求
 */
public class ElbefenHttp {

	/**
	 * GET请求，cookies里的键值作为Cookie头发送
	 * 
	 * @param context
	 * @param url
	 * @param cookies
	 *            可为null
	 * @return 返回内容(UTF-8)，失败返回""
	 */
	public static String http_Get(Context context, String url, JSONObject cookies) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (cookies != null && cookies.length() > 0) {
				StringBuilder sb = new StringBuilder();
				Iterator<String> keys = cookies.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (sb.length() > 0) {
						sb.append("; ");
					}
					// Keys are sent as they are and values are URL-encoded, joined by "; ":
					// {"a":"x y","b":"1"} gives "a=x+y; b=1", in the JSON iterator's key order.
					sb.append(key).append("=").append(URLEncoder.encode(cookies.optString(key), "UTF-8"));
				}
				conn.setRequestProperty("Cookie", sb.toString());
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream is = conn.getInputStream();
			return new String(DataDispose.readAll(is), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return "";
	}
}
