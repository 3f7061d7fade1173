/*
 * Downloads an HTTP resource into a sibling ".temp" file and reports the running byte count to the
 * listener after each chunk. The file is moved onto the target path only after the whole body has
 * been read. The content length seen at the start is kept in a field, so callers can compare it
 * with the listener's counts to show progress.
 */
package com.elbefen.hhgnews.modify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通过HTTP下载一个文件到指定路径，边下载边通知已下载的字节数
 */
public class DownloadUtil {

	/**
	 * Stays 0 until a download gets an OK response. It is then set from the Content-Length header,
	 * which is -1 when the server sends none, and a value of -1 turns off the length check after
	 * reading.
	 */
	private int appMax = 0;

	/** 文件的总长度，下载开始后才有值 */
	public int getappMax() {
		return appMax;
	}

	/**
	 * 先写到 path.temp，读完全部内容后才改名为 path，中途失败返回 false
	 */
	public boolean download(String url, String path, DownloadFileListener listener) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 returns false before any folder or file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			appMax = conn.getContentLength();
			File file = new File(path);
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			File temp = new File(path + ".temp");
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(temp);
			byte[] buf = new byte[8192];
			long total = 0;
			int len;
			try {
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
					total += len;
					if (listener != null) {
						listener.downLoadNotify(total);
					}
				}
			} finally {
				fos.close();
				is.close();
			}
			// The check runs only when the length is known: a header of 1000 with 800 bytes read
			// deletes the partial file and returns false.
			if (appMax > 0 && total != appMax) {
				temp.delete();
				return false;
			}
			// The old target is removed first so the rename can take its place, and the rename's
			// own result becomes the return value.
			file.delete();
			return temp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
