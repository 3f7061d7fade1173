/*
 * Background task that POSTs to a URL and reads the body as text, taking the charset from the
 * Content-Type header with gb2312 as the fallback. On the main thread it parses that text as a
 * JSON array. When the array has more than three elements, the raw text is written to the
 * app-private file "arraydata.obj", replacing what was there. No timeout watchdog is set, and the
 * final URL is lowercased before it is stored.
 */
package com.elbefen.hhgnews;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;

public class MyWebTitleDataTask extends AsyncTask<Void, Void, List<String>> {
		HttpURLConnection httpConn;
		private WebDataContent webData;
		JSONArray datalist;
		Context context;
		String loadUrl;
		
		public MyWebTitleDataTask(Context context, String loadurl) {
			super();
			this.context = context;
			loadUrl = loadurl;
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			
			try {
				Log.e("tag", "WebDataTask doInBackground");
				if (loadUrl != null && loadUrl.length() > 0)
					webData = getCookieHtmlData(loadUrl);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(List<String> result) {
			try{
				if (webData != null) {
					datalist = new JSONArray(webData.data); 
					// Four or more elements are needed to write the file, so a short reply keeps
					// the previous file. Text that is not a JSON array throws, is printed, and
					// writes nothing.
					if(datalist.length()>3)
					{
						// MODE_PRIVATE replaces any earlier contents rather than appending.
						FileOutputStream fout = context.openFileOutput("arraydata.obj", Context.MODE_PRIVATE);
						try {
							// getBytes uses the platform default charset, so the file may be
							// encoded differently from the response.
							byte[] bytes = webData.data.getBytes();
							fout.write(bytes);
						} finally {
							fout.close();
						}
					}
				} 
			}catch(Exception e)
			{e.printStackTrace();}
			super.onPostExecute(result);
		}
		/**
		 * Can be called from another thread to cut a fetch in progress; errors are ignored.
		 */
		public void colseConnect()
		{
			try{
				if(httpConn!=null)
					httpConn.disconnect();
			}catch(Exception e)
			{}
		}
		
		
		private WebDataContent getCookieHtmlData(String urladdress) {
			
			WebDataContent webResult = null;
			String contenttype = "gb2312";
			URL url = null;
			
			if (urladdress == null)
				return null;
			try {
				url = new URL(urladdress);
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				httpConn.setUseCaches(true);
				httpConn.setRequestMethod("POST");
				try {
					contenttype = httpConn.getContentType().toLowerCase();
					if (contenttype.length() == 0)
						contenttype = "gb2312";
					else {
						int pos = contenttype.indexOf("charset=");
						if (pos != -1) {
							contenttype = contenttype.substring(pos + 8).split(";")[0].trim().replace("\"", "");
						} else
							contenttype = "gb2312";
					}
				} catch (Exception e) {
					contenttype = "gb2312";
				}
				int responseCode = httpConn.getResponseCode();
				// Lowercased here and stored as webData.url; onPostExecute does not use it.
				String httpUrl = httpConn.getURL().toString().toLowerCase();
				if (HttpURLConnection.HTTP_OK == responseCode) {
					StringBuffer sb = new StringBuffer();
					String readLine = new String();
					
					InputStream ins = httpConn.getInputStream();
					try {
						InputStreamReader insr = new InputStreamReader(ins,
								contenttype);
						BufferedReader responseReader = new BufferedReader(insr);
						// Lines are joined with "\n", which adds one after the last line; JSON
						// parsing ignores that whitespace.
						while ((readLine = responseReader.readLine()) != null) {
							sb.append(readLine).append("\n");
						}
						responseReader.close();// 如果还要用InputStream的话就注释掉
					} finally {
						ins.close();
					}
					webResult = new WebDataContent(httpUrl, sb.toString(),contenttype);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return webResult;
		}

	}
