/*
 * Runs a registration screen: the radio groups and spinners store the user's sex, party status,
 * role and department in fields as soon as they change, and the submit button reads the text boxes
 * and checks them in a fixed order, showing a toast for the first check that fails. When every
 * check passes it builds a JSON array request and sends it from an AsyncTask through
 * NewUserSocket, and the reply string chooses between a failure toast and a success dialog.
 * Confirming that dialog broadcasts the phone number and password within this package, opens Login
 * and closes this screen.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.elbefen.hhgnews.lib.ShowDialog;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * 注册新用户
 * @see Login
 */
public class NewUser extends Activity {
	private LinearLayout but_topback;
	
	private Button putin,close;
	private EditText usernumber,password,password2,username;
	private RadioGroup radio_but1,radio_but2;
	Login ll=new Login();
	private Spinner userdepartment,spinnerpost;
	private RadioButton man,woman,yes,no;
	protected static final String tag="NewUser";
	private Thread myThread;
   
	private ArrayAdapter<String> adapterdepartment;
	private ArrayAdapter<String> adapteryes;
	private ArrayAdapter<String> adapterno;
	/**
	 * Department choices; adapterdepartment wraps this same array, so a spinner position indexes
	 * it directly.
	 */
	private static final String[] department={"示例公司党委","示例公司行政一党支部","示例公司行政二党支部","示例公司市场党支部","示例公司建维党支部","红花岗区分公司党支部","汇川区分公司党支部","遵义县分公司党支部","桐梓县分公司党支部","绥阳县分公司党支部","正安县分公司党支部","道真县分公司党支部","务川县分公司党支部","凤冈县分公司党支部","湄潭县分公司党支部","余庆县分公司党支部","习水县分公司党支部","赤水市分公司党支部","仁怀市分公司党支部","新浦新区分公司党支部"};
	
	/**
	 * Roles listed while the "yes" party radio is checked; indexed by spinner position when party
	 * is 1.
	 */
	private static final String[] partyyse={"党委书记","党委成员","党支部书记","组织委员","宣传委员","学习委员","纪检委员","党员"};
	
	/**
	 * Roles listed while the "no" party radio is checked; indexed by spinner position when party
	 * is 2.
	 */
	private static final String[] partyno={"预备党员","积极分子","群众"};
	/**
	 * Chosen role text; it stays null until the role spinner reports a selection, and it is the
	 * last element of the request.
	 */
	String partyjob=null;

	
	/**
	 * Raw server reply, written by doInBackground and read by onPostExecute in place of the task's
	 * result parameter.
	 */
	String send=null;
	
	
	
	/**
	 * 0 until a party radio is checked, then 1 for yes or 2 for no; submit requires a nonzero
	 * value, and the role spinner listener uses it to pick which array to index.
	 */
	private int party=0;
	
	/**
	 * 0 until a sex radio is checked, then 1 for male or 2 for female; submit refuses while it is
	 * 0.
	 */
	private int sexxxx=0;
	
	String sex,    				//用户性别
	       mydepartment,       	//用户部门
	       name,				//用户姓名
	       number,				//用户手机号码
	       partymember,			//用户党员类型
	       spassword,			//用户密码输入值
	       spassword1;			//用户第二次密码输入值
	
	/**
	 * Request payload in the order "reg", phone, password, name, sex, department, role, with each
	 * value URL-encoded as UTF-8.
	 */
	JSONArray reg;				//用户注册信息
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
		setContentView(R.layout.new_user);
		
		putin=(Button)findViewById(R.id.but_put);
		close=(Button)findViewById(R.id.but_close);
		usernumber=(EditText)findViewById(R.id.user_number);
		password=(EditText)findViewById(R.id.user_password1);
		password2=(EditText)findViewById(R.id.user_password2);
		username=(EditText)findViewById(R.id.user_name);
		radio_but1=(RadioGroup)findViewById(R.id.radioGroup);
		radio_but2=(RadioGroup)findViewById(R.id.radioGroup1);
		spinnerpost=(Spinner)findViewById(R.id.user_spinner);
		but_topback=(LinearLayout)findViewById(R.id.but_topback);
		userdepartment=(Spinner)findViewById(R.id.user_department);
		man=(RadioButton)findViewById(R.id.man);
		woman=(RadioButton)findViewById(R.id.woman);
		yes=(RadioButton)findViewById(R.id.partyyes);
		no=(RadioButton)findViewById(R.id.partyno);
		//将可选内容与ArrayAdapter连接起来
		adapterdepartment=new ArrayAdapter<String>(this, R.layout.myspinner,department);
		adapteryes=new ArrayAdapter<String>(this, R.layout.myspinner,partyyse);
		adapterno=new ArrayAdapter<String>(this, R.layout.myspinner,partyno);
		
