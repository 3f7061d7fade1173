package com.elbefen.hhgnews.lib;

import android.widget.ImageView;

/**
 * 图片拖动缩放: the library's MulitPointTouchListener under the name version b uses.
 */
public class MulitPointTouchListener extends com.elbefen.mynciclib.lib.MulitPointTouchListener {

	public MulitPointTouchListener(ImageView imageView) {
		super(imageView);
	}
}
