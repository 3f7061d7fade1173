/*
 * ImageView that zooms and pans through its image matrix. baseMatrix fits the drawable centred in
 * the view, suppMatrix holds the user's zoom and pan, and apply multiplies the two into drawMatrix
 * and sets it. Gestures change only suppMatrix. A new drawable resets suppMatrix, and a size
 * change recomputes baseMatrix, so a suppMatrix scale of 1 always means fitted.
 */
package com.elbefen.mynciclib.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片: 双指缩放，双击在原大与2倍之间切换，放大后单指拖动
 */
public class PhotoView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private Matrix baseMatrix = new Matrix();// 适应视图的矩阵
	private Matrix suppMatrix = new Matrix();// 用户缩放拖动
	private Matrix drawMatrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// Clamps the factor so the total stays between 1 and 4, e.g. at scale 3.5 a factor
				// of 1.5 becomes 4 / 3.5 ≈ 1.14.
				if (scale * factor > MAX_SCALE) {
					factor = MAX_SCALE / scale;
				} else if (scale * factor < 1f) {
					factor = 1f / scale;
				}
				suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above fitted returns to fitted; otherwise the view zooms to 2x around
				// the tap point.
				if (getScale() > 1f) {
					suppMatrix.reset();
				} else {
					suppMatrix.postScale(2f, 2f, e.getX(), e.getY());
				}
				apply();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() > 1f) {
					// Scroll distances are previous minus current position, hence the negation to
					// move the picture with the finger.
					suppMatrix.postTranslate(-distanceX, -distanceY);
					apply();
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Clicks wait for the double-tap timeout, so a double tap is not also a click.
				performClick();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}
		});
	}

	/**
	 * Only the x scale is read, since every scaling here uses the same factor on both axes.
	 */
	private float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 放大时不让ViewPager翻页
		if (getParent() != null) {
			// Multi-touch also blocks interception, so a pinch that starts at fitted size is not
			// taken by the parent.
			getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
		}
		// Both detectors see every event, and returning true keeps the rest of the gesture coming
		// to this view.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The ImageView constructor may set a drawable before this class's fields are initialised,
		// so suppMatrix can still be null here.
		if (suppMatrix == null) {
			return;
		}
		suppMatrix.reset();
		updateBaseMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		updateBaseMatrix();
		return changed;
	}

	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		// There is nothing to fit before layout or without an image; setFrame calls this again
		// once a size exists.
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()),
				Matrix.ScaleToFit.CENTER);
		apply();
	}

	private void apply() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}
}
