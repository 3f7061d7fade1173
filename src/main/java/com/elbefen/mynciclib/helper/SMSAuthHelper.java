/*
 * Puts an image-code check in front of an action when the last successful SMS send was recent.
 * auth reads the time that sendSuccess stored in SharedPreferences; within authTimeInterval it
 * shows a dialog with a YZCode image and an input field, otherwise it calls back at once. Four
 * typed characters matching the code, ignoring case, call authResult and close the dialog, and a
 * delayed handler message opens the keyboard once the dialog is up. Callers should call
 * sendSuccess after each send so the next auth sees the new time.
 */
package com.elbefen.mynciclib.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

public class SMSAuthHelper {
	// dialog color
	public static final int SMSAUTH_BLUE = 10;// common blue
	public static final int SMSAUTH_SBLUE = 20;// seg blue
	// request data
	private final String PreferencesName = "smsauth";
	private final String saveDataName = "sendTime";// 发送时间
	/**
	 * Milliseconds, compared with the time since the stored send; default 300000, five minutes.
	 */
	private int authTimeInterval = 5 * 60 * 1000;// 验证间隔
	// context
	Context context;
	// dialog
	int dialogStyle = 0;
	int dialogColor = SMSAUTH_BLUE;
	BaseDialog smsdialog;
	long sendTime = 0;
	String yzCodeStr = "";
	// data
	int type = 0;// 标注
	YZCode yzCode;
	EditText smsauth_et;
	// handler id
	private final int HANDLER_OPEN_KEYBOARD = 1;
	// interface
	AuthSMSInterface authSMSInterface;

	public SMSAuthHelper(Context context, int style, AuthSMSInterface authSMSInterface) {
		this.context = context;
		this.dialogStyle = style;
		this.authSMSInterface = authSMSInterface;
	}

	/**
	 * description:请传入一个自定义type区分
	 * 
	 * @param type
	 */
	public void auth(int type) {
		this.type = type;
		initData();
	}

	/**
	 * description:设置验证间隔
	 * 
	 * @param intervalTime
	 */
	public void setIntervalTime(int intervalTime) {
		// A value of 0 or less makes the check in initData never true, so every auth calls back at
		// once.
		this.authTimeInterval = intervalTime;
	}

	/**
	 * description:请传入一个自定义type区分
	 * 
	 * @param type
	 * @param color
	 */
	public void auth(int type, int color) {
		this.type = type;
		// The color stays set for later calls to auth(int) as well.
		this.dialogColor = color;
		initData();
	}

	private void initData() {
		// init data
		if (yzCode == null) {
			yzCode = new YZCode();
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		// Defaults to 0 when nothing was stored, which lies far outside any interval and skips the
		// dialog.
		sendTime = sharedPreferences.getLong(saveDataName, 0);

		// add children view
		if (Math.abs(System.currentTimeMillis() - sendTime) < authTimeInterval) {
			// 间隔内显示验证码验证 logic dialog
			LayoutInflater infl = LayoutInflater.from(context);
			View view = null;
			if (dialogColor == SMSAUTH_BLUE) {
				view = infl.inflate(R.layout.view_smsauth, null);
			} else if (dialogColor == SMSAUTH_SBLUE) {
				view = infl.inflate(R.layout.view_smsauth_sblue, null);
			} else if (dialogColor == 30) {
				// green
				view = infl.inflate(R.layout.view_smsauth, null);
			}
			// init view
			smsauth_et = (EditText) view.findViewById(R.id.smsauth_et);
			final ImageView smsauth_img = (ImageView) view.findViewById(R.id.smsauth_img);
			smsauth_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Refreshing draws a new image, reads the code again right after it and clears
					// the input so an old entry is not compared.
					smsauth_img.setImageBitmap(yzCode.createBitmap());
					yzCodeStr = yzCode.getCode();
					smsauth_et.setText("");
				}
			});
			smsauth_img.setImageBitmap(yzCode.createBitmap());
			yzCodeStr = yzCode.getCode();
			smsdialog = new BaseDialog(context, "self_define", dialogStyle, new BaseDialogListener() {

				@Override
				public void OnClick(Dialog dialog, View view, String editTextStr) {
					// The dialog's button handler only dismisses, so cancelling never calls
					// authResult.
					dialog.dismiss();
				}
			});
			smsdialog.setSelfDefineView(view);
			// set cancel only and title gone
			smsdialog.setButtonText("", "取消");
			if (dialogColor == SMSAUTH_BLUE) {
				smsdialog.dialogcancel.setTextColor(Color.parseColor("#5fc1ff"));
			} else if (dialogColor == SMSAUTH_SBLUE) {
				smsdialog.dialogcancel.setTextColor(Color.parseColor("#097cd9"));
			} else if (dialogColor == 30) {
				// green
				smsdialog.dialogcancel.setTextColor(Color.parseColor("#23AC38"));
				((TextView) view.findViewById(R.id.title_tv)).setTextColor(Color.parseColor("#23AC38"));
			}

			smsdialog.dialogtitle.setVisibility(View.GONE);
			smsdialog.show();
			// The 100 ms delay lets the dialog appear before the handler asks KeyBoardOper to open
			// the keyboard on smsauth_et.
			handler.sendEmptyMessageDelayed(HANDLER_OPEN_KEYBOARD, 100);
			// smsauth_et listener
			smsauth_et.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						String str = smsauth_et.getText().toString();
						// Only exactly four characters are compared; e.g. "aB3x" against "AB3X"
						// passes, while a wrong entry only shows a toast and leaves the dialog
						// open.
						if (str.length() == 4) {
							if (yzCodeStr.toLowerCase().equals(str.toLowerCase())) {
								if (authSMSInterface != null) {
									// This class only ever passes true; a failed check has no
									// callback.
									authSMSInterface.authResult(type, true);
								}
								if (smsdialog != null) {
									smsdialog.dismiss();
								}
							} else {
								Toast.makeText(context, "验证失败,请重试!", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			// 超过间隔直接执行回调
			if (authSMSInterface != null) {
				authSMSInterface.authResult(type, true);
			}
		}
	}

	/**
	 * description:发送成功后调用，记录最后一次发送时间
	 */
	public void sendSuccess() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(saveDataName, System.currentTimeMillis());
		// commit writes synchronously, so the time is stored before this method returns.
		editor.commit();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the helper, so the
	 * keyboard message runs on that thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_OPEN_KEYBOARD:
				// open keyboard
				KeyBoardOper.showKeyBoard(context, smsauth_et);
				break;
			default:
				break;
			}
		}
	};

	// Interface
	public interface AuthSMSInterface {
		/**
		 * authResult: (sms验证后的回调)
		 * 
		 * @param type
		 *            验证开始时用户定义的类型值
		 * 
		 * @param isContinue
		 *            是否用户通过验证，通过时执行下一步的逻辑
		 *
		 */
		public void authResult(int type, boolean isContinue);
	}
}
