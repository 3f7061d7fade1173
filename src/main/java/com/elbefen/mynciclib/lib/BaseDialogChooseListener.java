package com.elbefen.mynciclib.lib;

import android.app.Dialog;
import android.view.View;

/**
 * BaseDialog列表选择回调
 */
public interface BaseDialogChooseListener {
	/**
	 * @param itemid
	 *            选项序号，从0开始
	 */
	public void OnItemClick(Dialog dialog, View view, int itemid);
}
