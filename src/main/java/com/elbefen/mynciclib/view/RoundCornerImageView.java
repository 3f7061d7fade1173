/*
 * ImageView that clips its drawing to a rounded rectangle with 8 dp corners, e.g. 24 px at density
 * 3.
 */
package com.elbefen.mynciclib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 */
public class RoundCornerImageView extends ImageView {
	private float radius;
	private Path path = new Path();
	private RectF rect = new RectF();

	public RoundCornerImageView(Context context) {
		this(context, null);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 8 * context.getResources().getDisplayMetrics().density;// 圆角8dp
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on each draw so it follows size changes, and save and restore
		// confine the clip to this view's own drawing.
		path.reset();
		rect.set(0, 0, getWidth(), getHeight());
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
