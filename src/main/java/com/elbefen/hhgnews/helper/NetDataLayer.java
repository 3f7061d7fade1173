/*
 * Sends a POST with a caller-given body and returns the response body decoded as UTF-8. Any status
 * other than 200 or any exception gives null, and the connection is disconnected on every path.
 * http_globalparameter uses it with an empty body against a URL built from the app's server
 * address.
 */
package com.elbefen.hhgnews.helper;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetDataLayer {
	/**
	 * 获取全局参数
	 * 
	 * @return
	 */
	public static String http_globalparameter() {
		// ipAdd and httpport are joined with nothing between them, so any colon must come from the
		// fields themselves.
		String www = "http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + "/cms/m/globalparameter.php";
		Log.e("tag", "http_globalparameter");
		String write_data = "";
		return get_Http_Post(www, write_data);
	}

	/**
	 * POST数据
	 * 
	 * @param urladdress
	 * @param write_data
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public static String get_Http_Post(String urladdress, String write_data) {
		String backvalue = null;
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL(urladdress);
			httpConn = (HttpURLConnection) url
					.openConnection();

			httpConn.setDoOutput(true);// 允许写入请求体
			httpConn.setDoInput(true);// 默认为true可接收
			httpConn.setUseCaches(true);
			// The header is always "Elbefen/1.0(seller)".
			httpConn.setRequestProperty("User-Agent",
					"Elbefen/" + 1.0 + "(" + "seller" + ")");

			// 设定请求的方法为"POST"，默认是GET
			httpConn.setRequestMethod("POST");
			// Both connecting and reading are bounded.
			httpConn.setConnectTimeout(10 * 1000);
			httpConn.setReadTimeout(10 * 1000);
			// 连接超过10秒报错

			byte[] data_bytes = write_data.getBytes();
			// Content-Length is taken from the same bytes that are written, encoded in the
			// platform default charset, so both agree; an empty body gives 0.
			httpConn.setRequestProperty("Content-Length", data_bytes.length
					+ "");
			// 获取输出流
			httpConn.setDoOutput(true);
			// Getting the output stream makes the connection, so the method and every header must
			// be set before this line.
			OutputStream os = httpConn.getOutputStream();
			os.write(data_bytes);
			os.close();

			// 得到响应码
			int responseCode = httpConn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {// 连接成功

				InputStream inputStream = httpConn.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				inputStream.close();

				backvalue = new String(outStream.toByteArray(), "UTF-8");

				httpConn.disconnect();
			} else {
				httpConn.disconnect();
				return null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			if (httpConn != null) {
				httpConn.disconnect();
			}
			return null;
		}
		return backvalue;
	}

}
