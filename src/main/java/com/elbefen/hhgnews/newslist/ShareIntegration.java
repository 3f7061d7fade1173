/*
 * Shares one piece of news content to WeChat chats, WeChat moments, QQ, Weibo or SMS. A caller
 * first stores the title, text, second title, link, image URL, bitmap and fallback icon with
 * setShareContent, then opens adddialog_share. The dialog's click listener reads those stored
 * fields and passes them to wechatShare, QQshare or weiboShare, or builds an SMS intent. The
 * WeChat and Weibo paths shrink the bitmap through zoomImage into a thumbnail and fall back to the
 * launcher share icon when that throws. QQ sends an image URL instead of a bitmap. WeChat requests
 * go through the application-wide ApplicationApp.api object.
 */
package com.elbefen.hhgnews.newslist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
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
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class ShareIntegration {
	/**
	 * Null until the first weiboShare call, which replaces it with a new instance every time.
	 */
	public WeiBoShare weiboShare = null;
	/**
	 * Copied from ApplicationApp.api in the constructor, but wechatShare reads ApplicationApp.api
	 * directly rather than this field.
	 */
	public IWXAPI wxapi = null;
	/**
	 * Empty until setShareContent runs. The dialog listener reads these fields at click time, so a
	 * later setShareContent changes what an already open dialog shares.
	 */
	private String title = "", text = "", title2 = "", url = "", imgUrl = "";
	private Bitmap bitmap = null;
	/**
	 * Used only when bitmap is null; it is decoded when the dialog opens.
	 */
	private int iconRes = R.drawable.ic_launcher_share128x128;

	public ShareIntegration() {
		super();
		wxapi = ApplicationApp.api;
	}

	/**
	 * 设置分享内容: title2 is the title for WeChat moments and Weibo; a null bitmap shares the
	 * picture iconRes.
	 */
	public void setShareContent(String title, String text, String title2, String url, String imgUrl, Bitmap bitmap, int iconRes) {
		this.title = title;
		this.text = text;
		this.title2 = title2;
		this.url = url;
		this.imgUrl = imgUrl;
		this.bitmap = bitmap;
		this.iconRes = iconRes;
	}

	/**
	 * 分享选择框: the first sharecount choices of 微信, 朋友圈, QQ, 微博, 短信 hand the content set by
	 * setShareContent to their channel; smstitle heads the short message.
	 */
	public void adddialog_share(final Context context, int sharecount, final String smstitle) {
		// The picture is fixed once, when the dialog opens, unlike the text fields, which are read
		// on each click.
		final Bitmap shareBitmap = bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), iconRes);
		MyDialog001 dialog = new MyDialog001(context, new MyDialog001.LeaveMyDialogListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.sharebut_weixin) {
					wechatShare(0, context, url, title, text, shareBitmap);
				} else if (view.getId() == R.id.sharebut_weixinpyq) {
					// Moments get title2 instead of title, as Weibo does; chats and QQ get title.
					wechatShare(1, context, url, title2, text, shareBitmap);
				} else if (view.getId() == R.id.sharebut_QQ) {
					// QQ receives the image URL, not the bitmap.
					QQshare(context, url, title, text, imgUrl);
				} else if (view.getId() == R.id.sharebut_weibo) {
					weiboShare(context, url, title2, text, shareBitmap);
				} else if (view.getId() == R.id.sharebut_msg) {
					// smsto: with no number opens the messaging app with the body filled in and
					// the recipient left blank; title "A" and url "u" give the body “A”u.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
					intent.putExtra("sms_body", "“" + smstitle + "”" + url);
					context.startActivity(intent);
				}
			}
		}, 0);
		dialog.setCancelable(true);
		dialog.show();
		// The order of this array decides what stays visible: sharecount 3 keeps WeChat, moments
		// and QQ and hides Weibo and SMS, while 5 or more hides nothing.
		int[] shareids = { R.id.sharebut_weixin, R.id.sharebut_weixinpyq, R.id.sharebut_QQ, R.id.sharebut_weibo, R.id.sharebut_msg };
		for (int i = sharecount; i < shareids.length; i++) {
			dialog.findViewById(shareids[i]).setVisibility(View.GONE);
		}
	}
	
	/**
	 * QQ分享
	 * 
	 * @param context
	 */
	public void QQshare(Context context, 
			            String url1, 
			            String titletext,
			            String shaertext,
			            String bitmapurl) {
		// Each field falls back to a fixed placeholder: a null or empty title, text of 10
		// characters or fewer (a 3-character text gets the placeholder), or an image URL of at
		// most one character. The catch blocks cover null text or a null URL, where length()
		// throws.
		Platform.ShareParams qq = new Platform.ShareParams();
		qq.setTitleUrl(url1);  //评论的网址或直接跳转的网址
		// title标题  
		try {
			if (titletext == null || titletext.length() == 0) {
				qq.setTitle("没有获取到标题");
			}else{
				qq.setTitle(titletext);
			}
		} catch (Exception e) {
			qq.setTitle("没有获取到标题");
		}
		// text是分享文本
		try {
			if (shaertext.length()>10) {
				qq.setText(shaertext);
			}else{
				qq.setText("很抱歉！没有获取到内容！请点击查看详细！");
			}
		} catch (Exception e) {
			qq.setText("很抱歉！没有获取到内容！请点击查看详细！");
		}
		// imageUrl是图片的网络路径
		try {
			if (bitmapurl.length()>1) {
				qq.setImageUrl(bitmapurl);
			}else{
				// Default picture served by the app's own server at ipAdd plus httpport.
				qq.setImageUrl("http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + "/cms/images/defaultpic.gif");
			}
		} catch (Exception e) {
			qq.setImageUrl("http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + "/cms/images/defaultpic.gif");
		}
		try {
			// ShareSDK sends to QQ and reports the outcome to ShareForQQ; an exception here is
			// only printed and the user sees nothing.
			Platform qqq = ShareSDK.getPlatform(context, QQ.NAME);
			qqq.setPlatformActionListener(new ShareForQQ(context));
			qqq.share(qq);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 分享到微博
	 * 
	 * @param context
	 * @param url1
	 * @param titletext
	 * @param shaertext
	 * @param bitmap
	 */
	public void weiboShare(Context context, 
			               String url1, 
			               String titletext, 
			               String shaertext,
			               Bitmap bitmap) {
		// The context must be an Activity, or this cast throws ClassCastException.
		weiboShare = new WeiBoShare((Activity) context);
		// Both branches build the same WebpageObject; only the wrapper differs: WeiboMultiMessage
		// when multi messages can be sent, WeiboMessage otherwise.
		if (weiboShare.canSendMulMessage()) {
			// 单图或者多图发送
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage(); 
			WebpageObject mediaObject = new WebpageObject();
	        mediaObject.identify = Utility.generateGUID();
	        mediaObject.title = titletext;
	        mediaObject.description = shaertext;
	        try {
	        	// A null bitmap makes zoomImage throw, which falls back to the launcher share icon
	        	// at its own size.
	        	mediaObject.setThumbImage(ShareIntegration.zoomImage(bitmap, 128.0, 128.0));
			} catch (Exception e) {
				Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_share128x128);
				mediaObject.setThumbImage(thumb);
			} 
	        mediaObject.actionUrl = url1;
	        mediaObject.defaultText = "";
	        weiboMessage.mediaObject = mediaObject; 
	        weiboShare.sendMessage(weiboMessage); 
		} else {    			
			// 仅单图发送
			WeiboMessage weiboMessage = new WeiboMessage();   
			WebpageObject mediaObject = new WebpageObject();
	        mediaObject.identify = Utility.generateGUID();
	        mediaObject.title = titletext;
	        mediaObject.description = shaertext;
	        try {
	        	mediaObject.setThumbImage(ShareIntegration.zoomImage(bitmap, 128.0, 128.0));
			} catch (Exception e) {
				Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_share128x128);
				mediaObject.setThumbImage(thumb);
			}  
	        mediaObject.actionUrl = url1;
	        mediaObject.defaultText = "";
	        weiboMessage.mediaObject = mediaObject;
	        weiboShare.sendMessage(weiboMessage); 
		}
	}
	
	/**
	 * 分享到微信
	 * 
	 * @param flag
	 * (flag == 0以会话方式"WXSceneSession"  ；flag == 1以朋友圈方式 "WXSceneTimeline")
	 * @param context
	 * @param url1
	 * @param titletext
	 * @param shaertext
	 * @param bitmap
	 */
	public void wechatShare(int flag, 
			                Context context, 
			                String url1, 
			                String titletext, 
			                String shaertext,
			                Bitmap bitmap) {
		
		try {
			WXWebpageObject webpage = new WXWebpageObject();
		    webpage.webpageUrl = url1;
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	       // title标题  
			try {
				// Same fallback rules as QQshare: a null or empty title, or text of 10 characters
				// or fewer, gets the placeholder.
				if (titletext == null || titletext.length() == 0) {
					msg.title = "没有获取到标题！";
				}else{
					msg.title = titletext;
				}
			} catch (Exception e) {
				msg.title = "没有获取到标题！";
			}
			// text是分享文本
			try {
				if (shaertext.length()>10) {
					msg.description = shaertext;
				}else{
					msg.description = "很抱歉！没有获取到内容！请点击查看详细！";
				}
			} catch (Exception e) {
				msg.description = "很抱歉！没有获取到内容！请点击查看详细！";
			}
			try {
				// The thumbnail is 120x120 here, against 128x128 for Weibo; a null bitmap falls
				// back to the share icon.
				msg.setThumbImage(ShareIntegration.zoomImage(bitmap, 120.0, 120.0));
			} catch (Exception e) {
				 Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_share128x128);
				 msg.setThumbImage(thumb);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
	        // The current time in milliseconds serves as the request's transaction id.
	        req.transaction = String.valueOf(System.currentTimeMillis());
	        req.message = msg;
	        // Any flag other than 0 picks scene 1, so 2 would also post to moments.
	        req.scene = flag == 0 ?  0 : 1;
	        ApplicationApp.api.sendReq(req);
		} catch (Exception e) {
			// Any exception while building or sending shows this toast, not only a missing or
			// outdated WeChat.
			Toast.makeText(context, "未知错误，请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT)
			     .show();
		}
	}
	
	/** 
     * 压缩图片 
     *  
     * @param bgimage 
     *            ：源图片资源 
     * @param newWidth 
     *            ：压缩后宽度 
     * @param newHeight 
     *            ：压缩后高度 
     * @return 
     */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
			double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算缩放率，新尺寸除原始尺寸
		float scaleWidth = ((float) newWidth) / width;
		// Each axis is scaled separately to its target, so aspect ratio is not kept: 400x200
		// scaled to 120x120 uses factors 0.3 and 0.6 and yields 120x120.
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// The whole source rectangle goes through the matrix with filtering on; a null source
		// throws NullPointerException, which every caller catches.
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}
}
