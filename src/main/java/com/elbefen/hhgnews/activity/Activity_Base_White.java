/*
 * Same title-bar host as Activity_Base, but built on the activity_base_white layout and without
 * the back image and text fields or the status bar tint call. onCreate sets the layout, finds the
 * title views and registers with AppObserverManager, and onDestroy unregisters. The setContentView
 * overloads add subclass content into mainlayout, so they work only after super.onCreate. Logout
 * notifications finish the screen.
 */
package com.elbefen.hhgnews.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.AppObserverInterface;
import com.elbefen.hhgnews.AppObserverManager;
import com.elbefen.hhgnews.R;
import com.elbefen.mynciclib.helper.DataDispose;

@SuppressWarnings("deprecation")
public class Activity_Base_White extends Activity implements AppObserverInterface{
	
	public View leftView; 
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
		// super.setContentView bypasses the overrides below, which add into mainlayout and need it
		// found first.
		super.setContentView(R.layout.activity_base_white);
		
		basecontext = this;
		
		leftView = (View) findViewById(R.id.leftView);
		titletext = (TextView) findViewById(R.id.titletext);
		rightView = (LinearLayout) findViewById(R.id.rightView);
		rightView1 = (LinearLayout) findViewById(R.id.rightView1);
		rightView_text = (TextView) findViewById(R.id.rightView_text);
		rightView1_text = (TextView) findViewById(R.id.rightView1_text);
		mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		app_title_main = (RelativeLayout) findViewById(R.id.app_title_main);
		titleline = (View) findViewById(R.id.titleline);
		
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
	 * Set in onCreate and needed by the inflating setContentView.
	 */
	Context basecontext = null;

	public void setContentView(int layoutid) {
		// Inflated without a parent, so the root element's layout attributes are not applied
		// inside mainlayout.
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
			// INVISIBLE hides the line but keeps its space, where Activity_Base uses GONE.
			titleline.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Passes empty text so only the background resource shows.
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
		// dp sizes are applied only when both are positive. Setting text also shows the button
		// container.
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
		// Any pair with neither value 0 is converted and applied, negative values included.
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
		// A logout notification from AppObserverManager closes this screen.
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
