/*
 * Builds a dialog in code with no window title: a "提示" title, a content column holding the
 * message, and a right-aligned button row. The protected constructor's showNow flag lets a
 * subclass add views before the dialog appears (InputCondimentDialog passes false and shows it
 * itself). Neither button gets a listener here. dp() is shared with LoadingDialog.
 */
package com.elbefen.hhgnews.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 询问对话框: a title, a message and the sure/cancel buttons, shown when made. The callers
 * set the buttons' listeners and dismiss it through getAskDialogDialog().
 */
public class AskDialog {

	protected Dialog dialog;
	protected TextView title;
	protected TextView content;
	protected LinearLayout layout;
	protected Button sure;
	protected Button cancel;

	public AskDialog(Context context, int dialogWidth, String message, boolean cancelable) {
		this(context, dialogWidth, message, cancelable, true);
	}

	protected AskDialog(Context context, int dialogWidth, String message, boolean cancelable, boolean showNow) {
		dialog = new Dialog(context);
		// Must come before setContentView, or Android throws for requesting a feature after
		// content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		int pad = dp(context, 12);
		root.setPadding(pad, pad, pad, pad);

		title = new TextView(context);
		title.setText("提示");
		title.setTextColor(Color.BLACK);
		title.setTextSize(18);
		root.addView(title);

		// layout is exposed so subclasses and callers can add views below the message.
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		content = new TextView(context);
		content.setText(message);
		content.setTextColor(Color.DKGRAY);
		content.setTextSize(16);
		content.setPadding(0, pad, 0, pad);
		layout.addView(content);
		root.addView(layout);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.END);
		cancel = new Button(context);
		cancel.setText("取消");
		sure = new Button(context);
		sure.setText("确定");
		// Cancel is added first, so sure ends up rightmost.
		buttons.addView(cancel);
		buttons.addView(sure);
		root.addView(buttons);

		// dialogWidth is used as-is, in pixels.
		dialog.setContentView(root, new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCancelable(cancelable);
		// One flag governs both the back key and a touch outside the dialog.
		dialog.setCanceledOnTouchOutside(cancelable);
		if (showNow) {
			dialog.show();
		}
	}

	/**
	 * Rounds to the nearest pixel: at density 1.33, 12 dp gives 15.96 + 0.5 = 16.46, cast to 16,
	 * where a plain cast would give 15.
	 */
	static int dp(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public Dialog getAskDialogDialog() {
		return dialog;
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public TextView getContent() {
		return content;
	}

	public LinearLayout getLayout() {
		return layout;
	}

	public Button getSure() {
		return sure;
	}

	public Button getCancel() {
		return cancel;
	}
}
