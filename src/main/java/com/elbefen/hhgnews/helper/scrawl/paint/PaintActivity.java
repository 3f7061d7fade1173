/*
 * Lets the user draw with a finger on a white board and hands the drawing back as a PNG file path.
 * onCreate builds a three-button bar above a PaintView. The send button checks that the board has
 * at least one finished stroke, then save() writes the view's bitmap under
 * ApplicationApp.savePath/img/. The path is put both in the shared static MsgSendPage.tuyaPath and
 * in the result intent's "path" extra. PaintView keeps finished strokes in an off-screen bitmap
 * and draws the stroke in progress over it.
 */
package com.elbefen.hhgnews.helper.scrawl.paint;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.chat.MsgSendPage;

/**
 * 涂鸦/手写板：用手指画，保存成图片，把路径放进 MsgSendPage.tuyaPath 后返回。
 * 附加参数 open：0 涂鸦（彩色笔），1 手写（黑色笔）。
 */
public class PaintActivity extends Activity {

	private PaintView paintView;
	private int open = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() != null) {
			// open stays 0 when there are no extras or no "open" key; it picks the pen colour here
			// and the file name prefix in save().
			open = getIntent().getExtras().getInt("open", 0);
		}
		// Cleared on entry, so a caller reading it after a cancel or a failed save finds "" rather
		// than the path of an earlier drawing.
		MsgSendPage.tuyaPath = "";
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText("取消");
		Button clear = new Button(this);
		clear.setText("清除");
		Button send = new Button(this);
		send.setText("发送");
		// Width 0 with weight 1 splits the bar into three equal buttons.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		bar.addView(cancel, lp);
		bar.addView(clear, lp);
		bar.addView(send, lp);
		paintView = new PaintView(this, open == 0 ? Color.RED : Color.BLACK);
		root.addView(bar);
		// Height 0 with weight 1 makes the board take all the height left under the bar.
		root.addView(paintView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				paintView.clear();
			}
		});
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// empty only turns false when a finger lifts (ACTION_UP), so an untouched or
				// just-cleared board is never saved.
				if (paintView.isEmpty()) {
					ApplicationApp.toastShow("请先画点什么");
					return;
				}
				String path = save();
				if (path == null) {
					ApplicationApp.toastShow("图片保存失败");
					return;
				}
				MsgSendPage.tuyaPath = path;
				// putExtra returns the same launching intent, so the result carries the caller's
				// extras plus "path".
				setResult(RESULT_OK, getIntent().putExtra("path", path));
				finish();
			}
		});
	}

	/** 存成 savePath/img/ 下的 PNG，返回路径，失败返回 null */
	private String save() {
		File dir = new File(ApplicationApp.savePath + "/img/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// For example, with open 0, a clock of 1000 ms and selfId 42, the name is
		// tuya_1000_42.png.
		String path = dir.getPath() + "/" + (open == 0 ? "tuya_" : "write_")
				+ System.currentTimeMillis() + "_" + ApplicationApp.selfId + ".png";
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				// PNG is lossless, so the quality value 100 has no effect; the finally closes the
				// stream even when compress throws, and any exception gives null.
				paintView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 画板：白底，手指划过的轨迹画成线 */
	static class PaintView extends View {

		/**
		 * bitmap holds the committed strokes, canvas draws into it, and path is the stroke under
		 * the finger.
		 */
		private Bitmap bitmap;
		private Canvas canvas;
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean empty = true;

		PaintView(Context context, int color) {
			super(context);
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Zero sizes are skipped because Bitmap.createBitmap rejects them; on a resize, the
			// old drawing is copied to the top-left of a new white bitmap.
			if (w > 0 && h > 0) {
				Bitmap old = bitmap;
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
				canvas.drawColor(Color.WHITE);
				if (old != null) {
					canvas.drawBitmap(old, 0, 0, null);
				}
			}
		}

		Bitmap getBitmap() {
			if (bitmap == null) {
				// Before layout the view can measure 0 by 0; clamping to 1 still yields a bitmap,
				// so canvas is set once this returns.
				onSizeChanged(Math.max(getWidth(), 1), Math.max(getHeight(), 1), 0, 0);
			}
			return bitmap;
		}

		boolean isEmpty() {
			return empty;
		}

		void clear() {
			if (canvas != null) {
				canvas.drawColor(Color.WHITE);
			}
			empty = true;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas c) {
			if (bitmap != null) {
				c.drawBitmap(bitmap, 0, 0, null);
			}
			// The live stroke is drawn over the committed ones until the finger lifts.
			c.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.reset();
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				// getBitmap makes sure canvas exists before the stroke is committed; the path is
				// then reset so onDraw does not draw it twice.
				getBitmap();
				canvas.drawPath(path, paint);
				path.reset();
				empty = false;
				break;
			}
			invalidate();
			// Returning true keeps the gesture, so the MOVE and UP events keep arriving.
			return true;
		}
	}
}
