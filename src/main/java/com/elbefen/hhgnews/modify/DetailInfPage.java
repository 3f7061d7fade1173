/*
 * Shows one contact's profile. The contact is loaded from the local MsgUserInf table by the id
 * extra, and the views are filled from it. A background thread then fetches fresh details from the
 * server over a socket, writes them back with replace into, and downloads a new avatar when its
 * MD5 differs from the local file. That thread never touches views itself: it posts handler
 * messages so that init or the avatar loader redraw the screen on the main thread. Taps on the
 * phone, work phone and email rows open hand-built choice dialogs that launch system call, SMS,
 * contact-insert or mail intents. Other buttons open text chat, voice or video chat and the
 * full-size image viewer, and most of them share the one-second ApplicationApp.clickTime guard.
 */
package com.elbefen.hhgnews.modify;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager.LayoutParams;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.chat.MsgSendPage;
import com.elbefen.hhgnews.chat.VoiceChatPage;
import com.elbefen.hhgnews.datacontent.ContactsListContent;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.GetDataFunction;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.helper.PinYin;
import com.elbefen.hhgnews.lib.RoundCornerImageView;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity's state centres on con, the one ContactsListContent being shown. It is created by
 * quarySQL, mutated by the refresh thread, and read by init, by the handler and by every click
 * listener.
 */
public class DetailInfPage extends Activity {
	/**
	 * Menu labels for the mobile phone row: call, SMS, save to contacts, back. The click handler
	 * in that dialog branches on the index, so reordering these entries changes which action each
	 * row performs.
	 */
	String[] mItems1 = new String[] { "拨打电话", "发送短信", "保存到联系人", "返回" };
	/**
	 * Menu labels for the work phone row: call, save to contacts, back. There is no SMS item, so
	 * index 1 here means save to contacts, unlike in mItems1.
	 */
	String[] mItems2 = new String[] { "拨打电话", "保存到联系人", "返回" };
	/**
	 * Menu labels for the email row: send email, back. Only index 0 has an action.
	 */
	String[] mItems3 = new String[] { "发送电子邮件", "返回" };
	private LayoutInflater factory;
	private String TAG = "mams";
	private ContactsListContent con = null;

	private View headLeft;

	private RoundCornerImageView userImg = null;// 头像
	private ImageView sexImg = null;
	private ImageView onlineimg = null; // 是在线
	private ImageView ispartyImg;

	private LinearLayout detail_phoneLayout = null;
	private LinearLayout detail_workphoneLayout = null;
	private LinearLayout detail_emailLayout = null;
	private TextView titletext = null;
	private Button headRight = null;
	private Button send = null;
	private Button voice_chat_btn = null;
	private TextView nextname = null;
	private TextView department = null;
	private TextView position = null;
	private TextView phone = null;
	private TextView workphone = null;
	private TextView email = null;
	private TextView qq = null;
	private TextView address = null;
	private TextView remark = null;
	private TextView deltailremark = null;
	private TextView sex = null;

