/*
 * Shows a web page whose URL and title arrive as Intent extras inside a WebView, with a title bar
 * that follows the page title, a share button and back navigation through the page history. Pages
 * reach native code through a JavaScript bridge registered as "elbefen", and its methods act only
 * while trustedPage says the current page has the same host as the starting URL. The WebViewClient
 * recomputes that flag at each page start and finish and injects helper functions once a page has
 * loaded. A pay call from the page fetches order data on a background thread and sends a pay
 * request, and a broadcast receiver closes the activity when a result with the matching payid
 * reports success.
 */
package com.elbefen.hhgnews.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.wxapi.WXPayEntryActivity;
import com.elbefen.mynciclib.dataget.DataInfServer;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.ElbefenHttp;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.share.wxapi.WXUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.List;

import org.json.JSONObject;

/**
 * 功能描述：web访问
 */
public class Activity_Web extends Activity_Base {
	protected static final String tag ="Web1_Activity";
	private WebView webview;
	private String url;
	BaseDialog basedialog;

	private MyReceiver receiver;
	private Context context;
	/**
	 * Message code the pay thread sends to handler so the progress dialog is closed on the main
	 * thread.
	 */
	private final int UPLOAD_DIALOG_DISMISS=12;

	private String share_title;
	
	/**
	 * Empty until onCreate reads the extras; an extra that is absent overwrites the field with
	 * null.
	 */
	private String share_img_path="",share_content="",share_img_url="";
	
	private String web_type="";


	/**
	 * Filled by the background thread started in listener; it stays null until that thread
	 * finishes.
	 */
	Bitmap shareimg=null;
	/**
	 * Request code for the file chooser; onActivityResult matches on it.
	 */
	public final int FILE_SELECTED = 100;
	/**
	 * Prepay id of the latest pay request; MyReceiver ignores results that carry any other id.
	 */
	String payid="";//支付id

	//当前页面是否与初始页面同一主机，只有这时才允许js调用本地方法
	private volatile boolean trustedPage=false;

	/**
	 * Compares hosts ignoring case, so a page on the same host with another path counts. A host
	 * that differs only in letter case also counts. Another host, or a URI with no host such as a
	 * javascript: URL, returns false.
	 */
	private boolean isTrustedUrl(String pageUrl){
		if(pageUrl==null||url==null){
			return false;
		}
		String host=Uri.parse(pageUrl).getHost();
		String home=Uri.parse(url).getHost();
		return host!=null&&host.equalsIgnoreCase(home);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webnewuser);

		context=this;
		Intent intent = this.getIntent();
		// If the Intent has no extras, the exception is caught and these fields keep their empty
		// defaults.
		try {
			share_img_path=intent.getExtras().getString("imgpath");//分享需要的截图地址
			share_img_url=intent.getExtras().getString("imgurl");//分享需要的截图地址
			web_type=intent.getExtras().getString("web_type");//显示类型
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only the "web_content" type gets the coloured title bar with white icons and text; the
		// null check covers a missing extra.
		if(web_type!=null&&web_type.equals("web_content")){//文章显示样式
			app_title_main.setBackgroundColor(Color.parseColor("#eb431d"));
			setRightViewIcon(R.drawable.share_white,25,25);
			back_text.setTextColor(Color.parseColor("#ffffff"));
			back_img.setBackgroundResource(R.drawable.back_white);
			titletext.setTextColor(Color.parseColor("#ffffff"));
		}

		try {
			url = intent.getExtras().getString("url");
			share_title=intent.getExtras().getString("title");//分享需要的标题
		} catch (Exception e1) {

		}
		titletext.setText(intent.getExtras().getString("title"));
		webview = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setDomStorageEnabled(true);//开启js数据缓存

		//默认缓存模式
		webSettings.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);

		//缓存文件最大值
		webSettings.setAppCachePath(ApplicationApp.savePath+"/webcache/");
		webSettings.setAppCacheMaxSize(8 * 1024 * 1024);

		webSettings.setAllowFileAccess(true);//可以读取文件
		webSettings.setAppCacheEnabled(true);

