package com.elbefen.hhgnews.lib;

import android.content.Context;

/**
 * 更新询问对话框: an AskDialog that the caller shows with show().
 */
public class UpdateAskDialog extends AskDialog {

	public UpdateAskDialog(Context context, int dialogWidth, String message, boolean cancelable) {
		super(context, dialogWidth, message, cancelable, false);
	}

	public void show() {
		dialog.show();
	}
}
