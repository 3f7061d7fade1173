/*
 * Lets the user rotate and zoom a picture file given in the "path" extra, re-decode it at a chosen
 * size, and write it back as JPEG to the same path. Decoding runs on short-lived worker threads,
 * which put the result in the shared field bm and post numbered messages to handler; handler then
 * shows the bitmap, its JPEG size and the control states on the UI thread. Rotations are baked
 * into bm and counted in turns, so a re-decode from the seek bar can apply them again. Confirming
 * writes bm, recycles it and finishes with result code 18 and a "filepath" extra.
 */
package com.elbefen.hhgnews.mams.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import java.io.FileOutputStream;
import java.io.IOException;

public class MamsImageRotate extends Activity {
	/**
	 * Current bitmap, replaced by each decode and each rotation, and recycled on save or destroy.
	 */
	private Bitmap bm;
	private String TAG="mams";
	/**
	 * Message codes for handler: 1 shows a fresh decode, 2 shows a re-decode at the old on-screen
	 * size, 3 and 4 disable and enable the seek bar and confirm button, 5 closes the loading
	 * dialog, 6 moves the seek bar; senders pass the bare numbers.
	 */
	private final int UPLOAD_DATA1=1;
	private final int UPLOAD_DATA2=2;
	private final int UPLOAD_DATA3=3;
	private final int UPLOAD_DATA4=4;
	private final int UPLOAD_DATA5=5;
	private final int UPLOAD_DATA6=6;

