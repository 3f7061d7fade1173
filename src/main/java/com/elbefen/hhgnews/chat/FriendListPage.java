/*
 * Shows the user's contacts from the local MsgUserInf table as a letter-indexed list, lets the
 * user filter them by typed text and by an online-only checkbox, and hands the chosen people back
 * to the calling activity. onCreate runs init (views, the floating letter popup, ids to exclude
 * from the "hasperson" extra, the loading dialog), then addListener, then LoadData. LoadData fills
 * listData and marks online entries from the app-wide isonline map, then posts handler messages
 * that close the dialog and, if no online map is cached, start IsOnlineTask. Each filter change
 * rebuilds the derived lists from listData and hands one list to the adapter. Handler message 1
 * then refreshes the adapter and the shown count.
 */
package com.elbefen.hhgnews.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.ContactsListContent;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.helper.PinYin;
import com.elbefen.hhgnews.lib.FriendSideBar;
import com.elbefen.hhgnews.lib.LoadingDialog;
import com.elbefen.hhgnews.server.MamsServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The deprecation warning covered here comes from calls such as Display.getWidth in the handler.
 */
@SuppressWarnings("deprecation")
public class FriendListPage extends Activity {
	public EditText consearchEt;
	private Context context;
	private FriendSideBar friendindexBar;
	private View head;
	private ListView listView;
	Dialog loadingDialog;
	private TextView mDialogText;
	private WindowManager mWindowManager;
	private RelativeLayout return_layout;
	private TextView friendtitle=null;
	private ImageView lv_backtotop = null;
	private Button friendreturn=null;
	private Button friendright=null;
	private Button friendright2=null;
	/**
	 *  通讯录
	 */
	public List<ContactsListContent> listData = null;
	/**
	 * Holds rows while LoadData reads the cursor; they are merged into listData and the list is
	 * then cleared.
	 */
	public List<ContactsListContent> templistData = null;
	/**
	 * Subset of listData whose entries are online, rebuilt from listData on every filter change.
	 */
	public List<ContactsListContent> onlinelistData = null;
	/**
	 * Final matches of the current search text; the adapter shows this list whenever the search
	 * box is non-empty.
	 */
	public List<ContactsListContent> searchlistData = null;
	/**
	 * Candidates whose index letter matches the first search character, narrowed into
	 * searchlistData.
	 */
	public List<ContactsListContent> tempsearchlistData = null;
	public FriendAdapter adapter = null;
	/**
	 * Handler message codes: 1 refreshes the adapter and count, 2 shows the loading dialog, 3
	 * starts the online fetch, 4 dismisses the dialog.
	 */
	private final int UPLOAD_DATA1 = 1;// 数据刷新
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;
	private String TAG = "mams";
	public String deviceCode = "";
	private Button clear_search = null;
	private CheckBox showonline=null;
	private TextView onlinecount=null;
	/**
	 * Ids passed in "hasperson"; stays null when that extra fails to parse, which also selects the
	 * result-code-2 form on confirm.
	 */
	private JSONArray hasJson=null;
	/**
	 * SQL fragment appended to the contact query to leave out the ids in hasJson; empty when there
	 * are none.
	 */
	private String hasString="";
	/**
	 * Layout params for the letter popup; it is neither touchable nor focusable, so touches reach
	 * the list beneath it.
	 */
	private WindowManager.LayoutParams lp =null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both window settings must come before setContentView; requestWindowFeature throws once
		// content has been set.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//只弹出输入框，不弹出键盘
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendlistpage);
		ApplicationApp.lastpage="FriendListPage";
		// Order matters: init creates the lists and the adapter that LoadData fills, and
		// addListener uses views that init looks up.
		init();
		addListener();
		LoadData();
	}
	private void init() {
		this.listView = ((ListView) findViewById(R.id.friendList));
		this.lv_backtotop = ((ImageView) findViewById(R.id.lv_backtotop));
		this.friendreturn = ((Button) findViewById(R.id.left_action));
		this.friendright = ((Button) findViewById(R.id.right_action));
		this.friendright2=((Button) findViewById(R.id.right_action2));
		this.friendtitle= ((TextView) findViewById(R.id.mamstitle));
		this.friendtitle.setText("人员选择");
		this.friendright2.setVisibility(View.VISIBLE);
		context = this;

		this.listData = new ArrayList();
		this.templistData = new ArrayList();
		this.onlinelistData = new ArrayList();
		this.searchlistData = new ArrayList();
		this.tempsearchlistData = new ArrayList();
		this.friendindexBar = ((FriendSideBar) findViewById(R.id.friendsideBar));
		this.return_layout = ((RelativeLayout) findViewById(R.id.return_layout));
		// Popup that shows the letter under the finger on the side bar; it is added straight to
		// the window manager, so onDestroy must remove it.
		mDialogText = (TextView) LayoutInflater.from(this).inflate(
				R.layout.list_position, null);
		// The search box, online checkbox and count live in a header view, so they scroll with the
		// list instead of staying fixed.
		this.head= LayoutInflater.from(this).inflate(R.layout.head, null);
		this.consearchEt=(EditText) this.head.findViewById(R.id.contactsearch);
		this.showonline=(CheckBox) this.head.findViewById(R.id.showonline);
		this.onlinecount=(TextView) this.head.findViewById(R.id.onlinecount);
		this.consearchEt.addTextChangedListener(watcher);
		this.clear_search=(Button)this.head.findViewById(R.id.search_delete);
		this.clear_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				consearchEt.setText("");
			}
		});
		this.clear_search.setVisibility(View.GONE);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		friendindexBar.setTextView(mDialogText);
		
		// The adapter starts on the same listData object, so rows that LoadData adds show up after
		// notifyDataSetChanged; setList later swaps the list it shows.
		adapter = new FriendAdapter(context, this.listData,this.listView);
		
		// The header is added before setAdapter, which older ListView versions require.
		this.listView.addHeaderView(head);
		this.listView.setAdapter(adapter);
		friendindexBar.setListView(listView);
		this.listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		Intent intent=this.getIntent();
		Bundle bunde=intent.getExtras();
		try {
			// Example: "[12,34]" builds ids "(12,34," and the trailing comma is dropped, giving "
			// and id not in (12,34)"; an empty array leaves hasString empty.
			hasJson=new JSONArray(bunde.getString("hasperson"));
			String ids="(";
			for (int i = 0; i < hasJson.length(); i++) {
				ids+=hasJson.getLong(i)+",";
			}
			if(hasJson.length()>0){
				hasString=" and id not in "+ids.substring(0,ids.length()-1)+")";
			}
			ApplicationApp.Loge(TAG, hasString);
		} catch (JSONException e) {
			hasJson=null;
			e.printStackTrace();
		}
		// Shows the loading dialog; LoadData later posts message 4 on every path to dismiss it.
		this.handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
	}

	private void addListener() {
		this.friendreturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

					// Result code 0 with the unchanged intent tells the caller nothing was chosen.
					FriendListPage.this.setResult(0,
							FriendListPage.this.getIntent());
					FriendListPage.this.finish();
				} catch (Exception e) {
					FriendListPage.this.finish();
				}
			}
		});
		this.return_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps within 1000 ms of the app-wide last click are ignored; e.g. clickTime 5000
				// and a tap at 5600 does nothing.
				if (Math.abs(System.currentTimeMillis()
						- ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					try {
						FriendListPage.this.setResult(0,
								FriendListPage.this.getIntent());
						FriendListPage.this.finish();
					} catch (Exception e) {
						FriendListPage.this.finish();
					}
				}
			}
		});
		this.lv_backtotop.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// Position 0 is the header view, so this scrolls back to the search
							// box.
							FriendListPage.this.listView.setSelection(0);
						} catch (Exception ex) {

						}
					}
				});
		this.friendright2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{

					adapter.getInf();
					// With hasJson parsed, the caller gets result 17 with name, id and face-path
					// JSON strings; otherwise it gets result 2 with names, id JSON, group JSON and
					// face path. Any exception is only logged and the page stays open.
					if(hasJson!=null){
						Bundle bundle =new Bundle();
						bundle.putString("sendToName", adapter.getShowNameJsonString());
						bundle.putString("sendToId", adapter.getMsgToJson());
						bundle.putString("facePath", adapter.getMsgFacePathJson());
						FriendListPage.this.setResult(17,FriendListPage.this.getIntent().putExtras(bundle));
						FriendListPage.this.finish();
					}else{
						Bundle bundle =new Bundle();
						bundle.putString("sendToName", adapter.getShowName());
						bundle.putString("sendToId", adapter.getMsgToJson());
						bundle.putString("sendToGroup", adapter.getMsgToGroupJson());
						String ssString=adapter.getFacePath();
						ApplicationApp.Loge(TAG, ssString);
						bundle.putString("facePath", adapter.getFacePath());
						FriendListPage.this.setResult(2,FriendListPage.this.getIntent().putExtras(bundle));
						FriendListPage.this.finish();
					}
				}catch(Exception e){
					ApplicationApp.Loge(TAG, "FriendListPage add sure exception e");
				}
			}
		});
		// 在线联系人显示
		showonline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Clears all derived lists, then picks the source: the online subset or the full list,
			// narrowed by the search text when it is non-empty. The text watcher repeats the same
			// steps.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//显示在线用户
				onlinelistData.clear();
				searchlistData.clear();
				templistData.clear();
				tempsearchlistData.clear();
				
				if(showonline.isChecked()){
					for (int i = 0; i < listData.size(); i++) {
						if(listData.get(i).isOnline()){
							onlinelistData.add(listData.get(i));
						}
					}
					
					if(consearchEt.getText().toString().isEmpty()){
						adapter.setList(onlinelistData);
					}else{
						// queryContactsByCursor fills searchlistData as a side effect and returns
						// null, so the adapter is given searchlistData directly.
						queryContactsByCursor(consearchEt.getText().toString());
						adapter.setList(searchlistData);
					}
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				} else {
					if(consearchEt.getText().toString().isEmpty()){
						adapter.setList(listData);
					}else{
						queryContactsByCursor(consearchEt.getText().toString());
						adapter.setList(searchlistData);
					}
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				}
			}
		});
	}

    public void LoadData(){
        try {
        	templistData.clear();
            // Single quotes in the user name are doubled for the SQL literal, and rows come back
            // sorted by index letter so that letters stay grouped.
            String mamssql="select * from MsgUserInf where username='"+sqlLiteral(ApplicationApp.mamsname)+"' "+hasString+" order by letter";
            Cursor c= ApplicationApp.mamsDB.querySQL(mamssql);
            if (c.moveToFirst()) {
                do {
                	// Each cursor column maps to a constructor argument; fields the table lacks
                	// get empty strings or 0.
                	templistData.add(new ContactsListContent(c.getLong(c.getColumnIndex("id")),
                			c.getString(c.getColumnIndex("letter")), c.getString(c.getColumnIndex("phone")),
                			c.getString(c.getColumnIndex("loginname")), c.getString(c.getColumnIndex("groupname")),
                			c.getLong(c.getColumnIndex("groupid")), c.getString(c.getColumnIndex("rolename")),
                			c.getLong(c.getColumnIndex("roleid")), c.getString(c.getColumnIndex("faceurl")),
                			"", "", "","", "", "", "", c.getString(c.getColumnIndex("hash")),
                			c.getString(c.getColumnIndex("isparty")), 0, c.getString(c.getColumnIndex("other"))));
                }while (c.moveToNext());

				int size;
				// An id counts as online when isonline holds a non-empty string under that id; a
				// missing key throws, which is caught, so the flag stays false.
				if(ApplicationApp.isonline!=null){
					size=listData.size();
					for (int i = 0; i < size; i++) {
						long onlineid=listData.get(i).getId();
						try{
							if(ApplicationApp.isonline.getString(""+onlineid).length()>0){
								listData.get(i).setOnline(true);
							}
						}catch(Exception e){

						}
					}
				}
				if(ApplicationApp.isonline!=null){
					size=templistData.size();
					for (int i = 0; i < size; i++) {
						long onlineid=templistData.get(i).getId();
						try{
							if(ApplicationApp.isonline.getString(""+onlineid).length()>0){
								templistData.get(i).setOnline(true);
							}
						}catch(Exception e){

						}
					}
				}
                // Rows are appended only after they are marked, and templistData is cleared for
                // the next load.
                listData.addAll(templistData);
                adapter.setList(listData);
				// Message 4 is posted on all three paths (rows found, no rows, exception), so the
				// loading dialog always gets dismissed.
				handler.sendEmptyMessageDelayed(4, 0);
                templistData.clear();
            }else{
				handler.sendEmptyMessageDelayed(4, 0);
			}
            c.close();

        }catch (Exception e){
            listData.clear();
            e.printStackTrace();
			handler.sendEmptyMessageDelayed(4, 0);
        }
        adapter.notifyDataSetChanged();
		// Message 3 starts the online fetch only when the network is usable and no online map is
		// cached yet.
		handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
    }

	private static String sqlLiteral(String value) {
		// Doubles each apostrophe so the value fits inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Sends the command name, self id and security code (URL-encoded) over MamsSocket with a 30000
	 * timeout. On check result 0 it builds a new isonline map, broadcasts the online-change action
	 * and records the fetch time. Every path returns null.
	 */
	private class IsOnlineTask extends AsyncTask<Void, Void, List<String>> {
		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				JSONArray jsonsynchronization = new JSONArray();
				jsonsynchronization.put("get_online_user_list");
				jsonsynchronization.put(URLEncoder.encode(""+ApplicationApp.selfId, "UTF-8"));
				jsonsynchronization.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
				String result = MamsSocket.mySocket(jsonsynchronization.toString(), 30000);
				int checktype = CheckDispose.CheckStrReturn(result);
				if ( checktype== 0) {
					ApplicationApp.isonline = new JSONObject();
					// The first character of the reply is dropped and the rest is parsed as an
					// array; e.g. ["12","34"] gives the map {"12":"12","34":"34"}.
					JSONArray onjson = new JSONArray(result.substring(1, result.length()));
					int t = onjson.length();
					for (int i = 0; i < t; i++) {
						ApplicationApp.isonline.put(onjson.getString(i), onjson.getString(i));
					}

					Intent intent = new Intent();
					intent.setAction("android.intent.action.onlinechange");
					context.sendBroadcast(intent);
					ApplicationApp.getonlinetime=System.currentTimeMillis();
				} else {
					// Non-zero check results are passed to CheckDispose.errorReturn together with
					// this activity's context.
					CheckDispose.errorReturn(checktype, context);
				}
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				ApplicationApp.Loge(TAG,"contactspage IsOnlineTask get json exception ");
			} catch (Exception e) {
				ApplicationApp.Loge(TAG,"contactspage IsOnlineTask mySocket exception");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			try {
				if(ApplicationApp.isonline!=null){
					int size=listData.size();
					for (int i = 0; i < size; i++) {
						listData.get(i).setOnline(false);
						long onlineid=listData.get(i).getId();
						try{
							if(ApplicationApp.isonline.getString(""+onlineid).length()>0){
								listData.get(i).setOnline(true);
							}
						}catch(Exception e){

						}
					}
					adapter.setList(listData);
					showonline.setChecked(false);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ApplicationApp.Loge(TAG,"contactspage IsOnlineTask onPostExecute exception");
			}

			super.onPostExecute(result);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPLOAD_DATA1:// 完成列表显示
					adapter.notifyDataSetChanged();
					if(showonline.isChecked()){
						onlinecount.setTextColor(Color.parseColor("#f2ad41"));
						// The count is the row count of whichever list the adapter shows; its
						// colour marks whether online-only mode is on.
						onlinecount.setText(""+adapter.getCount());
					}else{
						onlinecount.setTextColor(Color.parseColor("#c3c3c3"));
						onlinecount.setText(""+adapter.getCount());
					}
					break;
				case UPLOAD_DATA2:// 加载对话框
					try {
						// 加载对话框显示
						WindowManager windowManager = getWindowManager();
						Display display = windowManager.getDefaultDisplay();
						// The screen width is passed to LoadingDialog to size the dialog.
						int screenWidth = display.getWidth();
						LoadingDialog ld = new LoadingDialog(context,screenWidth, "数据准备中....");
						loadingDialog=ld.getLoadingDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case UPLOAD_DATA3:// 获取在线用户列表
					if (MamsServer.netUsable&&ApplicationApp.isonline==null) {
						new IsOnlineTask().execute();
					}
					break;
				case UPLOAD_DATA4:// 关闭加载对话框
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					break;
			}
		};
	};

    /**
     * Picks candidates from onlinelistData when online-only is checked, otherwise from listData.
     * The first search character is mapped to a letter through the baijiaxing lookup, falling back
     * to PinYin initials. Entries with that upper-case index letter, or with "?" when the mapped
     * character is not a letter, become candidates. A candidate matches if its login name starts
     * with the filter, or its initials string does. Returns null; the results are in
     * searchlistData.
     */
    public List<ContactsListContent> queryContactsByCursor(String filter) {

		if(showonline.isChecked()){
			char[] tempChar = null;
			try{
				tempChar = ApplicationApp.baijiaxing.getString(filter.substring(0, 1)).toCharArray();
			}catch (Exception e){
				tempChar = PinYin.hanziToPingHead(filter.substring(0, 1)).toCharArray();
			}
			// Accepts lower-case letters and the '@'..'Z' range; e.g. a mapped 'z' picks entries
			// whose letter is "Z".
			if (('a' <= tempChar[0] && tempChar[0] <= 'z') || ('@' <= tempChar[0] && tempChar[0] <= 'Z')) {
				for (ContactsListContent c : onlinelistData) {
					if (c.getLetter().equals(("" + tempChar[0]).toUpperCase())) {
						tempsearchlistData.add(c);
					}
				}
			} else {
				for (ContactsListContent c : onlinelistData) {
					if (c.getLetter().equals("?")) {
						tempsearchlistData.add(c);
					}
				}
			}
			for (ContactsListContent c : tempsearchlistData) {
				String tempString = c.getLoginname();
				if (tempString.startsWith(filter)) {
					searchlistData.add(c);
				} else {
					try {
						String coverString = "";
						// The initials string is the mapped first filter character plus the PinYin
						// initials of the rest of the name; e.g. mapped "a" plus "b" gives "ab",
						// which matches the filter "ab".
						if (tempString.length() > 1) {
							coverString = new String(tempChar) + PinYin.hanziToPingHead(tempString.substring(1, tempString.length()));
						} else {
							// A one-character name can match by initials only when the filter is
							// also one character.
							if (filter.length() == 1) {
								coverString = new String(tempChar);
							}
						}
						if (coverString.startsWith(filter)) {
							searchlistData.add(c);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return  null;
		}else{
			// Same matching as the online branch, but over the full listData.
			char[] tempChar = null;
			try{
				tempChar = ApplicationApp.baijiaxing.getString(filter.substring(0, 1)).toCharArray();
			}catch (Exception e){
				tempChar = PinYin.hanziToPingHead(filter.substring(0, 1)).toCharArray();
			}
			if (('a' <= tempChar[0] && tempChar[0] <= 'z') || ('@' <= tempChar[0] && tempChar[0] <= 'Z')) {
				for (ContactsListContent c : listData) {
					if (c.getLetter().equals(("" + tempChar[0]).toUpperCase())) {
						tempsearchlistData.add(c);
					}
				}
			} else {
				for (ContactsListContent c : listData) {
					if (c.getLetter().equals("?")) {
						tempsearchlistData.add(c);
					}
				}
			}
			for (ContactsListContent c : tempsearchlistData) {
				String tempString = c.getLoginname();
				if (tempString.startsWith(filter)) {
					searchlistData.add(c);
				} else {
					try {
						String coverString = "";
						if (tempString.length() > 1) {
							coverString = new String(tempChar) + PinYin.hanziToPingHead(tempString.substring(1, tempString.length()));
						} else {
							if (filter.length() == 1) {
								coverString = new String(tempChar);
							}
						}
						if (coverString.startsWith(filter)) {
							searchlistData.add(c);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return  null;
		}
    }

	/**
	 * On each text change it rebuilds the lists just like the online checkbox listener, then shows
	 * the clear button only while the text is non-empty.
	 */
	private TextWatcher watcher=new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			try {
				//显示在线用户
				onlinelistData.clear();
				searchlistData.clear();
				templistData.clear();
				tempsearchlistData.clear();
				if(showonline.isChecked()){
					for (int i = 0; i < listData.size(); i++) {
						if(listData.get(i).isOnline()){
							onlinelistData.add(listData.get(i));
						}
					}
					if(consearchEt.getText().toString().isEmpty()){
						adapter.setList(onlinelistData);
					}else{
						queryContactsByCursor(consearchEt.getText().toString());
						adapter.setList(searchlistData);
					}
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);

				}else{
					if(consearchEt.getText().toString().isEmpty()){
						adapter.setList(listData);
					}else{
						queryContactsByCursor(consearchEt.getText().toString());
						adapter.setList(searchlistData);
					}
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				}
				if (s.toString().length() > 0) {
					clear_search.setVisibility(View.VISIBLE);
				} else {
					clear_search.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			try {
				FriendListPage.this.setResult(0, getIntent());
				FriendListPage.this.finish();
			} catch (Exception e) {
				FriendListPage.this.finish();
			}
		}
		// Returns false for every key, so the system still handles the key after the back path has
		// finished the activity.
		return false;
	}
	@Override
	protected void onDestroy() {
		// Removes the letter popup window that init added to the window manager.
		mWindowManager.removeView(mDialogText);
		super.onDestroy();
	}
}
