package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * 输入对话框: a title, one input line and the sure/cancel buttons, shown when made.
 * isPassword hides what is typed; getPassword() gives the text.
 */
public class InputCondimentDialog extends AskDialog {

	private EditText input;

	public InputCondimentDialog(Context context, int dialogWidth, String title, String hint, boolean isPassword, boolean cancelable) {
		super(context, dialogWidth, "", cancelable, false);
		setTitle(title);
		content.setVisibility(android.view.View.GONE);
		input = new EditText(context);
		input.setHint(hint);
		input.setSingleLine(true);
		if (isPassword) {
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		layout.addView(input);
		dialog.show();
	}

	public android.app.Dialog getDialog() {
		return dialog;
	}

	public String getPassword() {
		return input.getText().toString();
	}
}
