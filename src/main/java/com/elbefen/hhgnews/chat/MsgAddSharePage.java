/*
 * Receives content shared from other apps and lets the user pick a chat group to forward it to.
 * init reads the ACTION_SEND intent into filePath and sharecon. querySQL loads the user's groups
 * from the local database into listData, and the handler refreshes the adapter afterwards. Tapping
 * a group row, or choosing people through AddPersonPage and coming back in onActivityResult,
 * starts MsgSendPage with the share extras and closes this page. onCreate sends anyone who is not
 * logged in to Login and runs none of this.
 */
package com.elbefen.hhgnews.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.Login;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.MsgListContent;
import com.elbefen.hhgnews.helper.BitmapDispose;
import com.elbefen.hhgnews.lib.AsyncImageLoader;
import com.elbefen.hhgnews.lib.RoundCornerImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 分享消息activity
 */
public class MsgAddSharePage extends Activity{
		
	private ListView listView = null;
	private Button returnbtn = null,right_action = null;
	private RelativeLayout addsharelay = null;
	private RelativeLayout return_layout;
	public  List<MsgListContent> listData = null;
	private ListViewAdapter adapter = null;
	private String TAG = "mams";
	/**
	 * Path of the shared file; "" means no file is being shared.
	 */
	private String filePath = "";
	/**
	 * Text that MsgSendPage will prefill, built from the shared subject, file name and text.
	 */
	private String sharecon = "";
	/**
	 * Static so a name set elsewhere before this page opens is included in the composed text;
	 * onDestroy clears it.
	 */
	public static String shareFieName = "";
	/**
	 * Debounce timestamp for group-row taps, kept per activity instance.
	 */
	private long  clickTime=0l;
	private Context context = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, which is why it comes ahead of the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgaddsharepage);
		ApplicationApp.lastpage= "MsgAddSharePage";
		context = this;
		if(!ApplicationApp.logintrue){
			Intent intent = new Intent();
    		intent.setClass(this, Login.class);
    		startActivity(intent);
    		this.finish();
		}else{
			init();
			querySQL();
		}
	}
	/**
	 * Both addsharelay and right_action launch AddPersonPage with the same bundle, seeding
	 * "person" with a JSON array holding only the current user's id as text. The answer comes back
	 * to onActivityResult under SHARE_MSG.
	 */
	private void init(){
		listView = (ListView)findViewById(R.id.addsharelist);
		returnbtn = (Button)findViewById(R.id.left_action);
		right_action=(Button)findViewById(R.id.right_action);
		addsharelay = (RelativeLayout)findViewById(R.id.addsharelay);
		return_layout=(RelativeLayout)findViewById(R.id.return_layout);
		listData = new ArrayList<MsgListContent>();
		adapter = new ListViewAdapter(context, listData);
		listView.setAdapter(adapter);   
		addsharelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MsgAddSharePage.this, AddPersonPage.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("addpeople", true);
				try {
					JSONArray sendgroupArray = new JSONArray();
					sendgroupArray.put(ApplicationApp.selfId + "");
					bundle.putString("person", sendgroupArray.toString());
					bundle.putBoolean("sharemsg", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, SHARE_MSG);
			}
		});
		returnbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//返回键
		return_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 1000 ms window uses the app-wide ApplicationApp.clickTime, so a tap anywhere
				// that set it within the last second blocks this one; Math.abs also lets the tap
				// through after the clock moves backwards.
				if(Math.abs(System.currentTimeMillis()-ApplicationApp.clickTime)>1000){
					ApplicationApp.clickTime=System.currentTimeMillis();
					finish();
				}
			}
		});		
		right_action.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MsgAddSharePage.this, AddPersonPage.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("addpeople", true);
				try {
					JSONArray sendgroupArray = new JSONArray();
					sendgroupArray.put(ApplicationApp.selfId + "");
					bundle.putString("person", sendgroupArray.toString());
					bundle.putBoolean("sharemsg", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, SHARE_MSG);				
			}}
				);

		Intent it = getIntent();
		if (it != null && it.getAction() != null) {
			if (it.getAction().equals(Intent.ACTION_SEND)) {
				Bundle extras = it.getExtras();
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
					// The URI path is tried first; if no file exists there, the content resolver
					// is queried and column 1 of the first row is taken as the real path.
					this.filePath = uri.getPath();
					try {
						File f = new File(filePath);
						if (!f.exists()) {
							Cursor cursor = getContentResolver().query(uri,
									null, null, null, null);
							try {
								cursor.moveToFirst();
								this.filePath = cursor.getString(1);
							} finally {
								cursor.close();
							}
						}
						// Paths that resolve inside the app's own data directory are refused with
						// a toast and the page finishes.
						if (filePath != null && isAppPrivatePath(filePath)) {
							this.filePath = "";
							Toast.makeText(context, "文件路径错误,请重新选择", Toast.LENGTH_SHORT).show();
							finish();
						}
					} catch (Exception e) {
						Toast.makeText(context, "文件路径错误,请重新选择", Toast.LENGTH_SHORT).show();
						finish();
					}
					Log.e(TAG, filePath);
				}
				// With a subject, the text becomes "主题：" + subject, then "文件名：" + name when the
				// file exists, then "描述：" + text, each section separated by a blank line. Subject
				// "Report", existing file a.pdf, empty shareFieName and text "see" give
				// "主题：Report\r\n\r\n文件名：a.pdf\r\n\r\n描述：see". Without a subject, the text is used
				// alone.
				if (extras.containsKey(Intent.EXTRA_TEXT)) {
					try {
						String subject = (String) extras.get(Intent.EXTRA_SUBJECT);
						String ss = (String) extras.get(Intent.EXTRA_TEXT);
						if (subject != null && !subject.isEmpty()) {
							sharecon = "主题：" + subject + "\r\n\r\n";
							if (filePath != null && !filePath.isEmpty()) {
								File file = new File(filePath);
								if (file.exists()) {
									if (shareFieName != null && !shareFieName.isEmpty())
										sharecon += "文件名："	+ shareFieName + "\r\n\r\n";
									else
										sharecon += "文件名："+ file.getName() + "\r\n\r\n";
								}
							}
							sharecon += "描述：" + ss;
						} else {							
							sharecon = ss;
						}
					} catch (Exception e) {	
						// Reached when EXTRA_TEXT is a SpannableString and the String cast throws.
						// The same composition is then repeated with the spanned text converted to
						// a plain string.
						android.text.SpannableString ss;
						try {
							String subject = (String) extras.get(Intent.EXTRA_SUBJECT);
							ss = (android.text.SpannableString) extras.get(Intent.EXTRA_TEXT);
							if (subject != null && !subject.isEmpty()) {
								sharecon = "主题：" + subject + "\r\n\r\n";
								if (filePath != null && !filePath.isEmpty()) {
									File file = new File(filePath);
									if (file.exists()) {
										if (shareFieName != null && !shareFieName.isEmpty())
											sharecon += "文件名：" + shareFieName + "\r\n\r\n";
										else
											sharecon += "文件名：" + file.getName() + "\r\n\r\n";
									}
								}
								sharecon += "描述：" + ss.subSequence(0, ss.length()).toString();
							} else {							
								sharecon = ss.subSequence(0, ss.length()).toString();
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}						
					}
				}
			}
		}
}
	/**
	 * Returns true when path resolves under the app's data directory. Canonical paths resolve ".."
	 * and symbolic links before comparing. The trailing separator keeps a sibling such as "…/app2"
	 * from matching a base of "…/app". If resolution fails, the method returns true, so the path
	 * is refused.
	 */
	private boolean isAppPrivatePath(String path) {
		try {
			String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return true;
		}
	}
