/*
 * Shows the contacts guide. Pressing its button stores contactsguide = true in the shared
 * preferences, broadcasts to the contacts main page to switch to page 2, and closes this page.
 */
package com.elbefen.hhgnews.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;

public class ContactsGuideSlidePage extends Activity
{
     // ----------控件参数define
	private Button contactsguide = null;
	 
	 
	// ----------普通参数define
	private Context context = null; 
	  
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.contactsguideslidepage); 
        ApplicationApp.lastpage = "ContactsGuideSlidePage"; 
        
        getViewId(); 
        init(); 
        addListener(); // response listener
	}
	
	   private void init()
		{ 
	        context=this;
	        
		}  

	   private void addListener()
		{ 
		   contactsguide.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{ 
				// commit writes the flag synchronously, so it is saved before the broadcast below
				// is sent.
				SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
				editor.putBoolean("contactsguide", true);
				editor.commit();
				// 通知父activity切换页面
				Intent intent = new Intent();
				intent.setAction("android.intent.action.contactsmainpage");
				intent.putExtra("action", "changepage");
				intent.putExtra("page", 2);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
				
				// Finishes after the broadcast, so the main page gets the switch request even
				// though this page closes.
				finish();
				
			}
		});
		}

	   private void getViewId()
		{ 
		   contactsguide = (Button)findViewById(R.id.contactsguide);
		}
 
		

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{ 
		super.onResume();
	}
  

	@Override
	protected void onDestroy()
	{ 
		super.onDestroy();
	}

}
