/*
 * Shows web pages by fetching their HTML itself rather than letting the WebView navigate. Each URL
 * goes through WebDataTask, which on a background thread POSTs to it via getCookieHtmlData, adding
 * uid and scode cookies when the host matches the starting loadUrl, then on the main thread
 * renders the HTML with loadDataWithBaseURL and pushes it onto webdatalist. Link clicks are caught
 * in MyWebViewClient and sent down the same path, and back navigation replays earlier entries from
 * webdatalist instead of the WebView's own history. errorUrl remembers the last failed URL so
 * tapping the error layout retries it.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.ProgressWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class InterceptWebActivity extends Activity implements View.OnClickListener {
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;
	private final int UPLOAD_DATA5 = 5;
	private final int ZHIFUBAO_VALUE = 27;
	private ProgressWebView webView;
	BaseDialog progressDialog;
	Dialog loadingDialog;
	private ProgressBar webProgressBar;
	private RelativeLayout errorlayout;
	private View weblayout;
	private Context context;
	int dialogWidth = 480;

	private String titletext = null;
	private TextView titletv = null;
	private View webtitle;
	private View headLeft;
	private Button rightBtn;
	private String loadUrl = null;
	private String errorUrl = null;
	/**
	 * History of rendered pages, newest last; each entry holds the final URL, HTML and charset
	 * that back navigation replays without refetching.
	 */
	private List<WebDataContent> webdatalist=null;
	
	/**
	 * Static, so it outlives this activity instance and any class in the app can read it; init
	 * sets it true.
	 */
	public static boolean isloadpay = false;
	/**
	 * Message UPLOAD_DATA1 hands this string to webView.loadUrl; it starts empty.
	 */
	private String loadJSData = "";
	
	
    /**
     * Created during activity construction on the main thread, so it is bound to the main looper
     * and its messages may touch views.
     */
    private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			  switch (msg.what) {
			case UPLOAD_DATA5:
			    titletv.setText(titletext);
				break;	
			case UPLOAD_DATA1:
				webView.loadUrl(loadJSData);
				break;
			default:
				break;
			}
		}
    	
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView, which is why both requests come
		// first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_interceptweb);
		init();
		handleWebView();
		loadUrlAsyncTask();
	}

	private void init() {
		context = this;
		isloadpay = true;
		try {
			webdatalist=new ArrayList<WebDataContent>();
			// A missing extras bundle throws here; the catch toasts and finishes the activity.
			loadUrl = getIntent().getExtras().getString("loadUrl");
			titletv = (TextView) findViewById(R.id.titletext);
			headLeft = findViewById(R.id.headLeft);
			rightBtn=(Button)findViewById(R.id.headRight);
			errorlayout=(RelativeLayout)findViewById(R.id.errorlayout);
			webProgressBar=(ProgressBar)findViewById(R.id.webProgressBar);
			weblayout=findViewById(R.id.weblayout);
			rightBtn.setText("主页");
			titletv.setText(titletext);

			headLeft.setOnClickListener(this);
			rightBtn.setOnClickListener(this);
			errorlayout.setOnClickListener(this);
		} catch (Exception e) {
			ApplicationApp.toastShow("数据处理出错!");
			finish();
		}
	}
	

	// 配置网页视图
	public void handleWebView() {
		webView = (ProgressWebView) findViewById(R.id.my_web_view);
		File cacheFile = new File(ApplicationApp.savePath +"/webcache/");
		if (!cacheFile.exists()) {
			cacheFile.mkdirs();
		}
		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setAllowFileAccess(false);
		webSettings.setAppCacheEnabled(false);// AppCache
		// web组件的滚动条
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.requestFocus();
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
	    // Exposes JavascriptInterface to page scripts as window.listener; only its annotated
	    // methods are callable, letting a page log data or close this activity.
	    webView.addJavascriptInterface(new JavascriptInterface(this), "listener");
	}

	 /**
	  * Called from WebDataTask.doInBackground, off the main thread. Returns null for a null URL, a
	  * non-200 response or any exception; otherwise the body read line by line, each line followed
	  * by "\n", decoded with the charset from the Content-Type header. The stream and connection
	  * are closed in finally on every path.
	  */
	 private WebDataContent getCookieHtmlData(String urladdress) {
		if (urladdress == null)
			return null;
		HttpURLConnection httpConn = null;
		InputStream ins = null;
		try {
			URL url = new URL(urladdress);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(true);
			PackageManager pm = context.getPackageManager();
			// Stays -1 if the package lookup fails, and is then sent as "Elbefen/-1" in the
			// ELBEFEN header.
			int version = -1;
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				version = pi.versionCode;
			} catch (Exception e) {
			}
			// Session cookies go only to the same host as the starting loadUrl and only when a
			// user id is set (-1 means none). Each synCookies call stores one cookie and returns
			// the full cookie string for the URL, so the second result carries both uid and scode.
			if (ApplicationApp.selfId != -1 && isLoadUrlHost(url)) {
				synCookies(this, urladdress, "uid=" + ApplicationApp.selfId + ";");
				String cookies = synCookies(this, urladdress, "scode=" + ApplicationApp.securitycode + ";");
				httpConn.setRequestProperty("Cookie", cookies);
			}
			httpConn.setRequestProperty("ELBEFEN", "Elbefen/" + version);
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConn.setRequestMethod("POST");
			// Example: "text/html; charset=\"UTF-8\"" is lowercased, cut after "charset=", split
			// on ";", trimmed and stripped of quotes to give "utf-8". A null header (toLowerCase
			// throws), an empty header or one without charset all fall back to gb2312. Reading the
			// header opens the connection, so the headers and method above must be set first.
			String contenttype = "gb2312";
			try {
				contenttype = httpConn.getContentType().toLowerCase();
				if (contenttype.length() == 0) {
					contenttype = "gb2312";
				} else {
					int pos = contenttype.indexOf("charset=");
					if (pos != -1) {
						contenttype = contenttype.substring(pos + 8).split(";")[0].trim().replace("\"", "");
					} else {
						contenttype = "gb2312";
					}
				}
			} catch (Exception e) {
				contenttype = "gb2312";
			}
			int responseCode = httpConn.getResponseCode();
			// Read after the response arrives, so it can differ from the requested URL when
			// redirects were followed; this final URL becomes the base URL and the history key.
			String httpUrl=httpConn.getURL().toString();
			if (HttpURLConnection.HTTP_OK == responseCode) {
				StringBuffer sb = new StringBuffer();
				ins = httpConn.getInputStream();
				InputStreamReader insr = new InputStreamReader(ins, contenttype);
				BufferedReader responseReader = new BufferedReader(insr);
				String readLine = "";
				while ((readLine = responseReader.readLine()) != null) {
					sb.append(readLine).append("\n");
				}
				responseReader.close();
				return new WebDataContent(httpUrl,sb.toString(), contenttype);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception e) {
				}
			}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}

	/**
	 * Case-insensitive host match against loadUrl; a null or malformed loadUrl, or one with no
	 * host, gives false.
	 */
	private boolean isLoadUrlHost(URL url) {
		try {
			String host = new URL(loadUrl).getHost();
			return host != null && host.length() > 0 && host.equalsIgnoreCase(url.getHost());
		} catch (Exception e) {
			return false;
		}
	}

	public String synCookies(Context context, String url, String cookies) {
		// createInstance and sync push the cookie store to persistent storage; the returned string
		// is the cookie header the WebView now holds for url.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
		String paramcookie = cookieManager.getCookie(url);
		return paramcookie;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	// 处理页面加载
	private void loadUrlAsyncTask() {
		weblayout.setVisibility(View.VISIBLE);
		webProgressBar.setVisibility(View.VISIBLE);
		// With history present the newest entry's URL is refetched; otherwise the starting loadUrl
		// is used, as in onCreate where the list is still empty.
		if(webdatalist.size()>0){
			new WebDataTask(webdatalist.get(webdatalist.size()-1).url).execute();
		}else{
		new WebDataTask(loadUrl).execute();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			webView.stopLoading();
			webView.clearView();
			webView.clearCache(true);
			webView.removeAllViews();
			webView.clearFormData();
			webView.freeMemory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headLeft:
			webviewBack();
			break;
		case R.id.headRight:
			finish();
			break;
		case R.id.errorlayout:
			// A retry starts only when no load is shown in progress, judged by the progress bar's
			// visibility, so repeated taps don't start parallel tasks.
			if (webProgressBar.getVisibility() != View.VISIBLE) {
				weblayout.setVisibility(View.VISIBLE);
				webProgressBar.setVisibility(View.VISIBLE);
				new WebDataTask(errorUrl).execute();
			}
			break;
		default:
			break;
		}
	}
	
	private void webviewBack(){
		// Back presses within 600 ms of the last click stored in the shared
		// ApplicationApp.clickTime are ignored; abs covers a clock that moved backwards.
		if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 600) {
			ApplicationApp.clickTime = System.currentTimeMillis();
			// With two or more entries the second-newest page is rendered from stored HTML, then
			// the newest popped; for [A,B,C] it shows B and leaves [A,B].
			if (webdatalist.size() > 1) {
					webView.loadDataWithBaseURL(webdatalist.get(webdatalist.size()-2).url, webdatalist.get(webdatalist.size()-2).data, "text/html", "UTF-8", "");
				webdatalist.remove(webdatalist.size() - 1);
			} else if (webdatalist.size() > 0&&weblayout.getVisibility()!=View.VISIBLE) {
					webView.loadDataWithBaseURL(webdatalist.get(webdatalist.size()-2).url, webdatalist.get(webdatalist.size()-2).data, "text/html", "UTF-8", "");
			} else {
				// Falls through to finish when no earlier page applies.
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Exceptions from webviewBack are logged, so the back key never crashes the screen.
		try {
			webviewBack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("tag", "shouldOverrideUrlLoading url=" + url);
			try {
				// Returning true below stops the WebView from loading url itself; while the
				// current page is a /login.php page, link clicks are ignored entirely.
				if(view.getUrl()==null||!view.getUrl().toLowerCase().contains("/login.php")){
					 weblayout.setVisibility(View.VISIBLE);
					 webProgressBar.setVisibility(View.VISIBLE);
					// If url is already in history, that entry and every later one are dropped
					// before refetching; with [A,B,C] and a click on B the list becomes [A], then
					// the task appends B.
					for(int i=0;i<webdatalist.size();i++){
						if(webdatalist.get(i).url.equalsIgnoreCase(url)){
							for(int j=webdatalist.size()-1;j>=i;j--){
								webdatalist.remove(j);
							}
						}
					}
				    new WebDataTask(url).execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				Log.e("tag", "onPageFinished view.getUrl()=" + view.getUrl());
				webProgressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

 
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e("tag", "onPageStarted url=" + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e("tag", "onReceivedError failingUrl=" + failingUrl);
			// On a load error the page is blanked and the WebView hidden, leaving the error layout
			// visible for a retry tap.
			webView.loadUrl("about:blank");
			webView.setVisibility(View.GONE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	public class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 the WebView's own progress bar is hidden; below that it is shown if hidden
			// and set to the current value.
			if (newProgress == 100) {
				webView.progressbar.setVisibility(View.GONE);
			} else {
				if (webView.progressbar.getVisibility() == View.GONE)
					webView.progressbar.setVisibility(View.VISIBLE);
				webView.progressbar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.e("tag", "onJsAlert url=" + url);
			return super.onJsAlert(view, url, message, result);
		}

	}
	 
	    /**
	     * Bridge object registered in handleWebView; its annotated methods run on a WebView
	     * thread, not the main thread.
	     */
	    public class JavascriptInterface {
		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		@android.webkit.JavascriptInterface
		public void getHtmlData(String data) {
			Log.e("tag", data);
		}

		@android.webkit.JavascriptInterface
		public void closePage() {
			InterceptWebActivity.this.finish();
		}
	}
	 
	    /**
	     * One-shot task: the fetch runs in doInBackground and the result is handed to
	     * onPostExecute through the webData field; the List<String> result is always null.
	     */
	    private class WebDataTask extends AsyncTask<Void, Void, List<String>> {
		private String url = "";
		private WebDataContent webData;

		public WebDataTask(String loadurl) {
			url = loadurl;
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				// An empty URL becomes loadUrl; a null URL is left as-is, so getCookieHtmlData
				// returns null and the error branch runs.
				if (url != null && url.length() == 0){
					url = loadUrl;
				}
				webData = getCookieHtmlData(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			try {
				if (webData != null) {
					// A response whose final URL contains /login.php is not rendered; its URL is
					// kept for retry and only the progress bar is hidden.
					if(!webData.url.toLowerCase().contains("/login.php")){
					   if (webData.data != null && !webData.data.isEmpty()) {
					    // Using the final URL as base makes relative links and resources resolve
					    // against it; the charset found in the header is used as the encoding.
					    webView.loadDataWithBaseURL(webData.url, webData.data, "text/html", webData.encodetype, null);
					    webView.setVisibility(View.VISIBLE);
					    // Only pages actually rendered are pushed onto the history.
					    webdatalist.add(webData);
					    }else{
					      webView.setVisibility(View.GONE);
					      webProgressBar.setVisibility(View.GONE);
					    }
				    } else {
				      errorUrl = url;
				      webProgressBar.setVisibility(View.GONE);
				    }
				} else {
					// A failed fetch hides the WebView and remembers the URL, so a tap on the
					// error layout retries it.
					errorUrl = url;
					webView.setVisibility(View.GONE);
					webProgressBar.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

}
