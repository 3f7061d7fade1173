/*
 * Shows the signed-in user's profile page or, when ApplicationApp.selfId is -1, a login prompt,
 * and handles avatar change, update check, about dialog, data clearing and logout. The page is
 * read from the local MsgUserInf table and refreshed from the server. Changing the avatar is a
 * chain of activity results: camera or file picker, then ImageRotateActivity, then the system
 * crop, then a PNG is saved and uploaded over a socket. The upload, clearing and profile-fetch
 * threads do not touch views; they post message codes 1, 3 and 4 to the handler, which runs on the
 * main thread. Images are looked up in ApplicationApp.memoryCache first, then on disk under
 * savePath/img/imgcache, then downloaded.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.helper.CheckData;
import com.elbefen.hhgnews.lib.ImgScrollView;
import com.elbefen.mynciclib.fileexplorer.FileExplorerTabActivity;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.HttpUpdateManager;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.helper.UpdateInterface;
import com.elbefen.hhgnews.helper.UpdateManager;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySelfSetting extends Activity implements View.OnClickListener {
	private View but_back;// 返回按钮
	private ImgScrollView imgscrollview;// 自定义滚动层
	private View view;
	private ImageView sexview;// 性别
	private View backview;// 背景图
	private ImageView selfimg;// 头像
	private TextView selfname;// 姓名
	private TextView phonenum;// 手机号码

	private View linearLayout2;// 登录后显示
	private View linearLayout3;// 未登录时显示
	private View unloginbtn;// 立即登录

	private View logout;// 注销登录
	private View check_update;// 检测更新
	private View about;// 关于我们

	private View clear_data;// 清除数据
	private Context context = null;
	HttpUpdateManager update;// 更新
	private BaseDialog progressDialog = null;// 清理进度
	String[] mItems = { "拍照", "从相册选择", "取消" };
	String selfimgbg = "";// 背景图

	/**
	 * Counts reload attempts after a failed avatar download. A retry happens while the count is at
	 * most 3, so there are at most four retries per activity instance, and the count is never
	 * reset.
	 */
	private int imageErrorCount = 0;

	private Thread getThread = null;// 获取数据线程

	private IWXAPI wxApi;// 微信API

	// 返回的处理Handler
	private Handler handler = new Handler() {

		// Runs on the main thread because the handler is created when the activity is constructed.
		// Code 1 follows a successful upload, 2 shows the background image, 3 ends data clearing
		// and 4 follows a profile fetch.
		public void handleMessage(Message msg) {
			String path = "";
			switch (msg.what) {
			case 1:
				// 仅头像处理
				Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
				// sendFaceImg has removed this URL from the memory cache, so setImageView falls
				// through to the disk file or a download instead of showing the old bitmap.
				path = "http://" + ApplicationApp.ipAdd + ApplicationApp.selfFace;
				setImageView(path, selfimg);
				break;
			// Uses the memory-cached bitmap for selfimgbg if there is one; otherwise it decodes
			// the file at that path and caches it. An empty or missing file, or running out of
			// memory, leaves the current header image unchanged.
			case 2:// 背景图
				if (ApplicationApp.memoryCache.get(selfimgbg) != null) {
					imgscrollview.setHeadImage(ApplicationApp.memoryCache.get(selfimgbg));
				} else {
					File file = new File(selfimgbg);
					Bitmap bitmap = null;
					if (file.exists() && file.length() > 0) {
						try {
							FileInputStream fips = new FileInputStream(file);
							bitmap = BitmapFactory.decodeStream(fips);
							fips.close();
							imgscrollview.setHeadImage(bitmap);
							ApplicationApp.memoryCache.put(selfimgbg, bitmap);
						} catch (Exception e) {
							e.printStackTrace();
						} catch (OutOfMemoryError error) {

						}
					}

				}
				break;
			case 3:
				// Sent by clearRunnable after it finishes, even if a step failed. progressDialog
				// is the one created in the clear_data click.
				Toast.makeText(context, "清理完成", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case 4:
				try {
					// GetDataRunnable sets dataJSON to null and still posts 4 when the fetch
					// fails, so this branch then does nothing.
					if (dataJSON != null) {// 获取个人资料
						path = dataJSON.getString("faceurl");
						path = "http://" + ApplicationApp.ipAdd + path;
						setImageView(path, selfimg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

		};

	};

	/**
	 * PHOTOCAMERA, PHOTOCHOOSE, PHOTOROTATE and PHOTOCUT are the request codes that
	 * onActivityResult dispatches on. NONE is compared with the result code, not with a request
	 * code.
	 */
	public final int UPLOAD_DATA1 = 1; // 上传数据格式1
	public final int UPLOAD_DATA2 = 2; // 上传数据格式2
	public final int UPLOAD_DATA3 = 3; // 上传数据格式3
	public final int UPLOAD_DATA4 = 4; // 上传数据格式4
	public final int UPLOAD_DATA5 = 5; // 上传数据格式5
	public final int NONE = 4; // 请求处理
	public final int PHOTOCAMERA = 5; // 请求处理
	public final int PHOTOCHOOSE = 6; // 请求处理
	public final int PHOTOROTATE = 7;// 请求旋转
	public final int PHOTOCUT = 8;// 请求剪切
	public final String IMAGE_UNSPECIFIED = "image/*";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// The views must be looked up before addListener attaches to them. context is set in Init,
		// which is early enough because clicks can only arrive after onCreate returns.
		getViewId();
		addListener();
		Init();

	}

	// 初始化
	private void Init() {
		context = this;
		// Default header background, shown until case 2 of the handler replaces it.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.self_bg);
		imgscrollview.setHeadImage(bmp);
	}

	/**
	 * 显示数据
	 */
	private void showData() {
		try {
			if (ApplicationApp.selfId != -1) {
				Cursor c;

				// Reads the cached profile row of the logged-in user. If no row matches, the views
				// keep whatever they showed before.
				c = ApplicationApp.mamsDB.querySQL("select * from MsgUserInf where id=" + ApplicationApp.selfId);

				if (c.moveToFirst()) {
					selfname.setText(c.getString(c.getColumnIndex("loginname")));
					phonenum.setText("手机号码:" + c.getString(c.getColumnIndex("username")));
					// A sex value of 2 gives the female icon; any other value gives the male icon.
					if (c.getInt(c.getColumnIndex("sex")) == 2) {
						sexview.setImageResource(R.drawable.fmale);
					} else {
						sexview.setImageResource(R.drawable.male);
					}
					String faceurl = c.getString(c.getColumnIndex("faceurl"));
					// The tag is passed on to the async loader by setImageView.
					selfimg.setTag(faceurl);
					// The round placeholder is set first, so a previous user's face is not left
					// showing while the real avatar loads.
					selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(BitmapDispose.getBitmap_from_Resouce(R.drawable.contact_face, context)));
					// Skips null, empty and the literal text "null", so no request is made for a
					// user without a face.
					if (faceurl != null && faceurl.length() > 0 && !faceurl.equals("null")) {
						setImageView("http://" + ApplicationApp.ipAdd + faceurl, selfimg);
					}

					logout.setVisibility(View.VISIBLE);
					linearLayout2.setVisibility(View.VISIBLE);
					linearLayout3.setVisibility(View.GONE);
					// Each call, and so each onResume while logged in, starts a new fetch thread;
					// its reply reaches handler case 4.
					getThread = new Thread(new GetDataRunnable(true));// 获取个人资料
					getThread.start();
				}
				c.close();

			} else {

				logout.setVisibility(View.GONE);
				linearLayout2.setVisibility(View.GONE);
				linearLayout3.setVisibility(View.VISIBLE);
				selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(BitmapDispose.getBitmap_from_Resouce(R.drawable.contact_face, context)));
				sexview.setImageBitmap(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取组件id
	 */
	private void getViewId() {
		but_back = findViewById(R.id.but_back);
		imgscrollview = (ImgScrollView) findViewById(R.id.scrollView1);
		// self_inner is inflated by hand and handed to ImgScrollView.initView, so all inner views
		// are found through this view and not through findViewById on the activity.
		view = LayoutInflater.from(this).inflate(R.layout.self_inner, null);
		backview = view.findViewById(R.id.backview);
		imgscrollview.initView(view);
		selfimg = (ImageView) view.findViewById(R.id.selfimg);
		sexview = (ImageView) view.findViewById(R.id.sexview);

		selfname = (TextView) view.findViewById(R.id.selfname);
		phonenum = (TextView) view.findViewById(R.id.phonenum);
		check_update = view.findViewById(R.id.check_update);
		about = view.findViewById(R.id.about);
		clear_data = view.findViewById(R.id.clear_data);

		linearLayout2 = view.findViewById(R.id.linearLayout2);
		linearLayout3 = view.findViewById(R.id.linearLayout3);
		unloginbtn = view.findViewById(R.id.unloginbtn);

		logout = view.findViewById(R.id.logout);

	}

	// 添加监听
	private void addListener() {
		// Every view routes to onClick. backview, selfname, phonenum and sexview have no branch
		// there, so a click on them only updates the shared click time.
		backview.setOnClickListener(this);
		selfimg.setOnClickListener(this);
		check_update.setOnClickListener(this);
		about.setOnClickListener(this);

		clear_data.setOnClickListener(this);

		logout.setOnClickListener(this);
		unloginbtn.setOnClickListener(this);

		selfname.setOnClickListener(this);
		phonenum.setOnClickListener(this);
		sexview.setOnClickListener(this);

		but_back.setOnClickListener(this);// 返回按钮
	}

	// 设置图片
	public void setImageView(String path, ImageView image) {
		// 判断图片是否已存在内存中
		if (ApplicationApp.memoryCache.get(path) != null) {
			// The cached bitmap stays square; only the copy shown is rounded.
			try {
				image.setImageBitmap(BitmapDispose.toRoundBitmap(ApplicationApp.memoryCache.get(path)));
			} catch (Exception e) {

			}
		} else {
			String savePath = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getMD5(path) + "1";// 保存位置
			File facefile = new File(savePath);
			if (!facefile.exists()) {
				BitmapAsyncImageLoader asyncImageLoader = new BitmapAsyncImageLoader();
				asyncImageLoader.loadBitmap(path, savePath, new BitmapAsyncImageLoader.BitmapImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl, String TAG) {

						// The callback always writes to the selfimg field, not to the image
						// parameter. A null bitmap leads to a retry with the same URL while
						// imageErrorCount allows it.
						if (selfimg != null && imageBitmap != null) {
							try {
								selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(imageBitmap));
								ApplicationApp.memoryCache.put(imageUrl, imageBitmap);
							} catch (Exception e) {

							}

						} else {
							if (imageErrorCount <= 3) {
								imageErrorCount++;
								setImageView(imageUrl, selfimg);
							}

						}

					}
				}, String.valueOf(image.getTag()));
			} else {
				// On a disk hit the file is decoded and the unrounded bitmap is cached under the
				// URL, so later calls take the memory path.
				try {
					FileInputStream fips = new FileInputStream(facefile);// 读取文件
					Bitmap bitmap = BitmapFactory.decodeStream(fips);// 解码图片
					fips.close();// 关闭流
					image.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
					// 存入缓存
					ApplicationApp.memoryCache.put(path, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError error) {

				}

			}

		}
	}

	/**
	 * 自定义头像选择对话框
	 */
	public void selfimgClick() {
		// Builds a list dialog with one row per mItems entry, each holding its index in the hint,
		// and a 1-pixel separator between rows.
		try {
			View listView = LayoutInflater.from(context).inflate(R.layout.choose_list, null);
			final LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);
			// 弹出对话框
			final BaseDialog loadingDialog = new BaseDialog(context, 10, null);
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(true);
			loadingDialog.setTitleText("选择头像");// 抬头
			loadingDialog.setSelfDefineView(listView);
			loadingDialog.setTitleLeft();
			for (int i = 0; i < mItems.length; i++) {
				final TextView choose = new TextView(context);
				choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
				choose.setTextColor(Color.parseColor("#454648"));
				choose.setBackgroundResource(R.drawable.dialog_listitem);
				choose.setGravity(Gravity.CENTER_VERTICAL);
				choose.setTextSize(17);
				choose.setText(mItems[i]);
				// The hint stores the row index as text, so the click listener can tell which of
				// the rows was tapped.
				choose.setHint(i + "");

				choose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 0 opens the camera and 1 opens the file picker; any other index, here 2
						// for cancel, only closes the dialog.
						int chooseId = Integer.valueOf(choose.getHint() + "");

						loadingDialog.dismiss();
						if (chooseId == 0) {
							// The camera writes to the fixed file user_temp.jpg1 in this folder,
							// and the PHOTOCAMERA branch of onActivityResult reads that same path
							// back, so the folder must exist first.
							File file = new File(ApplicationApp.savePath + "/style/face/upload/");
							if (!file.exists()) {
								file.mkdirs();
							}
							Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
							String filePath = ApplicationApp.savePath + "/style/face/upload/";
							String fileName = "user_temp.jpg1";
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath, fileName)));
							startActivityForResult(intent, PHOTOCAMERA);// 照相

						} else if (chooseId == 1) {
							Intent intent = new Intent();
							intent.setClass(context, FileExplorerTabActivity.class);
							// The picker returns the chosen file path in the "data" extra, which
							// the PHOTOCHOOSE branch reads.
							intent.putExtra("ischoosePic", true);
							startActivityForResult(intent, PHOTOCHOOSE);// 相册选择

						} else {
							loadingDialog.dismiss();
						}

					}
				});
				listLayout.addView(choose);

				// Separators go only between rows, so three items give two lines.
				if (i < mItems.length - 1) {
					ImageView line = new ImageView(context);
					line.setBackgroundColor(Color.parseColor("#d7d7d7"));
					ViewPager.LayoutParams para = new ViewPager.LayoutParams();
					para.height = 1;
					line.setLayoutParams(para);
					listLayout.addView(line);
				}
			}

			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Kept in fields because each step of the avatar chain runs in a separate onActivityResult
	 * call. imgPath is set by the camera or picker step and read by the rotate step; cutPath is
	 * shared by the rotate and crop steps.
	 */
	String imgPath = "";
	String cutPath = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of NONE (4) or RESULT_CANCELED stops the chain at whatever step it
		// reached.
		if (resultCode == NONE || resultCode == RESULT_CANCELED)
			return;
		try {
			// The target is the disk-cache name that setImageView uses for the current avatar URL,
			// so the cropped picture can be shown from disk without a download.
			String fileName = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getMD5("http://" + ApplicationApp.ipAdd + ApplicationApp.selfFace) + "1";// 保存位置
			cutPath = ApplicationApp.savePath + "/img/imgcache/selfimg.jpg";// 保存位置
			// The camera branch does not need data because the photo was written to the
			// EXTRA_OUTPUT file; the other branches require a non-null intent.
			if (requestCode == PHOTOCAMERA) {// 拍照
				imgPath = ApplicationApp.savePath + "/style/face/upload/user_temp.jpg1";// 保存位置

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("path", imgPath);
				intent.setClass(context, ImageRotateActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, PHOTOROTATE);

			} else {
				if (data != null) {

					if (requestCode == PHOTOCHOOSE) {// 相册选择
						String path = data.getExtras().getString("data");

						File fFile = new File(path);
						// The picked file is copied to a timestamped name, so the later steps work
						// on a copy and the source file is left as it was.
						imgPath = ApplicationApp.savePath + "/style/face/upload/" + System.currentTimeMillis() + ".jpg1";// 保存位置
						File toFile = new File(imgPath);
						// 复制文件到待上传目录
						if (toFile.exists()) {
							toFile.delete();
						}
						FileDispose.copyfile(fFile, toFile, true);

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("path", toFile.getAbsolutePath());
						intent.setClass(context, ImageRotateActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, PHOTOROTATE);

					} else if (requestCode == PHOTOROTATE) {// 旋转后回调
						// The image at imgPath is cropped into cutPath; any earlier crop result is
						// deleted first.
						File picture = new File(imgPath);
						File picture2 = new File(cutPath);
						if (picture2.exists()) {
							picture2.delete();
						}
						startPhotoZoom(Uri.fromFile(picture), Uri.fromFile(picture2));

					} else if (requestCode == PHOTOCUT) {
						File picture = new File(cutPath);
						// The 256×256 crop is decoded, saved as PNG with quality 95 under the
						// cache name, and then uploaded.
						Bitmap photo = BitmapDispose.decodeUriAsBitmap(Uri.fromFile(picture), context);

						File f = new File(fileName);
						if (f.exists()) {// 文件存在则删除
							f.delete();
						}
						// 保存为png格式
						BitmapDispose.saveBitmap_PNG(fileName, photo, 95);

						sendFaceImg(fileName);

					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "数据处理异常!", Toast.LENGTH_SHORT).show();
		}

	}

	// 提交用户头像信息
	public void sendFaceImg(final String filename) {

		// The request is a JSON array of command, user id, security code and the URL-encoded
		// Base64 of the file, sent with a 30000 ms timeout. A reply starting with "+" means
		// success: the fixed face path is stored in MsgUserInf and selfFace, the memory entry is
		// dropped and message 1 is posted. Any other reply, or an exception, gives the user no
		// feedback.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					JSONArray jdata = new JSONArray();
					jdata.put("upload_user_face");
					jdata.put(ApplicationApp.selfId + "");
					jdata.put(ApplicationApp.securitycode);
					jdata.put(URLEncoder.encode(DataDispose.readFileBase64(filename)));
					String result = ElbefenSocket.singleSocketGetData(ApplicationApp.ipAdd, ApplicationApp.port, jdata.toString(), 30000);
					if (result.startsWith("+")) {
						String faceurl = "/style/face/upload/user_" + ApplicationApp.selfId + ".jpg";
						ApplicationApp.mamsDB.execSQL("update MsgUserInf set faceurl='" + faceurl + "' where id=" + ApplicationApp.selfId);

						ApplicationApp.selfFace = faceurl;
						// 清除内存缓存
						String imgurl = "http://" + ApplicationApp.ipAdd + ApplicationApp.selfFace;
						ApplicationApp.memoryCache.remove(imgurl);

						handler.sendEmptyMessage(1);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri 源图片
	 * @param outUri 裁剪结果保存位置
	 */
	public void startPhotoZoom(Uri uri, Uri outUri) {
		// Asks the system crop activity for a 1:1, 256×256 crop written to outUri instead of
		// returned in the intent (return-data is false). The result arrives with the PHOTOCUT
		// code.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256);
		intent.putExtra("scale", true);
		// 将剪切的图片保存到目标Uri中
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, PHOTOCUT);
	}

	@Override
	protected void onDestroy() {
		Log.e("tag", "selfsetting onDestory()");
		// Releases the scroll view's resources and closes any update dialog opened by check_update
		// before the activity goes away.
		if (imgscrollview != null) {
			imgscrollview.onDestory();
			imgscrollview.destroyDrawingCache();
		}

		if (update != null) {
			update.stopDialog();
		}
		super.onDestroy();
	}

	/**
	 * 关于我们
	 */

	public void aboutMe(Context context) {

		// Shows the installed versionName in an about dialog. A missing package only prints a
		// stack trace.
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			View aboutView = LayoutInflater.from(context).inflate(R.layout.aboutlayout, null);

			TextView content1 = (TextView) aboutView.findViewById(R.id.dialogcontent);
			TextView content2 = (TextView) aboutView.findViewById(R.id.dialogcontent2);
			TextView content3 = (TextView) aboutView.findViewById(R.id.dialogcontent3);
			TextView content4 = (TextView) aboutView.findViewById(R.id.dialogcontent4);

			content1.setText("000-0000-000");
			content2.setText("www.company.example");
			content3.setText("Since 20141207 " + pi.versionName);
			content4.setText("示例企业");

			BaseDialog ask = new BaseDialog(context, 10, 1, null);
			ask.setTitleText("关于我们");
			ask.setSelfDefineView(aboutView);
			ask.show();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 注销登录
	 */
	private void logout() {

		try {
			// Cancels the message notification, clears the in-memory session fields and blanks the
			// stored credentials in the "userInfo" preferences. selfId = -1 is what makes the
			// following showData show the logged-out layout.
			ApplicationApp.nm.cancel(ApplicationApp.msgID);
			ApplicationApp.logintrue = false;
			ApplicationApp.getonlinetime = 0;
			ApplicationApp.mamsname = "";
			ApplicationApp.securitycode = "";
			ApplicationApp.selfId = -1;

			SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("username", "");
			editor.putString("selfId", "");
			editor.putString("security", "");
			editor.commit();
			Toast.makeText(context, "注销成功！", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs off the main thread. It empties four message and file tables, deletes the whole
	 * savePath tree, recreates the empty root folder and removes all WebView cookies. Message 3 is
	 * sent outside the try, so the progress dialog closes even when a step throws.
	 */
	Runnable clearRunnable = new Runnable() {
		public void run() {
			try {
				ApplicationApp.mamsDB.execSQL("delete from MsgGroupList");
				ApplicationApp.mamsDB.execSQL("delete from MsgList");
				ApplicationApp.mamsDB.execSQL("delete from MsgContent");
				ApplicationApp.mamsDB.execSQL("delete from FileInf");
				File deleteImg = new File(ApplicationApp.savePath);
				if (deleteImg.exists()) {
					FileDispose.deleteFile(deleteImg);
				}
				deleteImg.mkdirs();// 重建文件夹
				CookieSyncManager.createInstance(context);// 创建cookie
				CookieManager cookieManager = CookieManager.getInstance();

				cookieManager.removeAllCookie();

				CookieSyncManager.getInstance().sync();// 同步cookie

			} catch (Exception e) {
				e.printStackTrace();
			}

			handler.sendEmptyMessage(3);
		}

	};
	/**
	 * Kept as a field because the dialog's own listener calls askdialog.cancel(); a local variable
	 * could not be referenced inside the initializer that assigns it.
	 */
	BaseDialog askdialog = null;

	public void onClick(View v) {
		// The debounce uses the shared ApplicationApp.clickTime, so it also spans other screens.
		// For example, clicks at 1000 ms and 1400 ms differ by 400, so the second is ignored.
		// Math.abs also treats a clock that moved backwards as a difference.
		if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 600) { // 阻止在600ms内的按钮重复点击
			ApplicationApp.clickTime = System.currentTimeMillis(); // 更新最近一次点击时间

			final int viewid = v.getId();

			if (viewid == R.id.unloginbtn) {
				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
			} else if (viewid == R.id.check_update) {
				// The manager is kept in update so onDestroy can close its dialog.
				update = new HttpUpdateManager(context, false, 1, true, new UpdateInterface() {

					@Override
					public void getUpdateContent(String data) {
						Log.e("tag", "data=" + data);
					}
				});
			} else if (viewid == R.id.about) {
				aboutMe(context);
			} else if (viewid == R.id.clear_data) {// 清除数据

				try {
					askdialog = new BaseDialog(context, 0, 1, new BaseDialogListener() {

						@Override
						public void OnClick(View view, String editTextStr) {
							askdialog.cancel();
							if (view.getId() == R.id.dialogsure) {
								try {
									new Thread(clearRunnable).start();
									progressDialog = new BaseDialog(context, 2, null);
									progressDialog.setProgressText("正在清理中,请稍后...");
									progressDialog.setCancelable(false);
									progressDialog.show();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
					});
					askdialog.setContentText("确定要清除所有数据吗？");
					askdialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (viewid == R.id.selfimg) {// 修改头像
				// Tapping the avatar while logged out opens Login instead of the picture chooser.
				if (ApplicationApp.selfId == -1) {
					Intent intent = new Intent(this, Login.class);
					startActivity(intent);
				} else {
					selfimgClick();
				}

			} else if (viewid == R.id.logout) {// 注销
				logout();
				showData();
			} else if (viewid == R.id.but_back) {// 返回按钮

				finish();
			}
		}

	}

	@Override
	protected void onResume() {
		// Runs on every return to the page, for example after Login, so the view matches the
		// current session.
		this.showData();
		super.onResume();
	}

	/**
	 * content is filled in the background and read in onPostExecute on the main thread. "new"
	 * means the installed version is current; any other non-empty text is passed to UpdateManager,
	 * and the first ten characters of the formatted current time are stored under "update".
	 */
	private class UpdateGetDataTask extends AsyncTask<Void, Void, List<String>> {
		private String content = null;

		@Override
		protected List<String> doInBackground(Void... params) {
			// 后台执行，不可以有UI操作
			content = CheckData.get_update_version(context);
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {

			if (!content.isEmpty()) {
				if (content.equals("new")) {// 已是最新版本
					Toast.makeText(context, "当前版本已是最新", Toast.LENGTH_SHORT).show();
				} else {
					new UpdateManager(context, ApplicationApp.uploadUrl, getCacheDir().getPath() + "/update.apk").checkUpdateInfo(content);
					SharedPreferences.Editor editor = ApplicationApp.preferences.edit();// 获取编辑器
					editor.putString("update", DataDispose.LongTimetoString(System.currentTimeMillis()).substring(0, 10));
					editor.commit();
				}
			}

			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key finishes the activity; any other key is reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();// 返回上级目录
			flag = true;
		}
		return flag;

	}

	/**
	 * Written by GetDataRunnable on its thread and read by handler case 4 on the main thread.
	 */
	private JSONObject dataJSON = null;

	// 获取个人资料
	public class GetDataRunnable implements Runnable {

		/**
		 * When false, run only checks that the server can be reached.
		 */
		boolean isgetInf = true;

		public GetDataRunnable(boolean getInf) {
			isgetInf = getInf;
		}

		@Override
		public void run() {

			try {
				// Opens and closes a plain connection with a 30-second timeout to check that the
				// server is reachable. Failure goes to the catch block, which posts 4 with
				// dataJSON set to null.
				Socket sc = new Socket();
				SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
				sc.connect(isa, 30000);
				sc.close();
				if (isgetInf) {

					JSONArray jdata = new JSONArray();
					jdata.put("get_user_info");
					jdata.put(ApplicationApp.selfId + "");
					jdata.put(ApplicationApp.securitycode);
					jdata.put(ApplicationApp.selfId + "");
					// The request is command, own id, security code and the id whose profile is
					// wanted. The leading "+" is stripped before the rest is parsed as JSON.
					String result = ElbefenSocket.singleSocketGetData(ApplicationApp.ipAdd, ApplicationApp.port, jdata.toString(), 30000);
					if (result.startsWith("+")) {
						dataJSON = new JSONObject(result.substring(1));
						handler.sendEmptyMessage(4);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				dataJSON = null;
				handler.sendEmptyMessage(4);
			}

		}
	}

}
