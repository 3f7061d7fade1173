/*
 * Shows a picture from a file path given in the starting Intent, lets the user turn it in
 * 90-degree steps, zoom the view and choose a decode resolution with a seek bar, then writes it
 * back as JPEG to the same path and returns a result code. Decoding runs on worker threads that
 * store the bitmap in bm and post message codes to handler. On the main thread, handler updates
 * the view and the size label and enables or disables the controls. revitionImageSize downsamples
 * by a power of two and records seekbarpos, which handler turns into the seek bar position. turns
 * counts rotations so that a reload at another resolution comes out turned the same way.
 */
package com.elbefen.hhgnews.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.lib.LoadingDialog;
import com.elbefen.hhgnews.lib.MulitPointTouchListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Intent extras read: "type" picks the result code family, "path" is both the source and the save
 * target, and "clickType" changes the confirm button and which result is set.
 */
public class ImageRotate extends Activity {
	private static String TAG = "mams";

	/**
	 * Message codes for handler: 1 shows the first decode, 2 shows a re-decode from the seek bar,
	 * 3 disables the controls, 4 enables them, 5 closes the loading dialog and 6 moves the seek
	 * bar.
	 */
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;
	private final int UPLOAD_DATA5 = 5;
	private final int UPLOAD_DATA6 = 6;
	private ImageView imageview = null;
	private Button rotateBtn = null, bigBtn = null, smallBtn = null;
	private TextView titletext = null;
	private Button headRight = null;
	private TextView imagesize = null, imageContent = null;
	private Bitmap bm = null;
	Dialog loadingDialog;
	private float scaleW = 1, scaleH = 1;
	private String getfileName = "";
	/**
	 * Each rotate press turns the bitmap by this angle, clockwise.
	 */
	private float curDegrees = 90;
	private int turns = 0;// 旋转次数，重新加载图片时保留
	public Matrix matrix = new Matrix();
	public String type = "";
	private SeekBar seekBar = null;
	private View headLeft;
	float btwidth = 0.00f;
	float btheight = 0.00f;
	/**
	 * Static, so the last bitmap decoded by revitionImageSize is shared across instances; finish
	 * recycles it.
	 */
	public static Bitmap bitmap2 = null;
	private ByteArrayOutputStream baos = null;
	private ScaleType scaletype = null;
	/**
	 * Written by revitionImageSize as 21 minus the sample size; handler code 6 shows it as
	 * progress times 5.
	 */
	private static int seekbarpos = 0;
	private final int savequality = 90;
	/**
	 * Step in pixels per tenth of seek bar progress: the longest allowed side is (progress / 10) *
	 * 209.
	 */
	private final int maxsize = 209;
	private int clickType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagerotate);
		try {
			Intent intent = getIntent();
			Bundle bunde = intent.getExtras();
			type = bunde.getString("type");
			getfileName = bunde.getString("path");
			ApplicationApp.Loge(TAG, getfileName);
			clickType = bunde.getInt("clickType");
		} catch (Exception e1) {
			ApplicationApp.toastShow("数据错误");
			this.finish();
			return;
		}
		imageview = (ImageView) findViewById(R.id.myImage);
		rotateBtn = (Button) findViewById(R.id.rotateImageBtn);
		smallBtn = (Button) findViewById(R.id.smallImageBtn);
		bigBtn = (Button) findViewById(R.id.bigImageBtn);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		headLeft = findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);
		imageContent = (TextView) findViewById(R.id.imageContent);
		imagesize = (TextView) findViewById(R.id.imagesize);

		imageview.setOnTouchListener(new MulitPointTouchListener(imageview));
		headLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ApplicationApp.clickTime is shared, so presses within one second of any other
				// timed click are ignored.
				if ((Math.abs((System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000)) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					if (!type.equals("faceImage")) {
						Bundle bundle = new Bundle();
						bundle.putString("used", "no");
						// For "image" and "photo", imageExit then replaces this code with 13 or
						// 14, and the intent keeps both "used" and "send" extras; other types keep
						// 18.
						ImageRotate.this.setResult(18, getIntent().putExtras(bundle));
					}
					imageExit();
				}
			}
		});

		headRight.setText("发送");
		if (clickType == 1) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						headRight.setText("确定");
						seekBar.setVisibility(View.GONE);
						imageContent.setVisibility(View.GONE);
						imagesize.setVisibility(View.GONE);
					} catch (Exception e) {
					}
				}
			}).start();
		} else if (clickType == 2) {
			headRight.setText("确定");
		}
		titletext.setText("图片操作");
		seekBar.setProgress(seekbarpos);
		baos = new ByteArrayOutputStream();
		scaletype = imageview.getScaleType();
		rotateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) imageview.getDrawable();
					if (bitmapDrawable != null && bitmapDrawable.getBitmap().isRecycled()) {
						bitmapDrawable.getBitmap().recycle();
					}
					// myrotate replaces bm with a rotated copy, so the width and height are read
					// again after the swap.
					imageview.setImageBitmap(myrotate());
					turns++;
					btwidth = bm.getWidth();
					btheight = bm.getHeight();

				} catch (Exception e) {
					ApplicationApp.toastShow("图片操作出错！");
					initBitmap();
				} catch (OutOfMemoryError e) {
					seekBar.setEnabled(true);
					ApplicationApp.toastShow("图片操作出错,重新加载！");
					initBitmap();
				}
			}
		});
		smallBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				float[] p = new float[9];
				imageview.getImageMatrix().getValues(p);
				// getValues index 0 is the horizontal scale term; shrinking stops once it falls
				// below 0.2, and each press multiplies it by 0.8.
				if (p[0] < .2f)
					;
				else
					changebm(.8f);
			}
		});
		bigBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				float[] p = new float[9];
				imageview.getImageMatrix().getValues(p);
				// Zooming stops once the scale passes 8; each press multiplies it by 1.2.
				if (p[0] > 8f)
					;
				else
					changebm(1.2f);
			}
		});

		headRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					ApplicationApp.savePath = Environment.getExternalStorageDirectory().getPath() + "/Elbefen/.hhgnews";
					// Only clickType 0 shows the "saving" dialog; handler code 5 closes it on both
					// success and failure.
					if (clickType == 0) {
						try {
							WindowManager manager = getWindowManager();
							Display display = manager.getDefaultDisplay();
							int width = display.getWidth();
							LoadingDialog ld = new LoadingDialog(ImageRotate.this, width, "图片保存中...请稍后...");
							loadingDialog = ld.getLoadingDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						// The edited bitmap overwrites the file it was loaded from, at JPEG
						// quality 90.
						File toFile = new File(getfileName);
						if (toFile.exists()) {
							toFile.delete();
						}
						FileOutputStream outStream = new FileOutputStream(getfileName);
						try {
							bm.compress(Bitmap.CompressFormat.JPEG, savequality, outStream);
							outStream.flush();
						} finally {
							outStream.close();
						}
					} catch (Exception e) {
						try {
							// On a write failure the dialog is closed and the activity stays open
							// with bm intact.
							handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
							ApplicationApp.Loge(ApplicationApp.TAG, "write exceptione ");
							return;
						} catch (Exception e2) {
							handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
							return;
						}
					}

					try {
						if (bm != null && !bm.isRecycled()) {
							bm.recycle();
							System.gc();
							bm = null;
							ApplicationApp.Logd(TAG, "ImageRotate sendBtn bm recycle");
						}
						handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
						Bundle bundle = new Bundle();
						bundle.putString("send", "yes");
						bundle.putString("used", "yes");
						bundle.putString("path", getfileName);
						if (type.equals("image")) {
							ImageRotate.this.setResult(13, getIntent().putExtras(bundle));
						} else if (type.equals("photo")) {
							// For "photo", only clickType 10, 1 and 5 set a result code; clickType
							// 10 also hands the path to MsgSendPage.tuyaPath.
							if (clickType == 10) {
								MsgSendPage.tuyaPath = getfileName;
								ImageRotate.this.setResult(23, getIntent().putExtras(bundle));
							} else if (clickType == 1) {
								ImageRotate.this.setResult(18, getIntent().putExtras(bundle));
							} else if (clickType == 5) {
								ImageRotate.this.setResult(14, getIntent().putExtras(bundle));
							}
						} else if (type.equals("faceImage")) {
							ImageRotate.this.setResult(8, getIntent().putExtras(bundle));
						}
						ImageRotate.this.finish();
					} catch (Exception e) {
						handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
					}
				} else {
					ApplicationApp.toastShow("无法存储图片,请检查!");
				}
			}
		});
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Controls are disabled before the worker starts, and code 4 re-enables them
				// however the decode ends.
				handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
				new Thread(new Runnable() {
					public void run() {
						// A Looper is prepared so calls on this thread that need one can run.
						// The queue is quit before Looper.loop below, so the thread ends after
						// the decode.
						Looper.prepare();
						try {
							// Progress below 10 gives s = 0, which is raised to 1. For example,
							// progress 85 gives s = 8, so both sides are kept within 8 * 209 =
							// 1672 pixels.
							int s = seekBar.getProgress() / 10;
							if (s <= 0) {
								s = 1;
							}
							ApplicationApp.Loge(TAG, "s*maxsize=" + s * maxsize);
							bm = revitionImageSize(getfileName, s * maxsize);
							// The fresh decode is unrotated, so the saved number of quarter turns
							// is applied again.
							for (int i = 0; i < turns % 4; i++) {
								myrotate();
							}
							handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
							handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
						} catch (Exception e) {
							handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
							initBitmap();
						} catch (OutOfMemoryError e) {
							handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
							initBitmap();
						}
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		initBitmap();

	}

	private void initBitmap() {

		// Same flow as the seek bar reload, but with a fixed 1024-pixel limit; code 6 then moves
		// the seek bar to match the chosen sample size.
		handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
		new Thread(new Runnable() {

			public void run() {
				Looper.prepare();
				try {
					bm = revitionImageSize(getfileName, 1024);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
				} catch (Exception e) {
					e.printStackTrace();
					ApplicationApp.Loge(TAG, "getImageError");
				} catch (OutOfMemoryError e) {
					ApplicationApp.toastShow("图片过大,压缩出错！");
					ApplicationApp.Loge(TAG, "getImageError");
				} finally {
					handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Builds a fresh copy of bm and recycles the old one, so callers must use the returned bitmap
	 * or bm afterwards.
	 */
	public Bitmap myrotate() {
		scaleW *= 1.00f;
		scaleH *= 1.00f;
		Matrix mt = new Matrix();
		mt.set(imageview.getImageMatrix());
		mt.postScale(scaleW, scaleH);
		int bmpW = bm.getWidth(), bmpH = bm.getHeight();
		// setRotate resets the matrix, which drops the copied image matrix and scale, so the copy
		// is just bm turned by curDegrees.
		mt.setRotate(curDegrees);
		Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, bmpW, bmpH, mt, true);
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		bm = bm1;
		return bm;
	}

	private int runadd(int a, int b) {
		// Returns b when a is above 5, otherwise a + b.
		return a > 5 ? b + 0 : a + b;
	}

	private int sub(int a, int b) {
		return a - b;
	}

	@SuppressWarnings("deprecation")
	private void changebm(float s) {
		imageview.setScaleType(ImageView.ScaleType.MATRIX);
		matrix.set(imageview.getImageMatrix());
		// Scales the displayed image around the view point (200, 200) without touching the bitmap
		// itself.
		matrix.postScale(s, s, 200.0f, 200.0f);
		imageview.setImageMatrix(matrix);
	}

	@Override
	protected void onDestroy() {
		// The null-and-recycled check lets this run both from finish and again from the system
		// without recycling twice.
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
			ApplicationApp.Logd(TAG, "ImageRotate sendBtn bm recycle");
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			imageExit();
		}
		// Returning false leaves the key event unconsumed.
		return false;
	}

	private void imageExit() {
		Bundle bundle = new Bundle();
		bundle.putString("send", "not");
		if (type.equals("image")) {
			ImageRotate.this.setResult(13, getIntent().putExtras(bundle));
		} else if (type.equals("photo")) {
			ImageRotate.this.setResult(14, getIntent().putExtras(bundle));
		}
		ImageRotate.this.finish();
	}

	/**
	 * Decodes path at the smallest power-of-two sample size that keeps both sides within size
	 * pixels, and stores the result in bitmap2.
	 */
	public static Bitmap revitionImageSize(String path, int size) {
		try {
			Options options = new Options();
			options.inJustDecodeBounds = true;// true表示不返回图片只返回大小
			BitmapFactory.decodeFile(path, options);
			int i = 0;
			while (true) {
				// Example: a 4000x3000 file with size 1024 needs i = 2 (1000x750), so inSampleSize
				// is 4 and seekbarpos becomes 17. When the bounds cannot be read, outWidth and
				// outHeight are -1, so the loop stops at i = 0.
				if ((options.outWidth >> i <= size) && (options.outHeight >> i <= size)) {
					break;
				}
				i += 1;
			}
			// 设置比例
			options.inSampleSize = (int) Math.pow(2.0, i);
			seekbarpos = 21 - options.inSampleSize;
			ApplicationApp.Loge(TAG, "1压缩比inSampleSize= " + options.inSampleSize);
			// 返回图片
			options.inJustDecodeBounds = false;
			bitmap2 = BitmapFactory.decodeFile(path, options);
			ApplicationApp.Loge(TAG, "2压缩成功inSampleSize= " + options.inSampleSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap2;
	}

	@Override
	public void finish() {
		// The window still draws while it closes, so the view lets go of the bitmap before it is
		// recycled.
		if (imageview != null)
			imageview.setImageDrawable(null);
		if (bitmap2 != null) {
			bitmap2.recycle();
		}
		System.gc();
		bitmap2 = null;
		// onDestroy is called directly so bm is recycled here, before super.finish.
		onDestroy();
		super.finish();
	}

	public static double roundDoubleChange(double a, int b) {
		// k becomes 10 to the power of b; for example, a = 1.456 and b = 2 gives round(145.6) /
		// 100 = 1.46. A negative b returns a unchanged.
		int k = 1;
		if (b >= 0) {
			for (int i = 0; i < b; i++)
				k *= 10;
			a = (double) Math.round(a * k) / k;
		}
		return a;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1: {
				if (bm == null) {
					ApplicationApp.toastShow("图片加载出错");
					ImageRotate.this.finish();
				} else {
					imageview.setScaleType(scaletype);
					imageview.setImageBitmap(bm);
					btwidth = bm.getWidth();
					btheight = bm.getHeight();

					// The size label shows the JPEG-encoded size at quality 90, not the file size.
					// For example, 1,572,864 bytes reads as 1.5MB and 204,800 bytes as 200KB. baos
					// is reset afterwards so the next count starts at zero.
					bm.compress(Bitmap.CompressFormat.JPEG, savequality, baos);
					long filelong1 = baos.size();
					String filesize1;
					if ((filelong1 / 1024 / 1024) > 0) {
						filesize1 = roundDoubleChange((filelong1 / 1024.0 / 1024.0), 2) + "MB";
					} else if (filelong1 / 1024 > 0) {
						filesize1 = filelong1 / 1024 + "KB";
					} else {
						filesize1 = filelong1 + "B";
					}
					imagesize.setText("大小:" + filesize1);
					ApplicationApp.Logd(TAG, "大小:" + filesize1);
					baos.reset();
				}
				break;
			}
			case UPLOAD_DATA2: {
				try {
					imageview.setScaleType(ScaleType.MATRIX);
					Matrix ma = new Matrix();
					ma.set(imageview.getImageMatrix());
					// btwidth and btheight still hold the size before the reload, so scaling by
					// old/new keeps the on-screen size. For example, 1000 to 1600 pixels gives
					// 0.625.
					ma.preScale((float) btwidth / (float) bm.getWidth(), (float) btheight / (float) bm.getHeight());
					imageview.setImageMatrix(ma);
					bm.compress(Bitmap.CompressFormat.JPEG, savequality, baos);
					long filelong = baos.size();
					String filesize;
					if ((filelong / 1024 / 1024) > 0) {
						filesize = roundDoubleChange((filelong / 1024.0 / 1024.0), 2) + "MB";
					} else if (filelong / 1024 > 0) {
						filesize = filelong / 1024 + "KB";
					} else {
						filesize = filelong + "B";
					}
					BitmapDrawable bitmapDrawable = (BitmapDrawable) imageview.getDrawable();
					if (bitmapDrawable != null && bitmapDrawable.getBitmap().isRecycled()) {
						bitmapDrawable.getBitmap().recycle();
					}
					imageview.setImageBitmap(bm);
					btwidth = bm.getWidth();
					btheight = bm.getHeight();
					imagesize.setText("大小:" + filesize);
					baos.reset();
				} catch (Exception e) {
					rotateBtn.setEnabled(true);
					seekBar.setEnabled(true);
					headRight.setEnabled(true);
				} catch (OutOfMemoryError e) {
					rotateBtn.setEnabled(true);
					seekBar.setEnabled(true);
					headRight.setEnabled(true);
					ApplicationApp.toastShow("图片过大,压缩出错！");
					initBitmap();
				}
				break;
			}
			case UPLOAD_DATA3: {
				try {
					rotateBtn.setEnabled(false);
					seekBar.setEnabled(false);
					headRight.setEnabled(false);
				} catch (Exception e) {
					ApplicationApp.Loge(TAG, "seekBar exception e");
				}
				break;
			}
			case UPLOAD_DATA4: {
				try {
					rotateBtn.setEnabled(true);
					seekBar.setEnabled(true);
					headRight.setEnabled(true);
				} catch (Exception e) {
					ApplicationApp.Loge(TAG, "seekBar exception e");
				}
				break;
			}
			case UPLOAD_DATA5: {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				break;
			}
			case UPLOAD_DATA6: {
				// Example: seekbarpos 17 becomes progress 85, which a later seek bar release turns
				// into s = 8.
				seekBar.setProgress(seekbarpos * 5);
				break;
			}
			}
		}
	};
}
