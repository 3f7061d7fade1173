/*
 * Shows a full-screen camera preview with one button. The camera is opened when the surface is
 * created and released when the surface is destroyed or the activity pauses. A shot writes the
 * JPEG bytes to the file named by the savepath extra, then hands over to SavePicActivity with the
 * same extras.
 */
package com.elbefen.hhgnews.mams;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elbefen.hhgnews.ApplicationApp;

/**
 * 拍照页：预览相机画面，按“拍照”把照片存到附加参数 savepath 指的文件，再由 SavePicActivity 询问是否保存
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

	private Camera camera = null;
	private String savepath = "";
	/**
	 * Set while a capture is in flight, so a second tap cannot call takePicture before the first
	 * callback arrives.
	 */
	private boolean taking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() != null) {
			savepath = getIntent().getExtras().getString("savepath", "");
		}
		FrameLayout root = new FrameLayout(this);
		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		root.addView(surface);
		Button shot = new Button(this);
		shot.setText("拍照");
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
		root.addView(shot, lp);
		setContentView(root);
		shot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePicture();
			}
		});
	}

	private void takePicture() {
		if (camera == null || taking) {
			ApplicationApp.toastShow("相机不可用");
			return;
		}
		taking = true;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera c) {
				taking = false;
				if (save(data)) {
					// SavePicActivity shows the photo and asks; its answer goes to our caller
					startActivity(new Intent(CameraActivity.this, SavePicActivity.class).putExtras(getIntent())
							.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
					// Closing here leaves SavePicActivity in this activity's place; the
					// forward-result flag set above keeps its result going to the caller after
					// this activity is gone.
					finish();
				} else {
					ApplicationApp.toastShow("照片保存失败");
					// The preview stops after takePicture, so it is restarted to let the user
					// shoot again.
					if (camera != null) {
						camera.startPreview();
					}
				}
			}
		});
	}

	boolean save(byte[] data) {
		// No bytes or no savepath extra means nothing is written, and the caller shows the failure
		// toast.
		if (data == null || savepath.isEmpty()) {
			return false;
		}
		try {
			File file = new File(savepath);
			// Missing folders are created first; if that fails, the FileOutputStream constructor
			// throws and the method returns false.
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(SavePicActivity.getPreviewDegree(this));
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// After a failure the camera is released and left null, so takePicture reports it as
			// unavailable.
			releaseCamera();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Does nothing once camera is null, so the surface and pause callbacks may both call it.
	 */
	private void releaseCamera() {
		if (camera != null) {
			try {
				// Errors from stopPreview are ignored so that release still runs.
				camera.stopPreview();
			} catch (Exception e) {
			}
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}
}
