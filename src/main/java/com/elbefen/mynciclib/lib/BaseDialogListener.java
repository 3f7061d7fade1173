package com.elbefen.mynciclib.lib;

import android.app.Dialog;
import android.view.View;

/**
 * BaseDialog按钮点击回调，按需重写其中一种
 */
public abstract class BaseDialogListener {

	/**
	 * @param dialog
	 *            点击所在的对话框
	 * @param view
	 *            被点击的按钮(R.id.dialogsure / R.id.dialogcancel)
	 * @param editTextStr
	 *            输入内容，无输入框时为""
	 */
	public void OnClick(Dialog dialog, View view, String editTextStr) {
		OnClick(view, editTextStr);
	}

	/**
	 * 旧版回调，不带对话框
	 */
	public void OnClick(View view, String editTextStr) {
	}
}
