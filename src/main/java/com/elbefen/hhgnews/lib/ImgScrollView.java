/*
 * initView wraps the given view and a new header ImageView in a vertical LinearLayout and makes
 * that the only child of this scroll view. setHeadImage and onDestory do nothing until initView
 * has run. onDestory drops the header's bitmap reference.
 */
package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 带头图的滚动层: initView puts a header image above the given view, setHeadImage sets it.
 */
public class ImgScrollView extends ScrollView {

	private ImageView headImage;

	public ImgScrollView(Context context) {
		super(context);
	}

	public ImgScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView(View view) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		headImage = new ImageView(getContext());
		headImage.setAdjustViewBounds(true);
		headImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// MATCH_PARENT width with adjustViewBounds lets the header's height follow the image's
		// aspect ratio.
		layout.addView(headImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// A ScrollView accepts one direct child, so any earlier content is removed first; this
		// lets initView be called again.
		removeAllViews();
		addView(layout);
	}

	public void setHeadImage(Bitmap bitmap) {
		if (headImage != null) {
			headImage.setImageBitmap(bitmap);
		}
	}

	public void onDestory() {
		if (headImage != null) {
			headImage.setImageBitmap(null);
		}
	}
}
