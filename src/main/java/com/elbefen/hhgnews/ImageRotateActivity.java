/*
 * Lets the user rotate, zoom and resize the image file named by the "path" intent extra, then
 * writes the result back to that same path as a JPEG. Decoding runs on worker threads, which store
 * the bitmap in bm and post numbered messages to the main-thread handler. The handler disables the
 * controls, shows the bitmap and its estimated JPEG size, and re-enables the controls. The seek
 * bar picks a new decode size and reapplies the rotations done so far. Saving returns result code
 * 7 with the path, and a broadcast whose "action" extra is "exit" or "close" closes the screen.
 */
package com.elbefen.hhgnews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbefen.mynciclib.lib.MulitPointTouchListener;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class ImageRotateActivity extends Activity{
	/**
	 * Message codes for handler: 1 shows the first load, 2 shows a reload, 3 disables controls, 4
	 * enables them, 5 reports a save error, 6 moves the seek bar, 7 finishes.
	 */
	private final int UPLOAD_DATA1=1;
	private final int UPLOAD_DATA2=2;
	private final int UPLOAD_DATA3=3;
	private final int UPLOAD_DATA4=4;
	private final int UPLOAD_DATA5=5;
	private final int UPLOAD_DATA6=6;
	private final int UPLOAD_DATA7=7;
	private ImageView imageview=null;
	private Button rotateBtn=null;
	private Button bigBtn=null; 
	private Button smallBtn=null;
	private ImageView sendreturn=null;
	private Button sendBtn=null;
	private TextView imagesize=null;
	private TextView imageContent =null;
	private Bitmap bm=null;
	/**
	 * These stay at 1, since myrotate only multiplies them by 1.
	 */
	private float scaleW=1,scaleH=1;
	private String getfileName="";
	/**
	 * Each myrotate call turns the bitmap by this many degrees.
	 */
	private float curDegrees=90;
	/**
	 * A seek-bar reload replays turns%4 rotations, e.g. 5 turns replays 1.
	 */
	private int turns=0;// 旋转次数，重新加载图片时保留
	public Matrix matrix=new Matrix();
	private static String TAG="mams";
	public String type="";
	private SeekBar seekBar=null;
	/**
	 * Size of the bitmap last shown; message 2 scales the view by old size over new size, so a
	 * reload keeps the same size on screen.
	 */
	float btwidth=0;
	float btheight=0;
	/**
	 * Reused buffer for measuring the JPEG size; it is reset after each use so sizes do not add
	 * up.
	 */
	private ByteArrayOutputStream baos=null;
	/**
	 * Layout scale type saved here and restored on the first load, because zooming switches the
	 * view to MATRIX.
	 */
	private ImageView.ScaleType scaletype=null;
	private final int savequality=90;
	/**
	 * Static, so it outlives the activity; revitionImageSize sets it to 21 minus the sample size.
	 */
	private static int seekbarpos=0;
	/**
	 * Seek bar progress 50 gives step 5, so the limit is 5*209 = 1045 px per side.
	 */
	private final int maxsize=209;//进度条每一档对应的图片尺寸
	private int clickType=0;
	 private MyReceiver receiver;   
	 private RelativeLayout return_layout=null;
	 @Override
		public void onCreate(Bundle savedInstanceState) {
		    // Window features must be requested before setContentView.
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
			 super.onCreate(savedInstanceState);
			 setContentView(R.layout.activity_imagerotate);
		     // With no "path" extra the screen closes before any view is touched.
		     try{
		      Intent intent=getIntent();
		      getfileName=intent.getExtras().getString("path");
		    	 
		     }catch(Exception e){
		    	 ApplicationApp.toastShow("数据错误");
		    	 finish();
		    	 return;
		     }
		     imageview = (ImageView)findViewById(R.id.myImage);
		     rotateBtn =(Button)findViewById(R.id.rotateImageBtn);
		     smallBtn =(Button)findViewById(R.id.smallImageBtn);
		     bigBtn =(Button)findViewById(R.id.bigImageBtn);
		     seekBar=(SeekBar)findViewById(R.id.seekBar1);
		     sendBtn =(Button)findViewById(R.id.imagesend);
		     sendreturn=(ImageView)findViewById(R.id.sendreturn);
		     imageContent=(TextView)findViewById(R.id.imageContent);
		     imagesize=(TextView)findViewById(R.id.imagesize);
		     return_layout=(RelativeLayout)findViewById(R.id.return_layout);
		     imageview.setOnTouchListener(new MulitPointTouchListener(imageview));   
		     return_layout.setOnClickListener(new View.OnClickListener() {

			            @Override
			            public void onClick(View v) {
			              // Taps within 1000 ms of the last recorded click, shared through
			              // ApplicationApp.clickTime, are ignored.
			              if(Math.abs(System.currentTimeMillis()-ApplicationApp.clickTime)>1000){ //大于1秒才可以点击
				              ApplicationApp.clickTime=System.currentTimeMillis();
				              finish();	   
			              }
			                
			            }
		     });
		     if(clickType==1){ 
				 new Thread(new Runnable() {
					 public void run() {
						 try {
							 sendBtn.setText("确定");
					     	 seekBar.setVisibility(View.GONE);
					     	 imageContent.setVisibility(View.GONE);
					     	 imagesize.setVisibility(View.GONE);
						 }catch (Exception e) {}
					 }
				 }).start();
		     }else if(clickType==2){
		    	 sendBtn.setText("确定");
		     }
		     seekBar.setProgress(seekbarpos);
		     baos=new ByteArrayOutputStream();
		     scaletype=imageview.getScaleType();
		     rotateBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					try{
					 // Shows the rotated bitmap from myrotate, which also replaces bm; on any
					 // failure the image is decoded again from the file.
					 BitmapDrawable bitmapDrawable = (BitmapDrawable) imageview.getDrawable();
            	     if (bitmapDrawable != null && bitmapDrawable.getBitmap().isRecycled()) {
            	            bitmapDrawable.getBitmap().recycle(); //使该Bitmap占的内存被释放掉
            	        }
            	     imageview.setImageBitmap(myrotate());
            	     turns++;
            	     // A 90° turn swaps the width and height, so the stored size is refreshed for
            	     // later reloads.
            	     btwidth=bm.getWidth();
            	     btheight=bm.getHeight();
					}catch(Exception e){
						ApplicationApp.toastShow("图片操作出错！");
						 initBitmap();
					}catch(OutOfMemoryError e){
						seekBar.setEnabled(true);
						ApplicationApp.toastShow("图片操作出错,重新加载！");
						 initBitmap();
					}
				  
				}
			});
		     smallBtn.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) {
						float matix[] = new float[9];
						// Reads the current X scale: shrinking stops below 0.2 and enlarging above
						// 8, in steps of 0.8 or 1.2 (1.0 → 0.8 → 0.64).
						imageview.getImageMatrix().getValues(matix);
						if(matix[Matrix.MSCALE_X]<0.2f) {}else{
							changebm(0.8f);
						}
				
					}
				});
		     bigBtn.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) {
						float matix[] = new float[9];
						imageview.getImageMatrix().getValues(matix);
						if(matix[Matrix.MSCALE_X]>8) {}else{
							changebm(1.2f);
						}
					}
				});
		     sendreturn.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						finish();
					}
				});
		     sendBtn.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						 // Saving is done only when external storage is mounted.
						 if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
							 
					    	 ApplicationApp.savePath=Environment.getExternalStorageDirectory().getPath()+"/Elbefen/.hhgnews";
					    	 	try{
							    	 // Overwrites the source file at getfileName with the current
							    	 // bm.
							    	 FileOutputStream b=new FileOutputStream(getfileName);
							    	 try{
							         bm.compress(Bitmap.CompressFormat.JPEG, 90, b); 
							         b.flush();
							    	 }finally{
							         b.close();
							    	 }
							    }catch(Exception e){
							    	try{
							    		  handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
							    		  e.printStackTrace();
							    		  return;
							    	  }catch(Exception ex){
							    		  finish();
							    		  return;
							    	  }
							    	
							    	 
							    }
							    try{
								         Bundle bundle=new Bundle();  
								         bundle.putString("path", getfileName);  
								         // The caller gets code 7 and reads the saved file from
								         // the "path" extra.
								         setResult(UPLOAD_DATA7,getIntent().putExtras(bundle));  
					         
							    	   finish();
							    	   return;
							     }catch(Exception e){
							    	  finish();
							     }
						 
						 }else{
							 ApplicationApp.toastShow("无法存储图片,请检查!");
						 }
				         
					}
				});
		     
		     seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		      {  
		          public void onStopTrackingTouch(SeekBar seekBar)
		          {   
		          // Controls are disabled before the background decode; every path below posts
		          // message 4 to enable them again.
		          handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);  
		          new Thread(new Runnable() {
					@Override
					public void run() {
						// Gives this worker a Looper; quit followed by loop makes loop return at
						// once, so the thread ends.
						Looper.prepare();
						try{
					      // Steps are progress/10 with a minimum of 1: progress 0–9 gives 209 px,
					      // progress 100 gives 2090 px.
					      int size=seekBar.getProgress()/10;
					      if(size<=0) size=1;
					      bm=revitionImageSize(getfileName, size*maxsize) ;
					      // The file is decoded unrotated, so earlier rotations are applied again.
					      for(int i=0;i<turns%4;i++) myrotate();
					      handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);  
					      handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);  
						}catch(Exception e){
							handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0); 
							 initBitmap();
						}catch(OutOfMemoryError e){
							handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0); 
							 initBitmap();
						}
						Looper.myLooper().quit();
						Looper.loop();
					}
		          }).start();
		          }
		          public void onStartTrackingTouch(SeekBar seekBar)
		          {
		          }
		          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		          {
		    
		          }
		      });  
		    initBitmap();//启动加载initbitmap
		     receiver = new MyReceiver(); 
		     IntentFilter filter = new IntentFilter();  
		           filter.addAction("com.elbefen.hhgnews.MY_RECEIVER");  
		           registerReceiver(receiver, filter); 
		}
	 /**
	  * Initial load at a 1024 px limit: message 1 shows it, 6 moves the seek bar, and the finally
	  * block always posts 4.
	  */
	 private void initBitmap(){
		 handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
		 new Thread(new Runnable() {
			 public void run() {
					Looper.prepare();
					try{
						bm=revitionImageSize(getfileName,1024);
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
						handler.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);				
					}catch(Exception e){
						e.printStackTrace();
					}catch(OutOfMemoryError e){
						ApplicationApp.toastShow("图片过大,压缩出错！");
					}finally{
						handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
					}		
					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();
	 }
	 @SuppressLint("HandlerLeak")
	 private Handler handler = new Handler()
		{ 
		@Override
		public void handleMessage(Message msg)
		{
		switch (msg.what) {
		case UPLOAD_DATA1:
			// A null bm means decoding failed, so the screen closes.
			if(bm==null){
				ApplicationApp.toastShow("图片加载出错");
				finish();
			}else{
				imageview.setScaleType(scaletype);
				imageview.setImageBitmap(bm);
				btwidth=bm.getWidth();
				btheight=bm.getHeight();
				// The bitmap is compressed into memory only to estimate its JPEG size.
				bm.compress(Bitmap.CompressFormat.JPEG, savequality, baos);
				long filelong=baos.size();
				// E.g. 2,621,440 bytes shows as 2.5MB, 512,000 as 500KB and 900 as 900B.
				String filesize=filelong/1024/1024>0?roundDoubleChange(filelong/1024.0/1024,2)+"MB":
					filelong/1024>0?filelong/1024+"KB":filelong+"B";
				imagesize.setText("大小:"+filesize);
				baos.reset();
			}
			break;
		case UPLOAD_DATA2://显示
			try{
			    imageview.setScaleType(ImageView.ScaleType.MATRIX);
			    Matrix ma = new Matrix();
				ma.set(imageview.getImageMatrix());
				// The ratio of old size to new keeps the displayed size: going from 1024 to 2048
				// px wide scales by 0.5.
				ma.preScale(btwidth/bm.getWidth(), btheight/bm.getHeight());
				imageview.setImageMatrix(ma);
				bm.compress(Bitmap.CompressFormat.JPEG, savequality, baos);
				long filelong=baos.size();
				String filesize=filelong/1024/1024>0?roundDoubleChange(filelong/1024.0/1024,2)+"MB":
					filelong/1024>0?filelong/1024+"KB":filelong+"B";
				BitmapDrawable bitmapDrawable = (BitmapDrawable) imageview.getDrawable();
          	     if (bitmapDrawable != null && bitmapDrawable.getBitmap().isRecycled()) {
          	            bitmapDrawable.getBitmap().recycle(); //使该Bitmap占的内存被释放掉
          	        }
			         imageview.setImageBitmap(bm);
				     btwidth=bm.getWidth();
				     btheight=bm.getHeight();	
					 imagesize.setText("大小:"+filesize);
					 baos.reset();
			   
			 }catch(Exception e){
				 rotateBtn.setEnabled(true);
				 seekBar.setEnabled(true);
				 sendBtn.setEnabled(true);
			 }catch(OutOfMemoryError e){
				 rotateBtn.setEnabled(true);
				 seekBar.setEnabled(true);
				 sendBtn.setEnabled(true);
				 ApplicationApp.toastShow("图片过大,压缩出错！");
				 initBitmap();
			 }
			
			break;
		case UPLOAD_DATA3:
			try{
				rotateBtn.setEnabled(false);
				seekBar.setEnabled(false);
				sendBtn.setEnabled(false);
			 }catch(Exception e){
				 e.printStackTrace();
			 }
			break;
		case UPLOAD_DATA4:
			try{
				rotateBtn.setEnabled(true);
				seekBar.setEnabled(true);
				sendBtn.setEnabled(true);
			 }catch(Exception e){
				 e.printStackTrace();
			 }
			break;
		case UPLOAD_DATA5:
			ApplicationApp.toastShow("图片保存出错！");
			break;
		case UPLOAD_DATA6:
			// Sample size 1 gives 20*5 = 100; sample size 4 gives 17*5 = 85.
			seekBar.setProgress(seekbarpos*5);
			break;
		
		case UPLOAD_DATA7:
			 finish();
		break;
		}
		
		
		}
		};
		/**
		 * Makes a filtered copy of bm turned by curDegrees, recycles the old bm and stores the
		 * copy as bm; setRotate replaces the scale set just before, so only the rotation reaches
		 * createBitmap.
		 */
		public Bitmap myrotate(){
			scaleW*=(1);
	    	scaleH*=(1);
	    	  Matrix mt = new Matrix();
	    	  mt.set(imageview.getImageMatrix());
        	  mt.postScale(scaleW,scaleH);
			int bmpW = bm.getWidth();
			int bmpH = bm.getHeight();
			mt.setRotate(curDegrees);         
			Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, bmpW, bmpH, mt,true);
			// After this the old bitmap is unusable, so callers must show the returned one.
			if (bm != null && !bm.isRecycled()) { 
				bm.recycle(); 
				bm = null; 
			} 
			bm=bm1;
			return bm1;
		}
		/**
		 * Zooms by multiplying the current image matrix, pivoting at view point (200,200).
		 */
		private void changebm(float scale)
		{	
			imageview.setScaleType(ImageView.ScaleType.MATRIX);
			matrix.set(imageview.getImageMatrix());
		    matrix.postScale(scale, scale,200,200);
		    imageview.setImageMatrix(matrix);
		}
	

	
	@Override
	protected void onDestroy() {
		// Frees the bitmap and unregisters the receiver before the activity goes away.
		if (bm != null && !bm.isRecycled()) { 
			bm.recycle(); 
			System.gc(); 
			bm = null; 
		} 
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning false leaves the key unconsumed, so the default handling still runs.
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	finish();
	    	 
	    }return false;
	    }
	    
	   /**
	    * First reads only the image bounds, then finds the smallest power of two that fits both
	    * sides within destsize. E.g. 4000x3000 at 1024: shift 2 gives 1000x750, so the sample size
	    * is 4 and seekbarpos is 17. Returns null if decoding throws.
	    */
	   public static Bitmap revitionImageSize(String imagepath, int destsize) {
	        Bitmap bitmap = null;
	      try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(imagepath, options);
	        int i=0;
	        while(true){
	         if((options.outWidth >> i <= destsize)&&(options.outHeight >> i <= destsize)){
	          options.inSampleSize = (int) Math.pow(2.0d, i);
	          seekbarpos=21-options.inSampleSize;
	          break;
	         }
	         i += 1;
	        }
	        options.inJustDecodeBounds = false;
	        bitmap = BitmapFactory.decodeFile(imagepath, options);
	      } catch (Exception e) {
	       e.printStackTrace();
	      }
	        return bitmap;
	    }
	   /**
	    * Multiplies by 10^keep, rounds and divides: 2.4567 with keep 2 gives 245.67 → 246 → 2.46;
	    * a negative keep returns value unchanged.
	    */
	   public static double roundDoubleChange(double value,int keep)
		{
			if(keep >= 0){
				int k=1;
				for(int i=0; i < keep; i++){
					k = k*10;
				}
				double roundResult =(double) (Math.round(value*k));
				roundResult = roundResult/k;
				return roundResult;
			}else{
			  return value;
		    }
		}
	   private class MyReceiver extends BroadcastReceiver{  
           //重写onReceive方法  
          @Override  
          public void onReceive(Context context, Intent intent) {  
               // A missing extras bundle or action throws, and the exception is logged instead of
               // closing the screen.
               try{
        	   Bundle bundle=intent.getExtras();
               if(intent.getAction().equals("com.elbefen.hhgnews.MY_RECEIVER")&&
            		   (bundle.getString("action").equals("exit")||bundle.getString("action").equals("close") ) ){
            	   finish();
               }
               }catch(Exception e ){
            	   e.printStackTrace();
               }
               
           }  
     
     }  
}
