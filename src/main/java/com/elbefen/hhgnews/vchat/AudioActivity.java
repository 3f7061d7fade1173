/*
 * Screen that shows the user's own id, lets the peer id be edited and starts an AudioChat when the
 * button is pressed. Chat errors are logged and shown as a toast, and the chat is closed when the
 * activity is destroyed.
 */
package com.elbefen.hhgnews.vchat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;

public class AudioActivity extends Activity {
	private String TAG="audiotest";
	private Context context=null;
	String sendbroadcastid,getbroadcastid;
	AudioChat acAudioChat;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);
		
		context=this;
		TextView tv=(TextView) findViewById(R.id.textView2);
		tv.setText(ApplicationApp.selfId+"");
		EditText tv1=(EditText) findViewById(R.id.editText1);
		tv1.setText(ApplicationApp.selfId+"");
		Button asd=(Button) findViewById(R.id.button1);
		// The peer field is prefilled with the user's own id, so by default the chat listens to
		// the same id it sends under.
		acAudioChat=new AudioChat(context, ApplicationApp.selfId+"", tv1.getText().toString());
		acAudioChat.setErrorListener(new AudioChat.VoiceChatcallback() {
			
			@Override
			public void vcCallback(String info, int type) {
				Log.e("error", info+" type="+type);
				ApplicationApp.toastShow(info+" type="+type);
				
			}
		});
		asd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText tv1=(EditText) findViewById(R.id.editText1);
				// The peer id is read again on each click, so edits made after onCreate are used
				// when the connection is made.
				acAudioChat.toid = tv1.getText().toString();
				acAudioChat.start();
			}
		});	
		
		
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		acAudioChat.close();
	}

}
