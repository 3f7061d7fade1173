/*
 * Shows the members of a chat group as tiles in a flow layout and lets the user open a member's
 * profile, add members chosen on FriendListPage, remove members in a delete mode, and confirm the
 * group. init looks up the incoming "person" id array in the local database and puts the own user
 * first in listData. initViewGroup rebuilds every tile from listData and runs again whenever the
 * list or delmode changes. Tile clicks post codes to the handler, which removes a member, rebuilds
 * the tiles or launches the picker whose answer arrives in onActivityResult. surClick turns the
 * list into a sorted id array and either opens MsgSendPage or, when sharemsg is set, returns it to
 * the caller.
 */
package com.elbefen.hhgnews.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.AddPersonContent;
import com.elbefen.hhgnews.lib.FlowLayout;
import com.elbefen.hhgnews.modify.DetailInfPage;
import com.elbefen.hhgnews.modify.DetailInf_S_Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/* --------------------------------------------------------
 * 功能:加人页面
 * ---------------------------------------------------- */
public class AddPersonPage extends Activity{
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, otherwise Android throws when
		// the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addpersonpage);
		ApplicationApp.lastpage = "AddPersonPage" ;
		// getViewId must run first because init attaches listeners to those views, and init must
		// fill listData before initViewGroup draws it.
		getViewId();
		init();
		initViewGroup();		
		// Tapping the layout background is the one place delete mode is switched off; the rebuild
		// brings back the add and delete tiles.
		myViewGroup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(delmode){
					delmode = false ;
					initViewGroup();
				}
				
			}
		});
	}
	
	/**
	 * Handler message codes: 1 removes the tapped member, 2 rebuilds all tiles, 3 opens the friend
	 * picker.
	 */
	private final int UPLOAD_DATA1 = 1 ;
	private final int UPLOAD_DATA2 = 2 ;
	private final int UPLOAD_DATA3 = 3 ;
	
	private Button sendBtn = null ;
	private View headLeft;
	private Button headRight;
	private TextView titletext;
	private Context context = null ;
	private String TAG = "mams" ;
	
	/**
	 * When true, tapping a member tile removes it and the add and delete tiles are not drawn.
	 */
	private Boolean delmode = false ;
	/**
	 * Members shown and sent, with the own user at index 0 when the database returned that row;
	 * surClick relies on that position.
	 */
	private List<AddPersonContent> listData = null;
	/**
	 * Staging list for the other members, appended to listData after the query so they follow the
	 * own user.
	 */
	private List<AddPersonContent> listDatatemp = null;
	private FlowLayout myViewGroup = null;
	/**
	 * Last tile tapped in delete mode; the UPLOAD_DATA1 case reads its tag to find the member.
	 */
	private View delView = null;	
	private Boolean addpeople = false ;
	private Boolean sharemsg = false ;
	/**
	 * Group exactly as received from the caller; exitPage sends this, not the edited list.
	 */
	private JSONArray sendToGroup = null ;
	
	private void getViewId(){
		sendBtn = (Button)findViewById(R.id.sendBtn);
		headLeft = findViewById(R.id.headLeft);
		titletext = (TextView)findViewById(R.id.titletext);
		headRight = (Button)findViewById(R.id.headRight);
		titletext.setText("聊天信息");
	}
	
	private void init(){
		context = this ;
		myViewGroup=(FlowLayout)findViewById(R.id.personlayout);
		listData = new ArrayList<AddPersonContent>();
		listDatatemp = new ArrayList<AddPersonContent>();
		sendBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				surClick();
			}
		});
		
		headLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Ignores a tap within one second of the last click recorded in
                // ApplicationApp.clickTime, so a double tap cannot start MsgSendPage twice.
                if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000.0) {
                	ApplicationApp.clickTime = System.currentTimeMillis();
                	if(!sharemsg)
                		exitPage();
                	else
                		finish();
                }
            }
	    });
		Intent intent;
		Bundle bunde;
		// A missing extras bundle or a "person" value that is not a JSON array lands in the catch
		// and closes the page; database errors do not, since quarySQL catches its own.
		try{
			intent = getIntent();
			bunde = intent.getExtras();		
			sendToGroup = new JSONArray(bunde.getString("person"));
			quarySQL(sendToGroup);
		}catch(Exception e){
			ApplicationApp.toastShow("数据错误!");
			finish();
			return ;
		}
		try{
			addpeople = bunde.getBoolean("addpeople");
			// The confirm label is set whether or not the flag is true.
			sendBtn.setText("确   定 ");
		}catch(Exception e){}
		try{
			sharemsg = bunde.getBoolean("sharemsg");
		}catch(Exception e){
			try{
				sharemsg = false ;				
			}catch(Exception exp){
				ApplicationApp.toastShow("数据错误!");
				finish();
				return ;
			}
		}			
		headRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				surClick();
			}
		});	
	}
	
	public void surClick(){
		//列表数
		if(listData.size() == 1 ){
			ApplicationApp.toastShow("请添加聊天对象!");
		}else if(listData.size() >= 1){
			long [] tempLong = new long[listData.size()];
			for(int i=0;i<listData.size();i++){
				tempLong[i] = listData.get(i).getId();
			}//对数字大小排序
			// Orders the ids ascending, so the same members always give the same array: [5,3,9]
			// swaps 5 and 3 at i=0, then nothing more, giving [3,5,9].
			for(int i=0;i<listData.size()-1;i++){
				for(int j=i;j<listData.size();j++){
					if(tempLong[i] > tempLong[j]){
						long temp = tempLong[j];
						tempLong[j] = tempLong[i];
						tempLong[i] = temp ;
					}
				}
			}
			JSONArray msgtoGroupJson = new JSONArray(), msgtoAddress = new JSONArray();
			for(int i=0;i<tempLong.length;i++){
				// Ids go into the array as strings, not numbers.
				msgtoGroupJson.put(tempLong[i] + "");
				if(tempLong[i] != listData.get(0).getId())//不发给自己执行,发送Address
					msgtoAddress.put(tempLong[i] + "");
			}
			// Normally the page is replaced by MsgSendPage; when sharing, the caller gets result
			// code 10 with "sendgroup" added to the original intent.
			if(!sharemsg){
				Intent intent = new Intent();
				intent.setClass(AddPersonPage.this, MsgSendPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("sendgroup", msgtoGroupJson.toString());
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("sendgroup", msgtoGroupJson.toString());
				setResult(10, getIntent().putExtras(bundle));
				finish();
			}
		}else{
			ApplicationApp.toastShow("数据出错!");
		}
	}
	
	private void quarySQL(JSONArray json){	//加载sql数据
		Cursor msgCursor;
		try{
			// An empty id array skips the query and leaves listData empty.
			if(json.length() > 0){
				msgCursor = ApplicationApp.mamsDB.quaryUserInId(json.toString(),true);
				if(msgCursor.moveToFirst()){
					do{
						try{
							// The own user's row goes straight into listData and all others into
							// the staging list, which makes the own user first however the cursor
							// is ordered.
							if(msgCursor.getLong(msgCursor.getColumnIndex("id")) == ApplicationApp.selfId)
								listData.add(new AddPersonContent(
										msgCursor.getLong(msgCursor.getColumnIndex("id")),
										msgCursor.getString(msgCursor.getColumnIndex("loginname")),
										msgCursor.getString(msgCursor.getColumnIndex("faceurl"))
										));
							else
								listDatatemp.add(new AddPersonContent(
										msgCursor.getLong(msgCursor.getColumnIndex("id")),
										msgCursor.getString(msgCursor.getColumnIndex("loginname")),
										msgCursor.getString(msgCursor.getColumnIndex("faceurl"))
										));
						}catch(Exception e){
							ApplicationApp.Loge(TAG, "MailContentPage listData.add  exception ");
							e.printStackTrace();
						}					
					}while(msgCursor.moveToNext());
					listData.addAll(listDatatemp);
					// Posts a rebuild instead of drawing here, since onCreate calls initViewGroup
					// only after init returns.
					handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);		
				}
				msgCursor.close();
			}
		}catch(Exception e){ApplicationApp.Loge(TAG, "listData add exception e");}
	}
	
	public void initViewGroup()
	{
		myViewGroup.removeAllViews();
		
		for(int i=0;i<listData.size();i++){
			View view = LayoutInflater.from(context).inflate(R.layout.addpersonitem, null);
			
			// The cached face is the stored path plus "1"; a file under 1024 bytes is deleted and
			// the tile keeps the layout's image.
			File facefile=new File(ApplicationApp.savePath+listData.get(i).getFacePath()+"1");
            if(!facefile.exists()){//文件不存在
            	((ImageView)view.findViewById(R.id.ItemImage)).setImageResource(R.drawable.contact_face);
            }else{
                FileInputStream fips;
				try {
					fips = new FileInputStream(facefile);
					if(fips.available() < 1024) facefile.delete();
		            else {
						Bitmap bitmap = BitmapFactory.decodeStream(fips);
						((ImageView)view.findViewById(R.id.ItemImage)).setImageBitmap(bitmap);
					}
		            fips.close();
				}  catch (FileNotFoundException e) {
					ApplicationApp.Loge(TAG, "头像没有发现");
					e.printStackTrace();
				}catch (Exception e) {
					ApplicationApp.Loge(TAG, "bitmap exception");
				} 
            }			
			((TextView)view.findViewById(R.id.ItemText)).setText(listData.get(i).getName());
			// Outside delete mode a tap opens the profile: the own page for the own user,
			// otherwise DetailInfPage with the member id.
			if(!delmode){
				((ImageView)view.findViewById(R.id.ItemImagedel)).setVisibility(View.GONE);			
				view.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent();
						long go = ((AddPersonContent)v.getTag()).getId();
						if( go == ApplicationApp.selfId ){
							intent.setClass(AddPersonPage.this, DetailInf_S_Page.class);
						}else{
							intent.setClass(AddPersonPage.this, DetailInfPage.class);
							Bundle bundle = new Bundle();
							bundle.putLong("id", go);
				   			intent.putExtras(bundle);
						}
						startActivity(intent);			
					}
				});
			}
			else{
				view.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v)
					{
						delView = v;
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					}
				});
			}
			// The tag carries the member for both click paths and for the UPLOAD_DATA1 case.
			view.setTag(listData.get(i));
			myViewGroup.addView(view);
		}
		
		if(!delmode){
			View viewadd = LayoutInflater.from(context).inflate(R.layout.addpersonitem, null);		
			((ImageView)viewadd.findViewById(R.id.ItemImage)).setImageResource(R.drawable.add_btn_person);
			((ImageView)viewadd.findViewById(R.id.ItemImagedel)).setVisibility(View.GONE);
			viewadd.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v)
				{					
					handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
					
				}
			});
			myViewGroup.addView(viewadd);
			View viewdel = LayoutInflater.from(context).inflate(R.layout.addpersonitem, null);		
			((ImageView)viewdel.findViewById(R.id.ItemImage)).setImageResource(R.drawable.del_btn_person);
			((ImageView)viewdel.findViewById(R.id.ItemImagedel)).setVisibility(View.GONE);
			viewdel.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v)
				{
					// The thread only sets the flag and posts; the handler was created on the main
					// thread, so initViewGroup still runs there.
					new Thread(new Runnable() {				
						@Override
						public void run() {
							delmode = true ;				
							handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
						}
					}).start();
				}
			});
			myViewGroup.addView(viewdel);
		}
	}
	
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case UPLOAD_DATA1:
					// The own user cannot be removed; for others only this tile is taken out, with
					// no rebuild, so the remaining tiles stay in delete mode.
					AddPersonContent vv = (AddPersonContent)delView.getTag();
					if(vv.getId() == ApplicationApp.selfId){
						ApplicationApp.toastShow("不能删除自己!");
						break;
					}
					listData.remove(vv);
					myViewGroup.removeView(delView);
					break;
				case UPLOAD_DATA2:
					initViewGroup();
					break;
				case UPLOAD_DATA3:
					Intent intent = new Intent();
					// Current ids go to the picker as "hasperson", stored as numbers, unlike the
					// strings in surClick.
					JSONArray jsonArray = new JSONArray();
					for(int i = 0; i < listData.size(); i++)
						jsonArray.put(listData.get(i).getId());
					Bundle bundle = new Bundle();
					bundle.putString("hasperson", jsonArray.toString());
					intent.setClass(context, FriendListPage.class);
					intent.putExtras(bundle);
					startActivityForResult(intent,17);
					break;
				default:
					break;
			}
		}
	};
	
	@Override        
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		ApplicationApp.Loge(TAG, "requestCode= " + requestCode + " resultCode= " + resultCode);
		// A result code of 0 (RESULT_CANCELED) means the picker was left without a choice, so
		// nothing changes.
		if(resultCode == 0) return ;
		switch(requestCode){
		case 17:
			try {
				Bundle bundle = data.getExtras();
				// Names, ids and face paths are parallel arrays read by index, with the count
				// taken from the names; if one of them is shorter, the exception leaves the
				// members added so far in listData but skips the rebuild.
				if(!bundle.getString("sendToId").toString().isEmpty()){
					JSONArray nameArray = new JSONArray(bundle.getString("sendToName").toString());
	                ApplicationApp.Loge(TAG, bundle.getString("sendToName").toString());
	                JSONArray idArray = new JSONArray(bundle.getString("sendToId").toString());
	                JSONArray facePathArray = new JSONArray(bundle.getString("facePath").toString());
	                for(int i = 0; i < nameArray.length(); i++){
						listData.add(new AddPersonContent(
								Long.parseLong(idArray.getString(i)),
								nameArray.getString(i),
								facePathArray.getString(i)
								));
	                }
				}
				initViewGroup();
			} catch (Exception e) {
				ApplicationApp.Loge(TAG, "AddPersonPage onActivityResult exception e");
			}
			break;
		default:
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)    
	{       
		// The back key calls exitPage without the one-second throttle used by the header button.
		if (keyCode == KeyEvent.KEYCODE_BACK ){
			exitPage();
		}
		return false;
	}
	
	private void exitPage(){
		// After adding people outside sharing, going back reopens MsgSendPage with the group
		// received at start.
		if(addpeople && !sharemsg){
			Intent intent = new Intent();
			intent.setClass(this, MsgSendPage.class);
			Bundle bundle = new Bundle();
			bundle.putString("sendgroup", sendToGroup.toString());
			intent.putExtras(bundle);
			startActivity(intent);
		}
		finish();
	}
}
