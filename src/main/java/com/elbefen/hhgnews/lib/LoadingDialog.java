/*
 * Builds a dialog in code with no window title: a spinner with the message to its right, on white,
 * padded with AskDialog.dp(12). It is shown as soon as it is made.
 */
package com.elbefen.hhgnews.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载对话框: a spinner and a message, shown when made; the caller keeps getLoadingDialog()
 * to dismiss it.
 */
public class LoadingDialog {

	private Dialog dialog;

	public LoadingDialog(Context context, int dialogWidth, String message) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setGravity(Gravity.CENTER_VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		int pad = AskDialog.dp(context, 12);
		root.setPadding(pad, pad, pad, pad);
		root.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(message);
		text.setTextColor(Color.DKGRAY);
		text.setPadding(pad, 0, 0, 0);
		root.addView(text);
		dialog.setContentView(root, new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		// A touch outside does not dismiss it; setCancelable is not called, so the Dialog default
		// still lets the back key cancel it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public Dialog getLoadingDialog() {
		return dialog;
	}
}
