/*
 * Shown when the user's session has been ended: it displays the message from the "kickout_con"
 * extra and, during onCreate, tears down the login state. That teardown cancels two notifications,
 * clears the login fields on ApplicationApp and the stored username and security in the "userInfo"
 * preferences, closes the socket and stops MamsServer. The relogin button broadcasts the
 * closefirstpage action and opens Login.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.server.MamsServer;

public class KickOut extends Activity {
	private Button relogin = null;
	private TextView kiciout_con = null;
	private Context context=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kickout);
		ApplicationApp.lastpage = "KickOut";
		context=this;
		relogin = (Button) findViewById(R.id.kickout);
		kiciout_con = (TextView) findViewById(R.id.kickout_content);
		Intent intent = getIntent();
		kiciout_con.setText(intent.getExtras().getString("kickout_con"));
		relogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Receivers registered for this custom action get the broadcast before Login is
				// started and this screen finishes.
				intent.setAction("android.intent.action.closefirstpage");
				sendBroadcast(intent);
				intent = new Intent();
				intent.setClass(KickOut.this, Login.class);
				startActivity(intent);
				finish();
			}
		});
		// Cancels the notification with id 7195 and the one whose id is held in
		// ApplicationApp.msgID.
		ApplicationApp.nm.cancel(7195);
		ApplicationApp.nm.cancel(ApplicationApp.msgID);
		SharedPreferences sp = getSharedPreferences("userInfo", 0);
		SharedPreferences.Editor editor = sp.edit();
		ApplicationApp.logintrue = false;
		ApplicationApp.mamsname = "";
		ApplicationApp.securitycode = "";
		Log.e("KickOut","securitycode="+ApplicationApp.securitycode);
		// -1 is the no-user value that InterceptWebActivity checks before sending session cookies.
		ApplicationApp.selfId = -1;
		editor.putString("username", "");
		editor.putString("security", "");
		// commit writes the cleared credentials synchronously before the socket and service are
		// shut down.
		editor.commit();
		MamsSocket.closeSocket();
		Intent lbs = new Intent(context,MamsServer.class);
		context.stopService(lbs);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// System.exit(0) ends the whole process, not just this screen; returning true consumes
			// the back key.
			System.exit(0);
			return true;
		} else
			return false;
	}
}
