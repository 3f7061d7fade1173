/*
 * Shows a server web page in a ProgressWebView and lets that page reach native features through a
 * JavaScript bridge registered as listner. When each page finishes loading, injected scripts scan
 * for elements that carry mobile_input_type attributes and rewire them to bridge calls for date
 * pickers, position lookup, camera or file choice, image viewing and submit. Bridge calls and
 * broadcasts mostly post numbered messages to handler, which does the UI work on the main thread,
 * and child activities report back through onActivityResult. Results go back into the page by
 * loading javascript: URLs. Upload state (result id, size limit, upload URL) is kept in fields
 * between the bridge calls and the later upload.
 */
package com.elbefen.hhgnews.mams;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager.LayoutParams;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.chat.SendPositionPage;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.lib.AskDialog;
import com.elbefen.hhgnews.lib.LoadingDialog;
import com.elbefen.hhgnews.lib.ShowDialog;
import com.elbefen.hhgnews.mams.web.HttpMultipartPost;
import com.elbefen.hhgnews.mams.web.MamsImageRotate;
import com.elbefen.hhgnews.mams.web.WebChoosePositionPage;
import com.elbefen.hhgnews.mams.web.WebImageContent;
import com.elbefen.hhgnews.mams.web.WebViewImagePage;
import com.elbefen.hhgnews.schedule.MyDateTimePickerDialog;
import com.elbefen.hhgnews.server.LocationServer;
import com.elbefen.mynciclib.fileexplorer.FileExplorerTabActivity;
import com.elbefen.mynciclib.lib.ProgressWebView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Request codes passed to startActivityForResult: 5 for a chosen position, 16 for the file
 * explorer, 17 for either camera, 18 for the rotated photo, COMFIRM_LOC for a located position and
 * FILE_SELECTED for the page's own file input.
 */
public class MyWebview extends Activity {
	private View headLeft;
	private TextView titletext;
	private Button headRight;
	private Context context;
	/**
	 * The one view that every injected script and every result is loaded into; it is null until
	 * handleWebView runs.
	 */
	private ProgressWebView webView;
	private ProgressBar webProgressBar;
	/**
	 * Set by handler message 1 and dismissed by message 2, which both onResume and the COMFIRM_LOC
	 * result post.
	 */
	private Dialog loadingDialog;
	private MyDateTimePickerDialog.OnDateTimeSetListener dateListener;
	public final int UPLOAD_DATA1=1;
	public final int UPLOAD_DATA2=2;
	public final int UPLOAD_DATA3=3;
	public final int UPLOAD_DATA4=4;
	public final int FILE_SELECTED=100;
  /**
   * Static, so every instance of this activity shares one list; addImagePath fills it, and page
   * finish, loadFileoverJS and onDestroy all clear it.
   */
  public static List<WebImageContent> imageList = new ArrayList<WebImageContent>();
  private RelativeLayout  mywebProgressBar;
  private String myloadurl="";
  private TextView roundtext;
  /**
   * Highest load percentage shown in the round overlay for the current load; myhandler message 1
   * resets it to 0 so the next load counts up from the start again.
   */
  public  int loaddatanumber = 0;
  private boolean webvieiw1=false;
  private boolean  webview2=false;
  private boolean  webview3=false;
  private MyWebChromeClient mchromeclient=null;
  private String type = "";  //根据type来决定页面要加载的js函数
  /**
   * Callback of the page's own file input, held from openFileChooser until the FILE_SELECTED
   * result answers it.
   */
  ValueCallback<Uri> mUploadMessage;

  /**
   * currentDatetype and currentId are written by openDateDialog on the bridge thread and read by
   * handler message 3, which hands them to handleThread.
   */
  private String currentDatetype = "";
  private String currentId;
  private String title = "";
  /**
   * Text for the toast of handler message 5; message 8 fills it in before posting 5.
   */
  private String show = "";
  private MyReceiver receiver;
  public final int COMFIRM_LOC = 23;
  /**
   * Rows of the phone-number menu in openNum; its click handler switches on the row index, so
   * reordering this array changes which action a row runs.
   */
  final String[] mItems1 = { "拨打电话", "发送短信", "保存到联系人", "复制内容", "返回" };
  /**
   * Rows of the image menu in openImage: index 0 opens the in-app viewer, 1 the external browser,
   * 2 only closes the dialog.
   */
  final String[] mItems2 = {"在线查看","浏览器打开","返回"};
  /**
   * Rows of the camera menu in openCamera: index 0 starts the system camera, 1 starts
   * CameraActivity, 2 only closes the dialog.
   */
  final String[] mItems3 = {"系统相机","应用相机","返回"};
  LocationManager lcManager=null;
  /**
   * These three are copied from the upload element's attributes by saveResultId before a chooser
   * opens; the size limit is parsed as megabytes at upload time and the result id is passed on to
   * loadFileoverJS.
   */
  public String mobile_result_id="";
  public String mobile_file_size_limit ="";
  public String mobile_file_list ="";
  
  private final int SHOWSUBMIT = 21;
  private final int UPFILE_DIALOG= 22;
  /**
   * Path delivered by a choosefile broadcast and read by handler message UPFILE_DIALOG.
   */
  private String webfilepath ="";
  /**
   * Target file for the photo, built when a camera row is tapped and read again when request 17
   * returns.
   */
  private String camerafilepath = "";
  
