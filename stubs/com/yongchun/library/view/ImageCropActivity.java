/*
 * Stand-in for the yongchun image selector library's ImageCropActivity. It crops for real: the
 * picture is read (scaled down to at most 1024 pixels a side), the centred square is cut out
 * with android.graphics and written as a JPEG in the cache folder, and the result is shown with
 * two buttons. "确定" returns RESULT_OK with the extra "outputPath" (the written file) to the
 * caller's onActivityResult under request code 69; "取消" (or back) returns RESULT_CANCELED.
 */
package com.yongchun.library.view;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ImageCropActivity extends Activity {
	private static final int REQUEST_CROP = 69;
	private static final String EXTRA_PATH = "path";
	private static final String OUTPUT_PATH = "outputPath";
	private static final int MAX_SIDE = 1024;

	private File output;

	/** Opens the cropper on the picture at path; the result comes back under request code 69. */
	public static void startCrop(Activity activity, String path) {
		Intent intent = new Intent(activity, ImageCropActivity.class);
		intent.putExtra(EXTRA_PATH, path);
		activity.startActivityForResult(intent, REQUEST_CROP);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("裁剪图片");
		setResult(RESULT_CANCELED);
		Bitmap square = crop(getIntent().getStringExtra(EXTRA_PATH));
		if (square == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		output = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(output);
			try {
				square.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Toast.makeText(this, "无法保存图片", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView preview = new ImageView(this);
		preview.setAdjustViewBounds(true);
		preview.setImageBitmap(square);
		root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				output.delete();
				finish();
			}
		});
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra(OUTPUT_PATH, output.getAbsolutePath()));
				finish();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	/** The centred square of the picture at path, or null when it can't be read. */
	private static Bitmap crop(String path) {
		if (path == null)
			return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE)
			options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return null;
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}
}
