/*
 * Base activity that keeps a binding to MamsServer for its own lifetime: bound in onCreate with
 * BIND_AUTO_CREATE, which creates the service if needed, and unbound in onDestroy. The connection
 * callbacks only log.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.elbefen.hhgnews.server.MamsServer;

public class MamsBaseActivity extends Activity{
	public ServiceConnection msconn; 
	
	public MamsBaseActivity(){
		msconn = new ServiceConnection(){
			public void onServiceConnected(ComponentName name,IBinder service) {
				Log.e("tag", "MamsBaseActivity onbind onServiceConnected");
			}
			public void onServiceDisconnected(ComponentName name) {
			}
		};
	}
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			Intent sintent=new Intent(this, MamsServer.class);
			bindService(sintent, msconn, Service.BIND_AUTO_CREATE);
		}catch(Exception e)
		{e.printStackTrace();}
	}
	
	 protected void onDestroy() {
		 try{
			 // unbindService throws IllegalArgumentException when not bound, for example if
			 // binding failed, so the call is guarded.
			 unbindService(msconn);
		 }catch(Exception e)
		 {e.printStackTrace();}
		super.onDestroy();
	} 
}