		//设置用户可选部门（若需要修改，则需要更改程序）
		userdepartment.setAdapter(adapterdepartment);
		//设置用户注册返回键
		but_topback.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//设置用户注册按键
		putin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//获取用户输入的注册信息
				number=usernumber.getText().toString();
				spassword=password.getText().toString();
				spassword1=password2.getText().toString();
				name=username.getText().toString();
				// Checks then run in order (phone, matching passwords, password length, name,
				// radio choices), and only the toast of the first failed check is shown.
				Log.d(tag, ""+number);

						//如果用户输入的为11位手机号码，则执行，否则显示错误
						if (number.startsWith("1") && number.length()==11) {
							
							//如果用户两次输入的密码一致，则执行，否则显示错误
							if (spassword.equals(spassword1)) {
								
								//如果用户输入的密码长度合法，则执行，否则显示错误
								if (spassword1.length()>5 && spassword1.length()<17) {
									
									//如果用户输入的姓名为中文，则执行，否则显示错误
									if (checkNameChese(name) && name.length()<7 && name.length()>1) {
										
										//如果用户选择了性别、党员信息，则执行，否则显示错误
										if (sexxxx!=0 && party!=0) {
													try {
														Log.d(tag, ""+number);
														
														// A new array is built on each submit, so a retry
														// carries only the current values.
														reg=new JSONArray();
														// URL-encoding turns a name such as 张三 into
														// %E5%BC%A0%E4%B8%89 before it enters the JSON.
														reg.put("reg").put(URLEncoder.encode(number,"UTF-8"))
														.put(URLEncoder.encode(spassword,"UTF-8"))
														.put(URLEncoder.encode(name,"UTF-8"))
														.put(URLEncoder.encode(sex,"UTF-8"))
														.put(URLEncoder.encode(mydepartment,"UTF-8"))
														.put(URLEncoder.encode(partyjob,"UTF-8"));
														
														} catch (Exception e) {
															e.printStackTrace();
														}
													//用户注册
													new myAsyncTask().execute();
										}
										else {
											// Shown while sexxxx or party is still 0; only these
											// two flags are tested at this point, because
											// department and role come from the spinner callbacks.
											Toast toast=Toast.makeText(NewUser.this, "请选择部门、性别、党员等信息！",Toast.LENGTH_SHORT);
											toast.show(); 
										}									        
								     }
									else {
										// Name must be 2 to 6 characters, all accepted by
										// checkNameChese: 张三 passes, while 张 (too short) and Li
										// (not CJK) fail.
										Toast toast=Toast.makeText(NewUser.this, "请输入正确的中文姓名！",Toast.LENGTH_SHORT);
										toast.show(); 
									}
								    							        
							   }
								else {
									// Accepted lengths are 6 through 16: 5 characters fail the >5
									// test and 17 fail the <17 test.
									Toast toast=Toast.makeText(NewUser.this, "请输入6~16位密码！",Toast.LENGTH_SHORT);
									toast.show(); 
								}                   							        
						   }
							else {
								// Passwords are compared with equals, so case and spaces must
								// match exactly.
								Toast toast=Toast.makeText(NewUser.this, "两次输入的密码不一致！",Toast.LENGTH_SHORT);
								toast.show(); 
							}								    	
				       }
						else {
							// Number must start with 1 and have exactly 11 characters: 13812345678
							// passes, while 23812345678 and the 10-character 1381234567 fail.
							Toast toast=Toast.makeText(NewUser.this, "请输入正确的11位手机号码！",Toast.LENGTH_SHORT);
							toast.show(); 
						}					        
				   }
		});
		
		//关闭注册
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//设置用户性别
		radio_but1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// sexxxx mirrors the checked button so that submit can tell whether a choice was
				// made.
				if (checkedId==man.getId()) {
					sex="男";
					sexxxx=1;
				}
				if (checkedId==woman.getId()) {
					sex="女";
					sexxxx=2;
				}				
			}
		});
		
		//设置用户党员类型
		radio_but2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId==yes.getId()) {
					partymember="是";		
					// Swapping the adapter makes the role spinner list the role set that matches
					// this choice.
					spinnerpost.setAdapter(adapteryes);
					party=1;
				}
				if (checkedId==no.getId()) {
					partymember="否";
					spinnerpost.setAdapter(adapterno);
					party=2;
				}
				
			}
		});
		
		//设置党员职务选择菜单
		spinnerpost.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position is read against the array matching the current party value; while party
				// is 0 nothing is stored.
				if (party==1) {
					partyjob=partyyse[position];
				}
				else if (party==2) {
					partyjob=partyno[position];
				}				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		//设置部门选择菜单
		userdepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
								
				// Positions map one-to-one onto department because adapterdepartment wraps that
				// array.
				mydepartment=department[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});	
	}	
	
	private class myAsyncTask extends AsyncTask<Void, Void, String>{
		
		protected String doInBackground(Void... params) {
			// Sends the JSON text of reg and keeps the reply in send; the method returns null, so
			// onPostExecute reads the field.
			send=NewUserSocket.mySocket(reg.toString(), 5000);
			Log.i("test", send);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				// "+ok" opens the success dialog, "-1" means the number is already registered, and
				// any other reply shows a generic failure; exceptions raised here are printed, not
				// shown.
				if (send.equals("+ok")) {
					
					aboutMe();
				}
				else if (send.equals("-1")) {
					Toast toast=Toast.makeText(NewUser.this, "账号已存在！注册失败！",Toast.LENGTH_LONG);
					toast.show(); 
				}
				else {
					Toast toast=Toast.makeText(NewUser.this, "注册失败！请稍后再试！",Toast.LENGTH_LONG);
					toast.show(); 
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(send);
		}
	}
	
	
	  //注册成功提示框
		private void aboutMe() {  
		        
		        try {
		        	// The default display's width in pixels is passed to ShowDialog.
		        	WindowManager windowManager = getWindowManager();  
				    Display display = windowManager.getDefaultDisplay();  
				    int width = display.getWidth();  
		 					
					ShowDialog aaa=new ShowDialog(NewUser.this,width,"恭喜！注册成功，请确认登录！", false);
					// The button returned by getSure() gets a SendBroadcast subclass, so one click
					// both broadcasts and switches to Login.
					aaa.setTitle("注册成功");
					
					//警告框，点击确认后，自动返回登录界面。
					aaa.getSure().setOnClickListener(new SendBroadcast(){
						
						@Override
						public void onClick(View v) {
							// The broadcast is sent first, before Login is started and this
							// activity is finished.
							super.onClick(v);
							Intent intent =new Intent(NewUser.this,Login.class);
							startActivity(intent);
							finish();
						}
						
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}  				     
		    }
		
		
		//判断字符是否为中文
		public boolean isChinese(char c){
			// Accepts characters from the CJK Unified Ideographs block, its Extension A, and the
			// CJK Compatibility Ideographs block, plus the ideographic zero U+3007.
			Character.UnicodeBlock ub=Character.UnicodeBlock.of(c);
			if(ub==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS||ub==Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS||
			    ub==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A||c=='\u3007')
			        return true;
			return false;
					      	
	    }
		
		//判断用户输入是否为中文
	    public boolean checkNameChese(String name){
				    	boolean res=true;
				    	char [] cTemp=name.toCharArray();
				    	// The loop stops at the first rejected character; an empty string returns
				    	// true, so the caller's length test is what rejects empty names.
				    	for(int i=0;i<name.length();i++){
				    	    // 少数民族姓名中的间隔点只能在字与字之间
				    	    boolean dot=(cTemp[i]=='\u2022'||cTemp[i]=='\u2027')&&i>0&&i<name.length()-1;
				    	    // A bullet (U+2022) or hyphenation point (U+2027) is allowed only
				    	    // between characters: 阿•木 passes, but •木 and 木• fail.
				    	    if(!isChinese(cTemp[i])&&!dot){
				    	        res=false;
				    	        break;
				    	    }
				    	}
				    	return res;
				    }
	
	
	 /**
	  * Click listener that sends a broadcast with action "newuserbroadcast" carrying the number
	  * and password from the last submit.
	  */
	 private class SendBroadcast implements View.OnClickListener {  
	    	
		 //注册成功后，发送广播，将注册的账号写入登录框
			@Override  
	        public void onClick(View v) {
				Intent intent = new Intent();
    			intent.setAction("newuserbroadcast");
    			// setPackage restricts delivery to receivers inside this app.
    			intent.setPackage(getPackageName());
    			intent.putExtra("username",number);
    			intent.putExtra("password",spassword);
    			sendBroadcast(intent);
			}			
		};  
	
}
