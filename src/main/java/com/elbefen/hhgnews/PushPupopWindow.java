/*
 * Right-hand drop-down menu with three entries: a tap closes it and passes one action string to
 * the operPage given at construction, and showPopupWindow toggles it open or closed under an
 * anchor view.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 首页右上角菜单: 消息通知, 设置, 分享; a choice is handed to operPage.opertype as
 * "action.notification", "action.setting" or "action.share".
 */
public class PushPupopWindow extends PopupWindow implements View.OnClickListener {
	private operPage oper;

	public PushPupopWindow(Activity context, operPage oper) {
		super(LayoutInflater.from(context).inflate(R.layout.start_push_popup, null), ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.oper = oper;
		View view = getContentView();
		view.findViewById(R.id.start_pop_notification).setOnClickListener(this);
		view.findViewById(R.id.start_pop_setting).setOnClickListener(this);
		view.findViewById(R.id.start_pop_share).setOnClickListener(this);
		setOutsideTouchable(true);
		// A background, even a transparent one, lets touches outside the window close it.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * 在标题栏下方右侧显示
	 */
	public void showPopupWindow(View parent) {
		if (isShowing()) {
			dismiss();
		} else {
			showAsDropDown(parent, 0, 0, Gravity.END);
		}
	}

	@Override
	public void onClick(View v) {
		// The menu closes before the callback runs, so the handler can open another screen or
		// dialog.
		dismiss();
		if (v.getId() == R.id.start_pop_notification) {
			oper.opertype("action.notification");
		} else if (v.getId() == R.id.start_pop_setting) {
			oper.opertype("action.setting");
		} else if (v.getId() == R.id.start_pop_share) {
			oper.opertype("action.share");
		}
	}

	public interface operPage {
		public void opertype(String action);
	}
}
