/*
 * Unlike AskDialog, this is itself a Dialog, built from R.layout.bbase_progress_dialog, and its
 * constructor does not show it. The caller calls show(), moves the bar through getProgressBar(),
 * and decides in the listener what the cancel button does.
 */
package com.elbefen.hhgnews.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbefen.hhgnews.R;

/**
 * 进度对话框: a title, a progress bar (0-100) and a cancel button (id dialogcancel) whose
 * click goes to the listener.
 */
public class ProgressCondimentDialog extends Dialog {

	protected TextView title;
	protected ProgressBar progressBar;
	protected TextView progressText;

	public ProgressCondimentDialog(Context context, String titleText, String cancelText, final CustomDialogListener listener) {
		super(context);
		// Must come before setContentView, or Android throws for requesting a feature after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bbase_progress_dialog);
		title = (TextView) findViewById(R.id.bbase_progress_title);
		progressBar = (ProgressBar) findViewById(R.id.bbase_progress_bar);
		progressText = (TextView) findViewById(R.id.bbase_progress_text);
		// The button is not kept in a field; only its click handler reaches the listener.
		Button cancel = (Button) findViewById(R.id.dialogcancel);
		title.setText(titleText);
		cancel.setText(cancelText);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener the button does nothing, and the dialog stays open, since
				// nothing here dismisses it.
				if (listener != null) {
					listener.OnClick(v);
				}
			}
		});
	}

	public void setTitleText(String text) {
		title.setText(text);
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}
}