  private String TAG="mamsweb";
  /**
   * Replaced in init by the display width; every chooser dialog is 90 percent of it, so a width of
   * 1080 gives dialogs 972 pixels wide.
   */
  int dialogWidth = 480;
  /**
   * Default upload address built from the ApplicationApp host and port; documentUrlPath replaces
   * it for each upload element that is clicked.
   */
  private String fileurlStr = "http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + "/web/fileUp.php?action=upfile";
  /**
   * Expects the launching intent to carry title, type and url extras; title is read before
   * handleWebView because that method copies it into the header text.
   */
  @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);//设置窗口特征
		setContentView(R.layout.my_webview_page);
		ApplicationApp.lastpage="MyWebview";
		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		title = bunde.getString("title");
		type = bunde.getString("type");
		myloadurl=bunde.getString("url");
		// handleWebView runs before init, so context is still null here; the callbacks created in
		// it read context only later, after init has set it.
		handleWebView(bunde.getString("url"));
		Log.e(TAG, bunde.getString("url"));
		init();
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		// Used by the bridge methods, dialogs and handler messages, so it has to be set before any
		// page script can call back.
		context = this;
		WindowManager windowManager = getWindowManager();
	    Display display = windowManager.getDefaultDisplay();
	    dialogWidth = display.getWidth();
		// The webboardcast action carries the choosefile and loadjs messages of the upload flow;
		// MyReceiver does nothing with CLOSE_SYSTEM_DIALOGS.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.webboardcast");
		filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		// Only this app's own broadcasts, and the system's, reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, getPackageName() + ".permission.OWN_BROADCAST", null);
	}
    
    /**
     * Finds the views, configures the WebView, attaches its clients and the bridge, loads url, and
     * wires the header: the right button closes the activity and the left one steps back through
     * page history before closing.
     */
    public void handleWebView(String url) {
		webView = (ProgressWebView)findViewById(R.id.my_web_view);
		headLeft = findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);
		// The right header button is visible as a close button from the start; SHOWSUBMIT later
		// only sets it visible again.
		headRight.setText("关闭");
		headRight.setVisibility(View.VISIBLE);
		webProgressBar = (ProgressBar) findViewById(R.id.webProgressBar);
		mywebProgressBar = (RelativeLayout) findViewById(R.id.mywebProgressBar);
		roundtext=(TextView)findViewById(R.id.mywebProgressBartext1);
		mywebProgressBar.setVisibility(View.VISIBLE);
		// Message 7 is queued rather than run here, so it hides the thin webProgressBar on a later
		// loop turn, after onCreate has returned, while the round overlay stays up until the
		// progress messages hide it.
		handler.sendEmptyMessageDelayed(7, 0);
		titletext.setText("" + title);
		// The cache directory is created before setAppCachePath points at it.
		File f = new File(ApplicationApp.savePath + "/webcache/");
		if (!f.exists()) {
			f.mkdirs();
		}
		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		// JavaScript has to stay enabled: every feature here runs through injected javascript:
		// URLs and the listner bridge.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAppCachePath(ApplicationApp.savePath + "/webcache/");
		// Cache cap of 1024 * 1024 * 8 = 8388608 bytes.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(true);
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new MyWebViewClient());
		// This anonymous subclass supplies the one-argument openFileChooser; by virtual dispatch
		// the other overloads in MyWebChromeClient end up here.
		mchromeclient = new MyWebChromeClient(){
			// 扩展浏览器上传文件
						@Override
						public void openFileChooser(ValueCallback<Uri> uploadMsg) {
							mUploadMessage = uploadMsg;
							mUploadMessage.toString();
							Intent i = new Intent(Intent.ACTION_GET_CONTENT);
							i.addCategory(Intent.CATEGORY_OPENABLE);
							i.setType("*/*");
							((Activity) context).startActivityForResult(Intent.createChooser(i,
									"文件选择"), FILE_SELECTED);
						}
		};
		webView.setWebChromeClient(mchromeclient);
		MyWebViewDownLoadListener mwvdll = new MyWebViewDownLoadListener();
		webView.setDownloadListener(mwvdll);
		// The name listner must match window.listner, which every injected script uses to call
		// back.
		webView.addJavascriptInterface(new JavascriptInterface(this), "listner");
		// Loaded only after the clients and the bridge are attached, so the first page load
		// already sees them.
		webView.loadUrl(url);
		headRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		headLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
	}
	
	 @Override
	 protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	 }
	 
	 @Override
	 protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	 }
	
	/**
	 * Only pages opened with type work_flow get the date and submit wiring; pages of other types
	 * rely on addClickListener alone.
	 */
	private void addClickListner(String tt) {
		if(tt.equals("work_flow")){
			dateClickListner();
			submitClickListner();
		}
	}
	
	public void dateClickListner() {
		// Inputs whose mobile_input_type is datetime or date open the native picker for their own
		// id, and submit inputs call openProcess, which hides the keyboard and shows the progress
		// bar.
		String order = "javascript:(function(){var objs = document.getElementsByTagName(\"input\"); for(var i=0;i<objs.length;i++)  {if(objs[i].getAttribute('mobile_input_type') && objs[i].getAttribute('mobile_input_type')==\"datetime\"){    objs[i].onclick=function()    "
				+ "  {          window.listner.openDateDialog(this.id,\"datetime\");      }  }else if(objs[i].getAttribute('mobile_input_type') && objs[i].getAttribute('mobile_input_type')==\"date\"){    objs[i].onclick=function()      "
				+ "{          window.listner.openDateDialog(this.id,\"date\");      }  }else if(objs[i].getAttribute('mobile_input_type') && objs[i].getAttribute('mobile_input_type')==\"submit\"){    objs[i].onclick=function()      "
				+ "{          window.listner.openProcess();      }  }}})();";
		webView.loadUrl(order);
	}
	
	public void submitClickListner() {
		try {
			// If page script calls window.mobile_close_activity, the bridge's submit runs and
			// posts message 8, which shows a toast, asks the list page to refresh and closes this
			// activity.
			String order = "javascript:(function(){window.clienttype=1;window.mobile_close_activity=function(){window.listner.submit();}})();";
			webView.loadUrl(order);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//User define Javascript interface class.    
    public class JavascriptInterface {    
        private Context context;    
        public JavascriptInterface(Context context) {    
            this.context = context;    
        }          
        @android.webkit.JavascriptInterface
        public void openDateDialog(String id,String dateType){   
        	currentId = id;
        	currentDatetype = dateType;
        	handler.sendEmptyMessageDelayed(3, 0);
        }
        @android.webkit.JavascriptInterface
        public void loadjs(){
        	addClickListener();
        }
        @android.webkit.JavascriptInterface
        public void submit(){
        	handler.sendEmptyMessageDelayed(8, 0);
        }
        @android.webkit.JavascriptInterface
        public void openProcess(){
        	handler.sendEmptyMessageDelayed(6, 0);
        }
        @android.webkit.JavascriptInterface
        public void show(String data){
        	Toast.makeText(MyWebview.this,"执行了handler.show方法",Toast.LENGTH_SHORT).show();   
        	final ShowDialog ask = new ShowDialog(context, dialogWidth, data, true);
		    ask.getSure().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ask.getAskDialogDialog().dismiss();
				}
			});
        }
        
        @android.webkit.JavascriptInterface
        public void FileChooseDialog(){
        	if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {   //防止快速点击穿透
         	   ApplicationApp.clickTime = System.currentTimeMillis();
        	// This local array hides the phone-menu field of the same name inside this method.
        	final String[] mItems1 = { "照相", "文件选择"};
		    View listView = LayoutInflater.from(context).inflate(
					R.layout.choose_list, null);
		    // A new local dialog is built on every call, so the click handlers dismiss exactly the
		    // dialog they belong to.
		    final Dialog loadingDialog = new Dialog(context,R.style.loading_dialog);
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(true);
			loadingDialog.setContentView(listView,new LinearLayout.LayoutParams(
					(int) (dialogWidth * 0.9),LayoutParams.FILL_PARENT));
			LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);
			TextView choose1 = new TextView(context);
			choose1.setPadding(DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12),DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12));
			choose1.setTextColor(Color.parseColor("#007aff"));
			choose1.setBackgroundResource(R.drawable.dialog_btn3);
			choose1.setGravity(Gravity.LEFT);
			// The later call wins, so the header row ends up with padding 40, 40, 0, 40 in pixels
			// rather than the dip-based padding set above.
			choose1.setPadding(40, 40, 0, 40);
			choose1.setTextSize(21);
			choose1.setText("请选择打开方式");
			
			listLayout.addView(choose1);
			ImageView line = new ImageView(context);
			line.setBackgroundColor(Color.parseColor("#b2b2b2"));
			LayoutParams para = new LayoutParams();
			para.height = 2;
			line.setLayoutParams(para);
			listLayout.addView(line);
			// Each row keeps its index as text in its hint, and the click handler parses it back,
			// so the hint must stay a plain number; the first and last rows use dialog_btn and any
			// middle row dialog_btn2, so with two rows both use dialog_btn.
			for(int i=0;i<mItems1.length;i++){
			final TextView choose= new TextView(context);
			choose.setPadding(DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12),DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12));
			choose.setTextColor(Color.parseColor("#454648"));
			if(i==0){
			choose.setBackgroundResource(R.drawable.dialog_btn);
			}else if(i==mItems1.length-1){
				choose.setBackgroundResource(R.drawable.dialog_btn);
			}else{
				choose.setBackgroundResource(R.drawable.dialog_btn2);
			}
			choose.setGravity(Gravity.CENTER);
			choose.setTextSize(20);
			choose.setText(mItems1[i]);
			choose.setHint(i+"");
			choose.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int chooseId = Integer.valueOf( ""  + choose.getHint());
					loadingDialog.dismiss();
					if(chooseId == 0){	
						openCamera();
					}else if(chooseId == 1){
						Intent intent = new Intent();
						intent.setClass(context, FileExplorerTabActivity.class);
						intent.putExtra("ischoosePic", false);
						startActivityForResult(intent, 16);
					}
				}
			});
			listLayout.addView(choose);
			
		    // A 1-pixel separator goes after every row except the last.
		    if(i<mItems1.length-1){
		    	ImageView line2 = new ImageView(context);
				line2.setBackgroundColor(Color.parseColor("#b2b2b2"));
				LayoutParams para2 = new LayoutParams();
				para2.height = 1;
				line2.setLayoutParams(para2);
				listLayout.addView(line2);
		     }
			}
			loadingDialog.show();
        	}
        }
        
        
        @android.webkit.JavascriptInterface
        public void openCamera(){
        	try{
				if(Environment.getExternalStorageState().equals(	android.os.Environment.MEDIA_MOUNTED)){
				
					View listView = LayoutInflater.from(context).inflate(R.layout.choose_list, null);
				    final Dialog loadingDialog = new Dialog(context,R.style.loading_dialog);
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					loadingDialog.setContentView(listView,new LinearLayout.LayoutParams(
							(int) (dialogWidth * 0.9),LayoutParams.FILL_PARENT));
					LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);
					TextView choose1 = new TextView(context);
					choose1.setPadding(DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12),DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12));
					choose1.setTextColor(Color.parseColor("#007aff"));
					choose1.setBackgroundResource(R.drawable.dialog_btn3);
					choose1.setGravity(Gravity.LEFT);
					choose1.setPadding(40, 40, 0, 40);
					choose1.setTextSize(21);
					choose1.setText("打开方式");
					
					listLayout.addView(choose1);
					ImageView line = new ImageView(context);
					line.setBackgroundColor(Color.parseColor("#b2b2b2"));
					LayoutParams para = new LayoutParams();
					para.height = 2;
					line.setLayoutParams(para);
					listLayout.addView(line);
					for(int i=0;i<mItems3.length;i++){
					final TextView choose= new TextView(context);
					choose.setPadding(DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12),DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12));
					choose.setTextColor(Color.parseColor("#454648"));
					if(i==0){
					choose.setBackgroundResource(R.drawable.dialog_btn);
					}else if(i==mItems3.length-1){
						choose.setBackgroundResource(R.drawable.dialog_btn);
					}else{
						choose.setBackgroundResource(R.drawable.dialog_btn2);
					}
					choose.setGravity(Gravity.CENTER);
					choose.setTextSize(20);
					choose.setText(mItems3[i]);
					choose.setHint(i+"");
					choose.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int chooseId = Integer.valueOf( ""  + choose.getHint());
							loadingDialog.dismiss();
							// The path is built at tap time as savePath/img/<time
							// string>_<selfId>.jpg and kept in camerafilepath so that request 17
							// can find the photo.
							camerafilepath=ApplicationApp.savePath +"/img/" + DataDispose.LongTimetoSString(System.currentTimeMillis()) + "_" + ApplicationApp.selfId + ".jpg";
							if(chooseId == 0){	
								// The system camera is told to write the full image to this file
								// URI through EXTRA_OUTPUT, while CameraActivity gets the same
								// path as savepath; both return as request 17.
								Intent  intent  =   new Intent("android.media.action.IMAGE_CAPTURE");   
						        File   imageFile   =   new File(camerafilepath);   
						        Uri   imageFileUri   =   Uri.fromFile(imageFile);   //获取文件的Uri 
						        intent.putExtra(MediaStore.EXTRA_OUTPUT,imageFileUri);     
						        startActivityForResult(intent, 17); 
							}else if(chooseId == 1){
								Intent intent = new Intent();
								intent.setClass(MyWebview.this, CameraActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("savepath", camerafilepath);
								intent.putExtras(bundle);
								startActivityForResult(intent, 17);
							}
						}
					});
					listLayout.addView(choose);
					
				    if(i<mItems3.length-1){
				    	ImageView line2 = new ImageView(context);
						line2.setBackgroundColor(Color.parseColor("#b2b2b2"));
						LayoutParams para2 = new LayoutParams();
						para2.height = 1;
						line2.setLayoutParams(para2);
						listLayout.addView(line2);
				     }
					}
					loadingDialog.show();
					
					
				}else{
					ApplicationApp.toastShow("文件无法存储,请插入SD卡");
				}
			}catch(Exception ee){
				ApplicationApp.Loge(ApplicationApp.TAG, "WebFileChoosePage OnCreate Exception ee");
			}
        	
        }
        
        @android.webkit.JavascriptInterface
        public void chooseLoaction(String function){
        	if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {  //防止快速点击两次穿透
        		ApplicationApp.clickTime = System.currentTimeMillis();
				try {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("function", function);
					intent.putExtras(bundle);
					intent.setClass(context, WebChoosePositionPage.class);
					startActivityForResult(intent, 5);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }
        @android.webkit.JavascriptInterface
        public void openSoftKeyBoard(String id){
        	
        }
        @android.webkit.JavascriptInterface
        public void openImage(String img){
        	if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {//防止快速点击两次穿透
         	   ApplicationApp.clickTime = System.currentTimeMillis();
        	final String newsUrl = "http://" + ApplicationApp.ipAdd + "/" + img; 
        View listView = LayoutInflater.from(context).inflate(R.layout.choose_list, null);
		final Dialog loadingDialog = new Dialog(context,R.style.loading_dialog);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setContentView(listView,new LinearLayout.LayoutParams(
				(int) (dialogWidth * 0.9),LayoutParams.FILL_PARENT));
		LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);
		TextView choose1 = new TextView(context);
		choose1.setPadding(DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12),DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12));
		choose1.setTextColor(Color.parseColor("#007aff"));
		choose1.setBackgroundResource(R.drawable.dialog_btn3);
		choose1.setGravity(Gravity.LEFT);
		choose1.setPadding(40, 40, 0, 40);
		choose1.setTextSize(21);
		choose1.setText("提示:大图请选择浏览器打开");
		
		listLayout.addView(choose1);
		ImageView line = new ImageView(context);
		line.setBackgroundColor(Color.parseColor("#b2b2b2"));
		LayoutParams para = new LayoutParams();
		para.height = 2;
		line.setLayoutParams(para);
		listLayout.addView(line);
		for(int i=0;i<mItems2.length;i++){
		final TextView choose= new TextView(context);
		choose.setPadding(DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12),DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12));
		choose.setTextColor(Color.parseColor("#454648"));
		if(i==0){
		choose.setBackgroundResource(R.drawable.dialog_btn);
		}else if(i==mItems2.length-1){
			choose.setBackgroundResource(R.drawable.dialog_btn);
		}else{
			choose.setBackgroundResource(R.drawable.dialog_btn2);
		}
		choose.setGravity(Gravity.CENTER);
		choose.setTextSize(20);
		choose.setText(mItems2[i]);
		choose.setHint(i+"");
		choose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int chooseId = Integer.valueOf( ""  + choose.getHint());
				loadingDialog.dismiss();
				// Row 0 opens WebViewImagePage with the URL as the img extra; row 1 hands the URL
				// to ACTION_VIEW, and a failure such as no app to handle it shows a toast instead.
				if(chooseId == 0){	
					Intent  intent   =   new  Intent();
					intent.putExtra("img", newsUrl);
					intent.setClass(context, WebViewImagePage.class);
					startActivity(intent);
				}else if(chooseId == 1){
					try {
						Uri uri = Uri.parse(newsUrl);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
						
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "无法打开，请更换打开方式!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		listLayout.addView(choose);
		
	    if(i<mItems2.length-1){
	    	ImageView line2 = new ImageView(context);
			line2.setBackgroundColor(Color.parseColor("#b2b2b2"));
			LayoutParams para2 = new LayoutParams();
			para2.height = 1;
			line2.setLayoutParams(para2);
			listLayout.addView(line2);
	     }
		}
		loadingDialog.show();
        }
        
        }
        
        
        @SuppressLint("NewApi")
		@android.webkit.JavascriptInterface
		public void  ShowString(String fileid){
        	// Only logs the value it is given.
        	ApplicationApp.Loge(TAG, "ShowString=" + fileid);
        }
        @SuppressLint("NewApi")
        @android.webkit.JavascriptInterface
        public void  addImagePath(String str,String aname){
        	// Stores the absolute URL, built the same way as in openImage, paired with the
        	// element's innerHTML.
        	imageList.add(new WebImageContent("http://" + ApplicationApp.ipAdd + "/"+str,aname));
        }
        @android.webkit.JavascriptInterface
        public void saveResultId(String resultid,String listid,String limitsize){
        	// The page passes the limit as attribute + '', so a missing attribute arrives as the
        	// text "null"; parseDouble rejects it later and the upload ends with the data-error
        	// toast.
        	mobile_result_id = resultid;
        	mobile_file_list = listid;
        	mobile_file_size_limit = limitsize;
        }
        //添加提交按钮
        @android.webkit.JavascriptInterface
        public void showSubmit(){
        	// Handled as SHOWSUBMIT, which sets headRight visible.
        	handler.sendEmptyMessageDelayed(SHOWSUBMIT, 0);
        }
        @android.webkit.JavascriptInterface
        public void documentUrlPath(String urlpath,String currentpath){
        	if(currentpath.toLowerCase().startsWith("http:")){
        		fileurlStr = currentpath;
        	}else{
        		String ccc = urlpath.substring(0, urlpath.lastIndexOf("/") +1 );
        		fileurlStr = ccc +currentpath;
        	}
        	
        }
        @android.webkit.JavascriptInterface
        public void RequestLoaction(){
        	try {
        		handler.sendEmptyMessageDelayed(1, 0);
        		Intent intent = new Intent();
        		Bundle bundle = new Bundle();
        		bundle.putString("pos", "");
        		bundle.putInt("type", 3);
        		intent.setClass(context, SendPositionPage.class);
        		intent.putExtras(bundle);
        		startActivityForResult(intent, COMFIRM_LOC);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        @android.webkit.JavascriptInterface
        public void RequestGPSLoaction(){
        	// Same path onRestart takes while gpsLock is set.
        	requestGPSLoaction();
        }
	}
	
	/**
	 * Builds one script that walks every element of the page, testing each mobile_input_type rule
	 * on its own; it runs after every page finish and again on the bridge's loadjs.
	 */
	public void addClickListener() {    
		String urlString = "javascript:(function(){var a =  document.getElementsByTagName('*');var j=0;for(var i=0;i<a.length;i++){";
		//普通自动录入 lng,经度,lat,纬度
		urlString += "if(a[i].getAttribute('mobile_input_type') == 'autoinput' ){if(a[i].getAttribute('mobile_input_value')=='gpslng' || a[i].getAttribute('mobile_input_value')=='gpslat'){if(a[i].getAttribute('mobile_input_value')=='gpslng'){window.listner.RequestGPSLoaction();}}else if(a[i].getAttribute('mobile_input_value')=='lng'){window.listner.RequestLoaction();}}  ";
		// A localinput click goes to chooseLoaction with the page function named in
		// mobile_result_fun.
		urlString += "if(a[i].getAttribute('mobile_input_type') == 'localinput' ){a[i].onclick=function(){window.listner.chooseLoaction(this.getAttribute('mobile_result_fun'));};}  ";
		//加入number 输入窗口
		urlString += "if(a[i].getAttribute('mobile_input_type') == 'number' ){a[i].type='number';}  ";
		// Any submit element found during the scan calls showSubmit.
		urlString += "if(a[i].getAttribute('mobile_input_type')==\"submit\"){window.listner.showSubmit();} ";
		// For uploadfile, mobile_input_style equal to "" gives a file button and camera gives a
		// photo button, replacing the element's content; with the attribute absent neither branch
		// matches. The button saves the attributes, opens the chooser and then records the upload
		// URL, and that order holds because fileurlStr is read only when the file comes back.
		urlString += "if(a[i].getAttribute('mobile_input_type') && a[i].getAttribute('mobile_input_type')==\"uploadfile\"){if(a[i].getAttribute('mobile_input_style')==\"\"){a[i].innerHTML=\"\";var e = document.createElement(\"input\");"
				+ "e.type = \"button\";"
				+ "e.className=\"btn last fl\";"
				+ "e.value = \"点我添加文件\";"
				+ "a[i].appendChild(e);e.onclick=function(){"
				+ "  var d=this.parentNode;"
				+ "window.listner.saveResultId(d.getAttribute('mobile_result_id'),d.getAttribute('mobile_file_list'),d.getAttribute('mobile_file_size_limit')+'');"
				+ "window.listner.FileChooseDialog();"
				+ "window.listner.documentUrlPath(document.location.href,d.getAttribute('mobile_upload_url'));"
				+ "};}else if( a[i].getAttribute('mobile_input_style') && a[i].getAttribute('mobile_input_style')==\"camera\"){a[i].innerHTML=\"\";var e = document.createElement(\"input\");"
				+ "e.type = \"button\";"
				+ "e.className=\"btn last fl\";"
				+ "e.value = \"点我拍照\";"
				+ "a[i].appendChild(e);e.onclick=function(){"
				+ "var d=this.parentNode;"
				+ "window.listner.saveResultId(d.getAttribute('mobile_result_id'),d.getAttribute('mobile_file_list'),d.getAttribute('mobile_file_size_limit')+'');"
				+ "window.listner.openCamera();"
				+ "window.listner.documentUrlPath(document.location.href,d.getAttribute('mobile_upload_url'));"
				+ "};} }  ";
		
		//添加文件获取状态  图片或其他文件类型
		urlString += "if(a[i].getAttribute('mobile_input_type') && a[i].getAttribute('mobile_input_type')==\"download_file\"){if(a[i].getAttribute('mobile_file_dir')){ var filetype=a[i].getAttribute('mobile_file_dir').substring(a[i].getAttribute('mobile_file_dir').lastIndexOf('.')).toLowerCase();"
				+ "if(filetype==\".jpg\" || filetype==\".png\" ||filetype==\".gif\" || filetype==\".bmp\" || filetype==\".jpeg\" ){window.listner.addImagePath(a[i].getAttribute('mobile_file_dir'),a[i].innerHTML);"
				+ "if(a[i].tagName=='A'){a[i].href=\"javascript:void(0)\";a[i].target=\"\";};"
				+ "a[i].onclick=function(){window.listner.openImage(this.getAttribute('mobile_file_dir'));}" 
				+ "}}}} ";
		// The download_file rule above registers files ending in jpg, png, gif, bmp or jpeg, in
		// any case, through addImagePath and turns their links into openImage calls.
		urlString += "})();";
	    webView.loadUrl(urlString);
	}
	
	/**
	 * Sets LocationServer.gpslocation and starts that service on every call. With GPS off it asks
	 * the user: cancel finishes the activity, confirm sets gpsLock and opens location settings,
	 * and onRestart then repeats this check. With GPS on it clears gpsLock, shows the loading
	 * dialog and starts SendPositionPage with type 2.
	 */
	public void requestGPSLoaction() {
		try {
			LocationServer.gpslocation = true;
			startService(new Intent(context, LocationServer.class));
			if(lcManager == null){
			    // The LocationManager is fetched once and reused on later calls.
			    lcManager=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			}
			if(!lcManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
				final AskDialog  ask=new AskDialog(context, dialogWidth, "请打开GPS定位!", false);
				ask.getCancel().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ask.getAskDialogDialog().dismiss();
						gpsLock = false;
						finish();
					}
				});
				ask.getSure().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ask.getAskDialogDialog().dismiss();
						gpsLock = true;
						Intent intent = new Intent();
						intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
			}else{
				gpsLock = false;
				handler.sendEmptyMessageDelayed(1, 0);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("pos", "");
				bundle.putInt("type", 2);
				intent.setClass(context, SendPositionPage.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, COMFIRM_LOC);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls the page function named by function with an array of [pos, lon, lat]; lat and lon are
	 * 0 when the result extras lack them.
	 */
	public void chooseLocationSuccess(double lat,double lon,String pos,String function) {
		// 地址放进单引号字符串前先转义
		if (pos != null) {
			// Backslashes are doubled first, then quotes escaped: a'b becomes a\'b. In the other
			// order the backslash added for the quote would be doubled too, giving a\\'b, which
			// ends the string early.
			pos = pos.replace("\\", "\\\\").replace("'", "\\'");
		}
    	// function is put into eval without quotes, so it has to be script text that names a
    	// function; lon and lat go in as Java's double text, such as 121.5.
    	String urlString = "javascript:(function(){var a=[];a.push('"+pos +"');a.push("+lon+");a.push("+lat+");var embed = eval("+function+");embed(a);embed=null;";  	
	    urlString += "})();";
	    webView.loadUrl(urlString);
	}
	
	/**
	 * Writes lon for lng and gpslng and lat for lat and gpslat, both into the input whose id is in
	 * mobile_result_id and into the marking element itself; marks whose target input is absent are
	 * skipped.
	 */
	public void locationSuccess(double lat,double lon) {
    	String urlString = "javascript:(function(){var a =  document.getElementsByTagName('*');for(var i=0;i<a.length;i++){";
    	urlString += "if(a[i].getAttribute('mobile_input_type') == 'autoinput'){switch(a[i].getAttribute('mobile_input_value')){case 'lng':"
  				  + "if(document.getElementById(a[i].getAttribute('mobile_result_id'))){"
  				  + "\tdocument.getElementById(a[i].getAttribute('mobile_result_id')).value = '" + lon + "';"
  				  + "a[i].innerHTML='" + lon + "';"
  				  + "}break;"
  				  + "case 'lat':"
  				  + "if(document.getElementById(a[i].getAttribute('mobile_result_id'))){"
  				  + "\tdocument.getElementById(a[i].getAttribute('mobile_result_id')).value = '" + lat + "';"
  				  + "a[i].innerHTML='" + lat + "';"
  				  + "}break;"
  				  + "case 'gpslng':"
  				  + "if(document.getElementById(a[i].getAttribute('mobile_result_id'))){"
  				  + "\tdocument.getElementById(a[i].getAttribute('mobile_result_id')).value = '" + lon + "';"
  				  + "a[i].innerHTML='" + lon + "';"
  				  + "}break;"
  				  + "case 'gpslat':"
  				  + "if(document.getElementById(a[i].getAttribute('mobile_result_id'))){"
  				  + "\tdocument.getElementById(a[i].getAttribute('mobile_result_id')).value = '" + lat + "';"
  				  + "a[i].innerHTML='" + lat + "';"
  				  + "}break;"
  				  + "}"
  				  + "}";  	
	    urlString += "}})();";
	    webView.loadUrl(urlString);
	}
	
	public void loadFileoverJS(String fileid,String filename,String mobile_result_id,String mobile_list_id) {
		
		// Cleared first because the scan below re-adds every download_file entry on the page.
		imageList.clear();
		// Calls the page's add_file_item with the file id and name, passing mobile_result_id from
		// its twelfth character on, so a 15-character id passes its last 4; an id shorter than 11
		// characters throws StringIndexOutOfBoundsException, which MyReceiver catches silently.
		// Unlike addClickListener, this scan registers every download_file element, image or not.
		String urlString = "javascript:(function(){add_file_item({\"id\":\"" + fileid + "\",\"name\":\"" + filename + "\"},\"" + mobile_result_id.substring(11, mobile_result_id.length()) + "\");var a =  document.getElementsByTagName('*');var j=0;for(var i=0;i<a.length;i++){";
		//添加文件获取状态  图片或其他文件类型
		urlString += "if(a[i].getAttribute('mobile_input_type') && a[i].getAttribute('mobile_input_type')==\"download_file\"){if(a[i].getAttribute('mobile_file_dir')){ var filetype=a[i].getAttribute('mobile_file_dir').substring(a[i].getAttribute('mobile_file_dir').lastIndexOf('.')).toLowerCase();"
				+ "window.listner.addImagePath(a[i].getAttribute('mobile_file_dir'),a[i].innerHTML);"
				+ "if(filetype==\".jpg\" || filetype==\".png\" ||filetype==\".gif\" || filetype==\".bmp\" || filetype==\".jpeg\" ){"
				+ "if(a[i].tagName=='A'){a[i].href=\"javascript:void(0)\";a[i].target=\"\";};"
				+ "a[i].onclick=function(){window.listner.openImage(this.getAttribute('mobile_file_dir'));}" 
				+ "}}}";
		urlString += "})()";
	    webView.loadUrl(urlString);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILE_SELECTED) {
			if (mUploadMessage == null) {
				return;
			} else {
				// A cancel or a missing intent gives null; answering with null still completes the
				// callback so the file input can open again, and clearing the field keeps a later
				// result from being delivered twice.
				Uri result = data == null || resultCode != Activity.RESULT_OK ? null
						: data.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		} else if (resultCode != Activity.RESULT_CANCELED) {
			 if(requestCode == 5) {
				try {
					Bundle bundle = data.getExtras();
					chooseLocationSuccess(bundle.getDouble("lat", 0),bundle.getDouble("lon", 0),bundle.getString("pos"),bundle.getString("function"));
				} catch (Exception e) {
					e.printStackTrace();
				} 
		    }
			 else{
				 	String bbb;
				 	File f;
			        try{
				    	// The photo goes to MamsImageRotate with its path, and that screen answers
				    	// as request 18.
				    	if(requestCode ==17){ //照相
				    		try {
				    			if(!camerafilepath.isEmpty()){
				    				Intent intent = new Intent();
				    				Bundle bundle = new Bundle();
				    				bundle.putString("path", camerafilepath);
				    				intent.setClass(this, MamsImageRotate.class);
				    				intent.putExtras(bundle);
				    				startActivityForResult(intent, 18);
				    			}
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		}
				    		return;
				    	}else if(requestCode == 18){
				    		try {
				    			Bundle bundle = data.getExtras();
				    			if(!bundle.getString("filepath").isEmpty()){
				    				Intent intent = new Intent();
				    				intent.setAction("android.intent.action.webboardcast");
				    				intent.putExtra("action", "choosefile");
				    				intent.putExtra("path", bundle.getString("filepath"));
				    				sendBroadcast(intent);
				    			}
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		}
				    		return;
				    	}else if(requestCode == COMFIRM_LOC) {
								handler.sendEmptyMessageDelayed(2, 0);
								Bundle bundle = data.getExtras();
								if(bundle.getBoolean("locationResult")){
									double lat = bundle.getDouble("lat");
									double lon = bundle.getDouble("lon");
									locationSuccess(lat,lon);
									ApplicationApp.toastShow("定位成功，可以填写表单！");
								}else {
									ApplicationApp.toastShow("定位失败，请重试！");
									finish();
								}
								return;
				    	}else if(requestCode != 16){
				    		return;
				    	}
				    	//自带文件管理系统 选文件
				    	bbb = data.getExtras().getString("data");
			        }
			    	catch(Exception e){
						return;
			    	}
			        try{
	        			// A path that does not exist ends the method without a message; an
	        			// exception while checking shows a wrong-path toast.
	        			f = new File(bbb);
	        			if( f.exists() == false){
	        				return ;
	        			}
	        			if(!new File(bbb).exists()){
	        				return ;
	        			}
			        }catch(Exception e){
			    		try {
							Toast.makeText(context, "文件路径错误,请重新选择", Toast.LENGTH_SHORT).show();
						} catch (Exception e1) {
						}
						return;
			        }
			        try{
	        			// The size in megabytes is rounded down by long division before the check,
	        			// so with limit "5" a 5.9 MB file counts as 5 and is refused, while 4.9 MB
	        			// counts as 4 and is posted; a non-numeric limit lands in the catch and
	        			// shows the data-error toast.
	        			double limitsize = Double.parseDouble(mobile_file_size_limit);
	        			if (limitsize > f.length() / 1024 /1024) {
	        				HttpMultipartPost postxut = new HttpMultipartPost(context, bbb, fileurlStr);
	        				postxut.execute();
	        				return ;
	        			}
	        			ApplicationApp.toastShow("文件大小不能超过" + mobile_file_size_limit + "MB");
			        }catch(Exception e){
			        	try {
			        		ApplicationApp.toastShow("数据出错!请重新加载页面!");
			        		ApplicationApp.Loge(TAG, "MyWebview onActivityResult exception e数据出错!请重新加载页面!");
			        	} catch (Exception e1) {
			        		try {
			        			Toast.makeText(context, "文件路径错误,请重新选择", Toast.LENGTH_SHORT).show();
			        		} catch (Exception e2) {
			        		}
			        	}
			        }
				}
		    }
	}
	
	/**
	 * True only while the user has been sent to location settings; onRestart reads it to repeat
	 * the GPS check.
	 */
	private	boolean gpsLock = false;
	
	/**
	 * Routes tel: links to the phone menu, injects the client marker and rescans the page on each
	 * load.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (url.startsWith("tel:")) {
					openNum(url.substring(url.lastIndexOf(":")+1 , url.length()));
                    return true;
                }
				view.loadUrl(url);
			} catch (Exception e) {
				ApplicationApp.Loge(ApplicationApp.TAG, "MyWebview MyWebViewClient shouldOverrideUrlLoading exception e");
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// window.clienttype is set as soon as loading starts; for work_flow pages
			// submitClickListner sets it again once loading has finished.
			String order = "javascript:(function(){window.clienttype=1;})();";
			webView.loadUrl(order);
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// Order matters: imageList is cleared before addClickListener scans, otherwise images
			// from the previous page would remain listed next to the new ones.
			super.onPageFinished(view, url);
			addClickListner(type);
			Intent intent = new Intent();
			intent.setAction("android.intent.action.loadimage");
			intent.putExtra("action", "loadexit");
			sendBroadcast(intent);
			imageList.clear();
			addClickListener();
			// The counter only reaches exactly 100 through onProgressChanged; the overlay then
			// shows 100% and myhandler message 1 hides it and resets the counter 500 ms later.
			// Otherwise the delayed messages queued in onProgressChanged hide it.
			if(loaddatanumber == 100){
				roundtext.setText("100%");
				myhandler.sendEmptyMessageDelayed(1, 500);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);	
		}
	}
	
	public class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			String head = "http://" + ApplicationApp.ipAdd
					+ "/web/proxy.php?uid=" + ApplicationApp.selfId + "&scode="
					+ ApplicationApp.securitycode + "&clienttype=1&url=";
			try {
				Uri uri = Uri
						.parse(head + URLEncoder.encode(url, "UTF-8"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				MyWebview.this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * choosefile stores the path and posts UPFILE_DIALOG; loadjs expects a fileid extra holding
	 * JSON with id and name and passes them to loadFileoverJS with the saved result id and list
	 * id. locationsuccess and CLOSE_SYSTEM_DIALOGS do nothing, and an intent without an action
	 * extra throws into the outer catch.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context con, Intent intent) {
			try{
				if(intent.getAction().equals("android.intent.action.webboardcast")) {
					if (intent.getExtras().getString("action").equals("choosefile")) {
						String path = intent.getExtras().getString("path");
						webfilepath = path;
						handler.sendEmptyMessageDelayed(UPFILE_DIALOG, 0);
					}else if(intent.getExtras().getString("action").equals("loadjs")){
						try{
							JSONObject jObject = new JSONObject(intent.getExtras().getString("fileid"));
							// Both go into a quoted JavaScript string, so backslashes and quotes are escaped.
							String id = jObject.getString("id").replace("\\", "\\\\").replace("\"", "\\\"");
							// Backslashes are escaped before quotes so the backslashes added for
							// quotes are not doubled: a"b becomes a\"b.
							String name = jObject.getString("name").replace("\\", "\\\\").replace("\"", "\\\"");
							loadFileoverJS(id,name, mobile_result_id, mobile_file_list);
						}catch(Exception e2){
							
						}
					}else if(intent.getExtras().getString("action").equals("locationsuccess")){
					}
				} else if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")){
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created during field initialisation, so it runs on the main thread. Messages: 1 opens the
	 * loading dialog, 2 closes it, 3 opens the date picker, 5 shows the toast in show, 6 hides the
	 * keyboard and shows the progress bar, 7 hides the progress bar, 8 ends a submit, then
	 * SHOWSUBMIT and UPFILE_DIALOG.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try{
        			// The dialog is kept in loadingDialog so that message 2 can dismiss it; a
        			// second message 1 replaces the reference.
        			LoadingDialog ld = new LoadingDialog(context, dialogWidth, "正在打开地图...");
        			loadingDialog = ld.getLoadingDialog();
        			}catch(Exception e){
        				try{
        				e.printStackTrace();		
        				}catch(Exception e2){
        					e2.printStackTrace();
        					}
        			}
				break;
			case 2:
				// Message 2 also comes from onResume before any dialog exists, hence the null
				// check.
				if(loadingDialog != null) {
					loadingDialog.dismiss();
				}
				break;
			case 3:
				handleThread(currentId,currentDatetype);
				break;
			case 5:
				ApplicationApp.toastShow(show);
				break;
			case 6:
				try {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						// Any view's window token identifies the window for hiding the keyboard;
						// headLeft is used here.
						imm.hideSoftInputFromWindow(headLeft.getWindowToken(), 0); // 强制隐藏键盘
					}
					webProgressBar.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 7:
				try{
	        		if(webProgressBar != null) {
	        			webProgressBar.setVisibility(View.GONE);
	        		}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 8:
				try {
						// A title equal to the copy-and-add label picks the other toast text.
						if (title.equals("复制添加")) {
							show = "数据添加成功,返回原列表";
						} else {
							show = "发布成功！";
						}
						// Messages 5 and 7 are queued before finish() and run on later loop turns,
						// so the toast still shows as the activity closes.
						handler.sendEmptyMessageDelayed(5, 0);
						handler.sendEmptyMessageDelayed(7, 0);

						Intent intent = new Intent();
						// Asks receivers of sourseManagerPageChange to refresh their list.
						intent.setAction("android.intent.action.sourseManagerPageChange");
						intent.putExtra("action", "refreshList");
						context.sendBroadcast(intent);

						finish();
				} catch (Exception e) {
					handler.sendEmptyMessageDelayed(7, 0);
					e.printStackTrace();
				}
				break;
				case SHOWSUBMIT:
					headRight.setVisibility(View.VISIBLE);
					break;
				case UPFILE_DIALOG: {
	        			// A file that no longer exists ends the message silently; otherwise the
	        			// same rounded-down megabyte rule as in onActivityResult decides whether
	        			// HttpMultipartPost is started.
	        			final File f = new File(webfilepath);
	        			if( f.exists() == false){
	        				return ;
	        			}
					try{
    						double limitsize = Double.parseDouble(mobile_file_size_limit);
    		    			if (limitsize > f.length() / 1024 /1024) {
    		    				HttpMultipartPost post = new HttpMultipartPost(context, webfilepath, fileurlStr);
    		    				post.execute();
    		    				return ;
    		    			}
    		    			ApplicationApp.toastShow("文件大小不能超过" + mobile_file_size_limit + "MB");
	        		}catch(Exception e){
	        			ApplicationApp.toastShow("数据出错!请重新加载页面!");
	        			e.printStackTrace();
	        		}
				break;
				}
		}
	}};
	
	/**
	 * Drives the round percentage overlay: message 1 hides it and resets the counter to 0, while
	 * 2, 3 and 4 only hide it.
	 */
	public Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mywebProgressBar.setVisibility(View.GONE);
				loaddatanumber = 0;
				break;
			case 2:
				mywebProgressBar.setVisibility(View.GONE);
				break;
			case 3:
				mywebProgressBar.setVisibility(View.GONE);
				break;
			case 4:
				mywebProgressBar.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	
	/**
	 * datetime is tested first because "datetime".endsWith("date") is also true; with the tests
	 * swapped, datetime fields would get the date-only picker. content becomes both the element id
	 * and part of a script variable name, so start_time gives objs_start_time, and an id
	 * containing - or a quote breaks the injected script.
	 */
	public void handleThread(final String content,String datetype) {																											
		if(datetype.endsWith("datetime")){
		 dateListener = new MyDateTimePickerDialog.OnDateTimeSetListener() {
			public void onDateTimeSet(int year, int monthOfYear,
					int dayOfMonth, int hour, int minute) {
				try{
				String m1=String.valueOf(monthOfYear);
				String d1=String.valueOf(dayOfMonth);
				String h1=String.valueOf(hour);
				String i1=String.valueOf(minute);
				// Values below 10 get a leading zero: month 3 becomes 03 and minute 5 becomes 05,
				// while 12 stays 12.
				if((monthOfYear-10) < 0){
					m1="0"+String.valueOf(monthOfYear);
				}
				if((dayOfMonth-10) < 0){
					d1="0"+String.valueOf(dayOfMonth);
				}
				if((hour-10) < 0){
					h1="0"+String.valueOf(hour);
				}
				if((minute-10) < 0){
					i1="0"+String.valueOf(minute);
				}
				handler.sendEmptyMessageDelayed(4, 0);
				//choose === content 是id的名称
				final String dconvalues="javascript:(function(){var objs_" + content + " = document.getElementById('" + content + "');    objs_" + content + ".value = \"" + year + "-" + m1 + "-" + d1 +" " + h1 + ":" + i1 + ":00\"; })()"; 
				webView.loadUrl(dconvalues);
				// Focus then moves to the elements with the fixed ids gz_time and 12_id; if either
				// is absent, that injected script throws inside the page and nothing else changes.
				String order1 = "javascript:(function(){document.getElementById(\"gz_time\").focus();})();";	
				String order2 = "javascript:(function(){document.getElementById(\"12_id\").focus();})();";	
				webView.loadUrl(order1);
				webView.loadUrl(order2);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		new MyDateTimePickerDialog(context, dateListener, 5,"选择日期和时间", false, 0,dialogWidth);
		}else if(datetype.endsWith("date")){
			 dateListener = new MyDateTimePickerDialog.OnDateTimeSetListener() {
					public void onDateTimeSet(int year, int monthOfYear,
							int dayOfMonth, int hour, int minute) {
						try{
						String m1=String.valueOf(monthOfYear);
						String d1=String.valueOf(dayOfMonth);
						if((monthOfYear-10) < 0){
							m1="0"+String.valueOf(monthOfYear);
						}
						if((dayOfMonth-10) < 0){
							d1="0"+String.valueOf(dayOfMonth);
						}
						handler.sendEmptyMessageDelayed(4, 0);
						//choose === content 是id的名称
						final String dconvalues="javascript:(function(){var objs_" + content + " = document.getElementById('" + content + "');    objs_" + content + ".value = \"" + year + "-" + m1 + "-" + d1 +"\"; })()"; 
						webView.loadUrl(dconvalues);
						String order1 = "javascript:(function(){document.getElementById(\"gz_time\").focus();})();";	
						String order2 = "javascript:(function(){document.getElementById(\"12_id\").focus();})();";	
						webView.loadUrl(order1);
						webView.loadUrl(order2);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				};
			new MyDateTimePickerDialog(context, dateListener, 3,"选择日期", false, 0,dialogWidth);	
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(webView.canGoBack()){ 
				webView.goBack(); //goBack()表示返回WebView的上一页面
				return true; 
				}else{
					super.onBackPressed();
				}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onRestart() {
		if (gpsLock) {
			requestGPSLoaction();
		}
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		// Message 2 is posted on every resume, so a loading dialog opened before SendPositionPage
		// is closed when that page returns, whether it was cancelled or not.
		try {
			handler.sendEmptyMessageDelayed(2, 0);
		} catch (Exception e) {
		}
		super.onResume();
	}
	 
	@Override
	protected void onDestroy() {
		imageList.clear();
		stopService(new Intent(this, LocationServer.class));
		try {
			unregisterReceiver(receiver);
			 if (webView != null) {
				  webView.stopLoading();
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	public void addSubmitClickListner() {
		// Clicks the element with id submit_btn when the page has one; without it nothing happens.
		webView.loadUrl("javascript:(function(){var obj = document.getElementById('submit_btn'); if(obj){obj.click();}})();");
	}
	
	/**
	 * Phone menu for a tel: link: row 0 places the call with ACTION_CALL, which needs the
	 * CALL_PHONE permission, row 1 opens an SMS to the number, row 2 opens a new contact with the
	 * number filled in, row 3 copies it to the clipboard and row 4 only closes.
	 */
	public void openNum(final String num) {
		View listView = LayoutInflater.from(context).inflate(R.layout.choose_list, null);
		
		final Dialog loadingDialog = new Dialog(context,R.style.loading_dialog);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setContentView(listView,new LinearLayout.LayoutParams(
				(int) (dialogWidth * 0.9),LayoutParams.FILL_PARENT));
		LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);
		TextView choose1 = new TextView(context);
		choose1.setPadding(DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12),DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12));
		choose1.setTextColor(Color.parseColor("#007aff"));
		choose1.setBackgroundResource(R.drawable.dialog_btn3);
		choose1.setGravity(Gravity.LEFT);
		choose1.setPadding(40, 40, 0, 40);
		choose1.setTextSize(21);
		choose1.setText("请选择");
		
		listLayout.addView(choose1);
		ImageView line = new ImageView(context);
		line.setBackgroundColor(Color.parseColor("#b2b2b2"));
		LayoutParams para = new LayoutParams();
		para.height = 2;
		line.setLayoutParams(para);
		listLayout.addView(line);
		for(int i=0;i<mItems1.length;i++){
		final TextView choose= new TextView(context);
		choose.setPadding(DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12),DataDispose.dip2px(context, 20),DataDispose.dip2px(context, 12));
		choose.setTextColor(Color.parseColor("#454648"));
		if(i==0){
		choose.setBackgroundResource(R.drawable.dialog_btn);
		}else if(i==mItems1.length-1){
			choose.setBackgroundResource(R.drawable.dialog_btn);
		}else{
			choose.setBackgroundResource(R.drawable.dialog_btn2);
		}
		choose.setGravity(Gravity.CENTER);
		choose.setTextSize(20);
		choose.setText(mItems1[i]);
		choose.setHint(i+"");
		choose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int chooseId = Integer.valueOf( ""  + choose.getHint());
				loadingDialog.dismiss();
				if(chooseId == 0){	
					  Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
					  startActivity(intent);
				}else if(chooseId == 1){
					Intent intent = new Intent();
					intent.setAction("android.intent.action.SENDTO");
					intent.setData((Uri.parse("smsto:" + num)));   
					startActivity(intent);
				}else if(chooseId == 2){
					Intent it = new Intent(Intent.ACTION_INSERT);
					    it.setType("vnd.android.cursor.dir/person");
					    it.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, "");
					    it.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE,num);
					    startActivity(it);
				}else if(chooseId == 3) {
					ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(num);
				}
			}
		});
		listLayout.addView(choose);
		
		if(i<mItems1.length-1){
			ImageView line2 = new ImageView(context);
			line2.setBackgroundColor(Color.parseColor("#b2b2b2"));
			LayoutParams para2 = new LayoutParams();
			para2.height = 1;
			line2.setLayoutParams(para2);
			listLayout.addView(line2);
		 }
		}
		loadingDialog.show();
	}
	
	/**
	 * All three openFileChooser signatures forward to the one-argument form, which the anonymous
	 * subclass in handleWebView implements; acceptType and capture are ignored. It also feeds the
	 * percentage overlay and turns page alerts into native dialogs.
	 */
	abstract class MyWebChromeClient extends WebChromeClient  {
		public void openFileChooser(ValueCallback<Uri> uploadFile) {
					openFileChooser(uploadFile);
				}
		
		public void openFileChooser(ValueCallback<Uri> uploadFile,
				String acceptType) {
					openFileChooser(uploadFile);
				}
		
				public void openFileChooser(ValueCallback<Uri> uploadFile,
						String acceptType, String capture) {
					openFileChooser(uploadFile);
				}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress != 100) {
				mywebProgressBar.setVisibility(View.VISIBLE);
			} 
			// Only a rise shorter than 100 is shown: from 0, progress 10 shows 10% and queues a
			// hide-and-reset 2 seconds later, and progress 40 then shows 40%. A report at or below
			// the counter is ignored, and a jump from 0 straight to 100 fails the check, so the
			// counter stays at 0.
			if(newProgress > loaddatanumber && newProgress -loaddatanumber  < 100){
				myhandler.sendEmptyMessageDelayed(1, 2000);
				loaddatanumber=newProgress;
				roundtext.setText("" + loaddatanumber + "%");
			}
			super.onProgressChanged(view, newProgress);
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, final String message,
				JsResult result) {
			try {
				final ShowDialog ask = new ShowDialog(context, dialogWidth, message, true);
				ask.getSure().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ask.getAskDialogDialog().dismiss();
						handler.sendEmptyMessageDelayed(7, 0);
						if(type.equals("findpassword") && message.startsWith("密码修改成功")) {
							finish();
						}
					}
				});
				result.confirm();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}
	
}