//重写onRestoreInstanceState,方法在onstart()调用之后
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState); 
	 }
	//静态变量要mams回收
	@Override
	protected void onDestroy() {
		// Cleared so the next share does not inherit this file name.
		shareFieName = "";
		super.onDestroy();
	}
	
	/**
	 * Single quotes in the user name are doubled so the name stays one SQL string literal. Groups
	 * are ordered by unread count, then by latest message time, both descending.
	 */
	private void querySQL(){
		listData.clear();
		//数据库读取
		String sqlString = "SELECT * from MsgGroupList  where username='"+String.valueOf(ApplicationApp.mamsname).replace("'", "''")+"' "+
		" order by unreadcount desc,lastmessagetime desc ";
		Cursor c = ApplicationApp.mamsDB.querySQL(sqlString);
		if (c.moveToFirst()) {
			do{
			String name = "";
				try {
					// usergroupid is a JSON array of member ids. The display name starts as the
					// member count, e.g. "(3人)" for three ids.
					JSONArray userlist = new JSONArray(c.getString(c.getColumnIndex("usergroupid")));
					name ="("+ userlist.length()+"人)";
					String faceurl="";
					// For more than two members, an edited group name (modify == 1) wins.
					// Otherwise login names are appended comma-separated after the count, and the
					// trailing comma is cut. faceurl ends up as that of the last non-self member
					// returned.
					if(userlist.length()>2){//人数大于2人
						if(c.getInt(c.getColumnIndex("modify"))==1){
							name = c.getString(c.getColumnIndex("groupname"));
						}else{
							Cursor cface = ApplicationApp.mamsDB.quaryUserInId(c.getString(c.getColumnIndex("usergroupid")), true);
							if(cface.moveToFirst()){
								do{
									name +=cface.getString(cface.getColumnIndex("loginname"))+",";
									if(cface.getLong(cface.getColumnIndex("id"))!=ApplicationApp.selfId){	
										faceurl = cface.getString(cface.getColumnIndex("faceurl"));
									}
									}while(cface.moveToNext());
								name = name.substring(0, name.length()-1);
							}
							cface.close();
						}
					}else{
						// For two or fewer members, the other member's id is taken: the first id
						// unless it is the user's own, else the second. A one-element array
						// holding only the user's own id makes getLong(1) throw, and the catch
						// skips that group.
						long fid = 0;
						if (userlist.getLong(0) != ApplicationApp.selfId) {	
							fid = userlist.getLong(0);
							}else{
								fid = userlist.getLong(1);
							}	
						// If no user row is found, the name stays as the count and faceurl stays
						// empty.
						Cursor cface =ApplicationApp.mamsDB.querySQL("select * from MsgUserInf where id="+fid);
						if(cface.moveToFirst()){
							faceurl = cface.getString(cface.getColumnIndex("faceurl"));
							if(c.getInt(c.getColumnIndex("modify"))==1){
								name = c.getString(c.getColumnIndex("groupname"));
							}else{
								name = cface.getString(cface.getColumnIndex("loginname"));
							}							
							}
						cface.close();
						}
					listData.add(new MsgListContent(c.getLong(c.getColumnIndex("id")), 
							0, 0, name, c.getString(c.getColumnIndex("usergroupid")),
							"",faceurl,0,0));
				} catch (JSONException e) {
					ApplicationApp.Loge(TAG, "MsgListpage s  jsonException");
					e.printStackTrace();
				}
			}while(c.moveToNext());	
		}
		c.close();
		// The refresh goes through the handler's message 1 rather than a direct
		// notifyDataSetChanged call.
		handler.sendEmptyMessageDelayed(1,0);
	}
	
	
		private final int UPLOAD_DATA1 = 0x01;
		private final int UPLOAD_DATA2 = 0x02;
		private final int UPLOAD_DATA3 = 0x03;
		/**
		 * Request code that onActivityResult matches for the AddPersonPage result.
		 */
		private final int SHARE_MSG = 0x0A;
		/**
		 * Only message 1 is acted on; it tells the adapter that listData changed.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					adapter.notifyDataSetChanged();
					break;
				}
			}
		};
		
		/**
		 * Reads the activity's listData field directly; the list passed to the constructor is not
		 * kept.
		 */
		class ListViewAdapter extends BaseAdapter {
			private Context mContext;	
			public ListViewAdapter(Context context, List<MsgListContent> listData) {
				this.mContext = context;
			}
			@Override
			public int getCount() {
				return listData.size();
			}
			@Override
			public Object getItem(int position) {
				return null;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override	
			public View getView(final int position, View view, ViewGroup parent) {
				ViewHolder viewHolder;
				// A recycled row keeps its ViewHolder in its tag, so the view lookups run only for
				// new rows.
				if (view == null) {
					viewHolder = new ViewHolder();
					view = LayoutInflater.from(mContext).inflate(R.layout.msg_addshare_items,null);
					viewHolder.shareName = (TextView) view.findViewById(R.id.share_name);
					viewHolder.shareFace = (RoundCornerImageView)view.findViewById(R.id.share_face);
					view.setTag(viewHolder);	
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}
				//设置共享组名字
				viewHolder.shareName.setText(listData.get(position).getName());
				//设置共享组头像
				viewHolder.shareFace.setTag(position);
				try {
					JSONArray userface = new JSONArray(listData.get(position).getSendgroup());
					// Fewer than three members means a personal face, cached on disk at savePath +
					// facepath + "1".
					if(userface.length()<3){
						File facefile = new File(ApplicationApp.savePath +	listData.get(position).getFacepath()+"1");
						if(! facefile.exists()) {
						AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
						// A non-null drawable returned here is shown at once; null shows the
						// default contact face until the callback supplies one.
						Drawable facedrawable =asyncImageLoader
								.loadDrawable("http://"+ApplicationApp.ipAdd
										+listData.get(position).getFacepath(), 
										new AsyncImageLoader.ImageCallback() {
	
											@Override
											public void imageLoaded(Drawable imageDrawable,
													String imageUrl) {
	
												ImageView image = (ImageView) listView.findViewWithTag(position);
												if (image != null && imageDrawable != null) {
													image.setImageDrawable(imageDrawable);
													//创建头像目录
													String[] fileName = listData.get(position).getFacepath().replace("/", "@").split("@");
													String pathtemp = "";
													for (int i = 1; i < fileName.length - 1; i++) {
														pathtemp = pathtemp + "/" + fileName[i];
													}				
													File facedir = new File(ApplicationApp.savePath+pathtemp);
													facedir.mkdirs();
													//保存头像
													try {
														// Saved as JPEG at quality 100 under the "1" suffix,
														// so the next bind finds it and skips the download.
														BitmapDispose.saveBitmap_JPEG(ApplicationApp.savePath +	
																listData.get(position).getFacepath()+"1",BitmapDispose.drawableToBitmap(imageDrawable), 100);
													} catch (Exception e) {
														image.setImageResource(R.drawable.contact_face);
														e.printStackTrace();
													}
												}
										}
												
								});
						if(facedrawable==null){
							viewHolder.shareFace.setImageResource(R.drawable.contact_face);
						}else{
							viewHolder.shareFace.setImageDrawable(facedrawable);
						}
						}else{
							try {
								FileInputStream fips = new FileInputStream(facefile);  
								// A cached file under 1024 bytes is deleted instead of decoded, so
								// the next bind finds no file and downloads again.
								if(fips.available()<1024){
									facefile.delete();
								}else{
									Bitmap facebp = BitmapFactory.decodeStream(fips);
									if(facebp!=null){
									viewHolder.shareFace.setImageBitmap(facebp);
									}else
										viewHolder.shareFace.setImageResource(R.drawable.contact_face);
								}
								fips.close(); 
							} catch (FileNotFoundException e) {
								ApplicationApp.Loge(TAG, "头像没有发现");
								e.printStackTrace();
							}catch (Exception e){
								
								ApplicationApp.Loge(TAG, "bitmap exception");
							}
						}
					}else{//人数不少于3人,则用组头像
						viewHolder.shareFace.setTag(position);
						viewHolder.shareFace.setImageResource(R.drawable.group_head);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ApplicationApp.Loge(TAG, "MsgListPage UserFace get exception e "); 
				}
				
				//聊天对象,及列表内容
				android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {				
					@Override
					public void onClick(View v) {				
						// Taps within 1000 ms of the last accepted one are ignored. An accepted
						// tap opens MsgSendPage for this group with the share text, file path and
						// file name, then closes this page.
						if(System.currentTimeMillis()-clickTime>1000){
							clickTime = System.currentTimeMillis();
							Intent intent = new Intent();
							intent.setClass(MsgAddSharePage.this, MsgSendPage.class);
							Bundle bundle = new Bundle();
							bundle.putString("sendgroup", listData.get(position).getSendgroup());
							bundle.putString("sharecon", sharecon);
							bundle.putString("sharefile",filePath);
							bundle.putString("sharefilename",shareFieName);		
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						}
					}
				};
				view.setOnClickListener(listener);
					return view;
			}
			class ViewHolder {
				TextView shareName;
				RoundCornerImageView shareFace;
			}
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		   super.onActivityResult(requestCode, resultCode, data);
			// A resultCode of 0 is Activity.RESULT_CANCELED, so a cancelled pick does nothing.
			// Otherwise the chosen sendgroup is forwarded to MsgSendPage with the file path and
			// text, without the sharefilename extra that a row tap adds.
			if(resultCode!=0){
					if(requestCode==SHARE_MSG){
						Bundle bundle1 = data.getExtras();  
						Intent intent = new Intent();
						intent.setClass(MsgAddSharePage.this, MsgSendPage.class);
						Bundle bundle = new Bundle();
						bundle.putString("sendgroup", bundle1.getString("sendgroup"));
						bundle.putString("sharefile", filePath);
						bundle.putString("sharecon", sharecon);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back finishes the page; false is returned for every key, including Back.
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			}
			return false;
		}
}
