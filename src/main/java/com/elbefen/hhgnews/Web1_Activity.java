/*
 * Shows one news page in a WebView and lets the reader share it, save pictures from it and play
 * its videos. The page address comes from the launching Intent. After each load, injected
 * JavaScript calls back into the inner JavascriptInterface (registered as "listner") with the
 * page's summary, share image, picture list and video addresses. These land in shared fields
 * (shaertext, bitmapurl, bitmap, imgurl, videourl) that the share methods and the player launchers
 * read later. Background work, such as image downloads and file saves, reports back through the
 * Handler's UPLOAD_DATA codes, which update the views on the main thread.
 */
package com.elbefen.hhgnews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.elbefen.hhgnews.mytool.MyDialog001;
import com.elbefen.hhgnews.qqsharesdk.ShareForQQ;
import com.elbefen.hhgnews.videoview.VideoContorler;
import com.elbefen.hhgnews.videoview.VideoPlayerActivity;
import com.elbefen.hhgnews.videoview.YoutubeLayout;
import com.elbefen.hhgnews.weiboapi.WeiBoShare;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class Web1_Activity extends Activity {
	protected static final String tag = "Web1_Activity";
	/**
	 * Message codes for handler: 1 reveals the page after load, 2 follows the share-image
	 * download, 3 closes the dialog, 4 and 5 report a failed or finished picture save, 6 shows the
	 * inline video layout.
	 */
	final public int UPLOAD_DATA1 = 1;
	final public int UPLOAD_DATA2 = 2;
	final public int UPLOAD_DATA3 = 3;
	final public int UPLOAD_DATA4 = 4;
	final public int UPLOAD_DATA5 = 5;
	final public int UPLOAD_DATA6 = 6;
	private LinearLayout butback;
	private LinearLayout butshare;
	private ImageView again1;
	private FrameLayout videolayout;
	private WebView webview;
	private TextView title;
	private String weather=null;
	/**
	 * Directory that long-press picture saves are written under; see runnable.
	 */
	private String filepath="/sdcard/hhgnews/";
	private MyDialog001 dialog;
	private WeiBoShare weiboShare=null;
	/**
	 * Share thumbnail downloaded by DownPicAsyncTask; stays null when that download fails or has
	 * not finished, which sends the share methods to their launcher-icon fallback.
	 */
	private Bitmap bitmap=null;
	private DownPicAsyncTask mTask;
	public String bitmapurl;
	private RelativeLayout web1ProgressBar1;
	private boolean isRotator=false;
	private TextView roundtext;
	/**
	 * Highest load percentage shown so far; onProgressChanged only ever raises it and never past
	 * 99.
	 */
	private int roundnumber=0;
	
	String smsshare="我正在使用“今日红花岗”关注遵义本地新闻，你也下载吧！";
	public String shaertext;
	String titletext,videourl,videoimgurl;
	public String url1;

	private GestureDetector mGestureDetector = null;
	
	YoutubeLayout youtubelayout;
	VideoContorler videocontrol;
	/**
	 * Every image src reported by the injected script, in page order, handed to the preview screen
	 * as one JSON string.
	 */
	JSONArray  imgurl=new JSONArray();
	/**
	 * Runs on the main thread, so view changes and toasts posted from the save thread or the async
	 * task are applied safely here.
	 */
	public Handler handler = new Handler()

	{
		public void handleMessage(Message msg)

		{
			switch (msg.what)

			{
			case UPLOAD_DATA1:

				try {
					// Called 500 ms after onPageFinished. It shows 99% because onProgressChanged
					// never writes 100.
					roundtext.setText("99%");
					webview.setVisibility(View.VISIBLE);
					web1ProgressBar1.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
				
			case UPLOAD_DATA2:
				try {
					web1ProgressBar1.setVisibility(View.GONE);
					webview.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA3:
				try {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA4:
				try {
					Toast.makeText(Web1_Activity.this, "图片保存失败！", Toast.LENGTH_SHORT).show();
					// Clearing mThread lets the next long-press "yes" start a new save; while it
					// is non-null, further taps are ignored.
					mThread =null;
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA5:
				try {
					Toast.makeText(Web1_Activity.this, "图片已保存到：/sdcard/hhgnews/", Toast.LENGTH_SHORT).show();
					mThread =null;
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA6:
				try {
					myaddview();
					videolayout.setVisibility(View.VISIBLE);
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			ShareSDK.initSDK(this);
		}catch(Exception e2){
			Toast.makeText(this, "未知错误！", Toast.LENGTH_SHORT).show();
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web1_view);

		butback = (LinearLayout) findViewById(R.id.but_back);
		butshare = (LinearLayout) findViewById(R.id.but_share);
		title = (TextView) findViewById(R.id.text_title);
		youtubelayout = (YoutubeLayout) findViewById(R.id.videolayout);
		
		Intent intent = this.getIntent();
		// The "url" extra is required: without extras getExtras() returns null and this line
		// throws before the page loads.
		url1 = intent.getExtras().getString("url");
		try{
			weather =intent.getExtras().getString("tianqi");
			// A "tianqi" extra marks a page that is not shared, so the share button is hidden; a
			// missing extra leaves weather null.
			if(weather!=null)butshare.setVisibility(View.INVISIBLE);
		}catch(Exception e){}
		webview = (WebView) findViewById(R.id.web1_view);
		again1 = (ImageView) findViewById(R.id.again1);
		videolayout  = (FrameLayout) findViewById(R.id.videolayout);
		
		videolayout.setVisibility(View.GONE);
		web1ProgressBar1 =(RelativeLayout) findViewById(R.id.web1ProgressBar);
		roundtext  = (TextView) findViewById(R.id.web1ProgressBartext1);
		again1.setVisibility(View.GONE);
		web1ProgressBar1.setVisibility(View.VISIBLE);
		roundtext.setText(roundnumber+"%");
		webview.setVisibility(View.VISIBLE);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(PluginState.ON);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setPluginsEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// The app cache lives under ApplicationApp.savePath and is capped at 8 MB by the next
		// line.
		webSettings.setAppCachePath(ApplicationApp.savePath+"/webcache/"); // 设置 Appcache 缓存文件路径
		webSettings.setAppCacheMaxSize(8L * 1024L * 1024L); //8M		
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setSupportZoom(false); // 不能放大缩小
		webSettings.setBuiltInZoomControls(true); //缩放按钮

		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new WebChromeClient());
		
		// The name "listner" must match the window.listner calls built in addWebListener, or those
		// callbacks silently fail in the page.
		webview.addJavascriptInterface(new JavascriptInterface(this), "listner");

		webview.loadUrl(url1);

		butback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		butshare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				adddialog_share();
			}
		});

		webview.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					HitTestResult hitTestResult = webview.getHitTestResult();

					// getExtra() is the URL under the finger (an image or a link). When it is null
					// the event is not consumed, so the WebView handles the press normally.
					if (hitTestResult.getExtra() == null) {
						return false;
					} else {
						dialog = new MyDialog001(Web1_Activity.this, new MyDialog001.LeaveMyDialogListener() {

							@Override
							public void onClick(View view) {
								switch (view.getId()) {
								case R.id.yes:
									// Only one save thread runs at a time; handler resets mThread
									// when it gets UPLOAD_DATA4 or UPLOAD_DATA5.
									if(mThread ==null){
										mThread= new Thread(runnable);
										mThread.start();
									}									
									break;
								case R.id.close:
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
									break;
								default:
									break;
								}
							}
						}, 2);
						dialog.setCancelable(true);
						dialog.show();
						return true;

					}

				} catch (Exception e) {
					return false;
				}
			}
		});
		try{
			weiboShare = new WeiBoShare(Web1_Activity.this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds the inline player: video_main is inflated and placed into youtubelayout, which is the
	 * same R.id.videolayout view as videolayout, and VideoContorler is given the current videourl.
	 */
	private void  myaddview(){
		View videoView = LayoutInflater.from(this).inflate(R.layout.video_main, null);
		View bigVideoView = videoView.findViewById(R.id.big_videoview);
		
		youtubelayout.setMainLayout(videoView);
		videocontrol = new VideoContorler(this, bigVideoView,Uri.parse(videourl));
	}
	
	private void adddialog_share() {
		dialog = new MyDialog001(Web1_Activity.this, new MyDialog001.LeaveMyDialogListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.sharebut_weixin:
					// The WeChat and QQ options first check for the client app by package name.
					// Choice 0 sends to a chat and 1 to the timeline, as mapped in wechatShare.
					if (isAvilible(Web1_Activity.this, "com.tencent.mm")) {
						wechatShare(0);
					} else {
						Toast.makeText(Web1_Activity.this,"请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.sharebut_weixinpyq:
					if (isAvilible(Web1_Activity.this, "com.tencent.mm")) {
						wechatShare(1);
					} else {
						Toast.makeText(Web1_Activity.this,"请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.sharebut_QQ:
					if (isAvilible(Web1_Activity.this, "com.tencent.mobileqq")) {
						QQshare();
					} else {
						Toast.makeText(Web1_Activity.this,"请检查您的手机是否安装了QQ！或者升级QQ版本！", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.sharebut_weibo:
					weiboShare();
					break;
				case R.id.sharebut_msg:
					// The SMS text is the quoted page title, then the page URL, then the bracketed
					// promotion text.
					sendSMS("“" + titletext + "”"+ url1 + "【"+ smsshare+ "今日红花岗APP下载地址：http://app.example/1501】");
					break;
				default:
					break;
				}
			}
		}, 0);

		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Injects a script into the loaded page. Meta "description" goes to show() and meta "imgurl"
	 * to mygeturl(). Every img reports its src to putImgUrl and opens the preview when clicked.
	 * Each video's poster and source are reported, then its player is swapped for a clickable
	 * poster.
	 */
	public void addWebListener() {

		// In the video loop, the first img inside the video's grandparent is taken as the poster.
		// The grandparent's content is replaced by a centred play icon from the app server and a
		// poster div two thirds as tall as it is wide, so a 300 px wide block becomes 200 px tall.
		String urlString = "javascript:(function(){var metas = window.parent.document.getElementsByTagName(\"" + "meta"
				+ "\");" + "for(i=0;i<metas.length;i++){" + "if(metas[i].getAttribute(\"" + "name" + "\") ==\""
				+ "description" + "\"){" + "window.listner.show(metas[i].getAttribute(\"" + "content"
				+ "\"));}" + " else if(metas[i].getAttribute(\"" + "name" + "\") ==\"" + "imgurl"
				+ "\"){" + "window.listner.mygeturl(metas[i].getAttribute(\"" + "content" + "\"));" + "}}"

				+ "var myimg = window.parent.document.getElementsByTagName(\"" + "img" + "\");" 								
				+ "for(i=0;i<myimg.length;i++){" 
				
				+ "window.listner.putImgUrl(myimg[i].src);" 
				+ "myimg[i].onclick=function(){" 
				+ "window.listner.startImgPreview();" 
				+ "}" 
				+ "}"

				+ "var myvideo = window.parent.document.getElementsByTagName(\"" + "video" + "\");" 
				+ "window.listner.printLog('myvideo='+myvideo);" 
				+ "for(i=0;i<myvideo.length;i++){" 

				+ "var myvideoimg = myvideo[i].parentNode.parentNode.getElementsByTagName(\"" + "img" + "\");" 
				+ "window.listner.havevideoimg(myvideoimg[0].src);"
				
				+ "window.listner.havevideo(myvideo[i].src);"
				 
				+ "myvideo[i].parentNode.style.display='none';"
				+ "myvideo[i].parentNode.parentNode.onclick=function(){"
				+ "window.listner.clickvideo();"
				+ "};"
				+ "myvideo[i].parentNode.parentNode.style.position=\"relative\";"
				+ "myvideo[i].parentNode.parentNode.innerHTML = '<div style=\"position:absolute;top:32%;left:41%;width:84px;height:84px;z-index:2;background:url(http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + "/cms/images/video_start.png);\"></div><div style=\"width:100%;height:'+(myvideo[i].parentNode.parentNode.offsetWidth*2/3)+'px;background-image:url('+myvideoimg[0].src+');background-size:100% '+(myvideo[i].parentNode.parentNode.offsetWidth*2/3)+'px;\"></div>';"  				 
				
				+ "}}"
				
				+ ")();";		 

		Log.e("tag", urlString);

		// A "javascript:" URL runs the script in the current page instead of navigating away from
		// it.
		webview.loadUrl(urlString);

	}

	/**
	 * Scales the bitmap separately on each axis to exactly newWidth by newHeight, ignoring aspect
	 * ratio. A 256x512 image to 128x128 uses scales 0.5 and 0.25. A null bitmap throws, and each
	 * caller catches that and uses the launcher icon instead.
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
		return bitmap;
	}

	private void QQshare() {
		ShareParams qq = new ShareParams();
		qq.setTitleUrl(url1);
		try{
			qq.setTitle(titletext);
		}catch(Exception e){
			qq.setTitle("没有获取到标题");
		}
		try{
			qq.setText(shaertext);
		}catch(Exception e){
			qq.setText("很抱歉！没有获取到内容！请点击查看详细！");
		}
		// bitmapurl stays null until the page's meta "imgurl" has been reported through mygeturl.
		qq.setImageUrl(bitmapurl);
		Platform qqq = ShareSDK.getPlatform(this, QQ.NAME);
		// ShareForQQ receives the platform's completion, error and cancel callbacks for this
		// share.
		qqq.setPlatformActionListener(new ShareForQQ(this)); 
		qqq.share(qq); //执行图文分享
	}

	//微博分享
	private void weiboShare() {
		// 初始化微博的分享消息
		if (weiboShare.canSendMulMessage()) {
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
	
			WebpageObject mediaObject = new WebpageObject();
			mediaObject.identify = Utility.generateGUID();
			mediaObject.title = titletext;
			mediaObject.description = shaertext;
			// 设置缩略图
			try{
				mediaObject.setThumbImage(zoomImage( bitmap, 128, 128 ));
			}catch(Exception e){
				Bitmap thumb=BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_share128x128);
				mediaObject.setThumbImage(thumb);
			}
	
			mediaObject.actionUrl = url1;
			mediaObject.defaultText = "";
			weiboMessage.mediaObject = mediaObject;
			
			weiboShare.sendMessage(weiboMessage);
		} else {
			WeiboMessage weiboMessage = new WeiboMessage();
	
			WebpageObject mediaObject = new WebpageObject();
			mediaObject.identify = Utility.generateGUID();
			mediaObject.title = titletext;
			mediaObject.description = shaertext;
			// 设置缩略图
			try{
				mediaObject.setThumbImage(zoomImage( bitmap, 128, 128 ));
			}catch(Exception e){
				Bitmap thumb=BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_share128x128);
				mediaObject.setThumbImage(thumb);
			}
	
			mediaObject.actionUrl = url1;
			mediaObject.defaultText = "";
			weiboMessage.mediaObject = mediaObject;
			
			weiboShare.sendMessage(weiboMessage);
	
		}
	}

	private void wechatShare(int flag) {
		try{
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url1;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			
			try{
				msg.title = titletext;
			}catch(Exception e){
				msg.title = "没有获取到标题！";
			}
			try{
				msg.description = shaertext;
			}catch(Exception e){
				msg.description ="很抱歉！没有获取到内容！请点击查看详细！";
			}
			try{
				msg.setThumbImage(zoomImage( bitmap, 120, 120 ));
			}catch(Exception e){
				Bitmap thumb=BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_share128x128);
				msg.setThumbImage(thumb);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time gives each request a distinct transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// Flag 0 sends to a WeChat chat; any other value posts to the timeline.
			req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			ApplicationApp.api.sendReq(req);
		}catch(Exception e){
			Toast.makeText(this,"未知错误，请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT).show();
		}
	
	}

	protected void onDestroy() {
		// Pairs with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	private void sendSMS(String smsBody) {
		// "smsto:" has no number, so the messaging app opens with only the body filled in and the
		// user picks the recipient.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody);
		startActivity(intent);
	}

	/**
	 * Downloads url into the file at savepath, creating the parent directories and the file first,
	 * and returns false on any exception. The whole body is held in memory before it is written.
	 */
	public static boolean savetHttpFile(String url,String savepath ){		
        Log.e("","开始下载图片:"+url);
        try
        {        	
    		// Rebuilds the parent directory by dropping the first piece (empty, from the leading
    		// slash) and the last (the file name): "/a/b/c.jpg" gives "", "a", "b", "c.jpg", and
    		// the loop keeps "/a/b".
    		String []pathItem = savepath.replace("/", "@").split("@");
    		String pathtemp="";
    		for(int i=1;i<pathItem.length-1;i++){
    			pathtemp+="/"+pathItem[i];

    		}
    		
    		File facedir=new File(pathtemp);
    		if(!(facedir.exists())){
    			facedir.mkdirs();
    		}    		
    		File f = new File(savepath);
    		if(!f.exists()){
    			f.createNewFile();
    		}
    		
            URL u = new URL(url);
            InputStream in = u.openStream();
            try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] temp = new byte[10*1024];
            while(true){
                int len = in.read(temp);
                if(len==-1){
                    break;
                }
                buffer.write(temp,0,len);
            }
            byte[] data = buffer.toByteArray();
            FileOutputStream out = new FileOutputStream(f);
            try {
            out.write(data);
            } finally {
            out.close();
            }
            buffer.close();
            } finally {
            in.close(); 
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
	
	
	private Thread mThread;

	/**
	 * Runs off the main thread. It re-reads the long-pressed URL and saves it as filepath plus
	 * today's yyyy-MM-dd date, "-", and the last path segment, so ".../pics/a.jpg" becomes
	 * "<date>-a.jpg". The result goes back to handler as UPLOAD_DATA5 or UPLOAD_DATA4.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String date = sDateFormat.format(new Date());
			
			HitTestResult hitTestResult = webview.getHitTestResult();
			String[] namesplit = hitTestResult.getExtra().split("/");
			Log.e("", namesplit[namesplit.length - 1].toString());
			String name = namesplit[namesplit.length - 1].toString();
			if (savetHttpFile(hitTestResult.getExtra(), filepath+date+"-"+name)) {
				handler.sendEmptyMessage(UPLOAD_DATA5);
			} else {
				handler.sendEmptyMessage(UPLOAD_DATA4);
			}
		}
	};

	public class MyWebViewClient extends WebViewClient {


		/**
		 * Returning true cancels every navigation the WebView would make on its own. Only a URL
		 * equal to url1 is loaded again, so links to other pages do nothing.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url1 != null && url1.equals(url)) {

				view.loadUrl(url);
			}
			return true;
		}

		 

		 
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.e("tag", "onPageFinished");
 

			addWebListener();

			// The delay gives the injected script time to run before the page is revealed and the
			// progress overlay hidden.
			handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 500);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		 
		public void onReceivedError(WebView view, int errorCode, 
		String description, String failingUrl) {
		Log.e("tag", "onReceivedError description="+description);
		
		   super.onReceivedError(view, errorCode, description, failingUrl);
		}
		

	}

	public class WebChromeClient extends android.webkit.WebChromeClient {
		private View myView = null;
		private android.webkit.WebChromeClient.CustomViewCallback myCallback = null;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
		    Log.e("", "onShowCustomView");
		    
		    Intent intent = new Intent(Web1_Activity.this,VideoPlayerActivity.class);
		    intent.putExtra("url", videourl);
		    Web1_Activity.this.startActivity(intent);
		    webview.onPause();
		}

		@Override
		public void onHideCustomView() {
		    Log.e("", "onHideCustomView");
		     
		}

		/**
		 * Time-based click throttle: returns true, and records now in the shared
		 * ApplicationApp.clickTime, only when more than dlytime milliseconds have passed since the
		 * recorded time.
		 */
		private boolean timejugde(int dlytime) {
			if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > dlytime) { // 距上次点击超过 dlytime 毫秒
				ApplicationApp.clickTime = System.currentTimeMillis();
				return true;
			} else return false;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			Log.e("", "onReceivedTitle");
			super.onReceivedTitle(view, title);
			// titletext feeds the share titles and the SMS text as well as the header.
			titletext = title;
			Log.d("Web1_Activity", title);
			Web1_Activity.this.title.setText(title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
 
			Log.e("tag", "onProgressChanged newProgress="+newProgress);
			if (newProgress != 100) {				
				web1ProgressBar1.setVisibility(View.VISIBLE);
			}
			// The shown number only climbs and stays below 100: at 40%, a report of 70 shows 70%;
			// a later 60 or a 100 changes nothing.
			if(newProgress>roundnumber){
				if(newProgress-roundnumber<100){
					if(newProgress<100){
						roundnumber=newProgress;
						roundtext.setText(newProgress+"%");					
					}
				}
			}
		      
			super.onProgressChanged(view, newProgress);
 
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			Log.e("", "onJsAlert");
			return super.onJsAlert(view, url, message, result);
		}

	}

	
	
	
	
	
	public class JavascriptInterface {
		  private Context context;
		  public JavascriptInterface(Context context) {
		    this.context = context;
		  }
		  @android.webkit.JavascriptInterface public void startImgPreview(){
			  Intent intent = new Intent();
			  intent.setClass(context, ImgPreviewActivity.class);
			  // The whole list collected by putImgUrl is sent as a JSON array string, whichever
			  // image was clicked.
			  intent.putExtra("imgurl", imgurl.toString());
			  startActivity(intent);
			  
		    
		  }
		  @android.webkit.JavascriptInterface public void putImgUrl(String url){
			  imgurl.put(url);
			  Log.e("tag", "putImgUrl="+url);
		  } 
		  @android.webkit.JavascriptInterface public void printLog(String log){
			  Log.e("tag", "log="+log);  
		  }
		  @SuppressLint("InflateParams")
		  @android.webkit.JavascriptInterface public void clickvideo(){
			  Log.e("","被点击了URL:");
			  webview.stopLoading();
			  webview.onPause();
			  Intent intent = new Intent(Web1_Activity.this, VideoPlayerActivity.class);
			  Bundle bl = new Bundle();
			  bl.putSerializable("url", videourl);
			  intent.putExtras(bl);
			  startActivity(intent);
		  }
		  
		  public void submit() {
			    // 供js调用的方法
		  }
		  
		  public void getData(String name, String content) {
		  }
		  
		  
		  //拿到摘要
		  
		  @android.webkit.JavascriptInterface public void show(String content){
			  Log.e("tag", "string="+content);
			  // The page's meta description becomes the share text used by QQ, WeChat and Weibo.
			  shaertext=content;
		  }
		  
		  
		  //拿到图片url
		  @android.webkit.JavascriptInterface public void mygeturl(String url){
			  bitmapurl = "http://"+ApplicationApp.ipAdd+url;
			  Log.e("tag", "url="+bitmapurl);
			  mTask = new DownPicAsyncTask();
			  mTask.execute(new String[] { bitmapurl });
		  }
		  @android.webkit.JavascriptInterface public void havevideo(String srcurl){
			  // Each video on the page overwrites this, so the last video's source is the one that
			  // gets played.
			  videourl=srcurl;
			  Log.e("","Videoview地址:"+srcurl);
		  }
		  @android.webkit.JavascriptInterface public void havevideoimg(String srcurl){
			  Log.e("","视频图片地址:"+srcurl);
			  videoimgurl=srcurl;
		  }
	}

	/**
	 * Downloads one image with 5-second connect and read timeouts. Any failure returns null.
	 * onPostExecute stores the result in the activity's bitmap and sends UPLOAD_DATA2, which also
	 * hides the progress overlay.
	 */
	public class DownPicAsyncTask extends AsyncTask<String, Integer, Bitmap> {
		String url1;

		@Override
		protected Bitmap doInBackground(String... arg0) {
			// doInBackground方法内部执行后台任务,不可在此方法内修改UI
			Bitmap bitmap = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(arg0[0]);
				url1 = url.toString();

				// 由URL对象的openConnection()方法得到HttpURLConnection
				// 对象,需要强制抓换为HttpURLConnection对象
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setDoInput(true);

				InputStream input = conn.getInputStream();
				try {
					bitmap = BitmapFactory.decodeStream(input);
				} finally {
					input.close();
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			// 此方法在主线程执行,任务执行的结果作为此方法的参数返回
			super.onPostExecute(result);
			bitmap = result;
			 handler.sendEmptyMessage(UPLOAD_DATA2);

		}

	}
	
	
	
	/**
	 * Scans the installed packages one by one and returns true on the first case-insensitive name
	 * match, or false if none matches.
	 */
	private boolean isAvilible(Context context, String packageName) {

		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName))
				return true;
		}
		return false;
	}  
	
   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// 交给微博分享处理返回结果
    	if(weiboShare!=null){
    		weiboShare.onActivityResult(requestCode, resultCode, data);
    	}
    }
   
 
	protected void onPause() {
		webview.onPause();
		webview.stopLoading();
		super.onPause();
	}

	protected void onResume() {
		webview.onResume();
		super.onResume();
	} 
	public void finish() {
		// Loading a blank page first stops the page's scripts and media before the activity
		// closes.
		webview.loadUrl("about:blank");
		super.finish();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// Back first closes an open inline video layout and only finishes the activity when
			// none is open. Returning true keeps the WebView from handling Back as history
			// navigation.
			if(isRotator==true){
				videolayout.removeAllViews();
				videolayout.setVisibility(View.GONE);
				isRotator =false;
			}else{
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
}