		webSettings.setSupportZoom(false);//设置是否支持缩放
		webSettings.setBuiltInZoomControls(true);//显示放大缩小控制按钮

		webview.requestFocus();
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		webview.setLayoutParams(lp);

		String ua = webview.getSettings().getUserAgentString();
		// Appends a marker to the default user agent so that pages can tell they run inside this
		// app.
		webview.getSettings().setUserAgentString(ua + " off_top_android");

		webview.setWebViewClient(new MyWebViewClient());

		//拦截JS弹窗 WebView只是一个浏览器，它只支持显示网页，而不支持打开窗口。所以对于javascript中使用window.open( ) ，window.showDialog( ) 等，是不支持的  WebChromeClient用来辅助WebView处理JavaScript对话框，网站图标，网站标题等等。
		// WebChromeClient 例如JavaScript 的alert对话框等。如果想处理这些，就要用到WebView的另一个辅助类WebChromeClient。
		//只用继承 MyWebChromeClient 即可

		MyWebChromeClient mchromeclient=new MyWebChromeClient(){

			// Keeps the WebView's callback and opens a system chooser for any file type; the
			// chosen file comes back in onActivityResult under FILE_SELECTED.
			@Override // 隐藏的方法，可以用来捕捉选择的文件的路径
			public void openFileChooser(ValueCallback<Uri> uploadFile) {
				mUploadMessage = uploadFile;
				mUploadMessage.toString();

				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				((Activity) context).startActivityForResult(
						Intent.createChooser(i, "文件选择"),
						FILE_SELECTED);

			}

		};

		webview.setWebChromeClient(mchromeclient);