	private ImageView dView=null;
	private Button rotateBtn = null;
	private Button bigBtn = null;
	private Button smallBtn = null;
	private TextView titletext = null;
	private Button headRight = null;
	private TextView imagesize = null;
	private float scaleW=1f;
	private float scaleH=1f;
	private String filepath="";
	/**
	 * Each rotate press turns the bitmap by this many degrees.
	 */
	private float curDegrees = 90f;
	/**
	 * Only turns%4 counts on a reload, e.g. 5 presses reapply one quarter turn.
	 */
	private int turns = 0;// 旋转次数，重新加载图片时保留
	public Matrix matrix = new Matrix();
    private SeekBar seekBar=null;
	/**
	 * Pixel size of the bitmap last shown; case 2 compares the newly decoded bitmap against it to
	 * keep the same on-screen size.
	 */
	float btwidth = 0f;
	float btheight = 0f;
	/**
	 * Scratch buffer for measuring JPEG size, reset after each measurement.
	 */
	private ByteArrayOutputStream baos = null;
	/**
	 * Set by revitionImageSize to 21 minus the sample size, e.g. 20 for a full-size decode.
	 */
	private int seekbarpos = 0 ;
	private ScaleType scaletype = null;
	private final int savequality = 90;
	/**
	 * Pixel bound per tenth of seek bar progress: progress 50 gives 5*209 = 1045 px.
	 */
	private final int maxsize = 209;
	private View headLeft;
	Dialog loadingDialog ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or Android rejects the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagerotate);
		ApplicationApp.lastpage = "MamsImageRotate";
		try{
			Intent intent = this.getIntent();
			// With no extras getExtras returns null and this throws, so onCreate stops here with
			// no listeners and no image.
			filepath = intent.getExtras().getString("path");
		}catch(Exception e){
			ApplicationApp.toastShow("数据错误");
			return;
		}


		dView = (ImageView) this.findViewById(R.id.myImage);
		rotateBtn = (Button) this.findViewById(R.id.rotateImageBtn);
		smallBtn = (Button) this.findViewById(R.id.smallImageBtn);
		bigBtn = (Button) this.findViewById(R.id.bigImageBtn);
		seekBar = (SeekBar) this.findViewById(R.id.seekBar1);
		headLeft = this.findViewById(R.id.headLeft);
		titletext = (TextView) this.findViewById(R.id.titletext);
		headRight = (Button) this.findViewById(R.id.headRight);
		headRight.setText("确定");
		imagesize = (TextView) this.findViewById(R.id.imagesize);

		dView.setOnTouchListener(new MulitPointTouchListener(dView));
		seekBar.setProgress(seekbarpos);
		baos = new ByteArrayOutputStream();
		// Layout scale type, kept so case 1 can restore it after the zoom buttons switch to
		// MATRIX.
		scaletype = dView.getScaleType();


		rotateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// myrotate replaces bm with a turned copy; width and height are re-read
					// because a quarter turn swaps them.
					dView.setImageBitmap(myrotate());
					turns++;
					btwidth = bm.getWidth();
					btheight = bm.getHeight();
				}catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});
		smallBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					float[] value = new float[9];
					// Index 0 of the image matrix is its x scale; zoom-out stops once it falls
					// below 0.2, e.g. 0.8^8 ≈ 0.17 is the last step from 1.0.
					dView.getImageMatrix().getValues(value);
					if(value[0]<0.2f){

					}else{
						changebm(0.8f);
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}

			}
		});
		bigBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					float[] value = new float[9];
					dView.getImageMatrix().getValues(value);
					// Zoom-in stops above 8, e.g. 1.2^12 ≈ 8.9 is the last step from 1.0.
					if(value[0]>8.0f){

					}else{
						changebm(1.2f);
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}

			}
		});
		headLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores a second press within one second, timed against the app-wide clickTime.
				if(Math.abs(System.currentTimeMillis()-ApplicationApp.clickTime)>1000){
				    ApplicationApp.clickTime=System.currentTimeMillis();
				    imageExit();
				}
			}
		});
		headRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					ApplicationApp.toastShow("无法存储图片,请检查!");
				}else{
					try {
						WindowManager wm = MamsImageRotate.this.getWindowManager();
						Display display = wm.getDefaultDisplay();
						int WIDTH = display.getWidth();
						// If this fails loadingDialog keeps its old value, which may be null, and
						// case 5 checks for that.
						LoadingDialog ld = new LoadingDialog(MamsImageRotate.this,WIDTH,"图片保存中...请稍后...");
						loadingDialog = ld.getLoadingDialog();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					FileOutputStream out = null;
					try {
						// Overwrites the source file itself.
						out = new FileOutputStream(filepath);
						// A false return from compress is turned into an exception, so the catch
						// closes the dialog and returns without a result.
						if(!bm.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("compress");
						out.flush();
					 } catch (Exception e) {
						  ApplicationApp.Loge("mams","write exceptione ");
						  handler.sendEmptyMessageDelayed(5, 0);
						  return;
					 } finally {
						 if(out!=null) try { out.close(); } catch (IOException e) {}
					 }
					 try {
						 if(bm!=null&&!bm.isRecycled()){
							dView.setImageDrawable(null);// the closing window still draws the view
							bm.recycle();
							System.gc();
							bm = null;
							ApplicationApp.Logd(TAG, "ImageRotate sendBtn bm recycle");
					     }
						 handler.sendEmptyMessageDelayed(5, 0);
						 Bundle bundle=new Bundle();
						 bundle.putString("filepath", filepath);
						 // Returns the launching intent with "filepath" added, under result code
						 // 18.
						 setResult(18,getIntent().putExtras(bundle));
						 finish();
						 return;
					} catch (Exception e) {
					}
					// Reached only when recycling or setting the result threw.
					handler.sendEmptyMessageDelayed(5, 0);
				}
			}
		});


	    seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// Controls stay disabled until the worker sends message 4.
				handler.sendEmptyMessageDelayed(3, 0);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Gives this worker thread a message queue for calls that need a Looper.
						// The queue is quit before Looper.loop at the end, so the thread ends
						// after the decode.
						Looper.prepare();
						try {
							// Integer tenths of progress, at least 1: progress 35 gives 3, so the
							// bound is 627 px.
							int s = seekBar.getProgress()/10;
							if(s<=0) s = 1;
							ApplicationApp.Loge(TAG, "s*maxsize="+s*maxsize);
							bm = revitionImageSize(filepath,s*maxsize);
							// A re-decode starts unrotated, so the counted quarter turns are
							// applied again.
							for(int i=0;i<turns%4;i++) myrotate();
							handler.sendEmptyMessageDelayed(2, 0);
							handler.sendEmptyMessageDelayed(4, 0);
						}catch (Exception e) {
							handler.sendEmptyMessageDelayed(4, 0);
							ApplicationApp.toastShow("图片压缩出错！");
							// Falls back to the default 1024 px decode.
							initBitmap();
						}
						catch (OutOfMemoryError e) {
							handler.sendEmptyMessageDelayed(4, 0);
							ApplicationApp.toastShow("图片过大压缩出错,重新加载！");
							initBitmap();
						}
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		 });

	    initBitmap();

	}
	/**
	 * Decodes at a 1024 px bound off the UI thread; message 1 shows it, 6 syncs the seek bar, and
	 * the finally always re-enables the controls.
	 */
	private void initBitmap() {
		handler.sendEmptyMessageDelayed(3, 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					bm = revitionImageSize(filepath,1024);
					handler.sendEmptyMessageDelayed(1, 0);
					handler.sendEmptyMessageDelayed(6, 0);
				} catch (IOException e) {
					ApplicationApp.Loge(TAG, "getImageError");
				}
				catch (OutOfMemoryError e) {
					ApplicationApp.toastShow("图片过大,压缩出错！");
				}
				finally{
					handler.sendEmptyMessageDelayed(4, 0);
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}
	/**
	 * Created with the activity on the main thread, so every message is handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		// 重写消息处理函数
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case UPLOAD_DATA1:
					try {
						 dView.setScaleType(scaletype);
						 dView.setImageBitmap(bm);
						 btwidth = bm.getWidth();
						 btheight = bm.getHeight();

						 // Size shown is that of the bitmap re-encoded at savequality, not of the
						 // file on disk.
						 bm.compress(Bitmap.CompressFormat.JPEG, savequality, baos);
						 long filelong = baos.size();
						 String filesize = "";
						 // Integer division picks the unit: 1,572,864 bytes gives 1.5MB, 2048
						 // gives 2KB.
						 if(filelong / 1024 / 1024>0){
							 filesize = roundDoubleChange(filelong / 1024.0 / 1024.0,2)+"MB";
					     } else if (filelong / 1024>0) {
					    	 filesize = (filelong / 1024)+"KB";
					     } else {
					    	 filesize = filelong+"B";
					     }
						 imagesize.setText("大小:"+filesize);
						 ApplicationApp.Loge(TAG, "大小:"+filesize);
						 baos.reset();
					}catch (Exception e) {
						ApplicationApp.toastShow("数据异常!");
						e.printStackTrace();
					}
					break;
				case UPLOAD_DATA2:
					try {
						 dView.setScaleType(ScaleType.MATRIX);
						 Matrix ma = new Matrix();
						 ma.set(dView.getImageMatrix());

						 // Scales by old over new pixel size, e.g. 1024 to 512 wide gives 2, so
						 // the picture keeps its on-screen size; in MATRIX mode this matrix stays
						 // for the bitmap set below.
						 ma.preScale(btwidth/bm.getWidth(), btheight/bm.getHeight());
						 dView.setImageMatrix(ma);

						 bm.compress(Bitmap.CompressFormat.JPEG, savequality, baos);
						 long filelong = baos.size();
						 String filesize = "";
						 if(filelong / 1024 / 1024>0){
							 filesize = roundDoubleChange(filelong / 1024.0 / 1024.0,2)+"MB";
					     } else if (filelong / 1024>0) {
					    	 filesize = (filelong / 1024)+"KB";
					     } else {
					    	 filesize = filelong+"B";
					     }
						 dView.setImageBitmap(bm);
						 // Stored after the matrix step so the next re-decode compares against
						 // this bitmap.
						 btwidth = bm.getWidth();
						 btheight = bm.getHeight();
						 imagesize.setText("大小:"+filesize);
						 baos.reset();
					}catch (Exception e) {
						seekBar.setEnabled(true);
						headRight.setEnabled(true);
					}
					catch (OutOfMemoryError e) {
						seekBar.setEnabled(true);
						headRight.setEnabled(true);
						ApplicationApp.toastShow("图片过大,压缩出错！");
						initBitmap();
					}
					break;
				case UPLOAD_DATA3:
					try {
						seekBar.setEnabled(false);
						headRight.setEnabled(false);
					}catch (Exception e) {
						ApplicationApp.Loge(TAG, "seekBar exception e");
					}
					break;
				case UPLOAD_DATA4:
					seekBar.setEnabled(true);
					headRight.setEnabled(true);
					break;
				case UPLOAD_DATA5:
					if(loadingDialog!=null) loadingDialog.dismiss();
					break;
				case UPLOAD_DATA6:
					// Maps seekbarpos back to progress, e.g. 20 gives 100.
					seekBar.setProgress(seekbarpos*5);
					break;
			}
		}
	};
	/**
	 * Creates a copy turned by curDegrees, recycles the old bitmap and returns the copy; the
	 * worker thread also calls it.
	 */
	public Bitmap myrotate() {
		 scaleW*=1f;
		 scaleH*=1f;
		 Matrix mt = new Matrix();
		 mt.set(dView.getImageMatrix());
		 mt.postScale(scaleW, scaleH);
		 int bmpW=bm.getWidth();
		 int bmpH=bm.getHeight();
		 mt.setRotate(curDegrees);
		 // createBitmap fits the result to the turned bounds, so width and height swap.
		 Bitmap bm1= Bitmap.createBitmap(bm,0,0,bmpW,bmpH,mt,true);
		 if(bm!=null&&!bm.isRecycled()){
			bm.recycle();
			bm = null;
		 }
		 bm = bm1;
		 return bm;
	}
	/**
	 * Multiplies the current image matrix by s about view point (200,200), keeping any earlier
	 * touch moves; MATRIX mode is needed for setImageMatrix to take effect.
	 */
	private void changebm(float s){
		dView.setScaleType(ScaleType.MATRIX);
		matrix.set(dView.getImageMatrix());
		matrix.postScale(s, s, 200, 200);
		dView.setImageMatrix(matrix);
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       if(keyCode == KeyEvent.KEYCODE_BACK){
    	   imageExit();
       }
       // Returning false reports the key as not handled.
       return false;
    }
	@Override
    protected void onDestroy() {
		try {
			if(bm!=null&&!bm.isRecycled()){ 
				bm.recycle();
				bm = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	private void imageExit() {
		finish();
	}
	
    /**
     * Reads only the bounds first, then decodes with the smallest power-of-two sample that brings
     * both sides within maxsize.
     */
    private Bitmap revitionImageSize(String path,int maxsize)throws IOException
    {   
        BitmapFactory.Options options = new BitmapFactory.Options();
        //设置true就只返回图片长宽值，而不是整个图片。
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int hh = options.outHeight;//这是图片的长和宽。
        int ww = options.outWidth;
        int inSampleSize = 0;
        //如果宽或高大于指定值.以图片宽高中较大值取比例
        while (ww>>inSampleSize>maxsize || hh>>inSampleSize>maxsize) {
        	inSampleSize++;
		}
        //设置压缩比例
        inSampleSize = (int) Math.pow(2, inSampleSize);
        options.inSampleSize = inSampleSize;
        seekbarpos = 21-inSampleSize;
        ApplicationApp.Loge(TAG, "1压缩比inSampleSize= "+inSampleSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        ApplicationApp.Loge(TAG, "2压缩成功inSampleSize= "+inSampleSize);
        return bitmap;
    }
	/**
	 * Rounds to accuracy decimals by scaling by a power of ten: 1.456 with 2 gives 145.6, rounded
	 * to 146, then 1.46; a negative accuracy returns value unchanged.
	 */
	public static double roundDoubleChange(double value,int accuracy){
		 if(accuracy < 0){
			return value;
		 }
		 else{ //对double数据保留accuracy位小数
		   int scale = 1;
		   for(int i=0; i<accuracy; i++) 
		     scale *= 10;
		   value = (double)(Math.round(value * scale)) / scale;
		   return value;
		 }
	}
}
