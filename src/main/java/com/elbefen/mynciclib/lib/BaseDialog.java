/*
 * Builds every dialog from the single layout lib_dialog_base and chooses its look by hiding or
 * showing sections according to the type string given at construction. The integer constructors
 * map to the same strings through typeName. Both buttons report to one BaseDialogListener, and
 * list rows report their index to a BaseDialogChooseListener. The setters only fill or toggle
 * views, so they can be called at any time after construction.
 */
package com.elbefen.mynciclib.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbefen.mynciclib.R;

/**
 * 通用对话框
 * 
 * 类型: "base"(标题、内容、按钮) "progress"(转圈和文字) "progressbar"(标题、进度条、按钮)
 * "self_define"(标题、自定义视图、按钮) "list_choose"(标题、选项列表)；旧版整数类型 0=base 2=progress 10=self_define
 * 
 * style为调用方的对话框样式编号，当前只有一种外观
 */
public class BaseDialog extends Dialog {
	public TextView dialogtitle;
	public Button dialogsure;
	public Button dialogcancel;
	private TextView contentText;
	private View progressLayout;
	private TextView progressText;
	private ProgressBar progressBar;
	private FrameLayout selfLayout;
	private LinearLayout listLayout;
	private View buttonLayout;
	private BaseDialogListener listener;
	private String type;

	/**
	 * type must be non-null, since init calls equals on it. It is stored before init runs because
	 * init reads it.
	 */
	public BaseDialog(Context context, String type, int style, BaseDialogListener listener) {
		super(context);
		this.type = type;
		this.listener = listener;
		init(context);
	}

	public BaseDialog(Context context, String type, BaseDialogListener listener) {
		this(context, type, 0, listener);
	}

	public BaseDialog(Context context, int type, int style, BaseDialogListener listener) {
		this(context, typeName(type), style, listener);
	}

	public BaseDialog(Context context, int type, BaseDialogListener listener) {
		this(context, typeName(type), 0, listener);
	}

	/**
	 * Any value other than 2 or 10, such as 0 or 5, becomes "base".
	 */
	private static String typeName(int type) {
		switch (type) {
		case 2:
			return "progress";
		case 10:
			return "self_define";
		default:
			return "base";
		}
	}

	private void init(Context context) {
		// The no-title feature has to be requested before setContentView, because the platform
		// rejects feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lib_dialog_base);
		getWindow().setBackgroundDrawableResource(R.drawable.lib_dialog_bg);
		// Width is 85% of the screen width, e.g. 1080 px gives 918 px, and the height follows the
		// content.
		getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);

		dialogtitle = (TextView) findViewById(R.id.dialogtitle);
		dialogsure = (Button) findViewById(R.id.dialogsure);
		dialogcancel = (Button) findViewById(R.id.dialogcancel);
		contentText = (TextView) findViewById(R.id.lib_dialog_content);
		progressLayout = findViewById(R.id.lib_dialog_progress_layout);
		progressText = (TextView) findViewById(R.id.lib_dialog_progress_text);
		progressBar = (ProgressBar) findViewById(R.id.lib_dialog_progressbar);
		selfLayout = (FrameLayout) findViewById(R.id.lib_dialog_self);
		listLayout = (LinearLayout) findViewById(R.id.lib_dialog_list);
		buttonLayout = findViewById(R.id.lib_dialog_buttons);

		// One handler serves both buttons, and the caller tells them apart by view id. With a
		// listener, the dialog stays open until the listener dismisses it, and the text argument
		// is always empty here. Without a listener, either button just dismisses the dialog.
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.OnClick(BaseDialog.this, v, "");
				} else {
					dismiss();
				}
			}
		};
		dialogsure.setOnClickListener(click);
		dialogcancel.setOnClickListener(click);

		// A type that matches none of these branches, "base" included, keeps the layout's default
		// visibility.
		if (type.equals("progress")) {
			dialogtitle.setVisibility(View.GONE);
			contentText.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
		} else if (type.equals("progressbar")) {
			contentText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else if (type.equals("self_define")) {
			contentText.setVisibility(View.GONE);
			selfLayout.setVisibility(View.VISIBLE);
		} else if (type.equals("list_choose")) {
			contentText.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);
		}
	}

	public void setTitleText(String title) {
		dialogtitle.setText(title);
	}

	/**
	 * 标题靠左
	 */
	public void setTitleLeft() {
		dialogtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	public void setContentText(String content) {
		contentText.setText(content);
	}

	public void setProgressText(String text) {
		progressText.setText(text);
	}

	/**
	 * 进度条数值 0-100
	 */
	public void setProgressValue(Integer value) {
		progressBar.setProgress(value);
	}

	public void setSelfDefineView(View view) {
		// Any earlier custom view is removed, so the frame holds at most one child set through
		// this method.
		selfLayout.removeAllViews();
		selfLayout.addView(view);
	}

	/**
	 * 按钮文字，为空时隐藏该按钮
	 * 
	 * @param sure
	 * @param cancel
	 */
	public void setButtonText(String sure, String cancel) {
		dialogsure.setText(sure);
		// Null or empty text hides that button, e.g. setButtonText("OK", null) leaves a single
		// button.
		dialogsure.setVisibility(sure == null || sure.isEmpty() ? View.GONE : View.VISIBLE);
		dialogcancel.setText(cancel);
		dialogcancel.setVisibility(cancel == null || cancel.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * 选项列表，点击时回调选项序号
	 */
	public void setChooseItem(String[] items, int gravity, final BaseDialogChooseListener chooseListener) {
		// Old rows are removed first, so calling this again replaces the list instead of appending
		// to it.
		listLayout.removeAllViews();
		// 14 dp of padding in pixels: at density 3 that is 42 px on every side.
		int pad = (int) (getContext().getResources().getDisplayMetrics().density * 14);
		for (int i = 0; i < items.length; i++) {
			// Copied into a final local so each row's click reports its own index, starting at 0.
			final int itemid = i;
			TextView item = new TextView(getContext());
			item.setText(items[i]);
			item.setGravity(gravity);
			item.setPadding(pad, pad, pad, pad);
			item.setTextColor(Color.parseColor("#454648"));
			item.setBackgroundResource(R.drawable.lib_dialog_item);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (chooseListener != null) {
						chooseListener.OnItemClick(BaseDialog.this, v, itemid);
					}
				}
			});
			listLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}