	private Context context = null;
	/**
	 * Contact id taken from the launching intent. It keys both the local database row and the
	 * online-status lookup.
	 */
	private long id;
	/**
	 * Set by the refresh thread from bigfaceurl and bigfacemd5, and handed to ShowImage when the
	 * avatar is tapped. They stay empty if the server omits those keys.
	 */
	public String bigFaceUrl = "";
	public String bigFaceMd5 = "";
	/**
	 * Handler message codes: UPLOAD_DATA1 re-runs init to copy con into the views, and
	 * UPLOAD_DATA2 reloads the avatar image from disk.
	 */
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	/**
	 * Fallback dialog width in pixels. init replaces it with the display width, so dialogs use it
	 * only if con was null.
	 */
	int dialogWidth = 480;
	/**
	 * True while a refresh thread is running. addupdata checks it so that the refresh button
	 * cannot start a second, overlapping request.
	 */
	private boolean isrefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// requestWindowFeature must be called before content is set. It therefore sits ahead of
		// setContentView, and that ordering must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detailinfpage);
		context = this;
		// The order matters: quarySQL must create con before init reads it, and getViewId must
		// bind the views before init and addListener use them.
		quarySQL();
		getViewId();
		init();
		addListener();
		// With zero delay this only queues the avatar load, so it runs on the main thread after
		// onCreate returns and the views are ready.
		handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);

		// The online icon is set only when the status object holds a non-empty string under this
		// id. A missing key throws and is swallowed, which leaves the default icon.
		if (ApplicationApp.isonline != null)
			try {
				if (ApplicationApp.isonline.getString("" + id).length() > 0) {
					onlineimg.setImageResource(R.drawable.online);
				}
			} catch (Exception e) {

			}
		// Starts the network refresh straight away, so the cached row is shown first and is then
		// overwritten when the server answers.
		updateData();
	}

	/**
	 * The Handler is built with no looper argument while the activity is being constructed. It
	 * therefore binds to the main thread, and that is why the refresh thread can use it to update
	 * views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				init();
				break;
			// UPLOAD_DATA2 shows the cached avatar. The outer catch swallows any failure, such as
			// a null con, so the image simply stays as it was.
			case UPLOAD_DATA2:
				try {

					Log.d(ApplicationApp.TAG, "" + con.getFaceurl());

					// Avatar files are stored as savePath plus faceurl plus the suffix "1". The
					// same path is built in the image click handler and in the download step, so
					// all three must agree.
					File facefile = new File(ApplicationApp.savePath
							+ con.getFaceurl() + "1");
					if (facefile.exists()) {
						try {
							FileInputStream fips = new FileInputStream(facefile);
							// A zero-length file counts as a broken download. It is deleted so
							// that the next refresh's MD5 check fails and the image is fetched
							// again, and the current image is left unchanged.
							if (fips.available() == 0) {
								facefile.delete();
							} else {
								Bitmap bitmap = BitmapFactory
										.decodeStream(fips);
								userImg.setImageBitmap(bitmap);
							}
							fips.close();
						} catch (FileNotFoundException e) {
							ApplicationApp.Loge(TAG, "头像没有发现");
							e.printStackTrace();
						} catch (Exception e) {
							ApplicationApp.Loge(TAG, "bitmap exception");
						}
					} else {
						// With no file on disk, the built-in default face is shown.
						userImg.setImageResource(R.drawable.face_0);
					}
				} catch (Exception e) {
				}
				break;
			}
		};
	};

	// 转义SQL字符串中的单引号
	private static String sqlText(String value) {
		// Escapes a value for a single-quoted SQL literal by doubling each quote, so O'Neil
		// becomes O''Neil. null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	// 判断文件路径是否位于头像保存目录之内
	private static boolean isInsideSavePath(String path) {
		// Checks that a download target stays inside the avatar directory, so that a faceurl
		// containing ".." cannot place a file elsewhere.
		try {
			// An empty savePath means a path relative to the working directory, so the current
			// directory is used as the base.
			String base = new File(ApplicationApp.savePath.length() == 0 ? "."
					: ApplicationApp.savePath).getCanonicalPath();
			// getCanonicalPath resolves ".." segments and symbolic links before the comparison.
			// For example, base/../x becomes a path outside base and is rejected.
			String target = new File(path).getCanonicalPath();
			// A trailing separator is required so that a sibling directory sharing the prefix does
			// not pass. With base /a/face, the path /a/faces/x fails while /a/face/x passes.
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (Exception e) {
			// Any I/O or security error rejects the path, and the avatar download is then skipped.
			return false;
		}
	}

	/**
	 * Wires every click listener. It must run after getViewId, because each listener reads views
	 * and con when clicked.
	 */
	private void addListener() {
		userImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ApplicationApp.clickTime is shared across screens. A tap is ignored if any
				// guarded tap happened less than 1000 ms earlier.
				if (System.currentTimeMillis() - ApplicationApp.clickTime > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					Intent intent = new Intent();
					intent.setClass(DetailInfPage.this, ShowImage.class);
					Bundle bundle = new Bundle();
					// ShowImage gets the local avatar file plus the big-image URL and MD5, so it
					// can show the small image first and fetch the larger one.
					bundle.putString("imagepath", ApplicationApp.savePath
							+ con.getFaceurl() + "1");
					bundle.putString("imageurl", bigFaceUrl);
					bundle.putString("imagemd5", bigFaceMd5);
					bundle.putString("name", con.getLoginname());
					bundle.putString("id", "" + con.getId());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		// Unlike the phone rows, the email row has no click-time check. It opens the dialog only
		// when the shown email is non-empty.
		detail_emailLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!(email.getText().toString() == null || email.getText()
						.toString().isEmpty())) {
					View listView = LayoutInflater.from(context).inflate(
							R.layout.choose_list, null);
					final Dialog loadingDialog = new Dialog(context,
							R.style.loading_dialog);
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					// The dialog width is 90 percent of dialogWidth, for example 972 px on a 1080
					// px-wide display.
					loadingDialog.setContentView(listView,
							new LinearLayout.LayoutParams((int) (dialogWidth * 0.9),
									LayoutParams.FILL_PARENT));
					LinearLayout listLayout = (LinearLayout) listView
							.findViewById(R.id.commit_theme_list);
					TextView choose1 = new TextView(context);
					choose1.setPadding(DataDispose.dip2px(context, 20),
							DataDispose.dip2px(context, 12),
							DataDispose.dip2px(context, 20),
							DataDispose.dip2px(context, 12));
					choose1.setTextColor(Color.parseColor("#007aff"));
					choose1.setBackgroundResource(R.drawable.dialog_btn3);
					choose1.setGravity(Gravity.LEFT);
					// This pixel-based padding replaces the dip-based padding set just above, so
					// the title row ends up with 40 px on three sides and none on the right.
					choose1.setPadding(40, 40, 0, 40);
					choose1.setTextSize(21);
					choose1.setText("请选择");
					listLayout.addView(choose1);

					ImageView line = new ImageView(context);
					line.setBackgroundColor(Color.parseColor("#b2b2b2"));
					// A 2 px grey divider under the title, while the rows below are separated by 1
					// px dividers.
					LayoutParams para = new LayoutParams();
					para.height = 2;
					line.setLayoutParams(para);
					listLayout.addView(line);
					for (int i = 0; i < mItems3.length; i++) {
						final TextView choose = new TextView(context);
						choose.setPadding(DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12),
								DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12));
						choose.setTextColor(Color.parseColor("#454648"));
						// The first and last rows share the dialog_btn background, and any middle
						// rows use dialog_btn2.
						if (i == 0) {
							choose.setBackgroundResource(R.drawable.dialog_btn);
						} else if (i == mItems3.length - 1) {// 最后一个应该加载圆角的
							choose.setBackgroundResource(R.drawable.dialog_btn);
						} else {
							choose.setBackgroundResource(R.drawable.dialog_btn2);
						}
						choose.setGravity(Gravity.CENTER);
						choose.setTextSize(20);
						choose.setText(mItems3[i]);
						// The row index is stored as the hint text, so the shared click code can
						// recover which row was tapped with Integer.valueOf.
						choose.setHint(new StringBuilder().append(i).toString());
						choose.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								int chooseId = Integer.valueOf(""
										+ choose.getHint());
								// The dialog is dismissed before acting. The back row has no
								// branch below, so tapping it only closes the dialog.
								loadingDialog.dismiss();
								if (chooseId == 0) {
									// 我们使用系统的发送邮件
									Uri uri = Uri.parse("mailto:"
											+ email.getText().toString());
									Intent it = new Intent(Intent.ACTION_SENDTO,
											uri);
									// ACTION_SENDTO with a mailto URI is started only if some app
									// can handle it; otherwise a toast says no mail app was found.
									if (!DataDispose.isIntentAvailable(
											DetailInfPage.this, it)) {
										ApplicationApp.toastShow("未找到邮件发送的相关应用");
									} else {
										startActivity(it);
									}
								}
							}
						});
						listLayout.addView(choose);
						if (i < mItems3.length - 1) {
							ImageView shortline = new ImageView(context);
							shortline
									.setBackgroundColor(Color.parseColor("#b2b2b2"));
							LayoutParams paras = new LayoutParams();
							paras.height = 1;
							shortline.setLayoutParams(paras);
							listLayout.addView(shortline);
						}
					}
					loadingDialog.show();
				}
			}

		});
		detail_phoneLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (System.currentTimeMillis() - ApplicationApp.clickTime > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					// An empty phone field opens no dialog, but the tap still counts toward the
					// click-time guard because clickTime was already updated.
					if (phone.getText().toString() == null
							|| phone.getText().toString().isEmpty())
						return;

					View listView = LayoutInflater.from(context).inflate(
							R.layout.choose_list, null);
					final Dialog loadingDialog = new Dialog(context,
							R.style.loading_dialog);
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					loadingDialog.setContentView(listView,
							new LinearLayout.LayoutParams((int) (dialogWidth * 0.9),
									LayoutParams.FILL_PARENT));
					LinearLayout listLayout = (LinearLayout) listView
							.findViewById(R.id.commit_theme_list);
					TextView choose1 = new TextView(context);
					choose1.setPadding(DataDispose.dip2px(context, 20),
							DataDispose.dip2px(context, 12),
							DataDispose.dip2px(context, 20),
							DataDispose.dip2px(context, 12));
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
					for (int i = 0; i < mItems1.length; i++) {
						final TextView choose = new TextView(context);
						choose.setPadding(DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12),
								DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12));
						choose.setTextColor(Color.parseColor("#454648"));
						if (i == 0) {
							choose.setBackgroundResource(R.drawable.dialog_btn);
						} else if (i == mItems1.length - 1) {// 最后一个应该加载圆角的
							choose.setBackgroundResource(R.drawable.dialog_btn);
						} else {
							choose.setBackgroundResource(R.drawable.dialog_btn2);
						}
						choose.setGravity(Gravity.CENTER);
						choose.setTextSize(20);
						choose.setText(mItems1[i]);
						choose.setHint(new StringBuilder().append(i).toString());
						choose.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								int chooseId = Integer.valueOf(""
										+ choose.getHint());
								loadingDialog.dismiss();
								// Index 0 places the call directly with ACTION_CALL rather than
								// opening the dialer, which requires the call-phone permission.
								if (chooseId == 0) {
									Intent intent = new Intent(
											Intent.ACTION_CALL,
											Uri.parse("tel:"
													+ phone.getText().toString()));
									startActivity(intent);
								} else if (chooseId == 1) {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.SENDTO");
									intent.setData(Uri.parse("smsto:"
											+ phone.getText().toString()));
									startActivity(intent);
								} else if (chooseId == 2) {
									Intent it = new Intent(
											Intent.ACTION_INSERT);
									it.setType("vnd.android.cursor.dir/person");
									it.putExtra(
											ContactsContract.Intents.Insert.NAME,
											titletext.getText().toString());
									it.putExtra(
											ContactsContract.Intents.Insert.PHONE,
											phone.getText().toString());
									it.putExtra(
											ContactsContract.Intents.Insert.EMAIL,
											email.getText().toString());
									startActivity(it);
								}
							}
						});
						listLayout.addView(choose);
						if (i < mItems1.length - 1) {
							ImageView shortline = new ImageView(context);
							shortline
									.setBackgroundColor(Color.parseColor("#b2b2b2"));
							LayoutParams paras = new LayoutParams();
							paras.height = 1;
							shortline.setLayoutParams(paras);
							listLayout.addView(shortline);
						}
					}
					loadingDialog.show();
				}
			}
		});
		detail_workphoneLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - ApplicationApp.clickTime > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					if (workphone.getText().toString() == null
							|| workphone.getText().toString().isEmpty())
						return;
					View listView = LayoutInflater.from(context).inflate(
							R.layout.choose_list, null);
					final Dialog loadingDialog = new Dialog(context,
							R.style.loading_dialog);
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					loadingDialog.setContentView(listView,
							new LinearLayout.LayoutParams((int) (dialogWidth * 0.9),
									LayoutParams.FILL_PARENT));
					LinearLayout listLayout = (LinearLayout) listView
							.findViewById(R.id.commit_theme_list);
					TextView choose1 = new TextView(context);
					choose1.setPadding(DataDispose.dip2px(context, 20),
							DataDispose.dip2px(context, 12),
							DataDispose.dip2px(context, 20),
							DataDispose.dip2px(context, 12));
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
					// Same dialog layout as the phone row, built from mItems2, so its indexes map
					// to call, save and back.
					for (int i = 0; i < mItems2.length; i++) {
						final TextView choose = new TextView(context);
						choose.setPadding(DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12),
								DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12));
						choose.setTextColor(Color.parseColor("#454648"));
						if (i == 0) {
							choose.setBackgroundResource(R.drawable.dialog_btn);
						} else if (i == mItems2.length - 1) {// 最后一个应该加载圆角的
							choose.setBackgroundResource(R.drawable.dialog_btn);
						} else {
							choose.setBackgroundResource(R.drawable.dialog_btn2);
						}
						choose.setGravity(Gravity.CENTER);
						choose.setTextSize(20);
						choose.setText(mItems2[i]);
						choose.setHint(new StringBuilder().append(i).toString());
						choose.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								int chooseId = Integer.valueOf(""
										+ choose.getHint());
								loadingDialog.dismiss();
								if (chooseId == 0) {
									Intent intent = new Intent(
											Intent.ACTION_CALL,
											Uri.parse("tel:"
													+ workphone.getText().toString()));
									startActivity(intent);
								} else if (chooseId == 1) {
									Intent it = new Intent(
											Intent.ACTION_INSERT);
									it.setType("vnd.android.cursor.dir/person");
									it.putExtra(
											ContactsContract.Intents.Insert.NAME,
											titletext.getText().toString());
									it.putExtra(
											ContactsContract.Intents.Insert.PHONE,
											workphone.getText().toString());
									it.putExtra(
											ContactsContract.Intents.Insert.EMAIL,
											email.getText().toString());
									startActivity(it);
								}
							}
						});
						listLayout.addView(choose);
						if (i < mItems2.length - 1) {
							ImageView shortline = new ImageView(context);
							shortline
									.setBackgroundColor(Color.parseColor("#b2b2b2"));
							LayoutParams paras = new LayoutParams();
							paras.height = 1;
							shortline.setLayoutParams(paras);
							listLayout.addView(shortline);
						}
					}
					loadingDialog.show();
				}
			}
		});
		headRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header's right button, labelled refresh in getViewId, re-fetches the contact
				// through addupdata's three-second guard.
				addupdata();
			}
		});
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (System.currentTimeMillis() - ApplicationApp.clickTime > 1000) {// 为了避免快速重复点击
					ApplicationApp.clickTime = System.currentTimeMillis();
					Intent intent = new Intent();
					intent.setClass(DetailInfPage.this, MsgSendPage.class);
					Bundle bundle = new Bundle();
					JSONArray addressjons = new JSONArray();
					JSONArray groupjons = new JSONArray();
					long selfId = ApplicationApp.selfId;
					// The chat group key always lists the two ids in ascending order, so both
					// users build the same group. For example, self 42 and contact 17 give
					// ["17","42"].
					if (selfId > con.getId()) {// 两个id按从小到大的顺序插入
						groupjons.put("" + con.getId());
						groupjons.put("" + selfId);
					} else {
						groupjons.put("" + selfId);
						groupjons.put("" + con.getId());
					}
					// The address array holds only the current user's own id, while the contact's
					// name and face path go in separately.
					addressjons.put("" + selfId);
					bundle.putString("address", addressjons.toString());
					bundle.putString("name", con.getLoginname());
					bundle.putString("sendgroup", groupjons.toString());
					bundle.putString("facePath", con.getFaceurl());
					intent.putExtras(bundle);
					startActivity(intent);
					// This page closes after opening the chat, so going back from the chat skips
					// the profile.
					finish();
				}
			}
		});
		voice_chat_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// factory is assigned only in init when con is non-null, so this listener depends
				// on init having run with a contact.
				View listView = factory.inflate(R.layout.choose_list, null);
				final Dialog loadingDialog = new Dialog(context,
						R.style.loading_dialog);
				loadingDialog.setCancelable(true);// 是否可以关闭
				loadingDialog.setCanceledOnTouchOutside(true);// 是否点击可以关闭
				// This dialog uses 80 percent of dialogWidth, narrower than the 90 percent used by
				// the phone and email choosers.
				loadingDialog.setContentView(listView,
						new LinearLayout.LayoutParams(
								(int) (dialogWidth * 0.8),
								LayoutParams.FILL_PARENT));
				LinearLayout listLayout = (LinearLayout) listView
						.findViewById(R.id.commit_theme_list);
				TextView choose = new TextView(context);
				choose.setPadding(DataDispose.dip2px(context, 20),
						DataDispose.dip2px(context, 15),
						DataDispose.dip2px(context, 20),
						DataDispose.dip2px(context, 15));
				choose.setTextColor(Color.parseColor("#007aff"));
				choose.setBackgroundResource(R.drawable.dialog_btn3);
				choose.setGravity(Gravity.CENTER);
				choose.setTextSize(19);
				choose.setText("发起语音通话");
				choose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadingDialog.dismiss();
						// Connection type 0 means voice. The id is cast from long to int because
						// makePhone and the chat screen take an int.
						makePhone(0, (int) con.getId());
					}
				});
				listLayout.addView(choose);
				ImageView line = new ImageView(context);
				line.setBackgroundColor(Color.parseColor("#b2b2b2"));
				LayoutParams para = new LayoutParams();
				para.height = 1;
				line.setLayoutParams(para);
				listLayout.addView(line);

				choose = new TextView(context);
				choose.setPadding(DataDispose.dip2px(context, 20),
						DataDispose.dip2px(context, 15),
						DataDispose.dip2px(context, 20),
						DataDispose.dip2px(context, 15));
				choose.setTextColor(Color.parseColor("#007aff"));
				choose.setBackgroundResource(R.drawable.dialog_btn);
				choose.setGravity(Gravity.CENTER);
				choose.setTextSize(19);
				choose.setText("发起视频聊天");
				choose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadingDialog.dismiss();
						// Connection type 1 means video, otherwise the same path as the voice
						// entry.
						makePhone(1, (int) con.getId());
					}
				});

				listLayout.addView(choose);

				loadingDialog.show();
			}
		});
		headLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Math.abs lets the back tap through even if clickTime lies more than a second in
				// the future.
				if (Math.abs((System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}
			}
		});
	}

	/**
	 * Opens the voice or video chat screen for a user id, or shows a network-unavailable toast
	 * when MamsServer reports no network. Its second parameter is that user id.
	 */
	public void makePhone(int connectionType, int qq) {
		if (!MamsServer.netUsable)
			ApplicationApp.toastShow("网络未连接！");
		else {
			Intent intent = new Intent();
			intent.setClass(DetailInfPage.this, VoiceChatPage.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			bundle.putInt("connectionType", connectionType);// 0发起语音通话,1发起视频聊天
			bundle.putInt("user_id", qq);
			// The target id is recorded in MamsServer.currentChatID before the chat screen starts,
			// so server-side code can see who is being called.
			MamsServer.currentChatID = qq;
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}

	/**
	 * Copies every field of con into the views and is safe to call repeatedly. The refresh thread
	 * triggers it through UPLOAD_DATA1 after each successful fetch.
	 */
	private void init() {

		if (con != null) {
			// Sex codes: "1" shows the male icon, "2" the female icon, and anything else hides the
			// icon.
			if (con.getSex().equals("1")) {// 男
				sexImg.setImageResource(R.drawable.male);
			} else if (con.getSex().equals("2")) {// 女
				sexImg.setImageResource(R.drawable.fmale);
			} else {
				sexImg.setVisibility(View.GONE);
			}
			// The inflater used by the voice chat dialog is created here, so it exists only when
			// con is non-null.
			factory = LayoutInflater.from(DetailInfPage.this);
			titletext.setText(con.getLoginname());
			nextname.setText(con.getLoginname());
			department.setText(con.getGroupname());
			position.setText(con.getRolename());
			phone.setText(con.getPhone());
			workphone.setText(con.getWorkphone());
			address.setText(con.getAddress());
			qq.setText(con.getQq());
			email.setText(con.getEmail());
			deltailremark.setText(con.getRemark());
			// The remark is shown in two views, a short one and a detailed one.
			remark.setText(con.getRemark());
			// 获取窗口对象
			WindowManager windowManager = getWindowManager();
			// 获取屏幕大小
			Display display = windowManager.getDefaultDisplay();
			// 获取屏幕的宽
			dialogWidth = display.getWidth();
			try {
				// Birthday is stored as seconds since the epoch, so it is multiplied by 1000 for
				// Date. For example, 946684800 formats as 2000-01-01, in the device's time zone.
				// Non-numeric text is caught and shows blank.
				if (!con.getBirthday().isEmpty()) {
					long birthday = Long.parseLong(con.getBirthday());
					Date currentTime = new Date(birthday * 1000);
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					String dateString = formatter.format(currentTime);
					((TextView) DetailInfPage.this.findViewById(R.id.birthday))
							.setText(dateString);
				} else {
					((TextView) DetailInfPage.this.findViewById(R.id.birthday))
							.setText("");
				}
			} catch (Exception e) {
				ApplicationApp.Loge(TAG, "DetailInf_S_Page birthday exception e");
				((TextView) DetailInfPage.this.findViewById(R.id.birthday))
						.setText("");
			}
			try {
				if (con.getSex().equals("1")) {
					sex.setText("男");
				} else if (con.getSex().equals("2")) {
					sex.setText("女");
				} else {
					sex.setText("");
				}
				// This repeats the sex check and also restores visibility. A contact hidden on an
				// earlier pass as unknown shows the icon again once a refresh brings "1" or "2".
				if (con.getSex().equals("1")) {
					sexImg.setImageResource(R.drawable.male);
					sexImg.setVisibility(View.VISIBLE);
				} else if (con.getSex().equals("2")) {
					sexImg.setImageResource(R.drawable.fmale);
					sexImg.setVisibility(View.VISIBLE);
				} else if (con.getSex().isEmpty()) {
					sexImg.setVisibility(View.GONE);
				}

				// The party icon is made INVISIBLE rather than GONE, so the layout keeps its space
				// whether or not it is shown.
				if (con.getIsparty().equals("1")) {
					ispartyImg.setVisibility(View.VISIBLE);
				} else {
					ispartyImg.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				ApplicationApp.Loge(TAG, "DetailInf_S_Page birthday exception e");
				sex.setText("");
			}
		}
	}

	/**
	 * Binds every view field by its layout id. It must run after setContentView and before init or
	 * addListener.
	 */
	private void getViewId() {
		detail_phoneLayout = (LinearLayout) findViewById(R.id.detail_phone);
		detail_workphoneLayout = (LinearLayout) findViewById(R.id.detail_workphone);
		detail_emailLayout = (LinearLayout) findViewById(R.id.detail_email);

		headLeft = findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);
		headRight.setText("刷新");
		userImg = (RoundCornerImageView) findViewById(R.id.user_face);
		sexImg = (ImageView) findViewById(R.id.seximg);
		ispartyImg = (ImageView) findViewById(R.id.isparty);
		onlineimg = (ImageView) findViewById(R.id.inf_onlineimg);
		send = (Button) findViewById(R.id.send);
		nextname = (TextView) findViewById(R.id.nextname);
		department = (TextView) findViewById(R.id.department);
		position = (TextView) findViewById(R.id.position);
		phone = (TextView) findViewById(R.id.phone);
		workphone = (TextView) findViewById(R.id.workphone);
		email = (TextView) findViewById(R.id.email);
		qq = (TextView) findViewById(R.id.qq);
		address = (TextView) findViewById(R.id.address);
		remark = (TextView) findViewById(R.id.remark);
		deltailremark = (TextView) findViewById(R.id.deltailremark);
		sex = (TextView) findViewById(R.id.sex);
		voice_chat_btn = (Button)findViewById(R.id.voice_chat_btn);
	}

	/**
	 * This runs on a new thread each time because network I/O is not allowed on the UI thread.
	 * Views are only touched through handler messages. Looper.prepare gives this thread a message
	 * queue, which is quit before Looper.loop at the end so the thread can finish.
	 */
	private void updateData() {
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				Socket detailsc = null;
				try {
					// Raised before the connection so that addupdata refuses a second refresh
					// while this one connects. The finally block clears it on every exit.
					isrefresh = true;
					detailsc = new Socket();
					SocketAddress isa = new InetSocketAddress(
							ApplicationApp.ipAdd, ApplicationApp.port);
					// The connect timeout is 40000 ms, and the read below waits up to 30000 ms.
					detailsc.connect(isa, 40000);

					try {
						// The surname-to-letter table is fetched over the same socket only if it
						// is still empty. A failure here is logged and the request still goes
						// ahead.
						if ((ApplicationApp.baijiaxing == null || ApplicationApp.baijiaxing
								.length() == 0)) {
							GetDataFunction.get_BaiJiaXing(context, detailsc);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// The request is a JSON array: command name, own id, security code, target id,
					// each URL-encoded as UTF-8.
					JSONArray jsonget_user = new JSONArray();
					jsonget_user.put("get_user_info");
					jsonget_user.put(URLEncoder.encode(ApplicationApp.selfId
							+ "", "UTF-8"));
					jsonget_user.put(URLEncoder.encode(
							ApplicationApp.securitycode, "UTF-8"));
					jsonget_user.put(URLEncoder.encode(con.getId() + "",
							"UTF-8"));
					// Without a security code, nothing is sent. The early return still runs
					// finally, so the flag is cleared and the socket is closed.
					if (ApplicationApp.securitycode.isEmpty()) {
						return;
					}
					// The request is sent prefixed with "regzip ", and the reply comes back
					// gzip-compressed. A null result means no usable reply and ends the refresh
					// quietly.
					byte[] resultbyte = MamsSocket.GZIPReadLineSocket(context,
							detailsc, "regzip " + jsonget_user.toString(),
							30000);
					if (resultbyte == null) {
						return;
					}
					String result = DataDispose
							.decompressionByteToStringGZIP(resultbyte);
					// A nonzero status from CheckStrReturn is handed to errorReturn and stops the
					// refresh before con or the database is changed.
					int checktype = CheckDispose.CheckStrReturn(result);
					if (checktype != 0) {
						CheckDispose.errorReturn(checktype, context);
						return;
					}

					// The JSON object starts after the first character of the reply, which is
					// skipped.
					JSONObject json_con = new JSONObject(result.substring(1,
							result.length()));

					// Each field maps the literal text "null" to an empty string. A missing key
					// throws JSONException, which abandons the whole refresh before the database
					// write.
					String temp = json_con.getString("work_phone");
					if (temp == null || temp.equals("null")) {
						con.setWorkphone("");
					} else {
						con.setWorkphone(temp);
					}

					temp = json_con.getString("loginname");
					if (temp == null || temp.equals("null")) {
						con.setLoginname("");
					} else {
						con.setLoginname(temp);
						// The index letter comes from the surname table keyed by the name's first
						// character, and falls back to PinYin when that lookup throws.
						try {
							con.setLetter(ApplicationApp.baijiaxing
									.getString(temp.substring(0, 1)));
						} catch (Exception e) {
							con.setLetter(PinYin.hanziToPingHead(temp.substring(
									0, 1)));
						}
					}
					temp = json_con.getString("rolename");
					if (temp == null || temp.equals("null")
							|| temp.length() == 0) {
						con.setRolename("");
					} else {
						con.setRolename(temp);
					}

					// A JSON null group becomes -1. A non-numeric value throws and aborts the
					// refresh.
					temp = json_con.getString("groupid");
					if (temp == null || temp.equals("null")) {
						con.setGroupid(-1);
					} else {
						con.setGroupid(Long.parseLong(temp));
					}

					temp = json_con.getString("faceurl");
					if (temp == null || temp.equals("null")) {
						con.setFaceurl("");
					} else {
						con.setFaceurl(temp);
					}

					temp = json_con.getString("phone");
					if (temp == null || temp.equals("null")) {
						con.setPhone("");
					} else {
						con.setPhone(temp);
					}

					temp = json_con.getString("hash");
					if (temp == null || temp.equals("null")) {
						con.setHash("");
					} else {
						con.setHash(temp);
					}

					// roleid has its own catch, so a bad value keeps the previous role id instead
					// of aborting the refresh.
					try {
						temp = json_con.getString("roleid");
						if (temp == null || temp.equals("null")) {
							con.setRoleid(-1);
						} else {
							con.setRoleid(Long.parseLong(temp));
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					temp = json_con.getString("groupname");
					if (temp == null || temp.equals("null")) {
						con.setGroupname("");
					} else {
						con.setGroupname(temp);
					}

					temp = json_con.getString("sex");
					if (temp == null || temp.equals("null")) {
						con.setSex("");
					} else {
						con.setSex(temp);
					}

					temp = json_con.getString("birthday");
					if (temp == null || temp.equals("null")) {
						con.setBirthday("");
					} else {
						con.setBirthday(temp);
					}

					temp = json_con.getString("address");
					if (temp == null || temp.equals("null")) {
						con.setAddress("");
					} else {
						con.setAddress(temp);
					}

					temp = json_con.getString("qq");
					if (temp == null || temp.equals("null")) {
						con.setQq("");
					} else {
						con.setQq(temp);
					}

					temp = json_con.getString("mail");
					if (temp == null || temp.equals("null")) {
						con.setEmail("");
					} else {
						con.setEmail(temp);
					}

					// The big avatar fields are optional. If either key is missing, the earlier
					// values are kept.
					try {
						bigFaceUrl = "http://" + ApplicationApp.ipAdd
								+ json_con.getString("bigfaceurl");
						bigFaceMd5 = json_con.getString("bigfacemd5");
					} catch (Exception e) {

					}
					temp = json_con.getString("description");
					if (temp == null || temp.equals("null")) {
						con.setRemark("");
					} else {
						con.setRemark(temp);
					}
					int si = 0;
					try {
						con.setMyorder(si);
					} catch (Exception e) {
						con.setMyorder(100);
					}

					try {
						temp = "0";
						if (temp == null || temp.equals("null")) {
							con.setIsparty("0");
						} else {
							con.setIsparty(temp);
						}
					} catch (Exception e) {
						con.setIsparty("0");
					}

					// replace into overwrites any existing row for this user and contact. Text
					// values are quote-escaped through sqlText, while roleid is written unquoted
					// as a number.
					ApplicationApp.mamsDB.execSQL("replace into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,sex,workphone,birthday,address,qq,email,remark,hash,isparty,myorder) values('"
							+ sqlText(ApplicationApp.mamsname)
							+ "','"
							+ con.getId()
							+ "','"
							+ sqlText(con.getAllLetter())
							+ "','"
							+ sqlText(con.getPhone())
							+ "','"
							+ sqlText(con.getLoginname())
							+ "','"
							+ sqlText(con.getGroupname())
							+ "','"
							+ con.getGroupid()
							+ "','"
							+ sqlText(con.getRolename())
							+ "',"
							+ con.getRoleid()
							+ ",'"
							+ sqlText(con.getFaceurl())
							+ "','"
							+ sqlText(con.getSex())
							+ "','"
							+ sqlText(con.getWorkphone())
							+ "','"
							+ sqlText(con.getBirthday())
							+ "','"
							+ sqlText(con.getAddress())
							+ "','"
							+ sqlText(con.getQq())
							+ "','"
							+ sqlText(con.getEmail())
							+ "','"
							+ sqlText(con.getRemark())
							+ "','"
							+ sqlText(con.getHash())
							+ "','"
							+ sqlText(con.getIsparty()) + "','" + con.getMyorder() + "')");

					// The views are refreshed from con on the main thread before the slower avatar
					// download starts.
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);

					// The server's facemd5 is compared with the MD5 of the file at the old
					// faceurl. A changed faceurl or a changed image both lead to a download.
					temp = json_con.getString("facemd5");
					if (temp != null
							&& !(temp.equals(DataDispose
									.FileMD5(ApplicationApp.savePath
											+ con.getFaceurl() + "1")))) {
						String facePath = ApplicationApp.savePath
								+ json_con.getString("faceurl") + "1";
						// The download happens only when the target stays inside the avatar
						// directory. A failed download leaves con, the database and the image as
						// they were.
						if (isInsideSavePath(facePath)
								&& DataDispose.savetHttpFile(
										"http://" + ApplicationApp.ipAdd
												+ json_con.getString("faceurl"),
										facePath)) {
							ContentValues msglistValues = new ContentValues();
							msglistValues.put("faceurl",
									json_con.getString("faceurl"));
							// Only the faceurl column is updated here, and this goes through
							// ApplicationApp.db rather than mamsDB.
							ApplicationApp.db
									.update("MsgUserInf",
											msglistValues,
											" username='"
													+ sqlText(ApplicationApp.mamsname)
													+ "' and id="
													+ con.getId(), null);
							// 通知更新列表头像和 对应群组的更新
							con.setFaceurl(json_con.getString("faceurl"));
							// The avatar is redrawn on the main thread from the newly downloaded
							// file.
							handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
							// The facechange broadcast carries the contact id and the new faceurl,
							// so other screens can swap in the new avatar.
							Intent intent = new Intent();
							intent.setAction("android.intent.action.facechange");
							intent.putExtra("action", "facechange");
							intent.putExtra("id", con.getId());
							intent.putExtra("faceurl",
									json_con.getString("faceurl"));
							context.sendBroadcast(intent);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isrefresh = false;
					// The socket is closed whether the refresh succeeded, returned early or threw.
					if (detailsc != null) {
						try {
							detailsc.close();
						} catch (Exception e) {
						}
					}
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

	private void addupdata() {
		// This guard uses a 3000 ms window, wider than the other buttons' 1000 ms, and it shares
		// the same clickTime.
		if (System.currentTimeMillis() - ApplicationApp.clickTime > 3000) {
			ApplicationApp.clickTime = System.currentTimeMillis();
			// Shows a network error toast both when the network is down and when a refresh is
			// already running.
			if (!MamsServer.netUsable || isrefresh) {
				ApplicationApp.toastShow("网络连接异常！");
			} else {
				updateData();
			}
		}
	}

	private void quarySQL() {
		try {
			Intent intent = this.getIntent();
			// A missing extras bundle throws here. The catch then shows a data-error toast and
			// finishes the activity.
			id = intent.getExtras().getLong("id");
			String sql = "select * from MsgUserInf where username='"
					+ sqlText(ApplicationApp.mamsname) + "' and id=" + id;
			// The row is looked up by the current user's name and the contact id, so each
			// logged-in account keeps its own copy of a contact.
			Cursor c = ApplicationApp.mamsDB.querySQL(sql);
			// Only the first matching row is used. myorder is passed as 0 instead of being read
			// from the table.
			if (c.moveToFirst()) {
				con = new ContactsListContent(
						c.getLong(c.getColumnIndex("id")),
						c.getString(c.getColumnIndex("letter")),
						c.getString(c.getColumnIndex("phone")),
						c.getString(c.getColumnIndex("loginname")),
						c.getString(c.getColumnIndex("groupname")),
						c.getLong(c.getColumnIndex("groupid")),
						c.getString(c.getColumnIndex("rolename")),
						c.getLong(c.getColumnIndex("roleid")),
						c.getString(c.getColumnIndex("faceurl")),
						c.getString(c.getColumnIndex("sex")),
						c.getString(c.getColumnIndex("workphone")),
						c.getString(c.getColumnIndex("birthday")),
						c.getString(c.getColumnIndex("address")),
						c.getString(c.getColumnIndex("qq")),
						c.getString(c.getColumnIndex("email")),
						c.getString(c.getColumnIndex("remark")),
						c.getString(c.getColumnIndex("hash")),
						c.getString(c.getColumnIndex("isparty")), 0,
						c.getString(c.getColumnIndex("other")));
			} else {
				// With no cached row, a placeholder holding only the id is used, so the page shows
				// blanks until the server refresh fills them.
				con = new ContactsListContent(id, "", "", "", "", 0, "", 0,
						"", "", "", "", "", "", "", "", "", "", 0, "");
			}
			// The cursor is closed on the normal path.
			c.close();
		} catch (Exception e) {
			ApplicationApp.toastShow("数据错误!");
			finish();
		}
	}
}
