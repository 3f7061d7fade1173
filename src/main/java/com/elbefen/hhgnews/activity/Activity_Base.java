/*
 * Base screen that supplies a title bar with a back area and two optional right-hand buttons, and
 * hosts each subclass's layout inside it. onCreate sets the base layout, looks up the title views
 * and registers the activity with AppObserverManager, and onDestroy unregisters it. The
 * setContentView overloads put subclass content into mainlayout instead of replacing the window
 * content, so subclasses must call them after super.onCreate. A logout notification finishes the
 * screen.
 */
package com.elbefen.hhgnews.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.AppObserverInterface;
import com.elbefen.hhgnews.AppObserverManager;
import com.elbefen.hhgnews.R;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

public class Activity_Base extends Activity implements AppObserverInterface{
	
	public View leftView; 
	public ImageView back_img;
	public TextView back_text;
	public TextView titletext;
	public LinearLayout rightView;
	public LinearLayout rightView1;
	public TextView rightView_text;
	public TextView rightView1_text;
	public LinearLayout mainlayout;
	public RelativeLayout app_title_main;
	public View addView;
	public View titleline;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//沉浸式状态栏
		SystemBarTintManager.setSystemTitleColorResource(this, R.color.text_hint_color, true);
		// super.setContentView bypasses this class's overrides, which would otherwise try to add
		// into mainlayout before it has been found.
		super.setContentView(R.layout.activity_base);
		
		basecontext = this;
		
		back_img = (ImageView) findViewById(R.id.sendreturn);
		back_text = (TextView) findViewById(R.id.app_back_text);
		leftView = (View) findViewById(R.id.leftView);
		titletext = (TextView) findViewById(R.id.titletext);
		rightView = (LinearLayout) findViewById(R.id.rightView);
		rightView1 = (LinearLayout) findViewById(R.id.rightView1);
		rightView_text = (TextView) findViewById(R.id.rightView_text);
		rightView1_text = (TextView) findViewById(R.id.rightView1_text);
		mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		app_title_main = (RelativeLayout) findViewById(R.id.app_title_main);
		titleline = (View) findViewById(R.id.titleline);
		
		// Tapping the back area simply finishes the activity.
		leftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//注册界面
		AppObserverManager.register(this);
	}
	
	/**
	 * Assigned in onCreate. The inflating setContentView depends on it, so it is null until
	 * onCreate runs.
	 */
	Context basecontext = null;

	public void setContentView(int layoutid) {
		// Inflated with no parent, so layout attributes on the layout's root element are not
		// applied when it is added to mainlayout.
		View child = LayoutInflater.from(basecontext).inflate(layoutid, null);
		addView = child;
		mainlayout.addView(child);
	}
	
	public void setContentView(View view) {
		addView = view;
		mainlayout.addView(view);
	}
	
	public void showTitle(boolean show){
		if(show){
			titleline.setVisibility(View.VISIBLE);
		}else{
			// GONE also removes the line's space from the layout.
			titleline.setVisibility(View.GONE);
		}
	}

	/**
	 * The icon variants pass empty text, so only the background resource shows.
	 */
	public void setRightViewIcon(int resource,int DP_width,int DP_height){
		rightView_text.setBackgroundResource(resource);
		setRightViewText("", DP_width, DP_height);
	}
	
	public void setRightView1Icon(int resource,int DP_width,int DP_height){
		rightView1_text.setBackgroundResource(resource);
		setRightView1Text("", DP_width, DP_height);
	}
	
	public void setRightViewText(String str,int DP_width,int DP_height){
		// Sizes are in dp and are applied only when both are positive; otherwise the view keeps
		// its current size. Each text setter also makes its button container visible.
		if(DP_width>0 && DP_height>0){
			ViewGroup.LayoutParams lp = rightView_text.getLayoutParams();
			lp.width = DataDispose.dip2px(this,DP_width);
			lp.height = DataDispose.dip2px(this,DP_height);
			rightView_text.setLayoutParams(lp);
		}
		rightView_text.setText(str);
		rightView.setVisibility(View.VISIBLE);
	}
	
	public void setRightViewIconText(int resource,String str,int DP_width,int DP_height){
		rightView_text.setBackgroundResource(resource);
		setRightViewText(str, DP_width, DP_height);
	}
	
	public void setRightView1IconText(int resource,String str,int DP_width,int DP_height){
		rightView1_text.setBackgroundResource(resource);
		setRightView1Text(str, DP_width, DP_height);
	}
	
	public void setRightView1Text(String str,int DP_width,int DP_height){
		// Unlike setRightViewText, any pair with neither value 0 is applied, including negative
		// values.
		if(DP_width!=0&&DP_height!=0){
			ViewGroup.LayoutParams lp = rightView1_text.getLayoutParams();
			lp.width = DataDispose.dip2px(this,DP_width);
			lp.height = DataDispose.dip2px(this,DP_height);
			rightView1_text.setLayoutParams(lp);
		}
		rightView1_text.setText(str);
		rightView1.setVisibility(View.VISIBLE);
	}


	@Override
	public void onUserLogout() {
		// Finishes this screen when a logout is notified; a login needs no action here.
		finish();
	}

	@Override
	public void onUserLogin() {
		
	}
	
	@Override
	protected void onDestroy() {
		//取消注册界面
		AppObserverManager.unregister(this);
		super.onDestroy();
	} 
}
