/*
 * Pans and pinch-zooms an ImageView by rewriting its image Matrix on each touch event. A first
 * finger records the starting scale once (startSize, plus originalMatrix) and snapshots the
 * current matrix; a second finger switches to ZOOM when the fingers are more than 10 px apart.
 * Each MOVE rebuilds `matrix` from that snapshot plus the total translation or scale so far. On
 * lifting or cancel, the matrix snaps back to originalMatrix if the image ended smaller than its
 * starting scale.
 */
package com.elbefen.hhgnews.mams.web;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elbefen.hhgnews.mams.MyWebview;

/**
 * 监听Touch手势相应缩放图片
 */
public class WebImageMulitPointTouchListener implements View.OnTouchListener {
	/**
	 * `matrix` is the working transform pushed to the view after each event; savedMatrix is the
	 * gesture-start snapshot that every MOVE starts again from, so offsets never pile up.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// 我们的手势类型
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// 用于记录开始时候的坐标位置
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing at the start of a ZOOM; each MOVE uses scale = newDist / oldDist.
	 */
	float oldDist = 1f;
public ImageView image;
	private int page=-1;
	/**
	 * X scale of the image when first touched; 0 means not yet recorded. It is the floor for
	 * dragging and for snapping back.
	 */
	public float startSize=0;
	Matrix originalMatrix = new Matrix();

	public WebImageMulitPointTouchListener(ImageView image,int page) {
		this.image = image;
		this.page=page;
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// setImageMatrix only takes effect on an ImageView in MATRIX scale type.
		image.setScaleType(ImageView.ScaleType.MATRIX); // 必须在这里强制指定一次ScaleType
		ImageView view = (ImageView) v;
		// 处理手势 ACTION_MASK:位掩码。event.getAction()接收的是一个整形代码，我们需要将此代码与event.getAction()作与运算得到的才是我们需要的事件类型
		// 它常与ACTION_POINTER_DOWN、ACTION_POINTER_UP作比较判断
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 每次触屏和放开后都会重新获取矩阵
		// ACTION_DOWN:手指第一次放在屏幕
		case MotionEvent.ACTION_DOWN:
			try {
				// Only on the first down. If `page` is outside MyWebview.imageList, get throws and
				// the catch skips the snapshot and DRAG mode for this touch.
				if(startSize==0) {// 记录下第一次初始化View的大小
					float[] values = new float[9];
					originalMatrix.set(view.getImageMatrix());
					originalMatrix.getValues(values);
					startSize = values[Matrix.MSCALE_X];
					MyWebview.imageList.get(page).setOriginalsize(startSize);
				}
				matrix.set(view.getImageMatrix());
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG; // 标记为拖动状态
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// ACTION_POINTER_DOWN : 当前已经有一个触点按下，此时再有一个触点按下
		case MotionEvent.ACTION_POINTER_DOWN:
			if(startSize==0) {// 记录下第一次初始化View的大小
				float[] values = new float[9];
				view.getImageMatrix().getValues(values);
				startSize=values[Matrix.MSCALE_X];		
			}	
			oldDist = spacing(event);
			// Below 10 px the fingers are treated as one point, which also keeps the later newDist
			// / oldDist away from a near-zero divisor.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				// 标记为缩放状态
				mode = ZOOM;
			}
			break;
		// ACTION_UP:最后一个触点离开屏幕时触发
		// ACTION_POINTER_UP:还有其他触点在屏幕上时，一个触点离开屏幕时触发
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			returnSize(view);
			mode = NONE;
			break;
		// ACTION_MOVE:有一个或多个触点移动时触发
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) { // 单指拖动
				try {
					float[] values = new float[9];
					view.getImageMatrix().getValues(values);
					view.getDrawable().getBounds();
					// Drag only while zoomed past the starting scale. Returning false skips
					// setImageMatrix and leaves the event to others.
					if (values[Matrix.MSCALE_X] > startSize) { // 未放大时禁止拖动，否则冲突会让图片移动闪烁
						v.getParent().requestDisallowInterceptTouchEvent(true); // 设置不允许拦截
						// Translation is the total offset from the down point: a finger moving
						// from (100,200) to (130,180) gives postTranslate(30,-20) on the snapshot.
						matrix.set(savedMatrix);
						// 对图片进行移动
						matrix.postTranslate(event.getX() - start.x, event.getY()
								- start.y);
					}else{
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 

			} else if (mode == ZOOM) {// 双指拉伸
				try {
					float newDist = spacing(event);
					if (newDist > 10f) {
						float scale = newDist / oldDist;
						float[] values = new float[9];
						view.getImageMatrix().getValues(values);
						// Above 8x, growing is ignored but shrinking still works. With oldDist 100
						// and newDist 150, the snapshot is scaled 1.5x about the view centre.
						if(values[Matrix.MSCALE_X] >8&&scale>1){
							return false;
						}
							matrix.set(savedMatrix);
							matrix.postScale(scale, scale,view.getWidth()/2,view.getHeight()/2);// 以View中心为支点做缩放操作

					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL: // 手势被取消
			returnSize(view);
			mode = NONE;
			break;
		}
		// 对图片进行移动和拉伸
		view.setImageMatrix(matrix);
		return true;
	}
	/*
	 * 尺寸低于初始，回到原样
	 * */
	private void returnSize(ImageView view){
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		if(values[Matrix.MSCALE_X]<startSize){
			matrix.set(originalMatrix);// 设为原大小
		}
	}
	// 触碰两点间距离
	private float spacing(MotionEvent event) {
		// Reads pointer indices 0 and 1, so the event must carry at least two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// 取手势中心点
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
