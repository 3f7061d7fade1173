/*
 * Tells the user that a share was cancelled, using a short toast posted to the main thread.
 */
package com.elbefen.hhgnews.qqsharesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * QQ分享结果: tells the user how the share ended (the ShareSDK stand-in reports onCancel only).
 */
public class ShareForQQ implements PlatformActionListener {
	private Context context;
	/**
	 * Bound to the main looper so the toast is shown on the UI thread, whichever thread delivers
	 * the share callback.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ShareForQQ(Context context) {
		this.context = context;
	}

	@Override
	public void onCancel(Platform platform, int action) {
		show("取消分享");
	}

	private void show(final String msg) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
