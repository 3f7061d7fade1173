/*
 * Shows a full-screen pager over the images held in the shared MyWebview.imageList, starting at
 * the entry whose URL matches the "img" intent extra. Each page's image is downloaded on a
 * background thread into a cache folder named by the MD5 of its URL. Progress and completion are
 * sent as "android.intent.action.loadimage" broadcasts, which MyReceiver turns into percent labels
 * or a decoded bitmap for the current page. Page changes update curpage, the title counter, the
 * indicator dots and the arrow buttons, and start a download when one is needed. Toolbar buttons
 * zoom or rotate the shown image or copy its cached file into the Download folder, and a Handler
 * shows the save dialogs on the main thread.
 */
package com.elbefen.hhgnews.mams.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.BitmapDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.FileDispose;
import com.elbefen.hhgnews.mams.MyWebview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class WebViewImagePage extends Activity
{
	/**
	 * Indicator dots, one per image; the dot for the current page is disabled to mark it.
	 */
	private ImageView[] mImageViews;
	private MyReceiver receiver;
	private WebImageViewPagerAdapter viewPageadapter;
	/**
	 * Handler message codes: 1 opens the saving dialog, 2 closes it, 3 reports success with
	 * filepath, 4 reports a save error, 5 reports that the file already exists.
	 */
	public final int UPLOAD_DATA1 = 1;
	public final int UPLOAD_DATA2 = 2;
	public final int UPLOAD_DATA3 = 3;
	public final int UPLOAD_DATA4 = 4;
	public final int UPLOAD_DATA5 = 5;
	public final int UPLOAD_DATA6 = 6;
	/**
	 * These listeners are only built in Init, so Init must run before addListener or null
	 * listeners would be attached.
	 */
	private View.OnClickListener webimagesaveclick = null,webimagesmallclick = null,webimagebigclick = null,webimagerotateclick = null;
	private TextView titletext = null;
	private Button headRight = null,websmallImageBtn = null,webbigImageBtn = null,webrotateImageBtn = null,goleft = null,goright = null;
	private View headLeft;
	private ViewPager viewPager = null;
	/**
	 * Index into MyWebview.imageList; it is read by the save thread as well as by the UI code.
	 */
	private int curpage = 0;
	private ProgressDialog proDialog;
	private String TAG = "webImage";
	private Context context = null;
	/**
	 * Written by the save thread and read by the UPLOAD_DATA3 dialog to show where the image went.
	 */
	private String filepath = "";
	/**
	 * Cleared in onDestroy; the download loop checks it after each chunk and stops once the page
	 * is closed.
	 */
	private boolean pageIsOn = true;
	/**
	 * The single decoded bitmap on screen; it is recycled before being replaced so only one full
	 * bitmap is held.
	 */
	private Bitmap currentBitmap = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webviewimagepage);
		ApplicationApp.lastpage = "WebViewImagePage";
		getViewId();
		//获取数据即绑定页面
		Init();
		addListener();
		try
		{
			// For example, curpage 2 in a list of 5 shows "3/5"; if the lookup fails, the activity
			// closes.
			titletext.setText((curpage + 1) + "/" + MyWebview.imageList.size());
			// Either reports a cache hit at once or starts a download for the opening page.
			startLoadpage(MyWebview.imageList.get(curpage),curpage);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			WebViewImagePage.this.finish();
		}
	}
	
	private void getViewId()
	{
		headLeft = findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);
		viewPager = (ViewPager) findViewById(R.id.webimageViewPager);
		websmallImageBtn = (Button) findViewById(R.id.websmallImageBtn);
		webbigImageBtn = (Button) findViewById(R.id.webbigImageBtn);
		webrotateImageBtn = (Button) findViewById(R.id.webrotateImageBtn);
		goleft = (Button) findViewById(R.id.goleft);
		goright = (Button) findViewById(R.id.goright);
	}
	
	private void addListener()
	{
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		headRight.setOnClickListener(webimagesaveclick);
		websmallImageBtn.setOnClickListener(webimagesmallclick);
		webbigImageBtn.setOnClickListener(webimagebigclick);
		webrotateImageBtn.setOnClickListener(webimagerotateclick);
		goleft.setOnClickListener(new OnClickListener()
		{

				@Override
				public void onClick(View v) 
				{
					// At either end the arrow does nothing; Init and onPageSelected also hide it
					// there.
					if (curpage != 0) 
					{
					    viewPager.setCurrentItem(curpage - 1);	
					}
				}
	
		});
		goright.setOnClickListener(new OnClickListener()
		{

				@Override
				public void onClick(View v) 
				{
					try 
					{
						if (curpage != MyWebview.imageList.size() - 1) 
						{
						    viewPager.setCurrentItem(curpage + 1);	
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
	
		});
		
		headLeft.setOnClickListener(new OnClickListener()
		{

				@Override
				public void onClick(View v) 
				{
					// Shared ApplicationApp.clickTime debounce: a second tap within 1000 ms is
					// ignored, and Math.abs also tolerates a clock that moved backwards.
					if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000)
					{
						ApplicationApp.clickTime = System.currentTimeMillis();
		                WebViewImagePage.this.finish();
					}
				}
	
		});
	}
	
	private void Init()
	{
		context = WebViewImagePage.this;
		pageIsOn = true;
		mImageViews = new ImageView[MyWebview.imageList.size()];
		webimagesaveclick = new View.OnClickListener()
		{

				@Override
				public void onClick(View v) 
				{
					// Saving is allowed only once imagepath is set, which happens after the
					// download completes.
					if(MyWebview.imageList.get(curpage).getImagepath() != null && !MyWebview.imageList.get(curpage).getImagepath().isEmpty())
					{
						// The dialog is requested before the thread starts, so it is shown before
						// any result message arrives.
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
						new Thread(new Runnable()
						{

								@Override
								public void run() 
								{
									// Target is the Download folder on external storage; mkdirs
									// simply does nothing if it already exists.
									filepath = Environment.getExternalStorageDirectory().getPath() + "/Download/";
									File filedir = new File(filepath);
									filedir.mkdirs();
									try 
									{
										// Only the last path segment of the stored file name is
										// appended, so the copy lands directly in Download.
										filepath += fileNameOf(MyWebview.imageList.get(curpage).getFilename());
										File fileT = new File(filepath);
										// An existing file is never overwritten; the user only
										// gets the already-exists message.
										if(fileT.exists())
										{
											handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
										}
										else
										{
											File fileY = new File(ApplicationApp.savePath + "/img/" + "imgcache/" + DataDispose.getMD5(MyWebview.imageList.get(curpage).getImageUrl()) + "/" + fileNameOf(MyWebview.imageList.get(curpage).getFilename()));
											int copyresult = FileDispose.copyfile(fileY, fileT, true);
											// A copyfile result of 0 is treated as success; any
											// other value shows the error message.
											if(copyresult == 0)
												handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
											else
												handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
										}
									} 
									catch (OutOfMemoryError e)
									{
										// Out of memory: a loadover broadcast for the current page
										// makes MyReceiver decode and show the image again.
										sendMsg(100,curpage,"loadover");
										handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
									}
									catch (Exception e) 
									{
										e.printStackTrace();
										handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
									}
									// Sent on every path, so the progress dialog is always
									// dismissed whatever the outcome.
									handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
								}

						}).start();
					}
					else
					{
						ApplicationApp.toastShow("未加载图片!");
					}
				}
				
		};
		webimagesmallclick = new View.OnClickListener()
		{
				@Override
				public void onClick(View v) 
				{
					try 
					{
						if(MyWebview.imageList.get(curpage).getImagepath() != null && !MyWebview.imageList.get(curpage).getImagepath().isEmpty())
						{
							// Each page's inflated view was stored on its list entry in Init, so
							// the current ImageView is found through getView.
							ImageView imageView = (ImageView) MyWebview.imageList.get(curpage).getView().findViewById(R.id.webloadImageView);
							 
						    float[] mValue = new float[9];
						 
						    // The view's own matrix is changed in place and then set back, so each
						    // tap builds on the previous zoom.
						    Matrix mCurrentMatrix = imageView.getImageMatrix();
						 
						    mCurrentMatrix.getValues(mValue);
						 
						     
						    //缩放比例不大于原始大小时不再执行缩小动作。
						     
						    if(mValue[0] > MyWebview.imageList.get(curpage).getOriginalsize())
						    {
						        imageView.setScaleType(ImageView.ScaleType.MATRIX);
						         
						        if((mValue[0] - MyWebview.imageList.get(curpage).getOriginalsize()) > 0.5D)
							        mCurrentMatrix.postScale(0.5F, 0.5F, 200F, 200F);
						        else
					                mCurrentMatrix.postScale((1.0F - (mValue[0] - MyWebview.imageList.get(curpage).getOriginalsize())),(1.0F - (mValue[0] - MyWebview.imageList.get(curpage).getOriginalsize())),200F,200F);
					            imageView.setImageMatrix(mCurrentMatrix);
						        imageView.invalidate();
						    } 
						}
						else
						{
							ApplicationApp.toastShow("未加载图片!");
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				
		};
		webimagebigclick = new View.OnClickListener()
		{
				@Override
				public void onClick(View v) 
				{
					try 
					{
						if(MyWebview.imageList.get(curpage).getImagepath() != null && !MyWebview.imageList.get(curpage).getImagepath().isEmpty())
						{
							ImageView imageView = (ImageView) MyWebview.imageList.get(curpage).getView().findViewById(R.id.webloadImageView);
							 
						    float[] mValue = new float[9];

						    Matrix mCurrentMatrix = imageView.getImageMatrix();
						 
						    mCurrentMatrix.getValues(mValue);
						 
						     
						    //缩放比例达到8倍后不再执行放大动作。
						     
						    if (mValue[0] < 8.0F)
						    {
						        imageView.setScaleType(ImageView.ScaleType.MATRIX);
						        mCurrentMatrix.postScale(1.5F, 1.5F,200F,200F);
						        imageView.setImageMatrix(mCurrentMatrix);
						        imageView.invalidate();	
						    }
						}
						else
						{
							ApplicationApp.toastShow("未加载图片!");
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			
		};
		webimagerotateclick = new View.OnClickListener()
		{
				@Override
				public void onClick(View v) 
				{
						try
						{
							// currentBitmap exists only after MyReceiver decoded the current page,
							// so rotation needs a finished, displayed image.
							if(currentBitmap != null && MyWebview.imageList.get(curpage).getImagepath() != null && !MyWebview.imageList.get(curpage).getImagepath().isEmpty())
							{
							    ImageView imageView = (ImageView) MyWebview.imageList.get(curpage).getView().findViewById(R.id.webloadImageView);
								// setRotate below replaces the whole matrix, so createBitmap
								// applies only the 90° rotation; the copied view matrix and the
								// unit postScale do not affect it.
								Matrix mt = new Matrix(); 
								mt.set(imageView.getImageMatrix()); 
								mt.postScale(1, 1);
								int bmpW = currentBitmap.getWidth();
								int bmpH = currentBitmap.getHeight();     
								mt.setRotate(90);
								// The rotated copy has width and height swapped, and filtering is
								// on.
								Bitmap bm1 = Bitmap.createBitmap(currentBitmap, 0, 0, bmpW, bmpH, mt, true);
								imageView.setImageBitmap(bm1);
								// The old bitmap is recycled only after the view has the new one,
								// so the view never draws a recycled bitmap.
								if(currentBitmap != null && !currentBitmap.isRecycled())
								{
									// 回收并且置为null
									currentBitmap.recycle();
									currentBitmap = null;
								}
								currentBitmap = bm1;
							}
							else
							{
								ApplicationApp.toastShow("未加载图片!");
							}
						}
						catch (OutOfMemoryError e)
						{
							// Rotation ran out of memory: the user is warned and a loadover
							// broadcast redisplays the current page.
							ApplicationApp.toastShow("图片过大，禁止旋转！");
							sendMsg(100,curpage,"loadover");
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}

				}
		};
		// Picks the page whose URL equals the extra; if several match, the last one wins, and if
		// none match, curpage stays 0.
		String temp = getIntent().getStringExtra("img");
		for(int i = 0;i < MyWebview.imageList.size();i ++)
		{
			if(temp.equals(MyWebview.imageList.get(i).getImageUrl()))
			{
				curpage = i;
			}
		}
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llayout);
		LayoutInflater factory = LayoutInflater.from(this);
		// Builds one dot and one page view per image; each page view gets a multi-touch listener
		// for its index and is stored on the list entry for the adapter and the other handlers.
		for ( int i = 0;i < MyWebview.imageList.size();i ++)
		{
			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.guide_round);
			mImageViews[i] = imageView;
			mImageViews[i].setTag(Integer.valueOf(i));
			linearLayout.addView(imageView);
			View textEntryView = factory.inflate(R.layout.webimageitemspage, null);
			ApplicationApp.Loge(TAG,"i=" + i + " url=" + MyWebview.imageList.get(i).getImageUrl());
			ImageView imgView = (ImageView) textEntryView.findViewById(R.id.webloadImageView);
			imgView.setOnTouchListener(new WebImageMulitPointTouchListener(imgView,i)); 
			MyWebview.imageList.get(i).setView(textEntryView);
		}
		viewPageadapter = new WebImageViewPagerAdapter(MyWebview.imageList, context);
		viewPager.setAdapter(viewPageadapter);
		// Marks the opening page's dot, matching the toggle done in onPageSelected.
		mImageViews[curpage].setEnabled(false);
		viewPager.setCurrentItem(curpage);
		// Listens for the broadcasts that sendMsg sends; the receiver is unregistered in onDestroy
		// or on a loadexit action.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.loadimage");
		registerReceiver(receiver, filter);
		if (curpage != 0) 
		{
			goleft.setVisibility(View.VISIBLE);
		}
		else
		{
			goleft.setVisibility(View.GONE);
		}
		if (curpage != MyWebview.imageList.size() - 1) 
		{
			goright.setVisibility(View.VISIBLE);
		}
		else
		{
			goright.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Starts loading one page. A non-empty cached file counts as done and is reported as loadover
	 * at once; otherwise the loading flag is set and a thread downloads the image.
	 */
	public void startLoadpage(final WebImageContent con,final int page)
	{
        try 
        {
			String imgpath = ApplicationApp.savePath + "/img/" + "imgcache/" + DataDispose.getMD5(con.getImageUrl()) + "/" + fileNameOf(con.getFilename());
			File hasfile = new File(imgpath);
            // A zero-length file is treated as missing, so an empty cache entry is downloaded
            // again.
            if(hasfile.exists() && hasfile.length() > 0)
            {
                MyWebview.imageList.get(curpage).setImagepath(imgpath);
                sendMsg(100,page,"loadover");
                return;
    		}
            else
            {
            	// If the entry is marked loaded, or not yet loading, it is flagged as loading and
            	// the download goes ahead; an entry already loading returns here, so no second
            	// thread starts for it.
            	if(MyWebview.imageList.get(page).isIsload())
            	{
            		MyWebview.imageList.get(curpage).setIsloading(true);
            	}
            	else
            	{
            		if(MyWebview.imageList.get(page).isIsloading() != true)
            		{
            			MyWebview.imageList.get(curpage).setIsloading(true);
            		}
            		else
            		{
            			return;
            		}
            	}
            	
            }
        } 
        catch (Exception e1) 
        {
        	e1.printStackTrace();
        	return;
        }
        // A failed download clears isload; the loading flag is cleared afterwards in every case,
        // guarded in case the list got shorter.
        new Thread()
        {
            public void run() 
            {
				try
				{
					loadImage(con,page);
				} 
				catch (Exception e) 
				{
					MyWebview.imageList.get(page).setIsload(false);
					ApplicationApp.Loge(TAG,"startLoadPage loadImage exception e");
					e.printStackTrace();
				}
                if(MyWebview.imageList.size() > page)
                {
                    MyWebview.imageList.get(page).setIsloading(false);
                }
            }
    	}.start();

    }
	
	
	/**
	 * Streams the URL into "<name>.temp" inside the cache folder and renames it only when the byte
	 * count matches, so startLoadpage never treats a partial file as a cache hit.
	 */
	public void loadImage(final WebImageContent con,final int page)
	{
			URL url;
			try 
			{
				url = new URL(con.getImageUrl());
			    URLConnection conn = url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				// getContentLength gives -1 when the length is unknown; only a positive length is
				// downloaded, otherwise the stream is closed and nothing is stored.
				long fileSize = conn.getContentLength();
				if(fileSize > 0)
				{
		            if (is != null)
		            {
		            	String pathtemp = ApplicationApp.savePath + "/img/" + "imgcache/" + DataDispose.getMD5(con.getImageUrl()) + "/";
		    			File file = new File(pathtemp);
		    			if(!file.exists())
		    			    file.mkdirs();
		    			String fileName = fileNameOf(con.getFilename());
		    			String pathString = pathtemp + fileName + ".temp";
		                FileOutputStream fout;
		                try
		                {
		                	fout = new FileOutputStream(pathString);
		                }
		                catch (Exception e)
		                {
		                	// The input stream is closed before rethrowing, since the close
		                	// further down would not be reached.
		                	is.close();
		                	throw e;
		                }
		                byte[] buf = new byte[1024*10];
		                long downLoadFileSize = 0;
		                try 
		                {
				            while (true)
				            {
				            	 int numread = is.read(buf);
				            	 if (numread != -1)
							     {
							            fout.write(buf, 0, numread);
							            downLoadFileSize += numread;
							            // Percent of the declared length, e.g. 30720 of 102400
							            // bytes gives 30.
							            sendMsg((int) ((downLoadFileSize * 100)/fileSize),page,"");
							            // 页面关闭后停止下载
							            if (pageIsOn)
							            	continue;
							     }
				                 // An early stop leaves the .temp file in place, and the final
				                 // name is never created.
				                 if(fileSize == downLoadFileSize)
				                 {
				                    FileDispose.modifyFileName(pathtemp, fileName + ".temp", fileName);
							     }
				                 break;
				            }
				        } 
		                catch (Exception e)
				        {
				            e.printStackTrace();
				        }
		                try 
		                {
							fout.close();
							is.close();
						} 
						catch (Exception ex) 
						{
							ex.printStackTrace();
						    ApplicationApp.Loge(TAG,"error: " + ex.getMessage());
						}
		                // imagepath is set, and loadover broadcast, only for a complete download
		                // while the page is still open.
		                if(pageIsOn && fileSize == downLoadFileSize)
		                {
				            con.setImagepath(pathtemp + fileName);
					        sendMsg((int) ((downLoadFileSize * 100)/fileSize),page,"loadover");
		                }
		            }
		     	}
		     	else if (is != null)
		     	{
		     		is.close();
		     	}
		    } 
			catch (Exception e1)
		    {
			    	// Any failure clears isload so onPageSelected may retry the page later.
			    	e1.printStackTrace();
				    try 
				    {
						MyWebview.imageList.get(page).setIsload(false);
					} 
				    catch (Exception e)
					{
						e.printStackTrace();
					}
		    }
	}
	
	/**
	 * Returns the last path segment, e.g. "a/b/c.jpg" gives "c.jpg"; null is passed through
	 * unchanged.
	 */
	private static String fileNameOf(String name)
	{
		if (name == null)
			return name;
		return new File(name).getName();
	}
	
	/**
	 * Broadcasts progress to MyReceiver: an empty action means a percent update, "loadover" means
	 * the file is ready to decode.
	 */
	private void sendMsg(int loadsize,int page,String action)
	{
        Intent intent1=new Intent();
        intent1.setAction("android.intent.action.loadimage");
        intent1.putExtra("action",action);
        intent1.putExtra("loadsize", loadsize);
        intent1.putExtra("page", page);
        context.sendBroadcast(intent1);
	}
	
	/** * handler类接收消息 */
	
	private Handler handler = new Handler() 
	{
	  // Created on the activity's main thread, so the save thread's messages reach the dialogs and
	  // toasts here.
	  @Override 
	  public void handleMessage(Message msg) 
	  {
	    switch (msg.what) 
	    {
	    case UPLOAD_DATA1:
		      // show() is called as cancelable, but setCancelable(false) then keeps it open until
		      // UPLOAD_DATA2 arrives.
		      proDialog = ProgressDialog.show(WebViewImagePage.this,"", "文件正在保存中...请稍后...", true, true);
		      proDialog.setCancelable(false);
		      break;
	    case UPLOAD_DATA2: 
		    // Guards against UPLOAD_DATA2 arriving when no dialog was created.
		    if(proDialog != null)
		    {
		    	proDialog.dismiss();
		    }
	    	break;
	    case UPLOAD_DATA3: 
	    	AlertDialog.Builder builder = new AlertDialog.Builder(WebViewImagePage.this);  
	    	builder.setTitle("智能化运维交互平台");
	    	builder.setMessage("图片已保存到" + filepath);
	    	builder.setIcon(R.drawable.app_log);
	    	builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
	    	{  
	    		@Override  
	    		public void onClick(DialogInterface dialog, int which) 
	    		{  
	    			dialog.dismiss();  
	    		}  
                   
	    	});
	    	builder.create().show();
            break;
	    case UPLOAD_DATA4: 
	    	ApplicationApp.toastShow("图片保存出错!");
            break;
	    case UPLOAD_DATA5: 
	    	ApplicationApp.toastShow("图片已存在!");
            break;
	    default: 
	    	break; 
	    } 
	  } 
    }; 
	
	
	public class MyOnPageChangeListener implements OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int arg0) 
		{
		}

		@Override
		public void onPageScrolled(int arg0, float arg1,int arg2) 
		{
		}

			/**
			 * Runs for both swipes and arrow taps, since the arrows only call setCurrentItem.
			 */
			@Override
			public void onPageSelected(int arg0) 
			{
				try
				{
					// Clears every page's bitmap so only the newly selected page will show one,
					// set again by MyReceiver on loadover.
					for(int i = 0;i < MyWebview.imageList.size();i++)
					{
						ImageView imgView = (ImageView) MyWebview.imageList.get(i).getView().findViewById(R.id.webloadImageView);
					    imgView.setImageBitmap(null);
					}
					// curpage still holds the old page here, so its dot is re-enabled before the
					// new one is disabled.
					mImageViews[curpage].setEnabled(true);
					mImageViews[arg0].setEnabled(false);
					curpage = arg0;
					titletext.setText((curpage + 1) + "/" + MyWebview.imageList.size());
					TextView tv1 = MyWebview.imageList.get(arg0).getTextView();
					// Shows the percent stored by MyReceiver while this page was off screen.
					tv1.setText(MyWebview.imageList.get(arg0).getLoadsize() + "%");
					// A finished page is redisplayed through a loadover broadcast; an unfinished
					// page starts loading only if it is neither loaded nor already loading.
					if(MyWebview.imageList.get(curpage).getImagepath() != null && !MyWebview.imageList.get(curpage).getImagepath().isEmpty())
					{
						sendMsg(100,arg0,"loadover");
					}
					else
					{
						if(MyWebview.imageList.get(arg0).isIsload() != true && MyWebview.imageList.get(arg0).isIsloading() != true)
						{
						    startLoadpage(MyWebview.imageList.get(arg0),arg0);
						}
					}
					if (curpage != 0) 
					{
						goleft.setVisibility(View.VISIBLE);
					}
					else
					{
						goleft.setVisibility(View.GONE);
					}
					if (curpage != MyWebview.imageList.size() - 1) 
					{
						goright.setVisibility(View.VISIBLE);
					}
					else
					{
						goright.setVisibility(View.GONE);
					}

				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		
		
	}
	
	
	private class MyReceiver extends BroadcastReceiver
	{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				try
				{
					if(intent.getAction().equals("android.intent.action.loadimage"))
					{
					    Bundle bundle = intent.getExtras();
					    // Only the current page's loadover decodes a bitmap, so downloads
					    // finishing off screen never replace currentBitmap.
					    if(bundle.getString("action") != null && bundle.getString("action").equals("loadover") && bundle.getInt("page") == curpage)
					    {
							// Hides the loading overlay of the finished page.
							RelativeLayout imageRelativelayout = (RelativeLayout) MyWebview.imageList.get(bundle.getInt("page")).getView().findViewById(R.id.imageRelativelayout);
			    			imageRelativelayout.setVisibility(View.GONE);
			    			ImageView img = (ImageView) MyWebview.imageList.get(bundle.getInt("page")).getView().findViewById(R.id.webloadImageView);
                            File imgFile = new File(MyWebview.imageList.get(bundle.getInt("page")).getImagepath());
                            if(imgFile.exists())
                            {
                            	if(currentBitmap != null && !currentBitmap.isRecycled())
                    			{
                    				// 回收并且置为null
                            		currentBitmap.recycle();
                            		currentBitmap = null;
                    			}
                            	// Decoded through BitmapDispose.getBitmapWidth; a null result
                            	// shows the error message and leaves the view empty.
                            	currentBitmap = BitmapDispose.getBitmapWidth(MyWebview.imageList.get(bundle.getInt("page")).getImagepath(), 2090);
                    		    if(currentBitmap == null)
                                {
                                    ApplicationApp.toastShow("图片加载出错!");
                                }
                    		    img.setImageBitmap(currentBitmap);
                            }    			
					    }
					    // loadexit closes the activity; every other action, including loadover,
					    // falls into the percent update below.
					    if(bundle.getString("action") != null && bundle.getString("action").equals("loadexit"))
					    {
						   unregisterReceiver(receiver);
						   finish();
					    }
					    else
					    {
						    // The current page's label is updated directly; other pages store the
						    // value so onPageSelected can show it later.
						    if(bundle.getInt("page") == curpage)
						    {
						    	TextView tv1 = MyWebview.imageList.get(bundle.getInt("page")).getTextView();
					    	    tv1.setText(bundle.getInt("loadsize") + "%");
						    }
						    else
						    {
						    	MyWebview.imageList.get(bundle.getInt("page")).setLoadsize(bundle.getInt("loadsize"));
						    }
					    }
					}
				}
				catch (Exception e) 
				{
					ApplicationApp.Loge(TAG,"WebImageViewPager MyReceiver exception e");
				}
			}
	}
	/**
	 * Clearing pageIsOn first makes running downloads stop and skip their loadover, and the catch
	 * ensures super.onDestroy always runs.
	 */
	@Override
	protected void onDestroy()
	{
		try
		{
			pageIsOn = false;
			unregisterReceiver(receiver);
			for(int i = 0;i < MyWebview.imageList.size();i++)
			{
				ImageView imgView = (ImageView) MyWebview.imageList.get(i).getView().findViewById(R.id.webloadImageView);
			    imgView.setImageBitmap(null);
			}
			if(currentBitmap != null && !currentBitmap.isRecycled())
			{
				// 回收并且置为null
				currentBitmap.recycle();
				currentBitmap = null;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity, and false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	finish();
        }
        return false;
    }
}
