/*
 * Edits one profile field and hands the new value back to the calling screen. The caller's extras
 * name the field in "action" and give its current text in "content". "remark" picks a separate
 * layout, and the action also sets the title and, for phone and QQ, the allowed keys. Save stays
 * disabled until the text changes and checks the email format when the action is "email". It then
 * returns result code 3 with the action and the edited text.
 */
package com.elbefen.hhgnews.modify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;

public class FirstModifyPage extends Activity {

	private View		headLeft;
	private EditText 	modify_et;
	private Button 		savebtn = null;
	private String 		action = "";
	private String 		content = "";
	private TextView 	modifyname = null;
	private Button 		headRight = null;
	private TextWatcher watcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			savebtn.setEnabled(true);			
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();// 获得上一个页面传递过来的 Intent 
		Bundle bunde=intent.getExtras(); // 获得接收过来的 Bundle 
		// Extras with an "action" string are required; without them the equals call below throws.
		action=bunde.getString("action");
		content=bunde.getString("content");
		if (action.equals("remark")) {
			setContentView(R.layout.remarkmodifypage);
		}
		else {
			setContentView(R.layout.firstmodifypage);
		}
		getId();
		init();
	}

	private void getId() {
		headLeft 	= findViewById(R.id.headLeft);
		modifyname 	= (TextView) findViewById(R.id.titletext);
		headRight 	= (Button) findViewById(R.id.headRight);
		headRight.setVisibility(View.GONE);
		modifyname.setText("修改信息");
		modify_et 	= (EditText) findViewById(R.id.modify_et);	
		savebtn 	= (Button)findViewById(R.id.modifysave);
	}
	
	private void init() {
		modify_et.setText(content);
		if (action.equals("workphone")) {
			modifyname.setText("修改工作电话");
			// Limits input to digits and hyphen and asks for the phone keypad.
			modify_et.setKeyListener(new NumberKeyListener() {
				protected char[] getAcceptedChars() {
					char[] numberChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-' };
					return numberChars;
				}
				public int getInputType() {
					return android.text.InputType.TYPE_CLASS_PHONE;
				}
			});
		}
		else if (action.equals("address")) {
			modifyname.setText("修改地址");						
		}
		else if (action.equals("qq")) {
			modifyname.setText("修改QQ号码");
			// QQ numbers take digits only, with the same phone keypad.
			modify_et.setKeyListener(new NumberKeyListener() {
				protected char[] getAcceptedChars() {
					char[] numberChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
					return numberChars;
				}
				public int getInputType() {
					return android.text.InputType.TYPE_CLASS_PHONE;
				}
			});			
		}
		else if (action.equals("email")) {
			modifyname.setText("修改电子邮件");
		}
		else if (action.equals("remark")) {
			modifyname.setText("修改个人说明");
		}
		savebtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (action.equals("email")) {
					String emailaddress = modify_et.getText().toString();
					int pos1 = emailaddress.indexOf("@");
					// the domain dot must follow the '@'
					int pos2 = emailaddress.indexOf(".", pos1);
					if ((pos1 <= 0) || (pos2 - pos1 <= 1) || (pos2 >= emailaddress.length() - 1)) {
						ApplicationApp.toastShow("请输入正确的邮箱地址");
						return;
					}
				}
				Bundle bundle = new Bundle(); 
				bundle.putString("action", action);
				bundle.putString("content",modify_et.getText().toString());
				// The caller reads result code 3 and the action/content extras placed on the
				// original intent.
				setResult(3, getIntent().putExtras(bundle));
				finish();
			}});
		Button cancelbtn = (Button)findViewById(R.id.modifycancel);
		cancelbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				}});
		headLeft.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Taps within 1000 ms of the click time stored in ApplicationApp.clickTime are
				// ignored, so a quick double tap finishes only once; that time is shared with
				// other screens.
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000L) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}
			}});
		// Disabled after setText above and before the watcher is attached, so the prefilled
		// content does not count as a change.
		savebtn.setEnabled(false);
		modify_et.addTextChangedListener(watcher);
		
	}
}
