/*
 * Stand-in for the Baidu map SDK's MapView. The map renderer is not rebuilt: this is a plain
 * FrameLayout that shows a coloured surface (another colour in satellite mode) and a line with
 * the centre and the zoom level. It keeps the state its callers set (centre and zoom through its
 * MapController, overlays, satellite mode), pans the centre when dragged, hands taps to its
 * ItemizedOverlays, places children added with MapView.LayoutParams at their geographic point,
 * and answers getCurrentMap() with a snapshot of the view. Children: 0 the surface, 1 the
 * centre line, 2 the built-in zoom controls once they are turned on.
 */
package com.baidu.mapapi.map;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapView extends FrameLayout {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final View surface;
	private final TextView centreText;
	private ZoomControls zoomControls;
	private MKMapViewListener listener;
	private boolean satellite;
	private boolean paused;
	private float downX, downY, lastX, lastY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surface = new View(context);
		addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		centreText = new TextView(context);
		centreText.setTextColor(Color.BLACK);
		addView(centreText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));
		setSatellite(false);
		showCentre();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return controller.center;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		surface.setBackgroundColor(on ? Color.rgb(0x4A, 0x6B, 0x3A) : Color.rgb(0xEE, 0xEA, 0xDF));
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.setZoom(controller.zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.setZoom(controller.zoom - 1);
				}
			});
			addView(zoomControls, Math.min(2, getChildCount()), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.RIGHT | Gravity.BOTTOM));
		} else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		this.listener = listener;
	}

	/** There are no offline map tiles to load in advance. */
	public void preLoad() {
	}

	/** Safe from any thread: the view is updated on the main thread. */
	public void refresh() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showCentre();
				requestLayout();
				invalidate();
			}
		});
	}

	/** Draws the view into a bitmap and hands it to the listener's onGetCurrentMap. */
	public boolean getCurrentMap() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Bitmap.createBitmap(getWidth() > 0 ? getWidth() : 480,
						getHeight() > 0 ? getHeight() : 800, Bitmap.Config.ARGB_8888);
				draw(new Canvas(bitmap));
				if (listener != null)
					listener.onGetCurrentMap(bitmap);
			}
		});
		return true;
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	public void destroy() {
		overlays.clear();
		listener = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mapview_lat", controller.center.getLatitudeE6());
		outState.putInt("mapview_lon", controller.center.getLongitudeE6());
		outState.putInt("mapview_zoom", controller.zoom);
		outState.putBoolean("mapview_satellite", satellite);
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state == null || !state.containsKey("mapview_zoom"))
			return;
		controller.center = new GeoPoint(state.getInt("mapview_lat"), state.getInt("mapview_lon"));
		controller.zoom = state.getInt("mapview_zoom");
		setSatellite(state.getBoolean("mapview_satellite"));
		refresh();
	}

	void animationFinished() {
		if (listener != null)
			listener.onMapAnimationFinish();
	}

	private void showCentre() {
		centreText.setText(String.format(Locale.US, "%.6f, %.6f  z%d",
				controller.center.getLatitudeE6() / 1e6, controller.center.getLongitudeE6() / 1e6,
				controller.zoom));
	}

	/** Degrees per pixel at the current zoom (a 256 pixel world at zoom 0). */
	private double degreesPerPixel() {
		return 360.0 / (256.0 * (1 << controller.zoom));
	}

	private int toPixelX(GeoPoint p) {
		return getWidth() / 2 + (int) ((p.getLongitudeE6() - controller.center.getLongitudeE6()) / 1e6 / degreesPerPixel());
	}

	private int toPixelY(GeoPoint p) {
		return getHeight() / 2 - (int) ((p.getLatitudeE6() - controller.center.getLatitudeE6()) / 1e6 / degreesPerPixel());
	}

	private GeoPoint fromPixels(float x, float y) {
		double d = degreesPerPixel() * 1e6;
		return new GeoPoint(controller.center.getLatitudeE6() - (int) ((y - getHeight() / 2) * d),
				controller.center.getLongitudeE6() + (int) ((x - getWidth() / 2) * d));
	}

	/** True when the two points are within a finger's width of each other on screen. */
	boolean isNear(GeoPoint a, GeoPoint b) {
		if (a == null || b == null)
			return false;
		double slop = 24 * getResources().getDisplayMetrics().density * degreesPerPixel() * 1e6;
		return Math.abs(a.getLatitudeE6() - b.getLatitudeE6()) <= slop
				&& Math.abs(a.getLongitudeE6() - b.getLongitudeE6()) <= slop;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child.getLayoutParams() instanceof LayoutParams))
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.point == null)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = toPixelX(lp.point) - w / 2;
			int y = (lp.align & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? toPixelY(lp.point) - h
					: toPixelY(lp.point) - h / 2;
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			double d = degreesPerPixel() * 1e6;
			GeoPoint c = controller.center;
			controller.setCenter(new GeoPoint(c.getLatitudeE6() + (int) ((event.getY() - lastY) * d),
					c.getLongitudeE6() - (int) ((event.getX() - lastX) * d)));
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			float slop = 8 * getResources().getDisplayMetrics().density;
			if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
				if (controller.clickEnabled) {
					GeoPoint pt = fromPixels(event.getX(), event.getY());
					for (Overlay o : overlays) {
						if (o instanceof ItemizedOverlay && ((ItemizedOverlay<?>) o).onTap(pt, this))
							break;
					}
				}
			} else if (listener != null) {
				listener.onMapMoveFinish();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Places a child at a geographic point; align is a Gravity (BOTTOM_CENTER puts its bottom on the point). */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		private final GeoPoint point;
		private final int align;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			super(width, height, align);
			this.point = point;
			this.align = align;
		}
	}
}
