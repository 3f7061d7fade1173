package com.elbefen.hhgnews.lib;

import android.view.View;

/**
 * Click callback of the condiment dialogs; the view's id tells which button was pressed.
 */
public interface CustomDialogListener {
	public void OnClick(View view);
}
