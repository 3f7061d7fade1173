/*
 * Shows a grid of tool apps from a cached JSON list and keeps it fresh through pull-to-refresh.
 * onCreate runs getViewId and init, which clears the icon cache once a day, reads toollist.inf
 * into dataArray and builds one view per entry. The refresh header then runs GetToolListDataTask,
 * which downloads the list, re-reads the file and rebuilds the grid. Each item shows a cached
 * icon, greyed when its package is not installed. A tap offers download, launches the app
 * (fetching a security code first if needed) or, in delete mode, uninstalls it. The shared flag
 * delmode is turned on by a long press through `handler` and off by touching the list or pressing
 * back.
 */
package com.elbefen.hhgnews.modify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.ToolAppContent;
import com.elbefen.hhgnews.helper.BitmapDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.FileDispose;
import com.elbefen.hhgnews.helper.GetDataFunction;
import com.elbefen.hhgnews.lib.AskDialog;
import com.elbefen.hhgnews.lib.FlowLayout;
import com.elbefen.hhgnews.lib.ReturnBitmapAsyncImageLoader;
import com.elbefen.hhgnews.lib.UpPullToRefreshView;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小工具页面
 */
public class AddToolsPage extends Activity implements View.OnClickListener,
		View.OnLongClickListener, UpPullToRefreshView.OnHeaderRefreshListener {
	private Context context = null;
	private String TAG = "mams";

	private FlowLayout myViewGroup = null;// 用于放置应用程序列表的视图
	private List<ToolAppContent> appList;
	PackageInfo packageInfo;
	/**
	 * Message code sent by onLongClick to enter delete mode.
	 */
	private final int UPLOAD_DATA1 = 1;// 长按进入删除模式
	private final int UPLOAD_DATA2 = 2;
	private View headLeft; // 左上角返回键
	private TextView titletext = null;
	private Button headRight = null;

	private ProgressDialog proDialog;
	private UpPullToRefreshView refreshview; // app列表
	/**
	 * Parsed contents of toollist.inf. It stays null until a read succeeds, and initViewGroup
	 * dereferences it.
	 */
	private JSONArray dataArray;

	/**
	 * Runs on the thread that created the activity, so the grid is rebuilt on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				delmode = true;
				initViewGroup();
				break;
			}
		}
	};
	/**
	 * Read by setApkImg to show delete marks and by the item click handler to uninstall instead of
	 * launch.
	 */
	boolean delmode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtoolpage);
		getViewId();
		init();
		// The cached list is already on screen from init. This puts the refresh view into its
		// refreshing state, whose registered listener is onHeaderRefresh.
		refreshview.headerRefreshing();
	}

	private void getViewId() {
		headLeft = (View) findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);
		titletext.setText("小工具");
		headRight.setVisibility(View.GONE);
		myViewGroup = (FlowLayout) findViewById(R.id.personlayout);
		refreshview = (UpPullToRefreshView) findViewById(R.id.refreshview1234);
	}

	private void init() {
		context = this;
		appList = new ArrayList<ToolAppContent>();
		//读取是否新的一天到，到了需要清缓存重新下载图标
		String curTime = DataDispose.LongTimetoString(
				System.currentTimeMillis()).substring(0, 10);
		// The first ten characters of the formatted time serve as a day key. On a new day with the
		// network up, the key is saved and the icon directory is deleted so icons download again.
		// Offline, the old icons are kept.
		if (!ApplicationApp.preferences.getString("toolupdate", "").equals(curTime)&&MamsServer.netUsable) {
			SharedPreferences.Editor editor = ApplicationApp.preferences
					.edit();
			editor.putString(
					"toolupdate",
					DataDispose.LongTimetoString(System.currentTimeMillis())
							.substring(0, 10));
			editor.commit();// 提交数据
			File deleteImg = new File(DownLoadApp.realPath);
			FileDispose.deleteFile(deleteImg);
		}
		headLeft.setOnClickListener(this);
		refreshview.setOnHeaderRefreshListener(this);
		readToolList();
		// Null when the file is missing or unparsable, so the grid stays empty until a refresh
		// succeeds.
		if (dataArray != null) {
			initViewGroup();
		}
		// Any touch on the list leaves delete mode. Returning false lets scrolling and refreshing
		// still receive the event.
		refreshview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (delmode) {
					delmode = false;
					initViewGroup();
				}
				return false;
			}
		});
		// Replaces the listener set above. Finishing is limited to once per second through the
		// shared ApplicationApp.clickTime.
		headLeft.setOnClickListener(new View.OnClickListener() {
			/** 返回键 */
			@Override
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					AddToolsPage.this.finish();
				}
			}
		});
	}

	public void initViewGroup() {
		// Rebuilds from scratch. An entry whose ToolAppContent constructor throws is skipped, so
		// appList indices count only successful entries. An entry whose initAPP fails stays in
		// appList but gets no view.
		myViewGroup.removeAllViews();
		appList.clear();
		JSONObject jo;
		for (int i = 0; i < dataArray.length(); i++) {
			try {
				jo = dataArray.getJSONObject(i);
				appList.add(new ToolAppContent(jo, null));
				View view = initAPP(jo, appList.size() - 1);
				if (view != null) {
					myViewGroup.addView(view);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 读取工具列表
	private void readToolList() {
		InputStream is = null;
		try {
			is = openFileInput("toollist.inf");
			ObjectInputStream in = new ObjectInputStream(is);
			// The file holds one serialized String of JSON. On any failure dataArray keeps its
			// previous value.
			dataArray = new JSONArray((String) in.readObject());// 读取时转换JSONArray对象
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/*
	 * 设置应用图标
	 */
	private boolean setApkImg(int position) {
		try {
			if (appList.get(position).getView() != null) {
				ImageView icon = (ImageView) appList.get(position).getView()
						.findViewById(R.id.ItemImagetool);
				PackageInfo pInfo = null;
				// 通过包名获取PackageInfo
				try {
					// NameNotFoundException leaves pInfo null, which is read as "not installed".
					pInfo = context.getPackageManager().getPackageInfo(
							appList.get(position).getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				// 删除模式下显示删除标记
				ImageView delView = (ImageView) appList.get(position).getView()
						.findViewById(R.id.delItemImagetool);
				if (delmode) {
					delView.setVisibility(View.VISIBLE);
				} else {
					delView.setVisibility(View.GONE);
				}
				File fileicon = new File(DownLoadApp.realPath
						+ DataDispose.getMD5(appList.get(position)
								.getApkiconurl()));
				Bitmap bitmap;
				if (fileicon.exists()) {
					// Closed in finally, so a decode failure does not leave the stream open.
					FileInputStream fips = new FileInputStream(fileicon);// 获得输入流
					try {
						// 转化成bitmap
						bitmap = BitmapFactory.decodeStream(fips);
					} finally {
						fips.close();// 关闭流
					}
				} else {
					bitmap = BitmapDispose.getBitmap_from_Resouce(
							R.drawable.apkicon, context);
				}
				if (pInfo == null) {
					// 未安装时显示灰色图标
					icon.setImageBitmap(BitmapDispose.toGrayscale(bitmap));
				} else {// 不是灰色图标
					icon.setImageBitmap(bitmap);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return false;
	}

	// 初始化显示的View视图
	private View initAPP(final JSONObject appcontent, final int position) {
		View view = null;
		try {
			view = LayoutInflater.from(context).inflate(
					R.layout.addtoolsitem, null);
			appList.get(position).setView(view);
			setApkImg(position);
			// Same path setApkImg reads. When the file is absent, it is downloaded to exactly that
			// path.
			File fileicon=new File(DownLoadApp.realPath+DataDispose.getMD5(appList.get(position).getApkiconurl()));
			if(!fileicon.exists()){
				ReturnBitmapAsyncImageLoader asyncImageLoader=new ReturnBitmapAsyncImageLoader();
				asyncImageLoader.loadBitmap(appList.get(position).getApkiconurl(), DownLoadApp.realPath+DataDispose.getMD5(appList.get(position).getApkiconurl()), new ReturnBitmapAsyncImageLoader.BitmapImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
							// Every entry sharing the loaded URL is redrawn, because duplicates
							// share one cached file.
							for(int i=0;i<appList.size();i++){
								if(appList.get(i).getApkiconurl().equals(imageUrl)){
										setApkImg(i);
								}
							}
					}
				});
			}
			TextView lable = (TextView) view.findViewById(R.id.ItemTexttool);
			lable.setText(appList.get(position).getLable());
			// The tag is the entry's apk MD5.
			view.setTag(appList.get(position).getApkmd5());
			view.setOnLongClickListener(this);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One-second limit shared with the back button through
					// ApplicationApp.clickTime.
					if (Math.abs(System.currentTimeMillis()
							- ApplicationApp.clickTime) > 1000) {
						ApplicationApp.clickTime = System.currentTimeMillis();
						try {
							packageInfo = context
									.getPackageManager()
									.getPackageInfo(
											appList.get(position)
													.getPackageName(), 0);
						} catch (PackageManager.NameNotFoundException e) {
							packageInfo = null;
						}
						// Not installed: toast in delete mode, otherwise ask to download.
						// Installed: uninstall in delete mode, otherwise launch.
						if (packageInfo == null) {
							if (delmode) {
								ApplicationApp.toastShow("应用程序未安装");
							} else {
								WindowManager windowManager = getWindowManager();
								Display display = windowManager
										.getDefaultDisplay();
								int dialogWidth = display.getWidth();
								final AskDialog ask = new AskDialog(context,
										dialogWidth, "是否现在下载此工具?", true);
								ask.getCancel().setOnClickListener(
										new View.OnClickListener() {

											@Override
											public void onClick(View arg0) {
												ask.getAskDialogDialog()
														.dismiss();
											}
										});
								ask.getSure().setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View arg0) {
												ask.getAskDialogDialog()
														.dismiss();
												new DownLoadApp(appList.get(
														position).getAppName(),
														appList.get(position)
																.getPackageName(),
														appList.get(position)
																.getApkurl(),
														appList.get(position)
																.getView(),
														context);
											}
										});

							}
						} else {
							if (delmode) {
								UninstallAPK(appList.get(position)
										.getPackageName(), position);
							} else {
								if (ApplicationApp.securitycode.isEmpty()) {// 判断是否已经取得安全码
									try {
										// Any earlier progress dialog is dismissed before a new
										// one is stored, so only one is ever referenced.
										if (proDialog != null) {
											proDialog.dismiss();
										}
										proDialog = null;

									} catch (Exception e) {
										e.printStackTrace();
									}
									proDialog = ProgressDialog
											.show(AddToolsPage.this, // 上下文
													"", // 标题
													"正在获取安全码...请稍后...", // 内容
													true, // 不确定进度
													true); // 可取消
									// Logs in again in the background. On success, onPostExecute
									// launches this package.
									new GetDataTask(appList.get(position)
											.getPackageName()).execute();
								} else {
									startApp(appList.get(position)
											.getPackageName());
								}
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			view = null;
		}
		return view;
	}

	private void startApp(String packageName) {
		try {
			// 确定系统应用activity
			String enterpoint;
			// The manual entry point is used only when getLaunchIntentForPackage returns null. Two
			// package names have fixed activities, and any other name gets ".MainActivity"
			// appended, e.g. "a.b" becomes "a.b.MainActivity".
			if(packageName.equals("com.elbefen.screencontrol")){
				enterpoint="com.elbefen.screencontrol.ScreenControl";
			}else if(packageName.equals("com.elbefen.intelligentcontroller")){
				enterpoint="com.elbefen.intelligentcontroller.CC3XSplashScreen";
			}else{
				enterpoint=packageName+".MainActivity";
			}
			// 这里用getPackageManager()来检查是否有activity启动项
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			if (intent == null) {
				intent = new Intent();
				intent.setClassName(packageName, enterpoint);
			}
			// The launched app receives the user id, security code, server address and port as
			// extras.
			Bundle bundle = new Bundle();
			bundle.putString("id", ""+ApplicationApp.selfId);
			bundle.putString("securitycode", ApplicationApp.securitycode);
			bundle.putString("ipadd", ApplicationApp.ipAdd);
			bundle.putInt("port", ApplicationApp.port);
			intent.putExtras(bundle);
		    context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void UninstallAPK(String packagename,int position) {
		// 通过程序的包名创建URI
		Uri packageURI = Uri.parse("package:" + packagename);
		// 创建Intent意图
		Intent unIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		// 执行卸载程序
		startActivity(unIntent);
		// The icon is removed as soon as the uninstall screen is requested. onResume later
		// redraws, using the default icon when the file is gone.
		File fileicon = new File(DownLoadApp.realPath
				+ DataDispose.getMD5(appList.get(position).getApkiconurl()));
		if(fileicon.exists()){
			fileicon.delete();
		}
	}

	@Override
	protected void onResume() {
		try {
			// Re-checks installation on return, so installs or uninstalls made elsewhere recolour
			// the icons.
			for (int i = 0; i < appList.size(); i++) {
					setApkImg(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves delete mode first and only finishes when not in it. The method returns
			// false for every key.
			if (delmode) {
				delmode = false;
				initViewGroup();
			} else {
				finish();
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.mamsfirst");
		intent.putExtra("action", "appchange");
		// Sends action "appchange" so receivers of this broadcast action can react to tool
		// changes.
		sendBroadcast(intent);// 发送应用变化广播
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headLeft:
			finish();
			break;
		}
	}

	/*
	 * 下拉刷新回调
	 */
	@Override
	public void onHeaderRefresh(UpPullToRefreshView view) {
		// Each pull starts a new download task.
		new GetToolListDataTask().execute();
	}

	// 获取工具列表数据线程
	private class GetToolListDataTask extends AsyncTask<Void, Void, String> {
		/**
		 * Set in the background and read in onPostExecute on the UI thread after doInBackground
		 * returns.
		 */
		boolean getsuccess = false;
		@Override
		protected String doInBackground(Void... params) {
			try {
				if (GetDataFunction.get_toolAppList(context, null)) {
					getsuccess = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (getsuccess) {
					// Re-reads the file rather than using the download's return value, so the grid
					// mirrors what was saved.
					readToolList();
					initViewGroup();
				} else {
					Toast.makeText(context, "获取数据失败！", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Ends the refresh animation on success and failure alike.
			refreshview.onHeaderRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returns false, so the long press is not reported as consumed.
		handler.sendEmptyMessage(UPLOAD_DATA1);
		return false;
	}

	// 获取安全码线程
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		boolean getsuccess = false;
		private String packageName="";
		public GetDataTask(String packageName) {
			this.packageName=packageName;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// A reLogin result of 0 counts as success.
				if (GetDataFunction.reLogin() == 0)// 重新登录获取安全码
				{
						getsuccess = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (getsuccess) {
					startApp(packageName);
				} else {
					Toast.makeText(context, "获取安全码失败！", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The dialog is dismissed whether or not the launch happened.
			try {
				if (proDialog != null) {
					proDialog.dismiss();
				}
				proDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