		//动态添加对方一句js，对方执行我的js方法。
		webview.addJavascriptInterface(new JavascriptInterface(this), "elbefen");//js 调用android 本地.elbefen
		// Sets the flag before the first load, so that bridge calls made while the starting page
		// loads are already checked against its host.
		trustedPage=isTrustedUrl(url);
		webview.loadUrl(url);
		listener();
	}

	/**
	 * Callback of the file request that is pending; onActivityResult answers it once and then
	 * clears it.
	 */
	ValueCallback<Uri> mUploadMessage;

	/**
	 * Needs url from onCreate: the share button and share_content both read it.
	 */
	private void listener(){
		receiver=new MyReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction(getPackageName()+".wxpay");
		// Receives the pay results broadcast under this package's ".wxpay" action; onDestroy
		// unregisters it.
		registerReceiver(receiver, filter);


		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//开启一个Service提交分享统计。
				Intent service=new Intent(context,DataInfServer.class);
				Bundle b=new Bundle();
				b.putString("clicktype", "share");
				b.putString("tel", ApplicationApp.accountName);
				service.putExtras(b);
				context.startService(service);

				ApplicationApp.shareSDK.setShareContent(share_title, "", share_title, url, share_img_url, shareimg, R.drawable.ic_launcher_share128x128);
				ApplicationApp.shareSDK.adddialog_share(context,5,share_title); 
			}
		});

		// Back first walks the WebView history and closes the activity only when there is no
		// earlier page, or when the history call throws.
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (webview.canGoBack()) {
						webview.goBack();
					} else {
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});

		//加载分享图片
		new Thread(new Runnable() {
			@Override
			public void run() {
				shareimg=BitmapDispose.getBitmapfrom_Path(share_img_path);
			}
		}).start();

		share_content=url+"【今日红花岗APP下载地址：http://app.vendor.example/1501】";

	}


	/**
	 * Defines window.wxpay_app_callback and window.mobile_close_activity so the page can call
	 * them; both forward to the "elbefen" bridge. It also sets window.clienttype to 1.
	 * onPageFinished runs it after each load, because a new page starts without these functions.
	 */
	public void addJSListener(){
		String loadJS = "javascript:(function(){"
				+ "window.wxpay_app_callback=function(id){"
				+ "\twindow.elbefen.wxpay_app_callback(id);"
				+ "};"
				
				+"window.clienttype=1;"
				+"window.mobile_close_activity=function(classid){"
				+"\twindow.elbefen.finish();"
				+"};"
				
				
				+ "})();" ;
		

		webview.loadUrl(loadJS);
	}


	private void showtoast(String text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	//判断是否安装了
	private boolean isAvilible(Context context, String packageName){
		//获取packagemanager
		PackageManager packageManager = context.getPackageManager();
		//获取所有已安装程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		// Returns true on the first installed package whose name matches ignoring case; if nothing
		// matches, it returns false.
		for(int i=0;i<pinfo.size();i++){
			String pn = pinfo.get(i).packageName;
			if(pn.equalsIgnoreCase(packageName))
				return true;
		}
		return false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FILE_SELECTED) {
			if (mUploadMessage == null)
			{
				return;
			}else{
				// A cancelled chooser or a missing Intent gives null, which tells the page that no
				// file was picked.
				Uri result = data == null || resultCode != RESULT_OK ? null: data.getData();
				mUploadMessage.onReceiveValue(result);
				// Clearing the callback stops a later result from reaching a request that has
				// already been answered.
				mUploadMessage = null;
			}
		}
	}

	/**
	 * The two- and three-argument forms of openFileChooser forward to the one-argument form, which
	 * the anonymous subclass in onCreate overrides.
	 */
	abstract class MyWebChromeClient extends WebChromeClient{
		// 隐藏的方法，可以用来捕捉选择的文件的路径
		public void openFileChooser(ValueCallback<Uri> uploadFile) {
			openFileChooser(uploadFile);
		}
		
		// 隐藏的方法，可以用来捕捉选择的文件的路径
		public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
			openFileChooser(uploadFile);
		}
		
		// 隐藏的方法，可以用来捕捉选择的文件的路径
		public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
			openFileChooser(uploadFile);
		}

		// Android 5 and later ask for files this way; the choice goes back through the method above
		@Override
		public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> uploadFiles, FileChooserParams params) {
			// Wraps the array callback of newer Android versions so that the one-file path can
			// serve it; a null choice is passed on as null.
			openFileChooser(new ValueCallback<Uri>() {
				@Override
				public void onReceiveValue(Uri value) {
					uploadFiles.onReceiveValue(value == null ? null : new Uri[] { value });
				}
			});
			// Returning true promises the WebView that the callback will be answered.
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			//设置页面显示标题
			Log.d("Web1_Activity",title);
			// The page's own title replaces the title taken from the Intent.
			titletext.setText(title);
		}

		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			try {
				// The page's alert text appears in an app dialog; pressing the dialogcancel button
				// closes this activity, and any other button only dismisses the dialog.
				BaseDialog dialog=new BaseDialog(context, "base",ApplicationApp.DIALOG_STYLE,new BaseDialogListener() {
					@Override
					public void OnClick(Dialog dialog, View view, String editTextStr) {
						dialog.dismiss();
						switch(view.getId()){
						case R.id.dialogcancel:
							Activity_Web.this.finish();
							break;
						default:
							break;
						}
					}
				});
				dialog.setTitleText("提示");
				dialog.setContentText(message);
				dialog.setCancelable(true);
				dialog.setButtonText("确定", "关闭");
				dialog.show();
				
				// Confirms at once, so the script goes on without waiting for the user to press a
				// button.
				result.confirm();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;//调用confirm()表示我们已经处理完这个过程了，这样webView才能继续执行。
		}
	}


	//这是一个内部广播接收器
	private class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(final Context context, Intent intent) {
			try {
				if (intent.getAction().equals(context.getPackageName()+".wxpay")) {
					// Acts only on a result whose payid matches the one stored by
					// wxpay_app_callback; only "0" closes the activity.
					if (intent.getExtras().getString("payid").equals(payid)) {//控制id相同才处理。
						if (intent.getExtras().getString("payresult").equals("0")) {//0~支付成功
							Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
							finish();
						}else if (intent.getExtras().getString("payresult").equals("-2")) {
						}
					}
				}  
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Exceptions are ignored here, so onDestroy still reaches super.onDestroy.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}



	//webviewclient 与webview 组合使用(解决页面跳转),将所有跳转信息，全部有webview自己控制，不会用系统默认的浏览器打开新页面。		
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("tag", "shouldOverrideUrlLoading url=" + url);
			
			// Loads each link in this same view, so navigation never leaves the activity.
			view.loadUrl(url);
			
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {

			// Updates the trust flag to the page that actually finished, which may differ from the
			// start URL after redirects.
			trustedPage=isTrustedUrl(url);
			addJSListener();//js加载后，再加载
			super.onPageFinished(view, url);
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			trustedPage=isTrustedUrl(url);
			String order="javascript:(function(){"
					+"window.clienttype=1;"
					+"})();";
			// Sets window.clienttype early so page scripts can check it; addJSListener sets it
			// again after the load.
			webview.loadUrl(order);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}



	public class JavascriptInterface {
		public JavascriptInterface(Context context){

		}

		@android.webkit.JavascriptInterface
		public void finish() {
			// Like the other bridge methods, does nothing unless the current page is on the
			// starting host.
			if(!trustedPage){
				return;
			}
			Activity_Web.this.finish();
		}

		@android.webkit.JavascriptInterface
		public void submit() {
			
			
		}

		
		
		@android.webkit.JavascriptInterface
		public void wxpay_app_callback(final String id){
			if(!trustedPage){
				return;
			}
			Log.e("tag", "wxpay_app_callback id="+id);
			// The id comes from the page and is appended to the request URL as it is.
			final String url="http://"+ApplicationApp.ipAdd+"/web/jiaodangfei_proxy.php?action=wxpayapi&id="+id;
			// The progress dialog cannot be cancelled; handler closes it when the thread ends.
			basedialog=new BaseDialog(context, "progress",ApplicationApp.DIALOG_STYLE,null);
			basedialog.setProgressText("获取数据中,请稍后...");
			basedialog.setCancelable(false);
			basedialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.e("tag", "url="+url);
					try {
						// Sends the client type, user id and security code as cookies so the
						// server can identify the user.
						JSONObject cookies = new JSONObject();
						cookies.put("clienttype", "1");
						cookies.put("uid", ""+ApplicationApp.selfId);
						cookies.put("scode", ApplicationApp.securitycode);
						
						String result=ElbefenHttp.http_Get(context, url, cookies);
						JSONObject jo=new JSONObject(result);
						// Only errorcode 0 starts a payment. The "data" field is itself a JSON
						// string, and its prepayid is stored in payid and WXPayEntryActivity.payid
						// before the request is sent.
						if (jo.getInt("errorcode")==0) {
							JSONObject weixinJSON = new JSONObject(jo.getString("data"));		
							payid=weixinJSON.getString("prepayid");
							WXPayEntryActivity.payid=weixinJSON.getString("prepayid");
							PayReq req =WXUtil.genPayReq(weixinJSON);
							ApplicationApp.shareSDK.wxapi.sendReq(req);
						}
						Log.e("tag", "result="+result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Sent whether the request succeeds or throws an exception, so the dialog
					// always closes once the thread gets this far.
					handler.sendEmptyMessage(UPLOAD_DIALOG_DISMISS);
				}
			}).start();

		}

		@android.webkit.JavascriptInterface
		public void mobile_register_complete(String name, String password) {
			if(!trustedPage){
				return;
			}
			Intent intent=new Intent();
			intent.setAction("web.newuser.broadcast");
			// Limiting the broadcast to this package keeps the name and password inside the app.
			intent.setPackage(Activity_Web.this.getPackageName());
			intent.putExtra("usernumber",name);
			intent.putExtra("userpassword",password);
			Activity_Web.this.sendBroadcast(intent);
			Activity_Web.this.finish();
		}

	}


	/**
	 * Runs on the main thread, where it closes the dialog that the background pay thread cannot
	 * touch.
	 */
	public Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DIALOG_DISMISS:
				try {
					basedialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
			}

		}
	};
}
