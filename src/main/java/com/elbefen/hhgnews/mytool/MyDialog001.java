/*
 * Dialog that shows either a row of five share targets or an enter/close button bar, chosen by the
 * judge value: 0 hides the button bar, any other value hides the share row. Every click from the
 * share items and both buttons goes to the one LeaveMyDialogListener; with the two-argument
 * constructor no listener is set and clicks do nothing.
 */
package com.elbefen.hhgnews.mytool;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elbefen.hhgnews.R;

public class MyDialog001 extends Dialog implements View.OnClickListener {
	private Context context;
	public LinearLayout progress;

	private LinearLayout shareview, butview;
	private LinearLayout shaweixin,shareweixinp, shareqq, shareweibo, sharemsg;
	public Button enter;
	private Button close;
	public LinearLayout butview1;
	private LeaveMyDialogListener listener;
	/**
	 * 0 selects the share layout; any other value selects the button layout.
	 */
	int judge = 0;

	public MyDialog001(Context context,int jude) {
		super(context, R.style.mydialog);
		judge=jude;
		this.context = context;
	}

	public MyDialog001(Context context, LeaveMyDialogListener listener,int jude) {
		super(context, R.style.mydialog);
		judge=jude;
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.my_dialog_style001);

		shareview = (LinearLayout) findViewById(R.id.shareview);
		shaweixin = (LinearLayout) findViewById(R.id.sharebut_weixin);
		shareweixinp = (LinearLayout) findViewById(R.id.sharebut_weixinpyq);
		shareqq = (LinearLayout) findViewById(R.id.sharebut_QQ);
		shareweibo = (LinearLayout) findViewById(R.id.sharebut_weibo);
		sharemsg = (LinearLayout) findViewById(R.id.sharebut_msg);
		shaweixin.setOnClickListener(this);
		shareweixinp.setOnClickListener(this);
		shareqq.setOnClickListener(this);
		shareweibo.setOnClickListener(this);
		sharemsg.setOnClickListener(this);

		butview = (LinearLayout) findViewById(R.id.buttonview);
		enter = (Button) findViewById(R.id.yes);
		close = (Button) findViewById(R.id.close);
		enter.setClickable(false);
		enter.setOnClickListener(this);
		close.setOnClickListener(this);
			progress = (LinearLayout) findViewById(R.id.progress);
		 butview1 = (LinearLayout) findViewById(R.id.butview1);
				
		 // Only visibility changes, so the views of both layouts are still found and wired.
		 if(judge==0){
				butview.setVisibility(View.GONE);
			}else{
				shareview.setVisibility(View.GONE);	
			}

	}

	/**
	 * 将点击事件转交给监听器
	 */
	@Override
	public void onClick(View v) {
		// A null listener silently drops the click.
		if (listener != null) {
			listener.onClick(v);
		}
	}

	/**
	 * The caller receives the clicked view and tells the items apart by its id.
	 */
	public interface LeaveMyDialogListener {
		public void onClick(View v);
	}

}
