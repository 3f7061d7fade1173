package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.view.View;

/**
 * 提示对话框: like AskDialog with the sure button only.
 */
public class ShowDialog extends AskDialog {

	public ShowDialog(Context context, int dialogWidth, String message, boolean cancelable) {
		super(context, dialogWidth, message, cancelable, false);
		cancel.setVisibility(View.GONE);
		dialog.show();
	}
}
