/*
 * Shows the image stored at the path given in the "savepath" extra. On confirmation it writes the
 * image back to that same path as JPEG and returns result code 17 with the launching intent.
 * Cancel and back finish without calling setResult. The bitmap loaded in init is recycled in
 * onDestroy, after the ImageView has released it.
 */
package com.elbefen.hhgnews.mams;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.BitmapDispose;

public class SavePicActivity extends Activity implements View.OnClickListener {

	private ImageView ivPic = null;
	private Bitmap bitmap;
	private Button savepic, savepic_cancel;
	private String savepath = "";
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_savepic);
		context = this;
		this.getViewId();
		this.init();
	}

	private void init() {
		try {
			// If the intent carries no extras, this call throws and the activity closes before
			// anything is loaded or any listener is set.
			savepath = this.getIntent().getExtras().getString("savepath");
		} catch (Exception e) {
			SavePicActivity.this.finish();
			return;
		}
		// Decoded from the same path the save button later overwrites.
		bitmap = BitmapDispose.getBitmapfrom_File(new java.io.File(savepath));
		ivPic.setImageBitmap(bitmap);
		savepic_cancel.setOnClickListener(this);
		savepic.setOnClickListener(this);
	}

	private void getViewId() {
		savepic_cancel = (Button) findViewById(R.id.savepic_cancel);
		savepic = (Button) findViewById(R.id.savepic);
		ivPic = (ImageView) findViewById(R.id.imageView);
	}

	@Override
	protected void onDestroy() {
		try {
			// The ImageView is cleared first so it no longer draws the bitmap once it is recycled.
			ivPic.setImageBitmap(null);
			if (bitmap != null) {
				bitmap.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps display rotation to a camera preview angle: ROTATION_0 gives 90, ROTATION_90 gives 0,
	 * ROTATION_180 gives 270 and ROTATION_270 gives 180. Any other value keeps 0. An upright phone
	 * therefore gets 90.
	 */
	public static int getPreviewDegree(Activity activity) {
		// 获得手机的方向
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degree = 0;
		// 根据手机的方向计算相机预览画面应该选择的角度
		switch (rotation) {
		case Surface.ROTATION_0:
			degree = 90;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_180:
			degree = 270;
			break;
		case Surface.ROTATION_270:
			degree = 180;
			break;
		}
		return degree;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.savepic_cancel:
			SavePicActivity.this.finish();
			break;
		case R.id.savepic:
			try {
				// If decoding produced no bitmap, the save button does nothing and the activity
				// stays open.
				if (this.bitmap != null) {
					try {
						// Saves as JPEG at quality 90. A failure here is shown to the user. Result 17 is
						// not set and the activity stays open.
						if (!BitmapDispose.saveBitmap_JPEG(this.savepath, bitmap, 90)) {
							throw new java.io.IOException("not saved: " + this.savepath);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "图片保存出错", Toast.LENGTH_SHORT).show();
						return;
					}
					// Returns the launching intent unchanged, so the caller can read savepath from
					// it.
					this.setResult(17, SavePicActivity.this.getIntent());
					SavePicActivity.this.finish();
				}
			} catch (Exception e) {
				Toast.makeText(context, "图片保存出错", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				// Out of memory while saving is reported through ApplicationApp's toast, and the
				// activity stays open.
				ApplicationApp.toastShow("内存溢出错误  604!");
			}
			break;
		default:
			break;
		}
	}

}
