/*
 * Shows one news article in a native layout: it downloads the article body as a JSON array of
 * prefixed strings, builds title, info, text, image and video views from it, and offers sharing
 * through a dialog. onCreate reads the article fields from the launching intent and starts MyAsyn.
 * Its onPostExecute calls loadfinish, which posts handler message 1, and the handler chains 1 → 3
 * (addview) → 999 (reveal). The handler also carries the 20-second timeout (2), the once-a-second
 * orientation poll (4) and leaving or entering full-screen video (5 and 6). Fields such as
 * wencontentdata, sharetext, sharepicurl, shareimg and the view lists are filled by addview and
 * read by the share dialog, the full-screen code and the lifecycle callbacks.
 */
package com.elbefen.hhgnews.newslist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.ImgPreviewActivity;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.WebDataContent;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.mytool.MyDialog001;
import com.elbefen.hhgnews.videoview.VideoViewZoomLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WebContentActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);				//设置透明背景
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A failing SDK init only shows a toast; the page still goes on to load.
		try
		{
			ShareSDK.initSDK(this);
		}
		catch (Exception e)
		{
			Toast.makeText(this, "未知错误！", Toast.LENGTH_SHORT).show();
		}
		setContentView(R.layout.activity_webcontent);
		context=this;
		Intent intent = getIntent();
		shareurl=intent.getExtras().getString("url");
		titletext=intent.getExtras().getString("title");
		// pubdate and click are stored with their labels already prepended, so addview can put
		// them into the info line as they are.
		pubdate="时间："+intent.getExtras().getString("pubdate");
		click="点击："+intent.getExtras().getString("click")+"次";
		// The source label is built only when the value is non-null and at least 2 characters
		// long; otherwise it is empty, so the info line shows nothing for it.
		if (intent.getExtras().getString("source")!="" && intent.getExtras().getString("source")!=null &&intent.getExtras().getString("source").length()>=2) {
			contentsource="来源："+intent.getExtras().getString("source");
		}else {
			contentsource="";
		}
		aid=intent.getExtras().getString("aid");
		// The article id becomes a query parameter of the body endpoint on ApplicationApp.ipAdd.
		url1="http://" + ApplicationApp.ipAdd + "/cms/m/body.php" + "?ajax&" + "aid=" + aid;
		// Starting the download before findvuid is possible because onPostExecute runs on the main
		// thread only after onCreate returns, and addview runs even later through the handler.
		onLoadMore(url1);			//打开说属连接进行解析
		findvuid();
		handler.sendEmptyMessageDelayed(7, 15000);
	}
	/**
	 * Binds the layout views and creates the share helper; top_red_line goes into allview so that
	 * full-screen mode hides it with the article views.
	 */
	private void findvuid()
	{
		top_red_line=findViewById(R.id.top_red_line);
		butback=(LinearLayout)findViewById(R.id.content_but_back);
		butshare=(LinearLayout)findViewById(R.id.content_but_share);
		titleview=(TextView)findViewById(R.id.content_text_title);
		ProgressBar001=(RelativeLayout) findViewById(R.id.ProgressBar001);
		ProgressBartext001=(TextView) findViewById(R.id.ProgressBartext001);
		ProgressBartext001.setVisibility(View.GONE);
		webcontent=(LinearLayout)findViewById(R.id.mywebcontent);
		shareclass=new ShareIntegration();
		titleview.setText(titletext);
		allview.add(top_red_line);
		listener();
	}
	private void listener()
	{
		butshare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adddialog_share();
			}
		});
		butback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebContentActivity.this.finish();
			}
		});
	}
	private MyDialog001 sharedialog;
	/**
	 * Builds a new dialog on each tap of the share button; its listener picks the share target by
	 * the id of the tapped button.
	 */
	private void adddialog_share()
	{
		sharedialog = new MyDialog001((Context) context, new MyDialog001.LeaveMyDialogListener()
		{
			@Override
			public void onClick(View view)
			{
				switch (view.getId())
				{
				// Chat and moments use the same wechatShare call, with scene flag 0 or 1, and both
				// first check that the messenger package is installed.
				case R.id.sharebut_weixin:
					if (isAvilible(context, "com.tencent.mm"))
					{
						shareclass.wechatShare(0, context, shareurl, titletext, sharetext, shareimg);
					}
					else
					{
						showtoast("请检查您的手机是否安装了微信！或者升级微信版本！");
					}
					break;
				case R.id.sharebut_weixinpyq:
					if (isAvilible(context, "com.tencent.mm"))
					{
						shareclass.wechatShare(1, context, shareurl, titletext, sharetext, shareimg);
					}
					else
					{
						showtoast("请检查您的手机是否安装了微信！或者升级微信版本！");
					}
					break;
				// QQ is given the first image's URL (sharepicurl), not the bitmap; a failure there
				// is only logged.
				case R.id.sharebut_QQ:
					if (isAvilible(context, "com.tencent.mobileqq"))
					{
						try
						{
							shareclass.QQshare(context, shareurl, titletext, sharetext, sharepicurl);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						showtoast("请检查您的手机是否安装了QQ！或者升级QQ版本！");
					}
					break;
				// Weibo sharing has no install check and is called directly.
				case R.id.sharebut_weibo:
					shareclass.weiboShare(context, shareurl, titletext, sharetext, shareimg);
					break;
				case R.id.sharebut_msg:
				    // The SMS body joins the quoted title, the article URL and the promotional
				    // text.
				    sendSMS("“"+titletext+"”"+shareurl+"【"+smsshare+"今日红花岗APP下载地址：http://app.example/1501】");
					break;

				default:
					break;
				}
			}
		}, 0);
		sharedialog.setCancelable(true);
		sharedialog.show();
	}
	private void sendSMS(String smsBody)
	{
		// An empty smsto: URI opens the messaging app with no recipient, and the sms_body extra
		// pre-fills the text.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody);
		startActivity(intent);
	}
	private void showtoast(String str)
	{
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Scans every installed package and compares names case-insensitively, returning true on the
	 * first match and false when none matches.
	 */
	private boolean isAvilible(Context context, String tarPackage)
	{
		PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		for (int i = 0; i < pinfo.size(); i++)
		{
			if (pinfo.get(i).packageName.equalsIgnoreCase(tarPackage))
			{
				return true;
			}
		}
		return false;
	}
	private TextView ProgressBartext001;
	private RelativeLayout ProgressBar001;
	/**
	 * Ends a load attempt: removing message 2 stops the pending timeout from also firing after a
	 * success. A success schedules message 1 after 500 ms and re-opens the onLoadMore gate, while
	 * a failure only shows the timeout toast and leaves isLoadingFinish unchanged.
	 */
	private void loadfinish(Boolean b)
	{
		handler.removeMessages(2);										//移除消息
		if (b)															//当连接成功时进行这一步
		{
			handler.sendEmptyMessageDelayed(1, 500);
			isLoadingFinish = true;
		}
		else
		{
			showtoast("请求超时，请重新进入！");
		}
	}
	private void onLoadMore(String url)
	{
		// isLoadingFinish works as a gate, so a new request starts only when none is in flight;
		// message 2 then acts as a 20-second timeout that calls loadfinish(false).
		if (isLoadingFinish)
		{
			isLoadingFinish = false;
			handler.sendEmptyMessageDelayed(2, 20000);				//20秒后再执行本事件，是在没有数据连接的时候用到了。
			new MyAsyn(url).execute();
		}
	}
	private String shareurl;
	/**
	 * Each element is a string whose prefix selects its kind: "click:", "text:", "img:", "video:"
	 * or "video_img". It is set only in onPostExecute and read by addview.
	 */
	private JSONArray wencontentdata;								//全局变量，存储WEB返回的数据
	private TextView titleview;
	private String titletext;
	private String aid;
	private String url1;
	private String pubdate;
	private String click;
	private String contentsource;
	private LinearLayout webcontent;
	private LinearLayout butshare;
	private LinearLayout butback;
	private View top_red_line;
	private ShareIntegration shareclass;
	/**
	 * These values are the handler's message codes; the handler acts on 1 to 6, and 999 is used
	 * for the final reveal.
	 */
	public final int UPLOAD_DATA1 = 0x01;
	public final int UPLOAD_DATA2 = 0x02;
	public final int UPLOAD_DATA3 = 0x03;
	public final int UPLOAD_DATA4 = 0x04;
	public final int UPLOAD_DATA5 = 0x05;
	public final int UPLOAD_DATA6 = 0x06;
	public final int UPLOAD_DATA7 = 0x07;
	public final int UPLOAD_DATA8 = 0x08;
	public final int UPLOAD_DATA9 = 0x09;

	/**
	 * True while no request is in flight; onLoadMore clears it and a successful loadfinish sets it
	 * again.
	 */
	private boolean isLoadingFinish = true;							// 判断是否加载完成
	private String smsshare = "我正在使用“今日红花岗”关注遵义本地新闻，你也下载吧！";
	/**
	 * Eight spaces placed before each paragraph as a first-line indent.
	 */
	private String space = "        ";
	/**
	 * setfullscreen guards messages 5 and 6 so that each acts once per orientation change;
	 * isfullscreen is set by full() and read by the back key.
	 */
	private boolean setfullscreen = false;
	private boolean isfullscreen;
	/**
	 * Default share text, replaced in addview by the first paragraph long enough.
	 */
	private String sharetext = "请点击查看详情！";
	private String sharepicurl;
	private Context context;
	/**
	 * Filled in only when the first article image's bitmap has downloaded.
	 */
	private Bitmap shareimg;
	/**
	 * One-shot download of the article body: the fetch runs on a worker thread and the result is
	 * handled in onPostExecute on the main thread.
	 */
	class MyAsyn extends AsyncTask<Void, Void, Void>
	{
		private String urladd;
		private WebDataContent webData;
		/**
		 * Kept as a field so the finally block can disconnect whatever connection was opened.
		 */
		HttpURLConnection httpConn;

		public MyAsyn(String url)
		{
			Log.e("MyAsyn", "进入了构造方法!");
			urladd=url;
		}

		protected Void doInBackground(Void... params)
		{
			Log.e("doInBackground", "执行了：doInBackground!");
			webData = getCookieHtmlData(urladd);
			return null;
		}

		/**
		 * Success needs a non-null result whose data parses as a JSON array; an empty array still
		 * counts as success, because the length check only logs.
		 */
		protected void onPostExecute(Void result)
		{
			if (webData != null)
			{
				try
				{
					wencontentdata = new JSONArray(webData.data);
					if (wencontentdata.length() > 0)
					{
						Log.e("", "数据获取成功");
					}
					loadfinish(true);
				}
				catch (Exception e)
				{
					Log.e("", "连接失败，请重新尝试！");
					loadfinish(false);
					onLoadMore(url1);
				}
			}
			else
			{
				Log.e("", "连接失败，请重新尝试！");
				loadfinish(false);
				onLoadMore(url1);
			}
			super.onPostExecute(result);
		}
		/**
		 * Sends a POST with no body and decodes the reply with the charset named in Content-Type.
		 * It returns null for a null URL, a non-200 status or any exception.
		 */
		private WebDataContent getCookieHtmlData(String urladdress)
		{
			WebDataContent content = null;
			InputStream ins;
			Log.e("getCookieHtmlData", "开始下载了!");
			if (urladdress == null)
			{
				return null; // 返回空
			}
			try
			{
				URL url = new URL(urladdress);
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				httpConn.setUseCaches(true);
				httpConn.setRequestMethod("POST");
				// gb2312 is used when the header is missing (a null content type throws and lands
				// in the catch below), empty, or has no charset= part.
				String contentEncoding = "gb2312";
				try
				{
					contentEncoding = httpConn.getContentType().toLowerCase();		//读取编码方式，默认是GB2312
					if (contentEncoding.length() == 0)
					{
						contentEncoding = "gb2312";
					}
					else
					{
						int charsetPos = contentEncoding.indexOf("charset=");
						if (charsetPos != -1)
						{
							// The value after "charset=" (8 characters), up to a ';' and without
							// quotes, is the name, e.g.
							// "text/html; charset=utf-8" gives "utf-8".
							String charsetName = contentEncoding.substring(charsetPos + 8).split(";")[0].trim().replace("\"", "");
							contentEncoding = charsetName;
						}
						else
						{
							contentEncoding = "gb2312";
						}
					}
				}
				catch (Exception ex)
				{
					contentEncoding = "gb2312";
				}
				// Any status other than 200 leaves content null, which onPostExecute treats as a
				// failure.
				int responseCode = httpConn.getResponseCode();
				String httpUrl = httpConn.getURL().toString().toLowerCase();
				if (HttpURLConnection.HTTP_OK == responseCode)
				{
					StringBuffer sb = new StringBuffer();
					String temps = null;
					ins = httpConn.getInputStream();
					InputStreamReader insr = new InputStreamReader(ins, contentEncoding);
					BufferedReader responseReader = new BufferedReader(insr);
					// Lines are joined again with "\n", so any original line endings become "\n"
					// and a trailing "\n" is always added.
					while ((temps = responseReader.readLine()) != null)
					{
						sb.append(temps).append("\n");
					}
					responseReader.close();
					content = new WebDataContent(httpUrl, sb.toString(), contentEncoding);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				if (httpConn != null)
				{
					httpConn.disconnect();
				}
			}
			return content;
		}
	}
	/**
	 * contextimg holds the image views, and allview holds the views hidden in full screen.
	 * videolist holds the players in page order, and videobig holds their containers at the same
	 * indexes.
	 */
	private ArrayList<ImageView> contextimg = new ArrayList<ImageView>();
	private ArrayList<View> allview = new ArrayList<View>();
	private ArrayList<VideoViewZoomLayout> videolist=new ArrayList<VideoViewZoomLayout>();
	private ArrayList<RelativeLayout> videobig=new ArrayList<RelativeLayout>();
	
	/**
	 * Turns wencontentdata into views inside webcontent, in array order, and picks the share text
	 * and picture as it goes; it is run by handler message 3.
	 */
	@SuppressLint({ "UseValueOf", "InflateParams" })
	private void addview()
	{
		for (int i = 0; i < wencontentdata.length(); i++)			//取出参数：click点击次数
		{
			try
			{
				// For "click:41" the count becomes 42, the label reads "  点击:42", and result 993
				// carries the list item position with the new count as a string.
				if (wencontentdata.getString(i).startsWith("click:"))
				{
					String clicksum=wencontentdata.getString(i).substring(6);
					// A non-numeric count throws NumberFormatException, which this catch does not
					// handle; it leaves addview and is caught in the handler, so no article views
					// are added.
					Integer clicksums=new Integer(clicksum);
					clicksums=clicksums+1;
					click="  点击:"+clicksums;
					Intent intent = getIntent();
					int no=intent.getExtras().getInt("item");
					Bundle bl=new Bundle();
					bl.putInt("item", no);
					bl.putString("click", ""+clicksums);
					intent.putExtras(bl);
					this.setResult(993, intent);
					Log.e("", "准备返回去: "+intent.getExtras().getInt("item")+"点击:"+intent.getExtras().getInt("click"));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// The container stays hidden while views are added and is shown by message 999; the 100 dp
		// bottom padding is removed only in full screen.
		webcontent.setVisibility(View.GONE);
		webcontent.setPadding(0, 0, 0, DataDispose.dip2px(context,100));
		webcontent.setGravity(Gravity.CENTER);
		LinearLayout titleline=new LinearLayout(context);
		ImageView redtitle=new ImageView(context);
		TextView tt=new TextView(context);
		redtitle.setBackgroundColor(Color.parseColor("#eb431d"));
		// A 4 dp wide red bar as tall as the title line, to the left of the title.
		redtitle.setLayoutParams(new FrameLayout.LayoutParams(DataDispose.dip2px(context, 4), LayoutParams.FILL_PARENT));
		tt.setPadding(DataDispose.dip2px(context,10), 0, DataDispose.dip2px(context,10), 0);
		tt.setText(titletext);
		tt.setLineSpacing(1,1.2f);
		tt.setTextSize(24);
		tt.setTextColor(Color.parseColor("#000000"));
		titleline.setPadding(DataDispose.dip2px(context, 10), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 10), DataDispose.dip2px(context, 10));
		titleline.setOrientation(LinearLayout.HORIZONTAL);
		titleline.addView(redtitle);
		titleline.addView(tt);
		webcontent.addView(titleline);
		allview.add(titleline);
		LinearLayout infoline=new LinearLayout(context);
		TextView infoclick=new TextView(context);
		TextView infopubdate=new TextView(context);
		TextView source=new TextView(context);
		infoclick.setPadding(0, 0, DataDispose.dip2px(context,10), 0);
		infoclick.setText(click);
		infoclick.setTextSize(10);
		infoclick.setTextColor(Color.parseColor("#b3afaf"));
		infoclick.setSingleLine(true);
		infopubdate.setPadding(0, 0, DataDispose.dip2px(context,10), 0);
		infopubdate.setText(pubdate);
		infopubdate.setTextSize(10);
		infopubdate.setTextColor(Color.parseColor("#b3afaf"));
		infopubdate.setSingleLine(true);
		source.setPadding(0, 0, DataDispose.dip2px(context,10), 0);
		source.setText(contentsource);
		source.setTextSize(10);
		source.setTextColor(Color.parseColor("#b3afaf"));
		source.setSingleLine(true);
		infoline.setGravity(Gravity.RIGHT);							//信息右对齐
		infoline.setPadding(DataDispose.dip2px(context, 10), DataDispose.dip2px(context, 10), DataDispose.dip2px(context,10), DataDispose.dip2px(context, 20));
		infoline.setOrientation(LinearLayout.HORIZONTAL);
		// Order in the right-aligned info line: date, source, click count.
		infoline.addView(infopubdate);
		infoline.addView(source);
		infoline.addView(infoclick);
		allview.add(infoline);
		webcontent.addView(infoline);
		// Once j or pic is 1, later paragraphs or images no longer replace the share text or share
		// picture.
		int j = 0;			//已选作分享文字的段落数
		int pic = 0;		//已选作分享图片的图片数
		for (int i = 0; i < wencontentdata.length(); i++)
		{
			TextView contenttxt;
			try
			{
				wencontentdata.getString(i);
				if (wencontentdata.getString(i).startsWith("text:"))
				{
					contenttxt = new TextView(context);
					String s = wencontentdata.getString(i);
					s = s.substring(5);
					// Paragraphs before the last element are always shown; one becomes the share
					// text when it is longer than 10 characters.
					if (i < wencontentdata.length() - 1)
					{
						contenttxt.setPadding(DataDispose.dip2px(context, 10), 0, DataDispose.dip2px(context, 10), 0);
						contenttxt.setText(space+s);
						contenttxt.setTextSize(18);

						contenttxt.setLineSpacing(1, 1.3f);
						contenttxt.setTextColor(Color.parseColor("#000000"));
						contenttxt.setTextIsSelectable(true);
						webcontent.addView(contenttxt);
						allview.add(contenttxt);
						if (j==0&&s.length()>10)
						{
							sharetext=s;
							j=j+1;
						}
					}
					else
					{
						// A text element in last place is shown only when it is longer than 1
						// character, and becomes the share text only when it is longer than 40.
						if (s.length() > 1)								//最后一个出现短的字段
						{
							contenttxt.setPadding(DataDispose.dip2px(context, 10), 0, DataDispose.dip2px(context, 10), 0);
							contenttxt.setText(space+s);
							contenttxt.setTextSize(18);
							contenttxt.setLineSpacing(1, 1.3f);
							contenttxt.setTextColor(Color.parseColor("#000000"));
							contenttxt.setTextIsSelectable(true);
							webcontent.addView(contenttxt);
							allview.add(contenttxt);
							if (j==0&&s.length()>40)
							{
								sharetext=s;
								j=j+1;
							}
						}
					}
				}
				else if (wencontentdata.getString(i).startsWith("img:"))
				{
					String imgurl;
					ImageView imgview = new ImageView(context);
					// Drops the 4-character "img:" prefix and appends the rest to the server host.
					imgurl = "http://" + ApplicationApp.ipAdd + wencontentdata.getString(i).substring(4);
					if (pic==0&&imgurl.length()>2)
					{
						sharepicurl=imgurl;
						pic=pic+1;
					}
					Log.e("tag", "imgurl=" + imgurl);
					// Collects every image URL in page order; the preview reads the whole list as
					// a JSON string when an image is tapped.
					JSONimgurl.put(imgurl);
					imgview.setScaleType(ImageView.ScaleType.FIT_XY);
					imgview.setImageResource(R.drawable.error_image_big);
					// Placeholder size before the bitmap arrives: on a 720 px wide screen this is
					// 684 × 446.
					FrameLayout.LayoutParams imagelayout = new FrameLayout.LayoutParams((int)(getScreenSize(1)*0.95),(int)(getScreenSize(1)*0.62));
					imgview.setLayoutParams(imagelayout);
					// 异步加载单张图片
					ImageRequest imageRequest = new ImageRequest(imgurl, new Response.Listener<Bitmap>()
					{

						@Override
						public void onResponse(Bitmap response)
						{
							// 将图片设置到imageView中
							if (response != null)
							{
								// webcontent is a LinearLayout, so addView has replaced the
								// FrameLayout params with LinearLayout ones, which is what makes
								// this cast hold. Example: a 720 px screen and an 800 × 600 bitmap
								// give scale 0.75, width 684 and height 513.
								LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) imgview.getLayoutParams();
								lp.width=(int)(getScreenSize(1)*0.95);
								float scale=(float)response.getHeight()/response.getWidth();
								lp.height=(int)(getScreenSize(1)*0.95*scale);
								imgview.setLayoutParams(lp);
								imgview.setImageBitmap(response);
								// Only the bitmap of the share picture's URL is kept for WeChat
								// and Weibo sharing.
								if (sharepicurl.equals(imgurl))
								{
									shareimg=response;
								}
							}
						}
					}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener()
					{
						public void onErrorResponse(VolleyError error)
						{
							// On a failed download the placeholder image stays.
							imgview.setImageResource(R.drawable.error_image_big);
						}
					});
					// 将请求加入全局队列中
					ApplicationApp.mQueue.add(imageRequest);
					imgview.setDrawingCacheEnabled(true);
					contextimg.add(imgview);
					webcontent.addView(imgview);
					allview.add(imgview);
					imgview.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Log.e("", "点击了图！！！");
							Intent intent = new Intent();
							intent.setClass(context, ImgPreviewActivity.class);
							intent.putExtra("imgurl",JSONimgurl.toString());			//传图片地址
							startActivity(intent);
						}
					});
				}
				else if (wencontentdata.getString(i).startsWith("video:"))
				{
					// Each video gets a grey container sized 95% × 71% of the screen width,
					// holding a player, a cover image and a play button.
					NetworkImageView imgview = new NetworkImageView(context);
					ImageView butstart=new ImageView(context);
					RelativeLayout vv=new RelativeLayout(context);
					vv.setLayoutParams(new FrameLayout.LayoutParams((int)(getScreenSize(1)*0.95),(int)(getScreenSize(1)*0.71)));
					vv.setBackgroundColor(Color.parseColor("#7b7b7b"));
					String url = "http://" + ApplicationApp.ipAdd + wencontentdata.getString(i).substring(6);
					int vimg = 0;
					// The index this video will have in videolist once it is added below.
					final int videoindex = videolist.size();
					for (int x=0;x<wencontentdata.length();x++)
					{
						// vimg counts the "video_img" elements seen so far, so the n-th video
						// takes the n-th cover. For example, the second video (videolist size 1)
						// matches the second "video_img" element, and substring(10) drops its
						// first 10 characters.
						if (wencontentdata.getString(x).startsWith("video_img") && vimg++ == videolist.size())
						{
							String imgurl=null;
							imgurl = "http://" + ApplicationApp.ipAdd + wencontentdata.getString(x).substring(10);
							imgview.setDefaultImageResId(R.drawable.error_image_big);
							imgview.setErrorImageResId(R.drawable.error_image_big);
							imgview.setImageUrl(imgurl, ApplicationApp.imageLoader);
							LayoutParams aaa = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
							imgview.setLayoutParams(aaa);
							LayoutParams aa = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
							butstart.setLayoutParams(aa);
							butstart.setBackgroundResource(R.drawable.video_start);
							imgview.setOnClickListener(new OnClickListener()
							{
								
								@Override
								public void onClick(View v)
								{
									// A tap on the cover starts this cover's video and hides this
									// cover and its play button.
									for (int j=0;j<videolist.size();j++)
									{
										if (j == videoindex)
											videolist.get(j).videoController.click();			//调用页面方法
										butstart.setVisibility(View.GONE);
										imgview.setVisibility(View.GONE);
									}
								}
							});
						}
					}
					VideoViewZoomLayout playvideoView = new VideoViewZoomLayout(context);
					playvideoView=(VideoViewZoomLayout) LayoutInflater.from(context).inflate(R.layout.videoview_player, null);
					playvideoView.setActivity(this);			//调用全屏方法抛进去
					playvideoView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
					// Adding order sets the drawing order: player at the bottom, then the cover,
					// then the centred play button on top.
					vv.addView(playvideoView);
					vv.addView(imgview);
					LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
					vv.addView(butstart,rlp);
					webcontent.addView(vv);
					playvideoView.playVideo(url);
					videolist.add(playvideoView);
					videobig.add(vv);
					// Starts the orientation poll of message 4 after 400 ms; each video added
					// schedules one.
					handler.sendEmptyMessageDelayed(4, 400);			//这个事件是负责检测旋转的
					redtitle.setFocusable(true);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
			// Shows the container 100 ms after all views are added.
			handler.sendEmptyMessageDelayed(999, 100);						//内容添加完后再显示
				
	}
	final JSONArray JSONimgurl = new JSONArray();
	/**
	 * Created on the main thread, so every message is handled there and may touch views.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Hides the progress overlay, then builds the article through message 3.
			case UPLOAD_DATA1:
				try
				{
					ProgressBar001.setVisibility(View.GONE);
					handler.sendEmptyMessage(3);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			// Fires 20 seconds after a request starts, unless loadfinish has removed it.
			case UPLOAD_DATA2:
				try
				{
					loadfinish(false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA3:
				try
				{
					addview();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			// Posts itself again so the orientation is checked once a second for as long as the
			// activity lives.
			case UPLOAD_DATA4:
				try
				{
					isScreenChange();
					handler.sendEmptyMessageDelayed(4, 1000); // 每秒执行一次
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			// Portrait: acts only when full screen is on; it locks the screen to portrait, shrinks
			// the video back and shows the article views again.
			case UPLOAD_DATA5:
				if(setfullscreen)
				{
					setfullscreen=!setfullscreen;
					//转化为竖屏
					((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					full(false);
					for (int i = 0; i < allview.size(); i++)
					{
						allview.get(i).setVisibility(View.VISIBLE);
					}
				}
				break;
			// Landscape: acts only when full screen is off; setfullscreen ends up true because the
			// guard already made !setfullscreen true.
			case UPLOAD_DATA6:
				if(!setfullscreen)
				{
					setfullscreen=!setfullscreen==true?true:false;
					full(true);
					for (int i = 0; i < allview.size(); i++)
					{
						allview.get(i).setVisibility(View.GONE);
					}
				}
				break;
			case 999:
				webcontent.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		ShareSDK.stopSDK(context);
		// Removes messages 1 to 7 so that delayed ones do not run after the activity is destroyed.
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(4);
		handler.removeMessages(5);
		handler.removeMessages(6);
		handler.removeMessages(7);
		super.onDestroy();
	}
	// 判断屏幕是否旋转
	public boolean isScreenChange()
	{
		// Landscape posts message 6 and returns true; portrait posts message 5; any other
		// orientation posts nothing and returns false.
		boolean b = false;
		Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息
		int ori = mConfiguration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE)
		{
			handler.sendEmptyMessage(UPLOAD_DATA6);			//此处是重点，进入全屏处理，仅对横屏起作用
			b = true;
		}
		else if (ori == Configuration.ORIENTATION_PORTRAIT)
		{
			handler.sendEmptyMessage(UPLOAD_DATA5);
			b = false;
		}
		else
		{
			b = false;
		}
		return b;
	}
	// 获取屏幕的长度或宽度
	private int getScreenSize(int k)
	{
		// k = 0 gives the display height; k = 1, or any other value, gives the width.
		int size = 720;
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		if (k == 0)
		{
			size = display.getHeight();
		}
		else if (k == 1)
		{
			size = display.getWidth();
		}
		else
		{
			size = display.getWidth();
		}
		return size;
	}
	
	@Override
	protected void onStop()
	{
		// Every player is paused here and in onPause, and each is resumed in onResume.
		for (int i=0;i<videolist.size();i++)
		{
			videolist.get(i).videoController.onPause();			//让视频自动暂停
		}
		super.onStop();
	}
	
	@Override
	protected void onResume()
	{
		for (int i=0;i<videolist.size();i++)
		{
			videolist.get(i).videoController.onResume();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		for (int i=0;i<videolist.size();i++)
		{
			videolist.get(i).videoController.onPause();			//让视频自动暂停
		}
		super.onPause();
	}
	
	private void full(boolean enable)
	{
		// Only the first video container is resized. The message 4 poll starts only after a video
		// is added, and message 5 from the back key needs full(true) to have run, so videobig has
		// an element whenever this runs.
		if (enable)
		{
			Log.e("", "全屏时的处理");
			webcontent.setPadding(0, 0, 0, 0);
			isfullscreen=true;
			// In full screen the first video container takes the whole screen, and the status bar
			// is hidden.
			videobig.get(0).setLayoutParams(new LinearLayout.LayoutParams(getScreenSize(1),(getScreenSize(0))));
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; //隐藏状态栏
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		else
		{
			Log.e("", "非全屏时的处理");
			webcontent.setPadding(0, 0, 0, DataDispose.dip2px(context,100));
			isfullscreen=false;
			// Restores the container to its inline size of 95% × 71% of the screen width.
			videobig.get(0).setLayoutParams(new LinearLayout.LayoutParams((int)(getScreenSize(1)*0.95),(int)(getScreenSize(1)*0.71)));
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN); // 显示状态栏
			getWindow().setAttributes(attr);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean b = false;
		// In full screen the back key posts message 5 and consumes the event, so the first press
		// leaves full screen instead of closing the article.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (isfullscreen)
			{
				handler.sendEmptyMessage(UPLOAD_DATA5);
				b=true;
			}
			else
			{
				b=super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			b=super.onKeyDown(keyCode, event);
		}
		return b;
	}

}
