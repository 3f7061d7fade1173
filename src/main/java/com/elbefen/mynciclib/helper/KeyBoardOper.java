/*
 * Gives an EditText keyboard focus and then asks the input method to show the soft keyboard for
 * it; focus comes first because the keyboard is shown for the focused view.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 软键盘操作
 */
public class KeyBoardOper {

	/**
	 * 输入框获取焦点并弹出软键盘
	 */
	public static void showKeyBoard(Context context, EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT is a request that the input method may decline.
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
