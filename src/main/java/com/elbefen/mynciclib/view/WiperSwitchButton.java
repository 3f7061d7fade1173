/*
 * On/off switch drawn as a pill with a white knob. A release inside the view toggles checked and
 * redraws. The knob sits on the left when off and on the right when on.
 */
package com.elbefen.mynciclib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动开关: 点击切换开/关，开为绿色、关为灰色
 */
public class WiperSwitchButton extends View {
	private boolean checked = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public WiperSwitchButton(Context context) {
		this(context, null);
	}

	public WiperSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	public boolean performClick() {
		// State changes before super.performClick, so a click listener already sees the new state.
		checked = !checked;
		invalidate();
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The release is handled here and returns before super, so super cannot toggle a second
		// time. A release outside the bounds just ends the gesture.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight()) {
				performClick();
			}
			return true;
		}
		// Accepting DOWN is what makes the view receive the matching UP.
		return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		// Defaults to 52 by 30 dp unless the parent fixes or limits the size.
		setMeasuredDimension(resolveSize((int) (52 * d), widthMeasureSpec), resolveSize((int) (30 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth(), r = h / 2;
		// 底色
		paint.setColor(checked ? Color.parseColor("#4cd964") : Color.parseColor("#cccccc"));
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		// 滑块
		paint.setColor(Color.WHITE);
		// Knob radius is 3 px under half the height, e.g. a height of 90 gives radius 42, centred
		// 45 px from one end.
		canvas.drawCircle(checked ? w - r : r, r, r - 3, paint);
	}
}
