/*
 * Fragment that fetches a page's HTML itself on a background task by HTTP POST, decodes it with
 * the charset from the Content-Type header, and hands the text to the WebView. Handler messages
 * drive the view states: a 30-second watchdog shows the retry view and drops the connection, a
 * page finish reveals the WebView, and a load error hides it. Any link the page follows opens in
 * Web1_Activity. The retry view reloads loadUrl, and a progress ring shows the percentage reported
 * by the WebChromeClient.
 */
package com.elbefen.hhgnews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.lib.LoadingDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;

@SuppressLint("ValidFragment")
public class MyFragment extends Fragment {
	protected static final String tag = "Web_Activity";
	private WebView webview;// 声明WebView变量
	public Handler handler;// 声明Handler变量
	private RelativeLayout webProgressBar;// 声明web进度盘
	private TextView planround;// 声明进度数字
	private View again;// 声明界面
	/**
	 * Last percentage shown on the ring; closeloading resets it to 0.
	 */
	private int roundnumber = 0;
	public final int UPLOAD_DATA1 = 1;
	public final int UPLOAD_DATA2 = 2;
	public final int UPLOAD_DATA3 = 3;
	public final int UPLOAD_DATA4 = 4;
	private Boolean isQuit = false;
	private LoadingDialog ld;
	private Timer timer = new Timer();
	private String Yurl = "";
	private String loadUrl = "";
	private List<WebDataContent> webdatalist = null;
	private WebDataTask webTask = null;
	private MyWebTitleDataTask mywebTask = null;
	

	// The system recreates a saved fragment through this constructor and then hands back its
	// arguments, which hold the url.
	public MyFragment() {
		this(null);
	}

