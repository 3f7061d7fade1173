package com.elbefen.hhgnews.lib;

import android.content.Context;

/**
 * ProgressCondimentDialog whose progress is set by the caller and shown as a percentage too.
 */
public class TProgressCondimentDialog extends ProgressCondimentDialog {

	public TProgressCondimentDialog(Context context, String titleText, String cancelText, CustomDialogListener listener) {
		super(context, titleText, cancelText, listener);
	}

	public void setProgressValue(int value) {
		progressBar.setProgress(value);
		progressText.setText(value + "%");
	}
}
