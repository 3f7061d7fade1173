/*
 * Shows a popup menu of five choices over the calling screen and closes itself on almost any exit
 * path. Depending on whether a security code is stored, the first choice reports "return" to the
 * caller or opens Login, and the second opens MamsMainPage or Login. The other choices open
 * settings, share the app's download link, or report "exit", with results going back as code 2
 * plus an "action" extra. Sharing opens MyDialog001, whose button id selects a WeChat chat or
 * Moments, QQ through ShareSDK, Weibo, or SMS, all with the same title, text, link and thumbnail.
 * ShareSDK is initialised in onCreate and stopped in onDestroy.
 */
package com.elbefen.hhgnews.modify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.Login;
import com.elbefen.hhgnews.MySelfSetting;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.mams.MamsMainPage;
import com.elbefen.hhgnews.mytool.MyDialog001;
import com.elbefen.hhgnews.qqsharesdk.ShareForQQ;
import com.elbefen.hhgnews.weiboapi.WeiBoShare;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

public class MamsChoose extends Activity {

	private LinearLayout choose1;
	private LinearLayout choose2;
	private LinearLayout choose3;
	private LinearLayout choose4;
	private LinearLayout choose5;
	private ImageView loaginimg;
	private TextView loagining;
	/**
	 * Download link sent through every share channel, built from the app id.
	 */
	private String appaddress = "http://app.example/" + ApplicationApp.elbefen_appid;
	private String sharetitle = "今日红花岗下载地址";
	private String sharecontent = "我正在使用“今日红花岗”关注遵义本地新闻，你也下载吧！";
	private String shareimgurl = "";
	private WeiBoShare weiboShare = null;
	MyDialog001 dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mamschoose);
		init();
		ShareSDK.initSDK(this);
	}
	
	private void init() {
		loaginimg = (ImageView)findViewById(R.id.myimageview);
		choose1 = (LinearLayout)findViewById(R.id.choose_1);
		choose2 = (LinearLayout)findViewById(R.id.choose_2);
		choose3 = (LinearLayout)findViewById(R.id.choose_3);
		choose4 = (LinearLayout)findViewById(R.id.choose_4);
		choose5 = (LinearLayout)findViewById(R.id.choose_5);
		loagining = (TextView) findViewById(R.id.choosesetting);
		// If WeiBoShare cannot be built the field stays null; onActivityResult checks for that.
		try {
			weiboShare = new WeiBoShare(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When logged in, the first choice is shown as a logout entry.
		if (judgelogin()) {
			loaginimg.setImageResource(R.drawable.choose_back);
			loagining.setText("注   销");
		}
		choose1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Logged in: report "return" with code 2 and close; otherwise open Login and
				// close.
				if (judgelogin()) {
					Bundle bundle = new Bundle(); 
					bundle.putString("action","return");
					setResult(2, getIntent().putExtras(bundle));
					if (!judgelogin()) {		
						Toast.makeText(getApplicationContext(), "已注销当前用户！", Toast.LENGTH_SHORT).show();//退出登录
					}
					finish();
				} else {
					Intent intent = new Intent(MamsChoose.this,Login.class);
					startActivity(intent);
					finish();
				}
			}
		});
		
		choose2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without a login the user is sent to Login instead of MamsMainPage.
				if (judgelogin()) {
					Intent intent = new Intent(MamsChoose.this,MamsMainPage.class);
					startActivity(intent);
					finish();
				}
				else{
					Intent intent = new Intent(MamsChoose.this,Login.class);
					startActivity(intent);
					finish();
				}
			}
		});
		
		choose3.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MamsChoose.this,MySelfSetting.class);
				startActivity(intent);
				setResult(2, getIntent().putExtras(intent));
				finish();
				}
		});
		
		choose4.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				adddialog_share();
					}
		});
		choose5.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Reports "exit" with code 2; the caller decides what that does.
				Bundle bundle = new Bundle(); 
				bundle.putString("action","exit");
				setResult(2, getIntent().putExtras(bundle));
				finish();
			}
		});
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
    }
	
	@Override
	protected void onPause() {
		finish();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		finish();
		super.onStop();
	}
	
    //分享方式选择对话框
	private void adddialog_share() {

		dialog = new MyDialog001(this, new MyDialog001.LeaveMyDialogListener() {
			@Override
			public void onClick(View view) {
				try {
					int id = view.getId();
					if (id == R.id.sharebut_weixin) {
						// Flag 0 sends to a WeChat chat; any other value sends to Moments.
						wechatShare(0);
					} else if (id == R.id.sharebut_weixinpyq) {
						wechatShare(1);
					} else if (id == R.id.sharebut_QQ) {
						QQshare();
					} else if (id == R.id.sharebut_weibo) {
						weiboShare();
					} else if (id == R.id.sharebut_msg) {
						sendSMS("【今日红花岗APP下载地址："+appaddress+"】");
					}

					// After a send without an exception, both the dialog and the menu close; on an
					// exception only the dialog closes and the menu stays for another try.
					dialog.dismiss();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MamsChoose.this, "分享失败，请稍后重试！", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			};
		}, 0);
		dialog.setCancelable(true);
		dialog.show();

	}
	
	private void weiboShare() {
		// The multi-message form is used when supported, otherwise the single message; both carry
		// the same webpage object.
		if (weiboShare.canSendMulMessage()) {
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			WebpageObject mediaObject = new WebpageObject();
			mediaObject.identify = Utility.generateGUID();
			mediaObject.title = sharetitle;
			mediaObject.description = sharecontent;
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_share128x128);
			mediaObject.setThumbImage(bitmap);
			mediaObject.actionUrl = appaddress;
			mediaObject.defaultText = "";
			weiboMessage.mediaObject = mediaObject;
			weiboShare.sendMessage(weiboMessage);
		} else {
			WeiboMessage weiboMessage = new WeiboMessage();
			WebpageObject mediaObject = new WebpageObject();
			mediaObject.identify = Utility.generateGUID();
			mediaObject.title = sharetitle;
			mediaObject.description = sharecontent;
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_share128x128);
			mediaObject.setThumbImage(bitmap);
			mediaObject.actionUrl = appaddress;
			mediaObject.defaultText = "";
			weiboMessage.mediaObject = mediaObject;
			weiboShare.sendMessage(weiboMessage);
		}
	}
	
	private void wechatShare(int flag) {
		try {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = appaddress;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = sharetitle;
			msg.description = sharecontent;
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_share128x128);
			msg.setThumbImage(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds gives each request its own transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

			// Sends through the shared ApplicationApp.api; any exception shows the
			// install-or-upgrade toast here instead of reaching the dialog's handler.
			ApplicationApp.api.sendReq(req);
		} catch (Exception e) {
			Toast.makeText(this, "未知错误，请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void QQshare() {
		try {
			Platform.ShareParams qq = new Platform.ShareParams();
			qq.setTitleUrl(appaddress);
			qq.setTitle(sharetitle);
			qq.setText(sharecontent);
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_share128x128);
			qq.setImageData(thumb);
			Platform qqq = ShareSDK.getPlatform(this, QQ.NAME);

			// ShareForQQ receives the outcome of the share.
			qqq.setPlatformActionListener(new ShareForQQ(this));
			qqq.share(qq);
		} catch (Exception e) {
			Toast.makeText(this, "未知错误，请检查您的手机是否安装了QQ！或者升级QQ版本！", Toast.LENGTH_SHORT).show();
		}
	}
	
	//短信分享
	private void sendSMS(String smsBody) {
		// An empty smsto: address leaves the recipient for the user to enter in the messaging app.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody);
		startActivity(intent);
	}

	private boolean judgelogin()
	{
		// Logged in means ApplicationApp.securitycode holds a non-empty string.
		if (ApplicationApp.securitycode != "" && !ApplicationApp.securitycode.isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (weiboShare != null) {
			// Forwards results so the Weibo SDK can complete a share started from this screen.
			weiboShare.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with initSDK in onCreate.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}
}
