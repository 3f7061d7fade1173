package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆角图片: the library's RoundCornerImageView under the name version b's layouts use.
 */
public class RoundCornerImageView extends com.elbefen.mynciclib.view.RoundCornerImageView {

	public RoundCornerImageView(Context context) {
		super(context);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
