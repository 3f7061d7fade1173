/*
 * Fetches a web page with a POST request, turns a 200 response into a string and returns it in a
 * WebDataContent with the connection's URL and the charset used. Any other status, a null address
 * or any exception gives null. One variant picks the charset from the Content-Type header and
 * reads line by line. The Context variant adds a version header and decodes the raw bytes as
 * UTF-8. synCookies stores a cookie string for a URL in the WebView cookie store and returns what
 * the store then holds.
 */
package com.elbefen.hhgnews.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.elbefen.hhgnews.newslist.WebDataContent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpGetHtml {
	
	/**
	 * gb2312 is used when the header is absent, names no charset or cannot be read; the URL is
	 * lowercased here but not in the Context variant.
	 */
	public static WebDataContent getCookieHtmlData(String urladdress) {
		WebDataContent dataBean = null;
		if (urladdress == null) {
			return null;
		}
		try {
			URL url = new URL(urladdress);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(true);

			// 设定请求的方法为"POST"，默认是GET
			httpConn.setRequestMethod("POST");

			// 获取相应页面的编码
			String contenttype = "";
			try {
				// Reading the content type connects and sends the request, which is why the method
				// is set above; a null header throws here and ends up as gb2312.
				contenttype = httpConn.getContentType().toLowerCase();
				if (contenttype.length() == 0) {
					contenttype = "gb2312";
				} else {
					int pos = contenttype.indexOf("charset=");
					if (pos != -1) {
						// "charset=" is 8 characters, so "text/html; charset=utf-8" yields
						// "utf-8". Anything after a ';' and quotes are dropped.
						contenttype = contenttype.substring(pos + 8).split(";")[0].trim().replace("\"", "");
					} else {
						contenttype = "gb2312";
					}
				}
			} catch (Exception e) {
				contenttype = "gb2312";
			}

			// 得到响应码
			int responseCode = httpConn.getResponseCode();

			// 得到真实的URL
			String httpUrl = httpConn.getURL().toString().toLowerCase();

			if (HttpURLConnection.HTTP_OK == responseCode) {// 连接成功
				// 当正确响应时处理数据
				StringBuffer sb = new StringBuffer();
				String readLine = null;
				InputStream ins = httpConn.getInputStream();
				// A charset name Java does not know makes this throw, and the method then returns
				// null.
				InputStreamReader insr = new InputStreamReader(ins, contenttype);
				BufferedReader responseReader = new BufferedReader(insr);
				while ((readLine = responseReader.readLine()) != null) {
					// readLine drops each line ending, so every line, the last included, ends in a
					// single \n whatever the server sent.
					sb.append(readLine).append("\n");
				}
				responseReader.close();
				
				dataBean = new WebDataContent(httpUrl,sb.toString(),contenttype);

			} else {
				return null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return dataBean;
	}
	
	/**
	 * POST请求并以UTF-8读取页面
	 * 
	 * @param context
	 * @param urladdress
	 * @return
	 */
	public static WebDataContent getCookieHtmlData(Context context,String urladdress) {
		WebDataContent dataBean = null;
		if (urladdress == null) {
			return null;
		}
		try {
			URL url = new URL(urladdress);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(true);	
			
			// The app's versionCode goes out in the "ELBEFEN" header. It stays -1 if the package
			// lookup fails.
			PackageManager pm = context.getPackageManager();
			int version = -1;
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				version = pi.versionCode;
			} catch (Exception e) {
			}			
			httpConn.setRequestProperty(
					"ELBEFEN", "Elbefen/"+ version);
			httpConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// 设定请求的方法为"POST"，默认是GET
			httpConn.setRequestMethod("POST");

			// 页面编码固定为UTF-8
			String contenttype = "UTF-8";

			// 得到响应码
			int responseCode = httpConn.getResponseCode();

			// 得到真实的URL
			String httpUrl = httpConn.getURL().toString();

			if (HttpURLConnection.HTTP_OK == responseCode) {// 连接成功
				// 当正确响应时处理数据 			

				InputStream inputStream = httpConn.getInputStream();
				// The body is collected as bytes and decoded once, so a UTF-8 character split
				// across two 1024-byte reads still decodes, and line endings stay as sent.
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while( (len = inputStream.read(buffer)) != -1 ){
					outStream.write(buffer, 0, len);
				}
				inputStream.close();
				
				String cs = new String(outStream.toByteArray(), contenttype);
				dataBean = new WebDataContent(httpUrl,cs,contenttype);

			} else {
				return null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return dataBean;
	}

	/**
	 * Pulls a charset name out of text such as content="text/html; charset=gbk">: the group is
	 * gbk"> and the name ends at the first double quote, giving gbk. If the group starts with a
	 * quote, only its characters 1 to 24 are searched; no closing quote or any exception gives an
	 * empty string.
	 */
	private static String getCharSet(String content) {
		String charSet = "";
		try {
			String regex = ".*charset=([^;]*).*"; // Regex to find charset
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(content);
			if (matcher.find()) {
				String ss = matcher.group(1);
				if (ss.charAt(0) == '"')
					ss = ss.substring(1, 25);
				for (int i = 0; i < ss.length(); i++) {
					if (ss.charAt(i) == '"') {
						charSet = ss.substring(0, i);
						return charSet;
					}
				}
			}
		} catch (Exception e) {
		}
		return charSet;
	}
	
	/**
	 * 同步Cookies
	 * @param context 上下文
	 * @param url 请求的url
	 * @param cookies 要同步的Cookie
	 * @return 
	 */
	public static String synCookies(Context context, String url, String cookies) {
		// createInstance must come before CookieSyncManager.getInstance, which throws otherwise;
		// the returned string holds every cookie the store has for url, not only the new one.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
		return cookieManager.getCookie(url);
	}
}