	//构造函数
	public MyFragment(String url) {
		super();
		// handler初始化设置
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// UPLOAD_DATA1 is the 30-second watchdog from doInBackground. If it fires before
				// onPostExecute removes it, the retry view shows and the open connection is cut.
				case UPLOAD_DATA1:
					try{
						Log.e("tag","在线程里面关闭了progressBar");
						closeloading();
						again.setVisibility(View.VISIBLE);
					}catch(Exception e)
					{e.printStackTrace();}
					try{
						if(webTask!=null)
							webTask.colseConnect();
					}catch(Exception e)
					{e.printStackTrace();}
					break;
				case UPLOAD_DATA2:
					Log.e("tag","在线程里面关闭了progressBar2");
					closeloading();
					break;
					
				// Sent 500 ms after onPageFinished.
				case UPLOAD_DATA3:
					webview.setVisibility(View.VISIBLE);
					again.setVisibility(View.GONE);
					closeloading();
					break;

				case UPLOAD_DATA4:
					webview.setVisibility(View.GONE);
					again.setVisibility(View.VISIBLE);
					closeloading();
					break;

				default:
					break;
				}
			}
		};
		// The url goes into the arguments so init can read it back with getArguments.
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}

	
	
	// 加载自定义布局
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.web_view, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		again = (View) view.findViewById(R.id.again);
		webProgressBar = (RelativeLayout) view
				.findViewById(R.id.webProgressBar);

		webview = (WebView) view.findViewById(R.id.web_view);

		planround = (TextView) view.findViewById(R.id.webProgressBartext1);
		// init and addListener use the views found above, so they must run after those lookups.
		init();
		addListener();
	}

	/**
	 * 功能：初始化WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void init() {
		webProgressBar.setVisibility(View.VISIBLE);
		again.setVisibility(View.GONE);
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		// JavaScript and DOM storage are on. The app cache is limited to 1024*1024*8 = 8,388,608
		// bytes under savePath/webcache/. File access and zoom are off.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); 
		webSettings.setDomStorageEnabled(true); 
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAppCachePath(ApplicationApp.savePath+"/webcache/");//设置缓存保存路径
		webSettings.setAppCacheMaxSize(1024*1024*8);
		webSettings.setAllowFileAccess(false); 
		webSettings.setAppCacheEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webview.setWebChromeClient(new WebChromeClient());
		// The page is fetched by WebDataTask, not by the WebView itself; the HTML is handed over
		// in onPostExecute. Yurl is used for the first load only. Retries use loadUrl, which each
		// WebDataTask sets to its own URL.
		Yurl = getArguments().getString("url");
		loadWebUrl(Yurl);
	}

	/**
	 * 功能：给WebView以及Button添加监听事件
	 */
	public void addListener() {
		// button again监听设置
		again.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retrying uses loadUrl, the URL of the most recent WebDataTask.
				again.setVisibility(View.GONE);
				// WebView重新加载
				loadWebUrl(loadUrl);
			}
		});
		// WebView监听
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("tag", "shouldOverrideUrlLoading url=" + url);
				Log.i("tag", "new windows openurl!");
				// Each navigation opens Web1_Activity with the URL in its extras; returning true
				// keeps this WebView from loading it.
				Intent intent = new Intent(getActivity(),Web1_Activity.class);
				Bundle bl = new Bundle();
		        bl.putSerializable("url",url );
		        intent.putExtras(bl);
		        startActivity(intent);
				return true;//代码的跳转
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e("tag", "WebViewClient onPageFinished");
				planround.setText("100%");
				// The delay leaves "100%" visible briefly before UPLOAD_DATA3 hides the ring.
				handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 500);
				super.onPageFinished(view, url);

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				
				// On an error the page is cleared and UPLOAD_DATA4 shows the retry view.
				webview.stopLoading();// 停止加载
				webview.clearView();// 清除原内容
				handler.sendEmptyMessage(UPLOAD_DATA4);
				Log.e(tag, "error+++" + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
	}

	/**
	 * 功能：加载网页函数
	 */
	public void loadWebUrl(final String url) {
		webProgressBar.setVisibility(View.VISIBLE);
		// A new task is needed each time because an AsyncTask runs only once; webTask points at
		// the newest, so the watchdog disconnects that one.
		webTask = new WebDataTask(url);
		webTask.execute();
	}
	
	/**
	 * Sets the cookie for url, syncs, and returns the cookie string now stored for that url.
	 */
	public String synCookies(Context context, String url, String cookie) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true); // 设置同意cookie支持
		cookieManager.setCookie(url, cookie);
		CookieSyncManager.getInstance().sync(); 
		return cookieManager.getCookie(url);
	}

	// 隐藏进度盘并重置进度数字
	private void closeloading() {
		webProgressBar.setVisibility(View.GONE);
		roundnumber = 0;
		planround.setText(roundnumber + "%");
	}
	
	/**
	 * 功能：WebChromeClient内部类
	 */
	public class WebChromeClient extends android.webkit.WebChromeClient {
	

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress != 100) {
				// 设置进度条显示
				webProgressBar.setVisibility(View.VISIBLE);
			}
			// 为了进度显示自然
			if (newProgress > roundnumber
					&& (newProgress - roundnumber) < 100) {
				// 显示显示进度的百分比数字
				Log.e(tag, "number:" + roundnumber + "newpro:" + newProgress);
				roundnumber = newProgress;
				planround.setText(newProgress + "%");
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	/**
	 * 设置内部数据交互Task
	 *
	 */
	public class WebDataTask extends AsyncTask<Void, Void, List<String>> {
		HttpURLConnection httpConn;
		private WebDataContent webData;

		
		public WebDataTask(String loadurl) {
			super();
			// Writing the outer loadUrl makes the retry button reload this task's URL.
			loadUrl = loadurl;
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			
			try {
				Log.e("tag", "WebDataTask doInBackground");
				// The watchdog starts with the background work and onPostExecute removes it.
				handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 30000);
				if (loadUrl != null && loadUrl.length() > 0)
					webData = getCookieHtmlData(loadUrl);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// The result is always null; the page travels in webData instead.
			return null;
		}
		@Override
		protected void onPostExecute(List<String> result) {
			try{
				Log.e("tag", "WebDataTask onPostExecute");
				// A missing or empty body shows the retry view instead of the page.
				if (webData != null) {
					if(webData.data!=null&&!webData.data.isEmpty()){
						// The connection's final URL is the base for resolving relative links.
						webview.loadDataWithBaseURL(webData.url,
								webData.data, "text/html", webData.encodetype, null);
					}
					else{
						webview.setVisibility(View.GONE);
						again.setVisibility(View.VISIBLE);
						closeloading();
					}
				} else {
					webview.setVisibility(View.GONE);
					again.setVisibility(View.VISIBLE);
					closeloading();
				}
			
			}catch(Exception e)
			{e.printStackTrace();}
			
			// The watchdog is removed whatever the outcome, so it cannot fire after the result is
			// shown.
			handler.removeMessages(UPLOAD_DATA1);
			super.onPostExecute(result);
		}
		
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
			// gb2312 is used when the header is missing, has no charset parameter, or parsing
			// throws.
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
				// The request is a POST, but no body is written.
				httpConn.setRequestMethod("POST");
				try {
					contenttype = httpConn.getContentType().toLowerCase();
					if (contenttype.length() == 0)
						contenttype = "gb2312";
					else {
						int pos = contenttype.indexOf("charset=");
						if (pos != -1) {
							// Example: "text/html; charset=\"UTF-8\"" lowercases to contain
							// "\"utf-8\"" after "charset=", then the split at ';', trim and quote
							// removal leave "utf-8".
							contenttype = contenttype.substring(pos + 8).split(";")[0].trim().replace("\"", "");
						} else
							contenttype = "gb2312";
					}
				} catch (Exception e) {
					contenttype = "gb2312";
				}
				int responseCode = httpConn.getResponseCode();
				String httpUrl = httpConn.getURL().toString();
				// Any status other than 200 leaves webResult null, which leads to the retry view.
				if (HttpURLConnection.HTTP_OK == responseCode) {
					StringBuffer sb = new StringBuffer();
					String readLine = new String();
					
					InputStream ins = httpConn.getInputStream();
					try {
						InputStreamReader insr = new InputStreamReader(ins,
								contenttype);
						BufferedReader responseReader = new BufferedReader(insr);
						while ((readLine = responseReader.readLine()) != null) {
							// Lines are joined with "\n", so every line ending becomes "\n",
							// including one after the last line.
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

}
