/*
 * Runs the settings screen. onCreate binds the views, restores saved choices into the checkboxes,
 * and only then attaches listeners. Each toggle is written back to ApplicationApp.preferences, and
 * several are also copied into static ApplicationApp flags. Changing the server IP, clearing data,
 * and checking for updates do their slow work on background threads. Those threads report back
 * through the main-thread handler, which dismisses the shared loading dialog or shows a toast. The
 * screen also offers the TTS package download, opens the ringtone page, and closes itself from the
 * back bar.
 */
package com.elbefen.hhgnews.modify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.Login;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.FileDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.helper.MsgNotification;
import com.elbefen.hhgnews.helper.UpdateManager;
import com.elbefen.hhgnews.lib.AskDialog;
import com.elbefen.hhgnews.lib.LoadingDialog;
import com.elbefen.hhgnews.mams.MamsMainPage;
import com.elbefen.hhgnews.server.MamsServer;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class Setting extends Activity {
	LayoutInflater inflater;
        /**
         * Message codes the handler switches on: 11 ends a cleanup (dismiss plus toast), 12 only
         * dismisses the loading dialog, and 14 reports that the installed version is current.
         */
        private final int UPLOAD_DATA1_1 = 11,
                UPLOAD_DATA1_2 = 12, UPLOAD_DATA1_4 = 14;
	PackageInfo packageInfo;
	/**
	 * Shared between the dialog callbacks and the handler: it is set when a cleanup starts, and
	 * messages 11 and 12 dismiss it. The handler checks for null because it may never have been
	 * shown.
	 */
	Dialog loadingDialog;
	private CheckBox setting_topmsgpreview = null,
                setting_showphonefloat = null, setting_shownotify = null,
                setting_autovoice = null, setting_invoice = null,
                voicenotify = null, setting_showlog = null, ipadd_locker = null;
	private EditText setting_ipet = null;
	/**
	 * Holds the IP text captured when the lock box is ticked, so the cancel button of the change
	 * dialog can put it back.
	 */
	public String tempIpAdd = "";
	/**
	 * Assigned in init; every listener and the dialogs use it, so init must run before any click
	 * can arrive.
	 */
	private Context context = null;
	private LinearLayout backlayout, clear_data = null, check_update = null,
			rings_setting = null, check_tts = null;
	private View backView = null;
	/**
	 * The 480 default is replaced in init by the display width, which all dialogs here use as
	 * their width.
	 */
	int dialogWidth = 480;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Order matters: init reads the views bound here. Listeners are attached only after init,
		// so the setChecked calls that restore state do not fire listeners, commit preferences
		// again, or post a notification.
		getViewId();
		init();
		addListener();
	}

	/*
	 * 绑定控件ID
	 */
	private void getViewId() {
		this.setting_topmsgpreview = (CheckBox) findViewById(R.id.setting_topmsgpreview);
		this.setting_showphonefloat = (CheckBox) findViewById(R.id.setting_showphonefloat);
		this.setting_shownotify = (CheckBox) findViewById(R.id.setting_shownotify);
		this.setting_autovoice = (CheckBox) findViewById(R.id.setting_autovoice);
		this.setting_invoice = (CheckBox) findViewById(R.id.setting_outvoice);
		this.voicenotify = (CheckBox) findViewById(R.id.setting_voicenotify);
		this.setting_showlog = (CheckBox) findViewById(R.id.setting_showlog);
		this.ipadd_locker = (CheckBox) findViewById(R.id.ipadd_locker);

		this.setting_ipet = (EditText) findViewById(R.id.setting_ipet);

		this.check_tts = (LinearLayout) findViewById(R.id.check_tts);
		this.clear_data = (LinearLayout) findViewById(R.id.clear_data);
		this.check_update = (LinearLayout) findViewById(R.id.check_update);
		this.rings_setting = (LinearLayout) findViewById(R.id.rings_setting);
		this.backlayout = (LinearLayout) findViewById(R.id.backlayout);
		// Both fields point at the same view id, and both receive the back listener below.
		this.backView = findViewById(R.id.backlayout);

	}

	/*
	 * 添加各种监听器
	 */
	private void addListener() {

		this.setting_topmsgpreview
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The listener reads the field's state rather than isChecked, which gives
						// the same value. The static flag is updated with the preference so other
						// code sees the change without rereading preferences.
						Editor editor = ApplicationApp.preferences.edit();
						if (setting_topmsgpreview.isChecked()) {
							editor.putBoolean("topmsgpreview", true);
							ApplicationApp.topmsgpreview = true;
						} else {
							editor.putBoolean("topmsgpreview", false);
							ApplicationApp.topmsgpreview = false;
						}
						editor.commit();
					}
				});
		this.setting_showphonefloat
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Editor editor = ApplicationApp.preferences.edit();
						if (setting_showphonefloat.isChecked()) {
							editor.putBoolean("showphonefloat", true);
							ApplicationApp.showphonefloat = true;
						} else {
							editor.putBoolean("showphonefloat", false);
							ApplicationApp.showphonefloat = false;
						}
						editor.commit();
					}
				});
		this.setting_shownotify
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Editor editor = ApplicationApp.preferences.edit();
						if (setting_shownotify.isChecked()) {
							editor.putBoolean("shownotify", true);
							ApplicationApp.shownotify = true;
							// Turning the option on posts the notification at once with empty
							// title and text. Turning it off cancels the notification with the
							// fixed id 7195.
							MsgNotification.AddNotification("", "");
						} else {
							editor.putBoolean("shownotify", false);
							ApplicationApp.shownotify = false;
							ApplicationApp.nm.cancel(7195);
						}
						editor.commit();
					}
				});
        this.check_update.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore repeated clicks within one second
                if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) <= 1000L) {
                    return;
                }
                // ApplicationApp.clickTime is one shared timestamp. The debounce therefore spans
                // every button that checks it: a tap on clear data within a second of tapping
                // check update is ignored.
                ApplicationApp.clickTime = System.currentTimeMillis();
                // The update check does network I/O, so it runs in an AsyncTask rather than on the
                // UI thread.
                GetDataTask tasks = new GetDataTask();
                tasks.execute();
            }
        } );
		this.setting_invoice
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unlike the options above, this one and autovoice and voicenotify are
						// only persisted and have no static copy, so readers must consult
						// preferences.
						Editor editor = ApplicationApp.preferences.edit();
						if (setting_invoice.isChecked()) {
							editor.putBoolean("invoice", true);
						} else {
							editor.putBoolean("invoice", false);
						}
						editor.commit();
					}
				});

		this.setting_autovoice
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Editor editor = ApplicationApp.preferences.edit();
						if (setting_autovoice.isChecked()) {
							editor.putBoolean("autovoice", true);
						} else {
							editor.putBoolean("autovoice", false);
						}
						editor.commit();
					}
				});
        this.check_tts.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) <= 1000L) {
                    return;
                }
                ApplicationApp.clickTime = System.currentTimeMillis();
                try {
                    // Presence of the TTS package is tested through PackageManager.
                    // NameNotFoundException means it is not installed, so the user is offered the
                    // download.
                    packageInfo = ( context.getPackageManager()
                                          .getPackageInfo( "com.iflytek.tts", 0 ) );
                } catch ( PackageManager.NameNotFoundException e ) {
                    packageInfo = null;
                }
                if ( packageInfo == null ) {
                    alertInstallTTSData();
                } else {
                    ApplicationApp.toastShow( "已安装TTS数据包，无需下载！" );
                }
            }
        } );
		this.voicenotify
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Editor editor = ApplicationApp.preferences.edit();
						if (voicenotify.isChecked()) {
							editor.putBoolean("voicenotify", true);
						} else {
							editor.putBoolean("voicenotify", false);
						}
						editor.commit();
					}
				});
		this.setting_showlog
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Editor editor = ApplicationApp.preferences.edit();
						if (setting_showlog.isChecked()) {
							editor.putBoolean("showlog", true);
							ApplicationApp.showlog = true;
						} else {
							editor.putBoolean("showlog", false);
							ApplicationApp.showlog = false;
						}
						editor.commit();
					}
				});

		this.ipadd_locker
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Ticking unlocks the IP field. Unticking locks it and asks for
						// confirmation only if the text differs from both the saved "IP"
						// preference and ApplicationApp.ipAdd. For example, with both equal to A
						// and the field edited to B, the dialog appears; editing B back to A
						// leaves nothing to confirm.
						if (ipadd_locker.isChecked()) {
							setting_ipet.setEnabled(true);
							tempIpAdd = setting_ipet.getText().toString();
						} else {
							setting_ipet.setEnabled(false);
							if (!ApplicationApp.preferences
									.getString("IP", "").equals(
											setting_ipet.getText().toString())
									&& !ApplicationApp.ipAdd.equals(setting_ipet
											.getText().toString())) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										Setting.this);
								builder.setTitle("智能化运维交互平台");
								builder.setMessage("若更换IP会清除所有聊天数据，确定更换?");
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// The loading dialog is created on the UI thread
												// before the worker starts, so the worker's final
												// message has a dialog to dismiss.
												ApplicationApp.nm
														.cancel(ApplicationApp.msgID);
												setting_ipet.setEnabled(false);
												try {
													LoadingDialog ld = new LoadingDialog(
															Setting.this,
															dialogWidth,
															"正在清理中...请稍后...");
													loadingDialog = ld
															.getLoadingDialog();
												} catch (Exception e) {
													e.printStackTrace();
												}
												// The worker wipes the four message tables and the
												// img, voice and files folders, and saves the new
												// IP. It then clears the login state and the saved
												// username, closes the old socket, and stops
												// MamsServer. Next it builds a socket for the new
												// address, broadcasts closefirstpage, signals the
												// handler, and opens Login.
												new Thread(new Runnable() {

													@Override
													public void run() {
														ApplicationApp.mamsDB
																.execSQL("delete from MsgGroupList");
														ApplicationApp.mamsDB
																.execSQL("delete from MsgList");
														ApplicationApp.mamsDB
																.execSQL("delete from MsgContent");
														ApplicationApp.mamsDB
																.execSQL("delete from FileInf");
														File deleteImg = new File(
																ApplicationApp.savePath
																		+ "/img/");
														if (deleteImg.exists()) {
															FileDispose
																	.deleteFile(deleteImg);
														}
														// Each folder is recreated empty right after
														// deletion, so later saves into it find the
														// directory.
														deleteImg.mkdirs();
														File deleteVoice = new File(
																ApplicationApp.savePath
																		+ "/voice/");
														if (deleteVoice.exists()) {
															FileDispose
																	.deleteFile(deleteVoice);
														}
														deleteVoice.mkdirs();
														File deleteFiles = new File(
																ApplicationApp.savePath
																		+ "/files/");
														if (deleteFiles.exists()) {
															FileDispose
																	.deleteFile(deleteFiles);
														}
														deleteFiles.mkdirs();
														Editor editor = ApplicationApp.preferences
																.edit();
														editor.putString("IP",
																setting_ipet
																		.getText()
																		.toString());
														// The login flag, name, security code and selfId are
														// reset together, and the username preference is
														// blanked in the same commit.
														ApplicationApp.logintrue = false;
														ApplicationApp.mamsname = "";
														ApplicationApp.securitycode = "";
														ApplicationApp.selfId = -1;
														editor.putString(
																"username", "");
														editor.commit();
														MamsSocket
																.closeSocket();
														Setting.this.finish();
														Intent lbs = new Intent(
																context,
																MamsServer.class);
														context.stopService(lbs);
														// ipAdd is assigned before the new ElbefenSocket is
														// constructed, so the socket uses the new address
														// with the existing port.
														ApplicationApp.ipAdd = setting_ipet
																.getText()
																.toString();
														ApplicationApp.elbefenSocket = new ElbefenSocket(ApplicationApp.ipAdd, ApplicationApp.port);
														Intent intentclose = new Intent();
														intentclose
																.setAction("android.intent.action.closefirstpage");
														context.sendBroadcast(intentclose);
														// A zero delay still goes through the handler, so
														// the dialog dismissal and completion toast run on
														// the main thread.
														handler.sendEmptyMessageDelayed(
																UPLOAD_DATA1_1,
																0);
														Intent intent1 = new Intent();
														intent1.setClass(
																Setting.this,
																Login.class);
														context.startActivity(intent1);
														ApplicationApp
																.toastShow("IP地址更变,请重新登录 !");
													}
												}).start();
												dialog.dismiss();
											}
										});
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Cancelling restores the text captured when the
												// lock was ticked and locks the field again. The
												// lock box itself stays unticked.
												setting_ipet.setText(""
														+ tempIpAdd);
												setting_ipet.setEnabled(false);
											}
										});
								builder.create().show();
							}
						}
					}
				});
		this.clear_data.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) <= 1000L) {
					return;
				}
				ApplicationApp.clickTime = System.currentTimeMillis();
				// AskDialog exposes its cancel and sure buttons, and their listeners are attached
				// here after construction.
				final AskDialog ask = new AskDialog(context, dialogWidth,
						"确定要清除所有数据吗?", true);
				ask.getCancel().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ask.getAskDialogDialog().dismiss();
					}
				});
				ask.getSure().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ask.getAskDialogDialog().dismiss();
						ApplicationApp.nm.cancel(ApplicationApp.msgID);
						// A throwaway WebView is used only to clear the WebView cache and history.
						WebView webViewtemp = new WebView(context);
						webViewtemp.clearCache(true);
						webViewtemp.clearHistory();
						LoadingDialog ld = new LoadingDialog(Setting.this, dialogWidth,
								"正在清理中...请稍后...");
						loadingDialog = ld.getLoadingDialog();
						// This cleanup covers the same tables and folders as the IP change, plus
						// style and deletePubappse, and the in-memory cache. It then broadcasts
						// msglistpage with action "clear" so the message list can empty itself.
						// The login state and IP are left as they are.
						new Thread(new Runnable() {

							@Override
							public void run() {
								try{
								ApplicationApp.mamsDB
										.execSQL("delete from MsgGroupList");
								ApplicationApp.mamsDB
										.execSQL("delete from MsgList");
								ApplicationApp.mamsDB
										.execSQL("delete from MsgContent");
                                ApplicationApp.mamsDB
                                        .execSQL("delete from FileInf");
								File deleteImg = new File(ApplicationApp.savePath
										+ "/img/");
								if (deleteImg.exists()) {
									FileDispose.deleteFile(deleteImg);
								}
								deleteImg.mkdirs();
								File deleteVoice = new File(
										ApplicationApp.savePath + "/voice/");
								if (deleteVoice.exists()) {
									FileDispose.deleteFile(deleteVoice);
								}
								deleteVoice.mkdirs();
								File deleteFiles = new File(
										ApplicationApp.savePath + "/files/");
								if (deleteFiles.exists()) {
									FileDispose.deleteFile(deleteFiles);
								}
								File deleteStyle = new File(
										ApplicationApp.savePath + "/style/");
								if (deleteStyle.exists()) {
									FileDispose.deleteFile(deleteStyle);
								}
								deleteStyle.mkdirs();
								File deletePubappse = new File(
										ApplicationApp.savePath + "/deletePubappse/");
								if (deletePubappse.exists()) {
									FileDispose.deleteFile(deletePubappse);
								}
								deletePubappse.mkdirs();
								// The memory cache is cleared along with the files, so images
								// already held in memory do not reappear after the folders are
								// wiped.
								ApplicationApp.memoryCache.clear();
								Intent intent = new Intent();
								intent.setAction("android.intent.action.msglistpage");
								intent.putExtra("action", "clear");
								sendBroadcast(intent);
								handler.sendEmptyMessageDelayed(UPLOAD_DATA1_1,
										0);
								}catch (Exception e) {
									// Any exception still sends UPLOAD_DATA1_1, so the loading
									// dialog is dismissed instead of staying on screen.
									ApplicationApp.Loge(ApplicationApp.TAG,"Setting clear_data thread exception e");
									handler.sendEmptyMessageDelayed(UPLOAD_DATA1_1,	0);
								}

							}
						}).start();
					}
				});

			}
		});
		this.rings_setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) <= 1000L) {
					return;
				}
				ApplicationApp.clickTime = System.currentTimeMillis();
				// Opening the ringtone page is wrapped in a try, so a launch failure only prints a
				// stack trace.
				try {
					Intent intent = new Intent();
					intent.setClass(Setting.this, RingsSetPage.class);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
        View.OnClickListener onbackclick = new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                Setting.this.finish();
            }
        };
        backView.setOnClickListener( onbackclick );
        backlayout.setOnClickListener( onbackclick );
	}

	/**
	 * Asks whether to download the TTS package. On confirm, it fires a VIEW intent on the
	 * package's web address, letting whatever app handles that link do the download; a launch
	 * failure is only printed.
	 */
	private void alertInstallTTSData() {
		final AskDialog ask = new AskDialog( context, dialogWidth,
				"是否现在下载TTS语音数据包?", true );
		ask.getCancel().setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				ask.getAskDialogDialog().dismiss();
			}
		} );
		ask.getSure().setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				ask.getAskDialogDialog().dismiss();
				try {
					String ttsDataUrl = "http://www.vendor.example/android/yunwei/TTS.apk";
					Uri ttsDataUri = Uri.parse( ttsDataUrl );
					Intent ttsIntent = new Intent(
							"android.intent.action.VIEW", ttsDataUri );
					startActivity( ttsIntent );
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		} );
	}

	/**
	 * Shows the current IP locked, sizes dialogs to the screen width, and restores each checkbox
	 * from preferences. It only ever sets boxes to checked, so an unchecked state comes from the
	 * layout. voicenotify and topmsgpreview default to true when no preference exists; the others
	 * default to false.
	 */
	private void init() {
		context = this;
		setting_ipet.setText(ApplicationApp.ipAdd);
		setting_ipet.setEnabled(false);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Display.getWidth returns the width in pixels. That value becomes the width passed to
		// every LoadingDialog and AskDialog here.
		dialogWidth = display.getWidth();
		if (ApplicationApp.preferences.getBoolean("invoice", false)) {
			setting_invoice.setChecked(true);
		}
		if (ApplicationApp.preferences.getBoolean("autovoice", false)) {
			setting_autovoice.setChecked(true);
		}
		if (ApplicationApp.preferences.getBoolean("voicenotify", true)) {
			voicenotify.setChecked(true);
		}
		if (ApplicationApp.preferences.getBoolean("showlog", false)) {
			setting_showlog.setChecked(true);
		}
		if (ApplicationApp.preferences.getBoolean("shownotify", false)) {
			setting_shownotify.setChecked(true);
		}
		if (ApplicationApp.preferences.getBoolean("showphonefloat", false)) {
			setting_showphonefloat.setChecked(true);
		}
		if (ApplicationApp.preferences.getBoolean("topmsgpreview", true)) {
			setting_topmsgpreview.setChecked(true);
		}
	}

	/**
	 * Created as a field on the UI thread, the handler is bound to the main looper. Background
	 * threads post to it to touch the dialog or show toasts.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1_1:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				ApplicationApp.toastShow("清理完成!");
				break;
			case UPLOAD_DATA1_2:
				try {
					// Exceptions from dismiss are swallowed here, so an already-dismissed dialog
					// does not disrupt the check.
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
				}
				break;
			case 3:
				try {
					LoadingDialog ld = new LoadingDialog(Setting.this,
							dialogWidth, "正在加载铃声，请稍后...");
					loadingDialog = ld.getLoadingDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA1_4:
				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(context, "当前版本已是最新!", 0).show();
				break;
			default:
				break;
			}
		}

	};
    /**
     * The task calls get_update_version off the UI thread and keeps the text in content.
     * onPostExecute, which runs on the UI thread, acts only on non-empty text: it hands it to an
     * UpdateManager set to fetch the APK from the server into the app cache as update.apk. An
     * empty result, for up-to-date or failed checks, shows nothing more here.
     */
    private class GetDataTask extends AsyncTask<Void, Void, List<String>> {
        private String content = null;
        /**
         * The path is fixed when the task object is created, so it uses the IP current at click
         * time.
         */
        String path = "http://" + ApplicationApp.ipAdd
                + "/im_client/";
        String apkname = "hhgnews.apk";

        @Override
        protected List<String> doInBackground( Void... params ) {
            content = get_update_version();
            return null;
        }

        @Override
        protected void onPostExecute( List<String> result ) {
            if ( content == null ) {
                super.onPostExecute( result );
            } else if ( !content.isEmpty() ) {
                UpdateManager mUpdateManager = new UpdateManager( Setting.this,
                                                                path + apkname, getCacheDir()
                                                                                        .getPath()
                                                                        + "/"
                                                                        + "update.apk" );
                mUpdateManager.checkUpdateInfo( content );
            }
        }
    }

	/**
	 * Downloads hhgnews.hash.txt from the server and compares it with DataDispose.getPackageMD5.
	 * If they match, it posts the up-to-date toast, stores the first ten characters of the
	 * formatted current time under "update", and returns "". If they differ, it downloads
	 * hhgnews.note.txt and returns that text as the update description. A non-200 response or an
	 * error yields "".
	 */
	public String get_update_version() {
		String updataCon = "";
		String path = "http://" + ApplicationApp.ipAdd
                + "/im_client/";
		String hashtxt = "hhgnews.hash.txt";
		try {
			String contenttxt = "hhgnews.note.txt";
			URL url = new URL(path + hashtxt);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("GET");
			// Each request gets a 12-second connect and read timeout, so a full check can wait up
			// to about 48 seconds across both files.
			connection.setReadTimeout(12000);
			connection.setConnectTimeout(12000);
			if (connection.getResponseCode() == 200) {
				InputStream inStream = connection.getInputStream();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				try {
					// Reads in 1024-byte chunks until read returns -1. The finally block closes
					// the stream even if a read throws.
					while ((len = inStream.read(buffer)) != -1) {
						data.write(buffer, 0, len);
					}
				} finally {
					inStream.close();
				}
				// The body is decoded as UTF-8 and compared exactly, with no trimming, so any
				// extra character such as a trailing newline makes it differ from the local MD5
				// and counts as an update.
				updataCon = new String(data.toByteArray(), "utf-8").toString();
				if (DataDispose.getPackageMD5(context).equals(updataCon)) {
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1_4, 0);
					connection.disconnect();
					Editor editor = ApplicationApp.preferences.edit();
					editor.putString(
							"update",
							DataDispose.LongTimetoString(
									System.currentTimeMillis()).substring(0, 10));
					editor.commit();
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1_2, 0);
				} else {
					// The hash connection is closed before the second request for the note file.
					connection.disconnect();
					try {
						URL conurl = new URL(path + contenttxt);
						HttpURLConnection conconnection = (HttpURLConnection) conurl
								.openConnection();
						conconnection.setRequestMethod("GET");
						conconnection.setReadTimeout(12000);
						conconnection.setConnectTimeout(12000);
						if (conconnection.getResponseCode() == 200) {
							InputStream coninStream = conconnection
									.getInputStream();
							ByteArrayOutputStream condata = new ByteArrayOutputStream();
							byte[] conbuffer = new byte[1024];
							int len1 = 0;
							try {
								while ((len1 = coninStream.read(conbuffer)) != -1) {
									condata.write(conbuffer, 0, len1);
								}
							} finally {
								coninStream.close();
							}
							updataCon = new String(condata.toByteArray(),
									"utf-8").toString();
							conconnection.disconnect();
							// Message 12 dismisses any loading dialog before the note text is
							// returned to the task.
							handler.sendEmptyMessageDelayed(UPLOAD_DATA1_2, 0);
							return updataCon;
						} else {
							conconnection.disconnect();
							return "";
						}
					} catch (Exception e) {
                        handler.sendEmptyMessageDelayed( UPLOAD_DATA1_2, 0 );
						return "";
					}
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
			// On I/O failure the loading dialog is dismissed through the handler, and the error is
			// logged and toasted. The method then returns "", so the task shows no update dialog.
			handler.sendEmptyMessageDelayed(UPLOAD_DATA1_2, 0);
			ApplicationApp.Loge("mams",
					"Setting get_update_version IOException");
			ApplicationApp.toastShow("获取数据失败!");
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationApp.Loge("mams", "Setting get_update_version 未知异常");
			handler.sendEmptyMessageDelayed(UPLOAD_DATA1_2, 0);
			ApplicationApp.toastShow("获取数据失败!");
		}
		return "";
	}
}
