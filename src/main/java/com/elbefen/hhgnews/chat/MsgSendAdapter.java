/*
 * Binds chat messages to list rows for the message page and wires every row's clicks, long-press
 * menus, voice playback and file-transfer controls. getView sends broadcast items to
 * dispostMidMsg, which builds a card of title, sender row, image, content and links, and sends all
 * other items to disposeNorMsg, which builds a left (received) or right (sent) bubble. Actions
 * change the shared adapterlistData list and the local database, then post small integer codes to
 * voicehandler_left or voicehandler_right to refresh the list, restore voice icons or show toasts
 * on the thread that created the adapter. Voice playback state lives in the static MediaPlayer mp
 * together with voicepos, voiceImage, animationDrawable and which; playVoice, stopVoice, deleteMsg
 * and the handlers keep these in step. File transfers are started by broadcasting intents and
 * stopped through the entries in MsgSendPage.uploadfileSendData.
 */
package com.elbefen.hhgnews.chat;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.MamsBaseActivity;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.MsgSendContent;
import com.elbefen.hhgnews.datacontent.SmartMemoryCache;
import com.elbefen.hhgnews.helper.BitmapDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.lib.AskDialog;
import com.elbefen.hhgnews.lib.AsyncImageLoader;
import com.elbefen.hhgnews.mams.MyWebview;
import com.elbefen.hhgnews.modify.DetailInfPage;
import com.elbefen.hhgnews.modify.DetailInf_S_Page;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * MsgSendAdapter是消息界面的适配器，
 * 实现了重发、转发、删除、复制消息，显示位置、手写、语音、图片和文件消息，
 * 播放语音消息，以及文件的上传、下载等操作功能。
 */
public class MsgSendAdapter extends BaseAdapter{
	/**
	 * Rows are indexed straight into this list, and deletions remove from it in place. The
	 * constructor and setListData store the reference they are given, so the owning page and this
	 * adapter see the same list.
	 */
	List<MsgSendContent> adapterlistData =null;//数据
	/**
	 * Hint view that deleteMsg shows when the last message is removed and hides otherwise.
	 */
	private TextView empty=null;	//列表为空时显示的提示
	/**
	 * Used to inflate the choose_list body of every long-press menu dialog.
	 */
	private LayoutInflater factory;//Inflater对象，是用来xml布局中找东西的，一层一层的找，一个标签一个标签的找
	MamsBaseActivity activity=null;
	private Context context=null;
	/**
	 * Frame animation currently running on voiceImage. It is stopped when playback is toggled off,
	 * completes or stopVoice runs.
	 */
	private AnimationDrawable animationDrawable;
	/**
	 * Voice icon of the row that is playing. Handler code 1 resets its drawable and code 2
	 * restarts its animation.
	 */
	private ImageView voiceImage=null;
	/**
	 * Static, so one player is shared by every adapter instance. It is released and replaced each
	 * time a new clip starts.
	 */
	public static MediaPlayer mp = null;
	public String faceUrl=null;
	public Thread faceThread=null;
	/**
	 * Formats message times (epoch milliseconds) as yyyy-MM-dd HH:mm:ss in the Asia/Shanghai zone
	 * for both layouts.
	 */
	SimpleDateFormat formatter=null;
	/**
	 * Caches decoded avatar bitmaps keyed by the file path with its "1" suffix, so scrolling does
	 * not decode the same face file again.
	 */
	private SmartMemoryCache memoryCache=null;
	private String TAG="mams";
	/**
	 * Index of the menu entry last tapped, read back from the entry's hint text.
	 */
	private int chooseId=0;
	/**
	 * Position of the voice message being played, or -1 when none. deleteMsg shifts it when an
	 * earlier row is removed.
	 */
	private int voicepos=-1;
	/**
	 * The "userInfo" preferences. Only the "invoice" flag is read, to pick the in-call audio mode
	 * for playback.
	 */
	private SharedPreferences preferences=null;
	/**
	 * Tells the icon-restore code which icon set to use: 1 for the received (left) voice icons, 2
	 * for the sent (right) ones.
	 */
	private int which=1;//表示是哪一个
	/**
	 * Message codes for the two handlers. The same number can mean different things in each: for
	 * example 5 is "file missing" on the left handler but "send succeeded" on the right.
	 */
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA5 = 5;
	private final int UPLOAD_DATA6 = 6;
	private final int UPLOAD_DATA7 = 7;
	private final int UPLOAD_DATA8 = 8;  //该语音没有播放数据
	/**
	 * Online map from a sender id (as a string) to a boolean. Rows whose id is missing or absent
	 * from the map show the offline icon.
	 */
	private JSONObject onlinePerson=null;
	/**
	 * Replaces the list reference. A notifyDataSetChanged call is still needed for rows to rebind.
	 */
	public void setListData(List<MsgSendContent> list)
	{
		adapterlistData=list;
	}
	/**
	 * Takes effect on the next bind of received rows. It does not refresh by itself.
	 */
	public void setOnlinePerson(JSONObject online)
	{
		onlinePerson=online;
	}
	//决定使用哪种格式的布局 
	@Override
	public int getItemViewType(int position) {
		// Broadcasts use type 2, received messages (sendtype 0) type 0, and everything else type
		// 1. For example, a "text" item with sendtype 3 is type 1. ListView recycles a convertView
		// only within its type, so disposeNorMsg can trust that a reused view has the right left
		// or right layout.
		return adapterlistData.get(position).getMsgtype().equals("broadcast")?2:(adapterlistData.get(position).getSendtype()==0?0:1);
	}
	//Item类型数量：0 接收，1 发送，2 广播
	@Override  
	public int getViewTypeCount() {  
		// Must cover every value getItemViewType returns (0, 1 and 2).
		return 3;  
	}
	/**
	 * The context is used for inflation, dialogs, system services and starting activities, so it
	 * needs to be able to start activities.
	 */
	public MsgSendAdapter(Context context, List<MsgSendContent> listData,TextView empty,MamsBaseActivity activity)
	{
		this.context = context;
		adapterlistData = listData;
		this.empty=empty;
		this.activity = activity;
		memoryCache=new SmartMemoryCache();
		// A single formatter is shared by all rows. It is only used from the binding thread.
		formatter= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		factory = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Reads the live list size, so removals are reflected on the next layout pass once
		// notifyDataSetChanged runs.
		return adapterlistData.size();
	}

	/**
	 * Returns null, so callers must read items from the list directly rather than through getItem.
	 */
	@Override
	public Object getItem(int position) { return null; }

	/**
	 * The id is the position itself, so ids shift when a row above is deleted.
	 */
	@Override
	public long getItemId(int position) { return position; }
	
	
	/**
	 * Resolves both the save root and savePath+relativePath to canonical paths, so ".." segments
	 * and symlinks are collapsed. It then requires the target to start with the root. It returns
	 * false if canonicalisation throws.
	 */
	private static boolean isInsideSavePath(String relativePath) {
		try {
			String basePath = new File(ApplicationApp.savePath).getCanonicalFile().getPath();
			// The trailing separator stops a sibling folder from passing. For example, with root
			// "/sd/save", the target "/sd/save2/x" does not start with "/sd/save/".
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			// relativePath is appended with no separator, so callers pass paths that begin with
			// "/". An input of "/img/a" resolves to savePath/img/a.
			String targetPath = new File(ApplicationApp.savePath + relativePath).getCanonicalFile().getPath();
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Downloads the image at ipAdd+path and stores it as savePath+path+"1", the same suffix
	 * disposeNorMsg looks for. It returns true only when decoding and writing both succeeded, and
	 * throws when the path is null, leaves the save root, or the server does not answer 200.
	 */
	public boolean getNetImage(String path) throws Exception {
		boolean filesHas=false;
		// Checks the exact file name that will be written, including the "1" suffix.
		if(path==null||!isInsideSavePath(path+"1")){
			throw new Exception("图片文件路径错误："+path);
		}
		try {
			URL imageurl = new URL("http://"+ApplicationApp.ipAdd+path);
			// Header field 0 is the HTTP status line, for example "HTTP/1.1 200 OK". This opens a
			// connection separate from the openStream call below.
			String openType=imageurl.openConnection().getHeaderField(0);
			// Any status line that does not contain "200", such as a 404, is turned into an
			// exception carrying that line.
			if(openType.indexOf("200")<0){
				throw new Exception("图片文件不存在或路径错误，错误代码："+openType);
			}
			String filepath=ApplicationApp.savePath+path+"1";
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				fos = new FileOutputStream(filepath);
				is = imageurl.openStream();
				// Re-encodes the image as a quality-100 JPEG. If decodeStream returns null, the
				// call on it throws, the catch logs, and the method returns false with a possibly
				// empty file left behind.
				BitmapFactory.decodeStream(is).compress(Bitmap.CompressFormat.JPEG, 100, fos);
				filesHas=true;
			} catch (Exception e) {
				ApplicationApp.Loge(TAG,"MsgList getImage 获取头像exception1");
			} finally {
				// Both streams are closed whether or not decoding succeeded. Close errors are
				// ignored.
				if(is!=null) try { is.close(); } catch (IOException e) {}
				if(fos!=null) try { fos.close(); } catch (IOException e) {}
			}
		} catch (IOException e) {
			ApplicationApp.Loge(TAG,"MsgList getImage 获取头像exception2");
		}
		return filesHas;
	}
	
	//=========================显示广播模板信息===================================//
	class ViewMidHolder {
		TextView msg_m_titletext,msg_m_t_n_time,msg_m_t_n_name,msg_con;
		LinearLayout msg_m_t_nlayout,msg_con_layout,msg_title_layout,msg_con_linklayout,msg_img_layout;
		Button isread;
		ImageView msg_img,msg_alarm_level;
	}
	/**
	 * 显示公共模版信息
	 * @param position MSG位置
	 * @param convertView View
	 */
	private View dispostMidMsg(final int position,View convertView)
	{
		ViewMidHolder mholder = null;
		final JSONObject msgJo;
		List<View> tempList;
		try {
			// Recycled views keep earlier listeners and children, so every section below either
			// resets or overwrites what it shows.
			if (convertView == null) {
				mholder = new ViewMidHolder();  
				convertView = LayoutInflater.from(context).inflate(R.layout.msgcontent_middle,null);
				mholder.msg_title_layout=(LinearLayout) convertView.findViewById(R.id.msg_title_layout);//标题的整个部分
				mholder.msg_m_t_nlayout = (LinearLayout) convertView.findViewById(R.id.msg_m_t_nlayout);//标题的第一个部分
				mholder.msg_img_layout=(LinearLayout)convertView.findViewById(R.id.msg_img_layout);//显示标题图片部分的LINEARLAYOUT
				mholder.msg_con_layout=(LinearLayout) convertView.findViewById(R.id.msg_con_layout);//显示内容页面
				mholder.msg_con_linklayout=(LinearLayout) convertView.findViewById(R.id.msg_con_linklayout);//显示链接部分
				mholder.msg_m_titletext=(TextView)convertView.findViewById(R.id.msg_m_titletext);//标题title
				mholder.msg_m_t_n_name=(TextView) convertView.findViewById(R.id.msg_m_t_n_name);//标题发送者的文字
				mholder.msg_m_t_n_time=(TextView) convertView.findViewById(R.id.msg_m_t_n_time);//标题中间的时间
				mholder.msg_con = (TextView) convertView.findViewById(R.id.msg_con);//显示内容
				mholder.msg_alarm_level=(ImageView) convertView.findViewById(R.id.msg_alarm_level);//广播警告级别
				mholder.msg_img = (ImageView) convertView.findViewById(R.id.msg_img);//显示标题图片部分
				mholder.isread = (Button)convertView.findViewById(R.id.msg_unread_notify);
				convertView.setTag(mholder);
			} else {
				mholder = (ViewMidHolder) convertView.getTag();
			}
			try {
				// Maps alarm-level "1" to "5" onto level1 to level5. Any other value, a missing
				// key or unparsable JSON falls back to level3.
				JSONObject mlotherJson = new JSONObject(adapterlistData.get(position).getmlOther());
				String alarm_level=mlotherJson.getString("alarm-level");
				if(alarm_level.equals("1")){
					mholder.msg_alarm_level.setImageResource(R.drawable.level1);
				}else if(alarm_level.equals("2")){
					mholder.msg_alarm_level.setImageResource(R.drawable.level2);
				}else if(alarm_level.equals("3")){
					mholder.msg_alarm_level.setImageResource(R.drawable.level3);
				}else if(alarm_level.equals("4")){
					mholder.msg_alarm_level.setImageResource(R.drawable.level4);
				}else if(alarm_level.equals("5")){
					mholder.msg_alarm_level.setImageResource(R.drawable.level5);
				}else{
					mholder.msg_alarm_level.setImageResource(R.drawable.level3);
				}
			} catch (Exception e1) {
				mholder.msg_alarm_level.setImageResource(R.drawable.level3);
				ApplicationApp.Loge(TAG, "MsgSendAdapter getView midmsg alarm-lever img exception");
			}
			try {
				// If the content is not JSON, the row keeps only the header and alarm icon set
				// above, and the recycled view is returned as is.
				msgJo = new JSONObject(adapterlistData.get(position).getContent());
			} catch (JSONException e) {
				e.printStackTrace();
				ApplicationApp.Loge(TAG, "MsgSendAdapter getView msgJo exception e");
				return convertView;
			}
			tempList=new ArrayList<View>();
			// Only received items get the unread badge. isread 0 means read and hides it; any
			// other value shows it.
			if (adapterlistData.get(position).getSendtype() == 0) {
				if (adapterlistData.get(position).getIsread() == 0) {
					mholder.isread.setVisibility(View.GONE);
				} else {
					mholder.isread.setVisibility(View.VISIBLE);
				}
			} else {
				mholder.isread.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ApplicationApp.Loge(TAG,"MsgSendAdapter getView broadcast exceptin ecoih");
			// A null here reaches ListView from getView.
			return null;
		}
		try {
			//------------------------------------------------------------标题
			String msg_title;
			// A missing title becomes "", which hides the whole title section below.
			try {
				msg_title = msgJo.getString("title");		
			} catch (Exception e) {
				msg_title = "";
				ApplicationApp.Loge(TAG, "MsgSenddapter broadcast title exception e");
			}
			final String final_title =msg_title;
			OnClickListener readclick;
	        // Shared click handler: marks the item read in memory and in MsgList, then posts code
	        // 6 so the list rebinds and the badge goes away. Already-read items do nothing.
	        readclick=new OnClickListener(){
	        	public void onClick(View v) {
	        		try {
	        			if(adapterlistData.get(position).getIsread()!=0){
							adapterlistData.get(position).setIsread(0);
	        				ApplicationApp.mamsDB.execSQL("update MsgList set isread=0 where id="+adapterlistData.get(position).getId());
							voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
        				}
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
	        };
			// Set visible first because a recycled view may have been hidden by an earlier
			// untitled row.
			mholder.msg_title_layout.setVisibility(View.VISIBLE);
			if(msg_title!=null&&!msg_title.isEmpty())
			{
				mholder.msg_title_layout.setOnClickListener(readclick);
				// The title long-press also marks the item read, then opens the mItems3 menu,
				// whose options are dispatched by index.
				mholder.msg_title_layout.setOnLongClickListener(new View.OnLongClickListener() {
					 public boolean onLongClick(View v ) {
		        		 if(adapterlistData.get(position).getIsread()!=0){
								adapterlistData.get(position).setIsread(0);
		        				ApplicationApp.mamsDB.execSQL("update MsgList set isread=0 where id="+adapterlistData.get(position).getId());
								voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
		        			}
						 // The dialog body is a fresh choose_list layout. A header row and
						 // dividers are added to its commit_theme_list container by hand.
						 View listView = factory.inflate(R.layout.choose_list, null);
						 final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
						 loadingDialog.setCancelable(true);
						 loadingDialog.setCanceledOnTouchOutside(true);
						 // dialogWidth is 90% of the stored "dialogWidth" preference.
						 loadingDialog.setContentView(listView, new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.FILL_PARENT));
						 LinearLayout listLayout=(LinearLayout)listView.findViewById(R.id.commit_theme_list);
						 /** 头部 */
						 TextView textChoose=new TextView(context);
						 textChoose.setPadding((int)DataDispose.dip2px(context,20), (int)DataDispose.dip2px(context,12),(int)DataDispose.dip2px(context,20),(int)DataDispose.dip2px(context,12));
						 textChoose.setTextColor(Color.parseColor("#007aff"));
						 textChoose.setBackgroundResource(R.drawable.dialog_btn3);
						 textChoose.setGravity(Gravity.LEFT);
						 textChoose.setTextSize(19);
						 textChoose.setText("操作信息");
						 listLayout.addView(textChoose);
						 ImageView textImageChoose=new ImageView(context);
						 textImageChoose.setBackgroundColor(Color.parseColor("#b2b2b2"));
						 // A 2-pixel-high grey divider under the header. Entry dividers below are
						 // 1 pixel.
						 ViewPager.LayoutParams para = new ViewPager.LayoutParams();
						 para.height = 2;
						 textImageChoose.setLayoutParams(para);
						 listLayout.addView(textImageChoose);
						 /** 选项 */
						 try {
							 // Each option is a TextView whose hint holds its index as text. The
							 // first and last entries get the rounded dialog_btn background and
							 // the middle ones dialog_btn2.
							 for (int i = 0; i < mItems3.length; i++) {
								 TextView choose=new TextView(context);
								 choose.setPadding((int)DataDispose.dip2px(context,20), (int)DataDispose.dip2px(context,12),(int)DataDispose.dip2px(context,20),(int)DataDispose.dip2px(context,12));
								 choose.setTextColor(Color.parseColor("#454648"));
								 if(i==0)choose.setBackgroundResource(R.drawable.dialog_btn);
								 else if(i==mItems3.length-1)choose.setBackgroundResource(R.drawable.dialog_btn);
								 else choose.setBackgroundResource(R.drawable.dialog_btn2);
								 choose.setGravity(Gravity.CENTER);
								 choose.setTextSize(17);
								 choose.setText(mItems3[i]);
								 choose.setHint(i+"");
								 choose.setOnClickListener(new OnClickListener() {
									 @Override
									 public void onClick(View v) {
										 // The hint is parsed back to the index. The last entry,
										 // "取消", matches no branch, so it only dismisses the
										 // dialog.
										 chooseId=Integer.valueOf(""+((TextView)v).getHint());
										 loadingDialog.dismiss();
										 if(chooseId==0){//复制标题
											 ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
											 cm.setText(final_title);
										 }else if(chooseId==1){//删除
											 try {
												 adapterlistData.get(position).getIsread();
												 long deleteid=adapterlistData.get(position).getId();
												 // The item is removed before the database call, so
												 // the "last remaining" item passed to deleteOneMsg
												 // is the new tail, or null when the list is now
												 // empty.
												 adapterlistData.remove(position);
												 voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
												 if(adapterlistData.size()>0){
													 ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid,adapterlistData.get(adapterlistData.size()-1));
												 }else{
													 ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid,null);
												 }
											 } catch (Exception e1) {
												 ApplicationApp.Loge(TAG,"MsgSenddapter 删除文件异常");
											 }
										 }else if(chooseId==2){//分享
											 try {
												 // Shares only the title text through the system
												 // chooser.
												 Intent sendIntent = new Intent(Intent.ACTION_SEND);
												 sendIntent.setType("text/plain");
												 sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享转发");
												 sendIntent.putExtra(Intent.EXTRA_TEXT, final_title);
												 context.startActivity(Intent.createChooser(sendIntent, "选择分享方式"));
											 } catch (Exception e1) {
												 ApplicationApp.Loge(TAG, "MsgSendAdapter boardcast 分享 exception e");
											 }
										 }else if(chooseId==3){//播放语音
											 try {
												 String tts=new JSONObject(adapterlistData.get(position).getContent()).getString("text-to-speech");
												 // Treats an empty value or the literal text "null"
												 // as having no speech. Code 8 then shows the
												 // no-voice-data toast.
												 if(tts!=null&&!tts.isEmpty()&&!tts.equals("null")){
													 MamsServer.playTTS(tts, 1);
												 }else{
													 voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
												 }
											 } catch (Exception e1) {
												 e1.printStackTrace();
												 voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
												 ApplicationApp.Loge(TAG, "MsgSendAdapter playtts exception e 1");
											 }
										 }else if(chooseId==4){//全部标记已读
											 // Runs on a worker thread. The list edit below
											 // therefore happens off the UI thread, and the
											 // refresh is posted through the handler.
											 new Thread(new Runnable() {
												 @Override
												 public void run() {
													 try {
														 // Clears the read flag for every MsgList row of this
														 // user and group and zeroes the group's unreadcount,
														 // both in one transaction.
														 ApplicationApp.db.beginTransaction();
														 ContentValues msglistValues = new ContentValues();
														 msglistValues.put("isread", 0);
														 ApplicationApp.db.update("MsgList", msglistValues, " username=? and groupid="+MsgSendPage.groupid, new String[]{ApplicationApp.mamsname});
														 ContentValues msggroupValues = new ContentValues();
														 msggroupValues.put("unreadcount", 0);
														 ApplicationApp.db.update("MsgGroupList", msggroupValues, " username=? and id="+MsgSendPage.groupid, new String[]{ApplicationApp.mamsname});
														 ApplicationApp.db.setTransactionSuccessful();
														 ApplicationApp.db.endTransaction();
													 } catch (Exception e) {
														 e.printStackTrace();
														 // On an exception the transaction is still marked
														 // successful before it ends, so any update that
														 // already ran is kept.
														 ApplicationApp.db.setTransactionSuccessful();
														 ApplicationApp.db.endTransaction();
													 }
													 int size=adapterlistData.size();
													 for (int i = 0; i < size; i++) {
														 adapterlistData.get(i).setIsread(0);
													 }
													 voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
												 }
											 }).start();
										 }
									 }
								 });
								 listLayout.addView(choose);
								 // Dividers go only between options, not after the last one.
								 if(i<mItems3.length-1){
									 ImageView imageChoose=new ImageView(context);
									 imageChoose.setBackgroundColor(Color.parseColor("#b2b2b2"));
									 ViewPager.LayoutParams para2 = new ViewPager.LayoutParams();
									 para2.height = 1;
									 imageChoose.setLayoutParams(para2);
									 listLayout.addView(imageChoose);
								 }
							 }
						 } catch (Exception e) {
							 e.printStackTrace();
						 }
						 loadingDialog.show();
						 // Returning false leaves the long press unconsumed, so a click handler on
						 // the same view can still fire.
						 return false;
					}
				});
				mholder.msg_m_titletext.setText(msg_title);
				tempList.add(mholder.msg_title_layout);
			}else
			{
				mholder.msg_title_layout.setVisibility(View.GONE);
			}
			//------------------------------------------------------标题发送者------信息
			mholder.msg_m_t_n_name.setText(adapterlistData.get(position).getName());//发送者姓名
			// Broadcast times are epoch milliseconds, formatted with the shared Shanghai-zone
			// formatter.
			Date curDate = new Date(adapterlistData.get(position).getTime());
			mholder.msg_m_t_n_time.setText(formatter.format(curDate));//发送时间
			tempList.add(mholder.msg_m_t_nlayout);
			//========================Dialog长按效果===================================//
			mholder.msg_con_linklayout.removeAllViews();
			// Used for the sender row and the image. It marks the item read, then shows the
			// shorter mItems4 menu.
			final OnLongClickListener msg_onLongClickListener=new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(adapterlistData.get(position).getIsread()!=0){
						adapterlistData.get(position).setIsread(0);
        				ApplicationApp.mamsDB.execSQL("update MsgList set isread=0 where id="+adapterlistData.get(position).getId());
						voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
					}
					View listView = factory.inflate(R.layout.choose_list, null);
					final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
					loadingDialog.setContentView(listView, new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.FILL_PARENT));
					LinearLayout listLayout=(LinearLayout)listView.findViewById(R.id.commit_theme_list);
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					/** 头部 */
					TextView textChoose=new TextView(context);
					textChoose.setPadding((int)DataDispose.dip2px(context,20), (int)DataDispose.dip2px(context,12),(int)DataDispose.dip2px(context,20),(int)DataDispose.dip2px(context,12));
					textChoose.setTextColor(Color.parseColor("#007aff"));
					textChoose.setBackgroundResource(R.drawable.dialog_btn3);
					textChoose.setGravity(Gravity.LEFT);
					textChoose.setTextSize(19);
					textChoose.setText("操作信息");
					listLayout.addView(textChoose);
					ImageView textImageChoose=new ImageView(context);
					textImageChoose.setBackgroundColor(Color.parseColor("#b2b2b2"));
					ViewPager.LayoutParams para = new ViewPager.LayoutParams();
					para.height = 2;
					textImageChoose.setLayoutParams(para);
					listLayout.addView(textImageChoose);
					/** 选项 */
					for (int i = 0; i < mItems4.length; i++) {
						TextView choose=new TextView(context);
						choose.setPadding((int)DataDispose.dip2px(context,20), (int)DataDispose.dip2px(context,12),(int)DataDispose.dip2px(context,20),(int)DataDispose.dip2px(context,12));
						choose.setTextColor(Color.parseColor("#454648"));
						if(i==0)choose.setBackgroundResource(R.drawable.dialog_btn);
						else if(i==mItems4.length-1)choose.setBackgroundResource(R.drawable.dialog_btn);
						else choose.setBackgroundResource(R.drawable.dialog_btn2);
						choose.setGravity(Gravity.CENTER);
						choose.setTextSize(17);
						choose.setText(mItems4[i]);
						choose.setHint(i+"");
						choose.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								chooseId=Integer.valueOf(""+((TextView)v).getHint());
								loadingDialog.dismiss();
								// mItems4 indices are 0 delete, 1 play speech, 2 mark all read.
								// Reordering that array changes what these branches do.
								if(chooseId==0){//删除
									try {
										adapterlistData.get(position).getIsread();
										long deleteid=adapterlistData.get(position).getId();
										adapterlistData.remove(position);
										voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
										if(adapterlistData.size()>0){
											ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid,adapterlistData.get(adapterlistData.size()-1));
										}else{
											ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid,null);
										}
									} catch (Exception e) {
										ApplicationApp.Loge(TAG,"MsgSenddapter 删除文件异常");
									}
								}else if(chooseId==1){//播放语音
									try {
										String tts=new JSONObject(adapterlistData.get(position).getContent()).getString("text-to-speech");
										if(tts!=null&&!tts.isEmpty()&&!tts.equals("null")){
											MamsServer.playTTS(tts, 1);
										}else{
											voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
										}
									} catch (Exception e) {
										e.printStackTrace();
										voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
										ApplicationApp.Loge(TAG, "MsgSendAdapter playtts exception e 2");
									}
								}else if(chooseId==2){//全部标记已读
									// Unlike the other menus, this one marks all read on the UI
									// thread with no transaction.
									ContentValues msglistValues = new ContentValues();
									msglistValues.put("isread", 0);
									ApplicationApp.db.update("MsgList", msglistValues, " username=? and groupid="+MsgSendPage.groupid, new String[]{ApplicationApp.mamsname});
									ContentValues msggroupValues = new ContentValues();
									msggroupValues.put("unreadcount", 0);
									ApplicationApp.db.update("MsgGroupList", msggroupValues, " username=? and id="+MsgSendPage.groupid, new String[]{ApplicationApp.mamsname});
									int size=adapterlistData.size();
									for (int i = 0; i < size; i++) {
										adapterlistData.get(i).setIsread(0);
									}
									voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
								}
							}
						});
						listLayout.addView(choose);
						if(i<mItems4.length-1){
							ImageView imageChoose=new ImageView(context);
							imageChoose.setBackgroundColor(Color.parseColor("#b2b2b2"));
							ViewPager.LayoutParams para2 = new ViewPager.LayoutParams();
							para2.height = 1;
							imageChoose.setLayoutParams(para2);
							listLayout.addView(imageChoose);
						}
					}
					loadingDialog.show();
					return false;
				}
			};
			mholder.msg_m_t_nlayout.setOnLongClickListener(msg_onLongClickListener);
			mholder.msg_m_t_nlayout.setOnClickListener(readclick);
			//---------------------------------获取图片-------------------------
			try {
				// getString throws when "image" is absent, and the catch below then hides the
				// image section.
				String msgimgeurl = msgJo.getString("image");				//获取图片
				// Clears a bitmap left by a recycled row before the cache lookup.
				mholder.msg_img.setImageBitmap(null);
				if(msgimgeurl==null||msgimgeurl.isEmpty()){
					mholder.msg_img_layout.setVisibility(View.GONE);
				}else{
					mholder.msg_img_layout.setOnLongClickListener(msg_onLongClickListener);
					mholder.msg_img_layout.setOnClickListener(readclick);
					mholder.msg_img_layout.setVisibility(View.VISIBLE);
					// Images are cached under savePath/img/imgcache/, in a subfolder named by the
					// first two characters of the URL's MD5 string, with the full MD5 string as
					// the file name.
					final String urlMD5 = DataDispose.getMD5(msgimgeurl);
					File msgimgfile = new File(ApplicationApp.savePath+"/img/imgcache/"+urlMD5.substring(0, 2)+"/"+urlMD5);
					// Downloads only when no cached file exists and the network flag is set. When
					// offline with no cache, the read below hits FileNotFoundException and the
					// image stays empty.
					if (!msgimgfile.exists()&&MamsServer.netUsable) {
						AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
						asyncImageLoader.loadDrawable(msgimgeurl, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								if (imageDrawable != null) {
									File facedir = new File(ApplicationApp.savePath+"/img/imgcache/"+urlMD5.substring(0, 2)+"/");
									facedir.mkdirs();
									try {
										BitmapDispose.saveBitmap_JPEG(ApplicationApp.savePath+"/img/imgcache/"+urlMD5.substring(0, 2)+"/"+ urlMD5, BitmapDispose.drawableToBitmap(imageDrawable), 100);
										// After saving, code 6 rebinds the list, so this row is
										// drawn again from the now-cached file rather than from
										// the downloaded drawable.
										voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					}else{
						 try {
					            FileInputStream fips = new FileInputStream(msgimgfile);
					            Bitmap bitmap = BitmapFactory.decodeStream(fips);
					            fips.close();
					            mholder.msg_img.setImageBitmap(bitmap);
					        } catch (FileNotFoundException e) {
					            mholder.msg_img.setImageBitmap(null);
					            ApplicationApp.Loge(TAG, "get face nofind exception");
					        }
					}
					// Visible sections are collected in order so the loop at the end can give only
					// the last one the rounded bottom background.
					tempList.add(mholder.msg_img_layout);
				}
			} catch (Exception e) {
				mholder.msg_img_layout.setVisibility(View.GONE);
				ApplicationApp.Logd(TAG,"MsgSendAdapter getView msglindLayout image=null");
			}
			//-----------------------------------内容---------------------------
			final String msgcontent;
			try {
				// A missing "content" key throws into the catch below, which hides the content
				// section just as an empty string does.
				msgcontent = msgJo.getString("content");
				if(msgcontent==null||msgcontent.isEmpty()){
					mholder.msg_con_layout.setVisibility(View.GONE);
				}else{
					mholder.msg_con_layout.setVisibility(View.VISIBLE);
					// The content long-press offers mItems5: copy content, delete, share, play
					// speech, mark all read.
					OnLongClickListener olclClickListener = new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if(adapterlistData.get(position).getIsread()!=0){
								adapterlistData.get(position).setIsread(0);
		        				ApplicationApp.mamsDB.execSQL("update MsgList set isread=0 where id="+adapterlistData.get(position).getId());
								voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
							}
							View listView = factory.inflate(R.layout.choose_list, null);
							final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
							loadingDialog.setContentView(listView, new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.FILL_PARENT));
							LinearLayout listLayout=(LinearLayout)listView.findViewById(R.id.commit_theme_list);
							loadingDialog.setCancelable(true);
							loadingDialog.setCanceledOnTouchOutside(true);
							/** 头部 */
							TextView textChoose=new TextView(context);
							textChoose.setPadding((int)DataDispose.dip2px(context,20), (int)DataDispose.dip2px(context,12),(int)DataDispose.dip2px(context,20),(int)DataDispose.dip2px(context,12));
							textChoose.setTextColor(Color.parseColor("#007aff"));
							textChoose.setBackgroundResource(R.drawable.dialog_btn3);
							textChoose.setGravity(Gravity.LEFT);
							textChoose.setTextSize(19);
							textChoose.setText("操作信息");
							listLayout.addView(textChoose);
							ImageView textImageChoose=new ImageView(context);
							textImageChoose.setBackgroundColor(Color.parseColor("#b2b2b2"));
							ViewPager.LayoutParams para = new ViewPager.LayoutParams();
							para.height = 2;
							textImageChoose.setLayoutParams(para);
							listLayout.addView(textImageChoose);
							/** 选项 */
							for (int i = 0; i < mItems5.length; i++) {
								TextView choose=new TextView(context);
								choose.setPadding((int)DataDispose.dip2px(context,20), (int)DataDispose.dip2px(context,12),(int)DataDispose.dip2px(context,20),(int)DataDispose.dip2px(context,12));
								choose.setTextColor(Color.parseColor("#454648"));
								if(i==0)choose.setBackgroundResource(R.drawable.dialog_btn);
								else if(i==mItems5.length-1)choose.setBackgroundResource(R.drawable.dialog_btn);
								else choose.setBackgroundResource(R.drawable.dialog_btn2);
								choose.setGravity(Gravity.CENTER);
								choose.setTextSize(17);
								choose.setText(mItems5[i]);
								choose.setHint(i+"");
								choose.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										chooseId=Integer.valueOf(""+((TextView)v).getHint());
										loadingDialog.dismiss();
										if(chooseId==0){//复制内容
											ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
											cm.setText(msgcontent);
										}else if(chooseId==1){//删除
											try {
												adapterlistData.get(position).getIsread();
												long deleteid=adapterlistData.get(position).getId();
												adapterlistData.remove(position);
												voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
												if(adapterlistData.size()>0){
													ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid,adapterlistData.get(adapterlistData.size()-1));
												}else{
													ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid,null);
												}
											} catch (Exception e1) {
												ApplicationApp.Loge(TAG,"MsgSenddapter 通知消息 的d 异常");
											}
										}else if(chooseId==2){//分享
											try {
												Intent sendIntent = new Intent(Intent.ACTION_SEND);
												sendIntent.setType("text/plain");
												sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享转发");
												sendIntent.putExtra(Intent.EXTRA_TEXT, msgcontent);
												context.startActivity(Intent.createChooser(sendIntent, "选择分享方式"));
											} catch (Exception e1) {
												ApplicationApp.Loge(TAG, "MsgSendAdapter boardcast 分享 exception e");
											}
										}else if(chooseId==3){//播放语音
											try {
												String tts=new JSONObject(adapterlistData.get(position).getContent()).getString("text-to-speech");
												if(tts!=null&&!tts.isEmpty()&&!tts.equals("null")){
													MamsServer.playTTS(tts, 1);
												}else{
													voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
												}
											} catch (Exception e1) {
												e1.printStackTrace();
												voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
												ApplicationApp.Loge(TAG, "MsgSendAdapter playtts exception e 2");
											}
										}else if(chooseId==4){//全部标记已读
											new Thread(new Runnable() {
												@Override
												public void run() {
													try {
														ApplicationApp.db.beginTransaction();
														ContentValues msglistValues = new ContentValues();
														msglistValues.put("isread", 0);
														ApplicationApp.db.update("MsgList", msglistValues, " username=? and groupid="+MsgSendPage.groupid, new String[]{ApplicationApp.mamsname});
														ContentValues msggroupValues = new ContentValues();
														msggroupValues.put("unreadcount", 0);
														ApplicationApp.db.update("MsgGroupList", msggroupValues, " username=? and id="+MsgSendPage.groupid, new String[]{ApplicationApp.mamsname});
														ApplicationApp.db.setTransactionSuccessful();
														ApplicationApp.db.endTransaction();
													} catch (Exception e) {
														e.printStackTrace();
														ApplicationApp.db.setTransactionSuccessful();
														ApplicationApp.db.endTransaction();
													}
													int size=adapterlistData.size();
													for (int i = 0; i < size; i++) {
														adapterlistData.get(i).setIsread(0);
													}
													voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
												}
											}).start();
										}
									}
								});
								listLayout.addView(choose);
								if(i<mItems5.length-1){
									ImageView imageChoose=new ImageView(context);
									imageChoose.setBackgroundColor(Color.parseColor("#b2b2b2"));
									ViewPager.LayoutParams para2 = new ViewPager.LayoutParams();
									para2.height = 1;
									imageChoose.setLayoutParams(para2);
									listLayout.addView(imageChoose);
								}
							}
							loadingDialog.show();
							return false;
						}
					};
					mholder.msg_con_layout.setOnLongClickListener(olclClickListener);
					mholder.msg_con.setOnLongClickListener(olclClickListener);
					mholder.msg_con.setOnClickListener(readclick);
					mholder.msg_con.setText(msgcontent);
					// On press, the parent gets a pressed background. It is the middle style when
					// the message has links below, otherwise the bottom style.
					mholder.msg_con.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							int action = event.getAction();
					        switch (action) {
					            case MotionEvent.ACTION_DOWN:
					            	JSONObject jObject;
									try {
										jObject = new JSONObject(adapterlistData.get(position).getContent());
									} catch (JSONException e1) {
										e1.printStackTrace();
										break;
									}
					            	try {
										// link is itself a JSON array string. An empty array, a
										// missing key or bad JSON selects the bottom style.
										JSONArray jmlink = new JSONArray(jObject.getString("link"));
										if (jmlink.length()>0){
											((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_mid_pre);
										}else {
											((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_bot_pre);
										}
					            	} catch (Exception e) {
					            		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_bot_pre);
									}
					            	break;
					            case MotionEvent.ACTION_MOVE: 
					            	break;
					            // On release or cancel, the second setBackgroundResource call
					            // overrides the first, so the final background is choose_news_mid
					            // or choose_news_bottom.
					            default:
					            	JSONObject jObject11;
									try {
										jObject11 = new JSONObject(adapterlistData.get(position).getContent());
									} catch (Exception e1) {
										e1.printStackTrace();
										break;
									}
					            	try {
										JSONArray jmlink = new JSONArray(jObject11.getString("link"));
										if (jmlink.length()>0){
											((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_mid_nor);
											((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.choose_news_mid);
										}else {
											((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_bot_nor);
											((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.choose_news_bottom);
										}
					            	} catch (Exception e) {
					            		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_bot_nor);
										((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.choose_news_bottom);
									}
					            	break;
					        }
							// Returns false so the click and long-click listeners on the same view
							// still receive the touch.
							return false;
						}
					});
					tempList.add(mholder.msg_con_layout);
				}
			} catch (Exception e) {
				mholder.msg_con_layout.setVisibility(View.GONE);
				ApplicationApp.Logd(TAG,"MsgSendAdapter getView msglindLayout content=null");
			}
			//------------------------------------------------链接-------------
			try {
				// Each link entry needs "text" and "url". A failure partway keeps the links
				// already added and logs.
				JSONArray linkarray=new JSONArray(msgJo.getString("link"));
				for (int i = 0; i < linkarray.length(); i++) {
					final JSONObject linkJsonObject=linkarray.getJSONObject(i);
					View viewLink=LayoutInflater.from(context).inflate(R.layout.msgcontent_middle_link,null);
					TextView linkText=(TextView)viewLink.findViewById(R.id.msg_link_con);
					linkText.setText(linkJsonObject.getString("text"));
					final String linkurl=linkJsonObject.getString("url");
					viewLink.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if(adapterlistData.get(position).getIsread()!=0){
								adapterlistData.get(position).setIsread(0);
		        				ApplicationApp.mamsDB.execSQL("update MsgList set isread=0 where id="+adapterlistData.get(position).getId());
								voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
							}
							// The target URL is URL-encoded into the proxy's url parameter. If
							// encoding fails, the tail stays "" and the proxy gets an empty url.
							String tail="";
							try {
							   tail= URLEncoder.encode(linkurl,"UTF-8");
							} catch (UnsupportedEncodingException e) {
							   e.printStackTrace();
							}
							// Opens the link through the server's proxy page, passing this user's
							// id and securitycode and clienttype=1. The page opens in MyWebview
							// with the broadcast title.
							String head="http://"+ApplicationApp.ipAdd+"/web/proxy.php?uid="+ApplicationApp.selfId+"&scode="+ApplicationApp.securitycode+"&clienttype=1&url=";
							Intent intent = new Intent();
							intent.setClass(context, MyWebview.class);
							intent.putExtra("title", final_title);
							intent.putExtra("type","work_flow");
							intent.putExtra("url",head+tail);
							context.startActivity(intent);
						}
					});
					try {
						String linkimgurl = linkJsonObject.getString("image");				//获取图片
						ImageView link_img = (ImageView)viewLink.findViewById(R.id.msg_link_img);
						link_img.setImageBitmap(null);
						// Uses the same MD5-named cache layout as the main image. A missing
						// "image" key is swallowed, leaving the link without a picture.
						final String urlMD5 = DataDispose.getMD5(linkimgurl);
						File msgimgfile = new File(ApplicationApp.savePath+"/img/imgcache/"+urlMD5.substring(0, 2)+"/"+urlMD5);
						if (!msgimgfile.exists()&&MamsServer.netUsable) {
							AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
							asyncImageLoader.loadDrawable(linkimgurl, new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable, String imageUrl) {
									if (imageDrawable != null) {
										File facedir = new File(ApplicationApp.savePath+"/img/imgcache/"+urlMD5.substring(0, 2)+"/");
										facedir.mkdirs();
										try {
											BitmapDispose.saveBitmap_JPEG(ApplicationApp.savePath+"/img/imgcache/"+urlMD5.substring(0, 2)+"/"+ urlMD5, BitmapDispose.drawableToBitmap(imageDrawable), 100);
											voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});
						}else{
							 try {
						            FileInputStream fips = new FileInputStream(msgimgfile);
						            Bitmap bitmap = BitmapFactory.decodeStream(fips);
						            fips.close();
						            link_img.setImageBitmap(bitmap);
						        } catch (FileNotFoundException e) {
						            link_img.setImageBitmap(null);
						            ApplicationApp.Loge(TAG, "get face nofind exception");
						        }
						}
					}catch(Exception e){
						
					}
					mholder.msg_con_linklayout.addView(viewLink);
					tempList.add(viewLink);
				}
			} catch (Exception e) {
				ApplicationApp.Logd(TAG,"MsgSendAdapter getView msglindLayout link=null");
			}
			// The last collected section gets the rounded bottom background and the rest get the
			// middle one. For example, title, sender row, image and two links give four mid
			// backgrounds and one bottom. The sender row is always collected, so the list is not
			// empty here.
			if(tempList.size()==1){
				tempList.get(0).setBackgroundResource(R.drawable.choose_news_bottom);
			}else{//说明listview有两个以上布局文件
				int layoutsize=tempList.size();
				for (int i = 0; i < layoutsize; i++) {
					if(i==layoutsize-1){
						tempList.get(i).setBackgroundResource(R.drawable.choose_news_bottom);
					}else{
						tempList.get(i).setBackgroundResource(R.drawable.choose_news_mid);
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the sections above is logged with its position, and the partly bound
			// view is still returned.
			try {
				ApplicationApp.Loge(TAG,"MsgSendAdapter getView msgExceptino position="+position);
			} catch (Exception ew) {
				ApplicationApp.Loge(TAG,"MsgSendAdapter getView broadcast exceptin ecoih");
				return null;
			}
		}
		return convertView;
	}
	//====================显示一般模板信息=====================//
	class ViewHolder {
		/** 文本消息 */
		TextView msgText,msgName, msgDate, msgType,filecontent,filesize;
		ImageView msguserface,onlineimg;
		/** 背景气泡 */
		LinearLayout msg_layout;
		/** 图片 */
		ImageView msgImage,msgvoiceImage;
		/** 语音时长 */
		TextView msgViewLength;
		/** 重发 */
		Button resend,msglocation,isread;
		/** 进度条 */
		ProgressBar progressBar;
		/**
		 * Pause and resume buttons for file transfers. Only one is visible at a time, depending on
		 * the matching transfer's sendstatus.
		 */
		Button filesend,filestop;
	}
	/**
	 * 显示一般消息
	 * @param position 位置
	 * @param convertView View
	 */
	private View disposeNorMsg(final int position,View convertView)
	{
		// Binds a non-broadcast message into a left bubble (sendtype 0) or a right bubble (any
		// other sendtype). It resets the recycled views, then fills the avatar, the type-specific
		// body, the time, the status label and the long-press menus. It returns null on an
		// unexpected exception.
		try {
			ViewHolder viewHolder=null;
			// The layout is chosen at inflation time from sendtype. Reuse is correct only because
			// getItemViewType gives received and sent items different types.
			if (convertView == null) {
				viewHolder=new ViewHolder();
				//获取view
				if(adapterlistData.get(position).getSendtype()==0){
					convertView=LayoutInflater.from(context).inflate(R.layout.msgcontent_left, null);	
					viewHolder.msgDate = (TextView)convertView.findViewById(R.id.msgtime_left);//时间
					viewHolder.msgViewLength = (TextView) convertView.findViewById(R.id.msg_voice_second_left);
					// isread and onlineimg exist only in the left layout. They are touched only
					// when sendtype is 0.
					viewHolder.isread = (Button)convertView.findViewById(R.id.msg_unread_notify);
					viewHolder.onlineimg=(ImageView)convertView.findViewById(R.id.onlineimg);//是否在线
				}else{
					convertView=LayoutInflater.from(context).inflate(R.layout.msgcontent_right, null);	
					viewHolder.msgDate = (TextView)convertView.findViewById(R.id.msgtime_right);//时间
					viewHolder.msgViewLength = (TextView) convertView.findViewById(R.id.msg_voice_second_right);	
					// resend exists only in the right layout. It is touched only in the branches
					// where sendtype is not 0.
					viewHolder.resend=(Button)convertView.findViewById(R.id.resend);//重发
				}
				viewHolder.msgImage = (ImageView)convertView.findViewById(R.id.msgimage);//图片
				viewHolder.msgvoiceImage=(ImageView)convertView.findViewById(R.id.msg_image_voice);
				viewHolder.msg_layout = (LinearLayout) convertView.findViewById(R.id.linearcon);	//消息气泡
				viewHolder.progressBar=(ProgressBar) convertView.findViewById(R.id.progressBar1);
				viewHolder.msgType = (TextView) convertView.findViewById(R.id.msgsendtype);
				viewHolder.filesend=(Button)convertView.findViewById(R.id.filesend);
				viewHolder.filestop=(Button)convertView.findViewById(R.id.filestop);
				viewHolder.filecontent=(TextView)convertView.findViewById(R.id.filecontent);
				viewHolder.filesize=(TextView)convertView.findViewById(R.id.filesize);		
				viewHolder.msgText = (TextView) convertView.findViewById(R.id.msgcontent);
				viewHolder.msglocation=(Button)convertView.findViewById(R.id.msglocation);
				viewHolder.msgName=(TextView)convertView.findViewById(R.id.msg_name);
				viewHolder.msguserface=(ImageView)convertView.findViewById(R.id.msg_user_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// path is the avatar location without its "1" suffix.
			String path="";
			// Restores the default visibility of every optional widget, because a recycled bubble
			// may still show a previous row's file, progress or text views.
			viewHolder.msgType.setVisibility(View.VISIBLE);
			viewHolder.filesize.setVisibility(View.GONE);
			viewHolder.filecontent.setVisibility(View.GONE);
			viewHolder.progressBar.setVisibility(View.GONE);
			viewHolder.filesend.setVisibility(View.GONE);
			viewHolder.filestop.setVisibility(View.GONE);
			viewHolder.msgText.setVisibility(View.GONE);
			if(adapterlistData.get(position).getSendtype()==0){
				try {
					if(onlinePerson!=null){
						// The online map is keyed by the sender id as a string. A missing key
						// throws, and the catch shows offline.
						if(onlinePerson.getBoolean(adapterlistData.get(position).getFromid()+"")){
							viewHolder.onlineimg.setImageResource(R.drawable.online);
						}else{
							viewHolder.onlineimg.setImageResource(R.drawable.offline);
						}
					}else
						viewHolder.onlineimg.setImageResource(R.drawable.offline);
				} catch (Exception e) {
					e.printStackTrace();
					viewHolder.onlineimg.setImageResource(R.drawable.offline);
				}
				// isread 0 means read, so the badge is hidden.
				if(adapterlistData.get(position).getIsread()==0){
					viewHolder.isread.setVisibility(View.GONE);
				}
				else
					viewHolder.isread.setVisibility(View.VISIBLE);
				if(adapterlistData.get(position).getFacepath()!=null)
				{
					path=ApplicationApp.savePath+adapterlistData.get(position).getFacepath();
				}
			}else{
				// Sent rows use the user's own avatar file, and the resend button starts hidden.
				path=ApplicationApp.savePath+ApplicationApp.selfFace;
				viewHolder.resend.setVisibility(View.GONE);
			}
			// The position tag lets the download callback find this ImageView again and skip it if
			// the view has since been recycled for another row.
			viewHolder.msguserface.setTag(position);
			// Avatar files are stored with "1" appended, matching getNetImage and the save below.
			File facefile = new File(path+"1");
			if (!facefile.exists()) {
				// A row with no sender name gets the default face and no download.
				if(adapterlistData.get(position).getName()==null)
				{
					viewHolder.msguserface.setImageResource(R.drawable.contact_face);
				}else
				{
					AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
					// Downloads from ipAdd plus the item's facepath. loadDrawable may return a
					// cached drawable at once, and the callback runs when a download finishes.
					Drawable cachedImage = asyncImageLoader.loadDrawable("http://"+ApplicationApp.ipAdd + adapterlistData.get(position).getFacepath(),
							new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									// If no view still carries this position tag, the row scrolled
									// away and the drawable is neither shown nor saved.
									ImageView imageViewByTag = (ImageView) MsgSendPage.listView.findViewWithTag(position);
									if (imageViewByTag != null) {
										imageViewByTag.setImageDrawable(imageDrawable);
										// The file is written only when facepath+"1" resolves
										// inside the save root.
										if (!isInsideSavePath(adapterlistData.get(position).getFacepath()+"1")) {
											ApplicationApp.Loge(TAG,"face path outside save path "+adapterlistData.get(position).getFacepath());
											return;
										}
										String[] pathItem=adapterlistData.get(position).getFacepath().replace("/","@").split("@");
										String pathtemp="";
										for (int i = 1; i < pathItem.length-1; i++) {
											pathtemp+="/"+pathItem[i];
										}
										File facedir = new File(ApplicationApp.savePath+pathtemp);
										facedir.mkdirs();
										try {
											// Saves as a quality-100 JPEG at
											// savePath+facepath+"1". On failure, the view falls
											// back to the default face.
											BitmapDispose.saveBitmap_JPEG(ApplicationApp.savePath+adapterlistData.get(position).getFacepath()+"1", BitmapDispose.drawableToBitmap(imageDrawable), 100);
										} catch (Exception e) {
											imageViewByTag.setImageResource(R.drawable.contact_face);
											ApplicationApp.Loge(TAG,"save or drawableToBitmap exception e "+adapterlistData.get(position).getFacepath());
											e.printStackTrace();
										}
									}
								}
							});
					// Until the download finishes, the default face is shown.
					if (cachedImage == null) {
						viewHolder.msguserface.setImageResource(R.drawable.contact_face);
					} else {
						viewHolder.msguserface.setImageDrawable(cachedImage);
					}	
				}
			} else {
				try {
					// The avatar is decoded from disk once and then served from memoryCache under
					// the same "1"-suffixed key.
					if(memoryCache.get(path+"1") == null)
					{
						FileInputStream fips = new FileInputStream(facefile);
			            Bitmap bitmap = BitmapFactory.decodeStream(fips);
			            fips.close();
						memoryCache.put(path+"1", bitmap);
					}
					viewHolder.msguserface.setImageBitmap(memoryCache.get(path+"1"));
				} catch (Exception e) {
		            ApplicationApp.Loge(TAG, "get face nofind exception");
		        }
				 catch (OutOfMemoryError e) {
					
				}
			}
			//---------------------------重置---------------------------------//
			viewHolder.msgText.setText("");
			// Clears every type-specific widget and click handler so nothing from a recycled row
			// leaks into this one.
			viewHolder.msgViewLength.setText("");
			viewHolder.msgvoiceImage.setImageBitmap(null);
			viewHolder.msgvoiceImage.setVisibility(View.GONE);
			viewHolder.msgImage.setImageBitmap(null);
			viewHolder.msgImage.setOnClickListener(null);					//点击事件置空
			viewHolder.msglocation.setVisibility(View.GONE);
			viewHolder.msg_layout.setOnClickListener(null);
			
			//-------------------------OnTouchListener---------------------------//
			try {
				// Items with no message type keep only the avatar and badge set above and skip the
				// body, time and menus.
				if(adapterlistData.get(position).getMsgtype()==null){
					return convertView;
				}
				// Press feedback is attached only to text-like bubbles (text, setalarm,
				// deleteAlarm) and to image bubbles (write, tuya).
				if(adapterlistData.get(position).getMsgtype().equals("text")
					||adapterlistData.get(position).getMsgtype().equals("setalarm")
					||adapterlistData.get(position).getMsgtype().equals("deleteAlarm")
					||adapterlistData.get(position).getMsgtype().equals("write")
					||adapterlistData.get(position).getMsgtype().equals("tuya")
				){
					OnTouchListener tListener=new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							int action = event.getAction();
					        switch (action) {
					            case MotionEvent.ACTION_DOWN: 
					            	// For text types the touched view is msgText, whose parent is
					            	// the bubble. For image types it is msgImage, nested one level
					            	// deeper, so the grandparent is used.
					            	if(adapterlistData.get(position).getMsgtype().equals("text")
					            			||adapterlistData.get(position).getMsgtype().equals("setalarm")
					            			||adapterlistData.get(position).getMsgtype().equals("deleteAlarm")){
					            		if(adapterlistData.get(position).getSendtype()==0){
						            		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.chatfrom_bg_pressed);
						            	}else{
						            		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.chatto_bg_pressed);
						            	}
					            	}else if(adapterlistData.get(position).getMsgtype().equals("write")
	            						||adapterlistData.get(position).getMsgtype().equals("tuya")){
					            		if(adapterlistData.get(position).getSendtype()==0){
						            		((LinearLayout)((LinearLayout) v.getParent()).getParent()).setBackgroundResource(R.drawable.chatfrom_bg_pressed);
						            	}else{
						            		((LinearLayout)((LinearLayout) v.getParent()).getParent()).setBackgroundResource(R.drawable.chatto_bg_pressed);
						            	}
					            	}
					            	break;
					            case MotionEvent.ACTION_MOVE: 
					            	break;
					            // On release or cancel, the second call overrides the first, so
					            // the bubble ends on chatfrom_bg or chatto_bg.
					            default: 
					            	if(adapterlistData.get(position).getMsgtype().equals("text")
	            							||adapterlistData.get(position).getMsgtype().equals("setalarm")
					            			||adapterlistData.get(position).getMsgtype().equals("deleteAlarm")){
					            		if(adapterlistData.get(position).getSendtype()==0){
						            		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.chatfrom_bg_normal);
						            		
						            		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.chatfrom_bg);
						            	}else{
						            		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.chatto_bg_normal);
						            		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.chatto_bg);
						            	}
					            	}else if(adapterlistData.get(position).getMsgtype().equals("write")||adapterlistData.get(position).getMsgtype().equals("tuya")){
					            		if(adapterlistData.get(position).getSendtype()==0){
					            			((LinearLayout)((LinearLayout) v.getParent()).getParent()).setBackgroundResource(R.drawable.chatfrom_bg_normal);
						            		((LinearLayout)((LinearLayout) v.getParent()).getParent()).setBackgroundResource(R.drawable.chatfrom_bg);
						            	}else{
						            		((LinearLayout)((LinearLayout) v.getParent()).getParent()).setBackgroundResource(R.drawable.chatto_bg_normal);
						            		((LinearLayout)((LinearLayout) v.getParent()).getParent()).setBackgroundResource(R.drawable.chatto_bg);
						            	}
					            	}
					            	break;
					        }
							return false;
						}
					};		
					// The listener goes on the view that receives touches for that type: the text
					// for text-like messages, the image for write and tuya.
					if(adapterlistData.get(position).getMsgtype().equals("text")||adapterlistData.get(position).getMsgtype().equals("setalarm")||adapterlistData.get(position).getMsgtype().equals("deleteAlarm")){
						viewHolder.msgText.setOnTouchListener(tListener);
					}else if(adapterlistData.get(position).getMsgtype().equals("write")||adapterlistData.get(position).getMsgtype().equals("tuya")){
						viewHolder.msgImage.setOnTouchListener(tListener);
					}
				}
				// setalarm and deleteAlarm are shown as plain text, just like "text".
				if(adapterlistData.get(position).getMsgtype().equals("text")||adapterlistData.get(position).getMsgtype().equals("setalarm")||adapterlistData.get(position).getMsgtype().equals("deleteAlarm")){
					viewHolder.msgText.setVisibility(View.VISIBLE);
					viewHolder.msgText.setText(adapterlistData.get(position).getContent());
				}
				else if(adapterlistData.get(position).getMsgtype().equals("pos")){//位置信息
					// Position messages hold JSON with "pos" (the label), "lat" and "lon". A parse
					// failure ends the body binding through the JSONException catch.
					final JSONObject posJson=new JSONObject(adapterlistData.get(position).getContent());
					//设置text
					viewHolder.msglocation.setText(posJson.getString("pos"));
					viewHolder.msglocation.setVisibility(View.VISIBLE);
					//设置text的监听事件
					viewHolder.msglocation.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putDouble("lat", posJson.getDouble("lat"));
								bundle.putDouble("lon", posJson.getDouble("lon"));
								bundle.putString("action", "get");
								// PositionPage gets the sender's name for received positions and a
								// fixed label for sent ones, with action "get".
								if(adapterlistData.get(position).getSendtype()==0)
								{
									bundle.putString("name",adapterlistData.get(position).getName());
								}
								else
								{
									bundle.putString("name","发送的位置");
								}
								bundle.putString("pos", posJson.getString("pos"));
								intent.setClass(context, PositionPage.class);
								intent.putExtras(bundle);
								context.startActivity(intent);
							} catch (Exception e) {
								ApplicationApp.Loge(TAG, "位置信息错误");
							}
						}
					});
				}
				else if(adapterlistData.get(position).getMsgtype().equals("voice"))	//播放语音文件
				{
					// Voice content is JSON with "voicelength" (shown followed by a double-quote
					// mark as seconds) and "content" (the local audio file path). Bad JSON shows
					// "未知".
					viewHolder.msgvoiceImage.setVisibility(View.VISIBLE);
					JSONObject voiceJson;
					try {
						voiceJson = new JSONObject(adapterlistData.get(position).getContent());
						viewHolder.msgViewLength.setText(voiceJson.getString("voicelength")+"\"");
					} catch (Exception e1) {
						viewHolder.msgViewLength.setText("未知");
					}
					// When the row being bound is the one playing, voiceImage is pointed at this
					// recycled view and code 2 restarts its animation. The two handlers start
					// different animations, so which is set to match the bubble side.
					if (mp != null && mp.isPlaying()&&voicepos==position) {
						voiceImage=viewHolder.msgvoiceImage;
						if(adapterlistData.get(voicepos).getSendtype()==0)
						{
							voicehandler_left.sendEmptyMessageDelayed(2, 0);
							which=1;
						}else
						{
							voicehandler_right.sendEmptyMessageDelayed(2, 0);
							which=2;
						}
					}
					// Taps on the whole bubble toggle playback. playVoice looks up the voice icon
					// inside the tapped bubble.
					OnClickListener listenervoice=new OnClickListener(){
						public void onClick(View v) {
							playVoice(position, v);
						}
					};
					
					viewHolder.msg_layout.setOnClickListener(listenervoice);
					if(adapterlistData.get(position).getMsgtype().equals("voice")){
						if(adapterlistData.get(position).getSendtype()==0){
							viewHolder.msgvoiceImage.setImageResource(R.drawable.chatfrom_voice_playing);
						}else{
							viewHolder.msgvoiceImage.setImageResource(R.drawable.chatto_voice_playing);
						}
					}
				}else if(adapterlistData.get(position).getMsgtype().equals("write"))
				{
					// Handwriting content is JSON whose "content" is a local image path. Tapping
					// opens it in an image viewer, or shows the file-missing toast (code 5) if it
					// has been removed.
					viewHolder.msgImage.setVisibility(View.VISIBLE);
					viewHolder.msgImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								JSONObject jsonO = new JSONObject(adapterlistData.get(position).getContent());
								if(adapterlistData.get(position).getMsgtype().equals("write")){
									File file = new File(jsonO.getString("content"));
									if(!file.exists())voicehandler_left.sendEmptyMessageDelayed(5, 0);
									else{
										context.startActivity(DataDispose.getImageFileIntent(jsonO.getString("content")));
									}
								}
							} catch (Exception e) {
								ApplicationApp.Loge(TAG, "MsgSendAdapter write onclick exception e");
							}
						}
					});
					JSONObject jsonO = new JSONObject(adapterlistData.get(position).getContent());
					if(adapterlistData.get(position).getMsgtype().equals("write")){
						// Shows a compressed thumbnail built by MatricBitmap_compress with
						// arguments 200 and 2. A missing file shows code 5 during binding.
						if(new File(jsonO.getString("content")).exists()) viewHolder.msgImage.setImageBitmap(BitmapDispose.MatricBitmap_compress(jsonO.getString("content"), 200, 2));
						else voicehandler_left.sendEmptyMessageDelayed(5, 0);
					}
					
				}
				else if(adapterlistData.get(position).getMsgtype().equals("file")||adapterlistData.get(position).getMsgtype().equals("tuya"))
				{
					// File content is JSON with "filename", "filesize", "fileid", "filepath" and,
					// for pictures, a thumbnail string in "content". tuya hides the name and size
					// rows.
					viewHolder.filecontent.setVisibility(View.VISIBLE);
					viewHolder.filesize.setVisibility(View.VISIBLE);
					viewHolder.msgType.setVisibility(View.GONE);
					final JSONObject fileJsonObject = new JSONObject(adapterlistData.get(position).getContent());
					String filesize="";
					if(adapterlistData.get(position).getMsgtype().equals("tuya")){
						viewHolder.filecontent.setVisibility(View.GONE);
						viewHolder.filesize.setVisibility(View.GONE);
					}else{
						viewHolder.filecontent.setVisibility(View.VISIBLE);
						viewHolder.filecontent.setText(fileJsonObject.getString("filename"));
						long filelong=fileJsonObject.getLong("filesize");
						// Integer division picks the unit. 3,145,728 bytes gives 3 whole MB and
						// shows the exact 3.0 rounded to 2 places plus MB. 5,000 bytes gives 4 KB
						// (truncated). 500 bytes shows 500B.
						if(filelong/1024/1024>0){
							filesize=DataDispose.roundDoubleChange((double)filelong/1024/1024, 2)+"MB";
						}else if(filelong/1024>0){
							filesize=((filelong/1024))+"KB";
						}else{
							filesize=""+filelong+"B";
						}
						viewHolder.filesize.setVisibility(View.VISIBLE);
						viewHolder.filesize.setText("文件大小:"+filesize);
					}
		            
		            viewHolder.msgImage.setVisibility(View.VISIBLE);
		            /** 判断文件和显示文件图标 */
		            String end=fileJsonObject.getString("filename").substring(fileJsonObject.getString("filename").lastIndexOf(".") + 1, fileJsonObject.getString("filename").length()).toLowerCase();
		            try {
						if (end.equals("amr")||end.equals("m4a")||end.equals("mp3")||end.equals("mid")||end.equals("midi")||end.equals("xmf")||end.equals("ogg")||end.equals("wav")||
			            		end.equals("3gp")||end.equals("mp4")||end.equals("avi")||end.equals("rmvb")||end.equals("flv")) {
			            	viewHolder.msgImage.setImageResource(R.drawable.file_media);
			            } else if (end.equals("jpg") || end.equals("gif")||end.equals("png")||end.equals("jpeg")||end.equals("bmp")) {
			            	// Picture files show a thumbnail decoded from the "content" string. If
			            	// that fails, the generic image icon is shown.
			            	try {
			            		viewHolder.msgImage.setImageBitmap(BitmapDispose.stringtoBitmap(fileJsonObject.getString("content")));
			            	} catch (Exception e) {
			            		viewHolder.msgImage.setImageResource(R.drawable.file_image);
			            		ApplicationApp.Loge(TAG, "MsgSendAdapter can't get small bitmap");
			            	}
			            } else if (end.equals("apk")) {
			            	viewHolder.msgImage.setImageResource(R.drawable.file_apk);
			            } else if (end.equals("ppt")||end.equals("pptx")||end.equals("xls")||end.equals("xlsx")||end.equals("doc")||end.equals("docx")||
			            		end.equals("txt")||end.equals("java")||end.equals("c")||end.equals("cpp")||end.equals("py")||end.equals("xml")||
			            		end.equals("json")||end.equals("log")||end.equals("pdf")||end.equals("chm")) {
			            	viewHolder.msgImage.setImageResource(R.drawable.file_text);
			            } else if (end.equals("jar")||end.equals("zip")||end.equals("rar")||end.equals("gz")) {
			            	viewHolder.msgImage.setImageResource(R.drawable.file_zip);
			            } else {
			            	viewHolder.msgImage.setImageResource(R.drawable.file_unknown);
			            }
					} catch (Exception e) {
						ApplicationApp.toastShow("未找到合适的格式图片");
					}
		            
		            // Received files open from savePath/files/<fileid> and sent ones from their
		            // original "filepath". The extension picks a DataDispose intent factory for
		            // the viewer type.
		            final OnClickListener filelistener=new OnClickListener() {
			            @Override
			            public void onClick(View v) {
							try {
								String filePath;
								if(adapterlistData.get(position).getSendtype()==0){
									filePath=ApplicationApp.savePath+"/files/"+fileJsonObject.getString("fileid");
								}else{
									filePath=fileJsonObject.getString("filepath");
								}
								File file=new File(filePath);	        		
				        		if(!file.exists()){
				        			ApplicationApp.toastShow("文件未找到");
				        		}else{
				        			// The extension comes from the file on disk, which for
				        			// received files is named by fileid.
				        			String end=file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase();
						            try {
						            	if (end.equals("amr")||end.equals("m4a")||end.equals("mp3")||end.equals("mid")||end.equals("midi")||end.equals("xmf")||end.equals("ogg")||end.equals("wav")) {
							                context.startActivity(DataDispose.getAudioFileIntent(filePath));
							            } else if (end.equals("3gp")||end.equals("mp4")||end.equals("avi")||end.equals("rmvb")||end.equals("flv")) {
							                context.startActivity(DataDispose.getVideoFileIntent(filePath));
							            } else if (end.equals("jpg") || end.equals("gif")||end.equals("png")||end.equals("jpeg")||end.equals("bmp")) {
							                context.startActivity(DataDispose.getImageFileIntent(filePath));
							            } else if (end.equals("apk")) {
							                context.startActivity(DataDispose.getApkFileIntent(filePath));
							            } else if (end.equals("ppt")||end.equals("pptx")) {
							                context.startActivity(DataDispose.getPptFileIntent(filePath));
							            } else if (end.equals("xls")||end.equals("xlsx")) {
							               	context.startActivity(DataDispose.getExcelFileIntent(filePath));
							            } else if (end.equals("doc")||end.equals("docx")) {
							                context.startActivity(DataDispose.getWordFileIntent(filePath));
							            } else if (end.equals("pdf")) {
							                context.startActivity(DataDispose.getPdfFileIntent(filePath));
							            } else if (end.equals("chm")) {
							                context.startActivity(DataDispose.getChmFileIntent(filePath));
							            } else if (end.equals("txt")||end.equals("java")||end.equals("c")||end.equals("cpp")||end.equals("py")||end.equals("xml")||end.equals("json")||end.equals("log")) {
							                context.startActivity(DataDispose.getTextFileIntent(filePath, false));
							            } else if (end.equals("html")||end.equals("htm")||end.equals("php")||end.equals("jsp")) {
							                context.startActivity(DataDispose.getHtmlFileIntent(filePath));
							            } else if (end.equals("jar")||end.equals("zip")||end.equals("rar")||end.equals("gz")) {
							                context.startActivity(DataDispose.getZIPFileIntent(filePath));
							            } else {
							                context.startActivity(DataDispose.getAllIntent(filePath));
							            }
						            } catch (Exception ec) {
						            	// If the typed viewer cannot be started, a toast is shown
						            	// and the generic getAllIntent is tried instead.
						            	ApplicationApp.toastShow("未找到合适的打开方式");
						            	context.startActivity(DataDispose.getAllIntent(filePath));
						            }
				        		}
			        		} catch (JSONException e) {
			        			ApplicationApp.Loge(TAG, "MsgSendAdapter image click file Exceptione e");
								e.printStackTrace();
							}
			            }
		            };
		            // Sent files are always tappable. Received files become tappable only when the
		            // downloaded byte count equals the file size.
		            if(adapterlistData.get(position).getSendtype()!=0){
		            	viewHolder.msgImage.setOnClickListener(filelistener);
		            	viewHolder.msg_layout.setOnClickListener(filelistener);
		            }else{
		            	if(adapterlistData.get(position).getFilehas()==adapterlistData.get(position).getFilesize()){
		            		viewHolder.msgImage.setOnClickListener(filelistener);
		            		viewHolder.msg_layout.setOnClickListener(filelistener);
		            	}
		            }
					//显示进度
					if (adapterlistData.get(position).getFilehas()!=adapterlistData.get(position).getFilesize()||adapterlistData.get(position).getSendtype()==4) {
						viewHolder.progressBar.setVisibility(View.VISIBLE);
						viewHolder.progressBar.setMax(adapterlistData.get(position).getFilesize());
						viewHolder.progressBar.setProgress(adapterlistData.get(position).getFilehas());
						ApplicationApp.Logd(TAG, "MsgSendAdapter 显示进度=="+position+"   "+adapterlistData.get(position).getFilehas());
						boolean hasupfile=false;
						// Finds the transfer for this message by id. A running transfer offers
						// stop; a paused one offers send.
						for (int j = 0; j <MsgSendPage.uploadfileSendData.size(); j++) {
							if(MsgSendPage.uploadfileSendData.get(j).getMsgid()==adapterlistData.get(position).getId()){
								if(MsgSendPage.uploadfileSendData.get(j).sendstatus){
									viewHolder.filestop.setVisibility(View.VISIBLE);
									viewHolder.filesend.setVisibility(View.GONE);
									ApplicationApp.Logi(TAG, "sendstatue ==true show stop");
								}else if(!MsgSendPage.uploadfileSendData.get(j).sendstatus){
									viewHolder.filestop.setVisibility(View.GONE);
									viewHolder.filesend.setVisibility(View.VISIBLE);
									ApplicationApp.Logi(TAG, "sendstatue ==false show send");
								}
								hasupfile=true;
								break;
							}
						}
						// With no transfer entry, only the start button is offered.
						if(!hasupfile){
							viewHolder.filesend.setVisibility(View.VISIBLE);
							viewHolder.filestop.setVisibility(View.GONE);
						}
						// Received rows resume a download; sent rows resume an upload.
						if(adapterlistData.get(position).getSendtype()==0){
							viewHolder.filesend.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
									NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
									// Both branches require an available active network before
									// asking for confirmation.
									if (activeNetInfo != null && activeNetInfo.isAvailable()) {
										if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
										{
											Toast.makeText(context, "SD不可用,请确保SD卡可用！", Toast.LENGTH_SHORT).show();
										}else
										{
											// Before the download, savePath is reset to the
											// external-storage folder, which changes where every
											// later path in the app resolves.
											ApplicationApp.savePath = Environment.getExternalStorageDirectory().getPath() + "/Elbefen/.hhgnews";
											AskDialog ask=new AskDialog(context,dialogWidth,"你确定要开始下载吗？",true);
											final AskDialog editask=ask;
											ask.getCancel().setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													editask.getAskDialogDialog().dismiss();
												}
											});
											ask.getSure().setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													editask.getAskDialogDialog().dismiss();
													// Counts transfers whose sendstatus is true. With 3
													// or more already running, for example three
													// uploads, the request is refused with code 7.
													int filesendingcount=0;
													for (int i = 0; i < MsgSendPage.uploadfileSendData.size(); i++) {
														if(MsgSendPage.uploadfileSendData.get(i).sendstatus)filesendingcount++;
													}
													if(filesendingcount>=3){
														voicehandler_left.sendEmptyMessageDelayed(7, 0);
													}else{
														Intent intent = new Intent();
														// The download is handed off as an
														// "android.intent.action.filemsg" broadcast with
														// action "reget", the row position, the fileid, the
														// message id and its sendgroup.
														intent.setAction("android.intent.action.filemsg");
														intent.putExtra("action", "reget");
														intent.putExtra("position", position);
														try {
															intent.putExtra("fileid", fileJsonObject.getString("fileid"));
														} catch (JSONException e) {
															ApplicationApp.Loge(TAG, "fileid jsonexception e");
															e.printStackTrace();
														}
														intent.putExtra("id",adapterlistData.get(position).getId());
														intent.putExtra("sendgroup",adapterlistData.get(position).getSendgroup());
														context.sendBroadcast(intent);
													}
												}
											});
										}
									}else{
										Toast.makeText(context, "网络状态异常,请检查", 0).show();
									}
								}
							});
						}else{
							viewHolder.filesend.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
									NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
									if (activeNetInfo != null && activeNetInfo.isAvailable()) {
										//继续发送
										//开始上传
										AskDialog ask=new AskDialog(context,dialogWidth,"你确定要开始上传吗？",true);
										final AskDialog editask=ask;
										ask.getCancel().setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												editask.getAskDialogDialog().dismiss();
											}
										});
										ask.getSure().setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												editask.getAskDialogDialog().dismiss();
												int filesendingcount=0;
												for (int i = 0; i < MsgSendPage.uploadfileSendData.size(); i++) {
													if(MsgSendPage.uploadfileSendData.get(i).sendstatus)filesendingcount++;
												}
												if(filesendingcount>=3){
													voicehandler_left.sendEmptyMessageDelayed(7, 0);
												}else{
													Intent intent = new Intent();
													intent.setAction("android.intent.action.filemsg");
													// Uploads use action "resend" and pass the fileid
													// under the key "blockid".
													intent.putExtra("action", "resend");
													intent.putExtra("position", position);
													try {
														intent.putExtra("blockid", fileJsonObject.getString("fileid"));
													} catch (JSONException e) {
														e.printStackTrace();
													}
													intent.putExtra("id", adapterlistData.get(position).getId());
													intent.putExtra("sendgroup", adapterlistData.get(position).getSendgroup());
													intent.putExtra("position", position);
													context.sendBroadcast(intent);
												}
											}
										});
									}else{
										Toast.makeText(context, "网络状态异常,请检查", 0).show();
									}
								}
							});
						}
						// Stopping asks for confirmation, then calls stopSendData on every
						// transfer whose message id matches this row.
						viewHolder.filestop.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								AskDialog ask=new AskDialog(context,dialogWidth,"你确定要停止吗？",true);
								final AskDialog editask=ask;
								ask.getCancel().setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										editask.getAskDialogDialog().dismiss();
									}
								});
								ask.getSure().setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										editask.getAskDialogDialog().dismiss();
										for (int j = 0; j <MsgSendPage.uploadfileSendData.size(); j++) {
											try {
												if(MsgSendPage.uploadfileSendData.get(j).getMsgid()==adapterlistData.get(position).getId()){
													MsgSendPage.uploadfileSendData.get(j).stopSendData();
												}
											} catch (Exception e) {
												ApplicationApp.Loge(TAG, "uploadfile stopSendData exception e");
												e.printStackTrace();
											}
										}
									}
								});
							}
						});
					}
				}
			} catch (JSONException e) {
				// A JSON failure in any body branch is only logged. The time, label and menus
				// below are still bound.
				ApplicationApp.Loge(TAG, "sendpage voice JSON Exception");
				e.printStackTrace();
			}
			//----------------------------border end-----------------------------//
			
			
			//------------------------Msg Date start----------------------------------//
			Date curDate = new Date(adapterlistData.get(position).getTime());
			// Message times are epoch milliseconds, and reSend may replace them with the server
			// time.
			viewHolder.msgDate.setText(formatter.format(curDate));
			//-------------------------Msg Date End---------------------------------//
			
			
			//-------------------Msg type ----------------------------------------//
			if(adapterlistData.get(position).getSendtype()==0){
				// Received rows show the sender name and hide the label. Sent rows are labelled
				// "我" with the label driven by sendtype: 1 hidden, 2 "草稿" with the resend button,
				// 3 "正在发送中...".
				viewHolder.msgType.setText("收件");
				if(adapterlistData.get(position).getName()!=null){
					viewHolder.msgName.setText(adapterlistData.get(position).getName());
				}
				viewHolder.msgType.setVisibility(View.GONE);
			}
			else {
				viewHolder.msgName.setText("我");
				// For file messages the label was hidden above, so the draft and sending texts set
				// here stay invisible.
				if(adapterlistData.get(position).getSendtype()==1){
					viewHolder.msgType.setVisibility(View.GONE);
				}else if(adapterlistData.get(position).getSendtype()==2){
					viewHolder.msgType.setText("草稿");
					viewHolder.resend.setVisibility(View.VISIBLE);
				} 
				if(adapterlistData.get(position).getSendtype()==3){
					viewHolder.msgType.setText("正在发送中...");
				}
			}
			//----------------------------msg type end -----------------------------//
			
			/** 非草稿消息，长按  事件 */
			OnLongClickListener longlistener_right=new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					View listView = factory.inflate(R.layout.choose_list, null);
					final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
					loadingDialog.setContentView(listView, new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.FILL_PARENT));
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					LinearLayout listLayout=(LinearLayout)listView.findViewById(R.id.commit_theme_list);
					/** 头部 */
					TextView textChoose=new TextView(context);
					textChoose.setPadding((int)DataDispose.dip2px(context,20), (int)DataDispose.dip2px(context,12),(int)DataDispose.dip2px(context,20),(int)DataDispose.dip2px(context,12));
					textChoose.setTextColor(Color.parseColor("#007aff"));
					textChoose.setBackgroundResource(R.drawable.dialog_btn3);
					textChoose.setGravity(Gravity.LEFT);
					textChoose.setTextSize(19);
					textChoose.setText("操作信息");
					listLayout.addView(textChoose);
					ImageView textImageChoose=new ImageView(context);
					textImageChoose.setBackgroundColor(Color.parseColor("#b2b2b2"));
					ViewPager.LayoutParams para = new ViewPager.LayoutParams();
					para.height = 2;
					textImageChoose.setLayoutParams(para);
					listLayout.addView(textImageChoose);
					/** 选项 */
					for (int i = 0; i < mItems1.length; i++) {
						TextView choose=new TextView(context);
						choose.setPadding((int)DataDispose.dip2px(context,20), (int)DataDispose.dip2px(context,12),(int)DataDispose.dip2px(context,20),(int)DataDispose.dip2px(context,12));
						choose.setTextColor(Color.parseColor("#454648"));
						if(i==0)choose.setBackgroundResource(R.drawable.dialog_btn);
						else if(i==mItems1.length-1)choose.setBackgroundResource(R.drawable.dialog_btn);
						else choose.setBackgroundResource(R.drawable.dialog_btn2);
						choose.setGravity(Gravity.CENTER);
						choose.setTextSize(17);
						choose.setText(mItems1[i]);
						choose.setHint(i+"");
						// Indices map to mItems1 order: 0 copy, 1 delete, 2 share. The cancel
						// entry only closes the dialog.
						choose.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								chooseId=Integer.valueOf(""+((TextView)v).getHint());
								loadingDialog.dismiss();
								if(chooseId==0){//复制
									copyMsg(position);
								}else if(chooseId==1){//删除
									deleteMsg(position);
								}else if(chooseId==2){//分享
									shareMsg(position);
								}
							}
						});
						listLayout.addView(choose);
						if(i<mItems1.length-1){
							ImageView imageChoose=new ImageView(context);
							imageChoose.setBackgroundColor(Color.parseColor("#b2b2b2"));
							ViewPager.LayoutParams para2 = new ViewPager.LayoutParams();
							para2.height = 1;
							imageChoose.setLayoutParams(para2);
							listLayout.addView(imageChoose);
						}
					}
					loadingDialog.show();
					return false;
				}
			};
			/** 草稿消息，长按  事件 */
			OnLongClickListener longlistener_left=new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Draft menu: mItems2 copy, delete, resend, share, cancel.
					View listView = factory.inflate(R.layout.choose_list, null);
					final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
					loadingDialog.setContentView(listView, new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.FILL_PARENT));
					LinearLayout listLayout=(LinearLayout)listView.findViewById(R.id.commit_theme_list);
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					/** 头部 */
					TextView textChoose=new TextView(context);
					textChoose.setPadding((int)DataDispose.dip2px(context,20), (int)DataDispose.dip2px(context,12),(int)DataDispose.dip2px(context,20),(int)DataDispose.dip2px(context,12));
					textChoose.setTextColor(Color.parseColor("#007aff"));
					textChoose.setBackgroundResource(R.drawable.dialog_btn3);
					textChoose.setGravity(Gravity.LEFT);
					textChoose.setTextSize(19);
					textChoose.setText("操作信息");
					listLayout.addView(textChoose);
					ImageView textImageChoose=new ImageView(context);
					textImageChoose.setBackgroundColor(Color.parseColor("#b2b2b2"));
					ViewPager.LayoutParams para = new ViewPager.LayoutParams();
					para.height = 2;
					textImageChoose.setLayoutParams(para);
					listLayout.addView(textImageChoose);
					/** 选项 */
					for (int i = 0; i < mItems2.length; i++) {
						TextView choose=new TextView(context);
						choose.setPadding((int)DataDispose.dip2px(context,20), (int)DataDispose.dip2px(context,12),(int)DataDispose.dip2px(context,20),(int)DataDispose.dip2px(context,12));
						choose.setTextColor(Color.parseColor("#454648"));
						if(i==0)choose.setBackgroundResource(R.drawable.dialog_btn);
						else if(i==mItems2.length-1)choose.setBackgroundResource(R.drawable.dialog_btn);
						else choose.setBackgroundResource(R.drawable.dialog_btn2);
						choose.setGravity(Gravity.CENTER);
						choose.setTextSize(17);
						choose.setText(mItems2[i]);
						choose.setHint(i+"");
						choose.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								chooseId=Integer.valueOf(""+((TextView)v).getHint());
								loadingDialog.dismiss();
								if(chooseId==0){//复制
									copyMsg(position);
								}else if(chooseId==1){//删除
									deleteMsg(position);
								}else if(chooseId==2){//重发
									// reSend does socket I/O, so it runs on a new thread. Its list
									// and view updates reach the UI through the handlers.
									new Thread(){
										@Override
										public void run() {
											reSend(position);
										}
									}.start();
								}else if(chooseId==3){//分享
									shareMsg(position);
								}
							}
						});
						listLayout.addView(choose);
						if(i<mItems2.length-1){
							ImageView imageChoose=new ImageView(context);
							imageChoose.setBackgroundColor(Color.parseColor("#b2b2b2"));
							ViewPager.LayoutParams para2 = new ViewPager.LayoutParams();
							para2.height = 1;
							imageChoose.setLayoutParams(para2);
							listLayout.addView(imageChoose);
						}
					}
					loadingDialog.show();
					return false;
				}
			};
			// Drafts (sendtype 2) get the resend-capable menu. Handwriting and tuya images also
			// carry the menu, for tuya only when the row is not a draft.
			if(adapterlistData.get(position).getSendtype()==2){	//草稿加载监听事件
				viewHolder.msg_layout.setOnLongClickListener(longlistener_left);
				viewHolder.msgText.setOnLongClickListener(longlistener_left);
				if(adapterlistData.get(position).getMsgtype().equals("write")){
					viewHolder.msgImage.setOnLongClickListener(longlistener_left);
				}
			}else{
				viewHolder.msg_layout.setOnLongClickListener(longlistener_right);
				viewHolder.msgText.setOnLongClickListener(longlistener_right);
				if(adapterlistData.get(position).getMsgtype().equals("write")||adapterlistData.get(position).getMsgtype().equals("tuya")){
					viewHolder.msgImage.setOnLongClickListener(longlistener_right);
				}
			}
			
			//-------------------------Msg Face click listener--------------------//
			if(adapterlistData.get(position).getSendtype()==0){
				// Tapping a sender's face opens their detail page. The id is parsed from the first
				// entry of the item's address array; if that fails, the page opens with no id.
				OnClickListener facelistener =new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, DetailInfPage.class);
						Bundle bundle = new Bundle();
						try {
							bundle.putLong("id", Long.parseLong(adapterlistData.get(position).getAddress().getString(0)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				};
				viewHolder.msguserface.setOnClickListener(facelistener);
			}else{
				OnClickListener facelistener =new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Tapping one's own face opens the self-detail page with no extras.
						intent.setClass(context, DetailInf_S_Page.class);
						context.startActivity(intent);
					}
				};
				viewHolder.msguserface.setOnClickListener(facelistener);
			}
			//-------------------Msg head Face click listener---------------------//
		} catch (Exception e) {
			// Any unexpected exception while binding makes this row return null.
			e.printStackTrace();
			return null;
		}
		return convertView;
	}
	/**
	 * 获取listview指定的页面位置View
	 * @param position 位置
	 * @param convertView View
	 * @return view
	 */
	@Override
	public View getView(final int position, View convertView,ViewGroup parent) {
		// An empty list returns null. ListView asks for views only while getCount is above zero,
		// so this case arises only on a stale call.
		if(adapterlistData.isEmpty())
		{
			return null;
		}
		else if(adapterlistData.get(position).getMsgtype().equals("broadcast"))
		{
			return dispostMidMsg(position,convertView);
			
		}
		else{
			return disposeNorMsg(position, convertView);
		}
	}
	/** 非草稿消息长按菜单 */
	final String[] mItems1 = {
			"复制信息", "删除信息", "分享转发","取消"
		};
	/** 草稿消息长按菜单 */
	final String[] mItems2 = {
			"复制信息","删除信息","重发信息", "分享转发","取消"
		};
	/**
	 * Menu handlers dispatch on each entry's index, so inserting or reordering entries in mItems1
	 * to mItems5 changes which action runs. Keep "取消" last so it matches no branch.
	 */
	final String[] mItems3 = { "复制标题","删除信息","分享转发","播放语音","全部标记已读","取消" };					//广播标题长按菜单
	final String[] mItems4 = { "删除信息","播放语音","全部标记已读","取消" };		//广播发送者、图片长按菜单
	final String[] mItems5 = { "复制内容","删除信息","分享转发","播放语音","全部标记已读","取消" };	//广播内容长按菜单
	/**
	 * Evaluated once when the adapter is created. With the default 480, the menus and ask dialogs
	 * are (int)(480*0.9) = 432 pixels wide.
	 */
	int dialogWidth=(int)(ApplicationApp.preferences.getInt("dialogWidth", 480)*0.9);
	/** 分享消息 */
	private void shareMsg(int position) {
		// Text-like messages share their text. File and tuya messages share the local file as a
		// stream, handwriting shares its image file, and other types do nothing.
		try {
			if(adapterlistData.get(position).getMsgtype().equals("text")||adapterlistData.get(position).getMsgtype().equals("setalarm")||adapterlistData.get(position).getMsgtype().equals("deleteAlarm")){
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "今日红花岗");
				sendIntent.putExtra(Intent.EXTRA_TEXT,adapterlistData.get(position).getContent());
			    context.startActivity(Intent.createChooser(sendIntent, "选择分享方式"));
			}else if(adapterlistData.get(position).getMsgtype().equals("file")||adapterlistData.get(position).getMsgtype().equals("tuya")){
				// A received file that is not fully downloaded cannot be shared. Right-handler
				// code 7 shows "文件未下载完成!".
				if(adapterlistData.get(position).getSendtype()==0&&adapterlistData.get(position).getFilehas()!=adapterlistData.get(position).getFilesize()){
					voicehandler_right.sendEmptyMessageDelayed(7, 0);
				}else{
					JSONObject fileJsonObject = new JSONObject(adapterlistData.get(position).getContent());
					// Shares the file at "filepath". A missing file shows left-handler code 5,
					// "文件不存在".
					File file=new File(fileJsonObject.getString("filepath"));
		    		if(!file.exists()){
		    			voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
		    		}else{
		    			Intent intent2=new Intent(android.content.Intent.ACTION_SEND);
						ApplicationApp.Loge(TAG, "****="+fileJsonObject.getString("filename"));
						intent2.putExtra(Intent.EXTRA_SUBJECT, fileJsonObject.getString("filename"));
						intent2.putExtra(Intent.EXTRA_TEXT, fileJsonObject.getString("filename")+"\r\n"+"\r\n"+"--------------"+"\r\n"+"本文件由《今日红花岗》转发!");
						intent2.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
						// Records the shared file's name in MsgAddSharePage.shareFieName before
						// the share intent starts.
						MsgAddSharePage.shareFieName=fileJsonObject.getString("filename");
						// The MIME type comes from the name ending: .gz is application/x-gzip,
						// .txt is text/plain, anything else is application/octet-stream.
						if(file.getName().endsWith(".gz")){
							intent2.setType("application/x-gzip");
						}else if(file.getName().endsWith(".txt")){
							intent2.setType("text/plain");
						}else{
							intent2.setType("application/octet-stream");
						}
						context.startActivity(intent2);
		    		}
				}
			}else if(adapterlistData.get(position).getMsgtype().equals("write")){
				JSONObject fileJsonObject = new JSONObject(adapterlistData.get(position).getContent());
				File file=new File(fileJsonObject.getString("content"));
	    		if(!file.exists()){
	    			voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
	    		}else{
	    			Intent intent2=new Intent(android.content.Intent.ACTION_SEND);
					intent2.putExtra(Intent.EXTRA_TEXT, "\r\n"+"\r\n"+"--------------"+"\r\n"+"本文件由《今日红花岗》转发!");
					intent2.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
					intent2.setType("application/octet-stream");
					context.startActivity(intent2);
	    		}
			}
		}catch (Exception e) {
			ApplicationApp.Loge(TAG, "MsgSendAdapter  分享 exception e");
		}
	}
	/** 复制到剪切板 */
	private void copyMsg(int position) {
		// Copies text-like content to the clipboard. For files, it copies the local path and
		// records path to filename in ApplicationApp.copyContent. Handwriting, position and voice
		// messages show a refusal toast instead.
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(adapterlistData.get(position).getMsgtype().equals("text")||adapterlistData.get(position).getMsgtype().equals("setalarm")||adapterlistData.get(position).getMsgtype().equals("deleteAlarm")){
			cm.setText(adapterlistData.get(position).getContent());
		}else if(adapterlistData.get(position).getMsgtype().equals("file")||adapterlistData.get(position).getMsgtype().equals("tuya")){
			try {
				// Incomplete received files show right-handler code 7 instead of copying. JSON
				// errors in this branch are swallowed.
				if(adapterlistData.get(position).getSendtype()==0&&adapterlistData.get(position).getFilehas()!=adapterlistData.get(position).getFilesize()){
					voicehandler_right.sendEmptyMessageDelayed(UPLOAD_DATA7, 0);
				}else{
					JSONObject fileJsonObject = new JSONObject(adapterlistData.get(position).getContent());
					cm.setText(fileJsonObject.getString("filepath"));
					// The copied path and its file name are remembered together in
					// ApplicationApp.copyContent.
					ApplicationApp.copyContent.put(fileJsonObject.getString("filepath"), fileJsonObject.getString("filename"));
				}
			} catch (Exception e) {}
		}else if(adapterlistData.get(position).getMsgtype().equals("write")){
			ApplicationApp.toastShow("禁止复制手写信息!");
		}
		else if(adapterlistData.get(position).getMsgtype().equals("pos")){
			ApplicationApp.toastShow("禁止复制位置信息!");
		}else if(adapterlistData.get(position).getMsgtype().equals("voice")){
			ApplicationApp.toastShow("禁止复制声音信息!");
		}
	}
	/** 删除消息 */
	private void deleteMsg(int position) {
		try {
			// Keeps voicepos pointing at the same message after removal. Deleting the playing row
			// stops it. Deleting row 2 while row 5 plays moves voicepos to 4.
			if(voicepos==position){
				stopVoice();
			}else if(voicepos>position){
				voicepos=voicepos-1;
			}
			// Voice messages also delete their local audio file, named by the content JSON's
			// "content" path.
			if(adapterlistData.get(position).getMsgtype().equals("voice")){//如果是音频文件，进行删除
				JSONObject deleteObject=new JSONObject(adapterlistData.get(position).getContent());
				File file = new File(deleteObject.getString("content"));
				if(file.exists())file.delete();
			}else if(adapterlistData.get(position).getMsgtype().equals("file")||adapterlistData.get(position).getMsgtype().equals("tuya")){	//文件消息：停止正在进行的传输并删除文件记录
				// File messages pause the first matching transfer by clearing its sendstatus and
				// drop the FileInf row with the same id.
				for (int j = 0; j < MsgSendPage.uploadfileSendData.size(); j++) {
					if(MsgSendPage.uploadfileSendData.get(j).getMsgid()==adapterlistData.get(position).getId()){
						MsgSendPage.uploadfileSendData.get(j).sendstatus=false;
						break;
					}
				}
				ApplicationApp.mamsDB.execSQL("delete from FileInf where id="+adapterlistData.get(position).getId());
			}
			
			long deleteid=adapterlistData.get(position).getId();
			// Removal happens before deleteOneMsg so the new last item, or null when none remain,
			// can be passed with the deleted id and the group id.
			adapterlistData.remove(position);
			voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
			
			if(adapterlistData.size()>0){
				ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid,adapterlistData.get(adapterlistData.size()-1));
			}else{
				ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid,null);
			}
			// Shows the empty hint only when the last message has just been removed.
			if (adapterlistData.size() == 0) {
				empty.setVisibility(View.VISIBLE);
			} else {
				empty.setVisibility(View.GONE);
			}		
		} catch (Exception e) {
			ApplicationApp.Loge(TAG,"删除文件异常");
		}
	}
	
	/**
	 * Resends a message on the calling (worker) thread. It marks the message sending (3), builds
	 * the "send" command array, sends it over MamsSocket and records success (1) or failure (2) in
	 * memory and in MsgList. It then broadcasts the outcome and returns false in every case.
	 */
	public boolean reSend(final int position) {
		try {
			try {
				adapterlistData.get(position).setSendtype(3);
				voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
				// The database moves to 3 only when the row is still a draft (2). The later
				// updates require 3, so a row that was not a draft stays untouched in the
				// database.
				ApplicationApp.mamsDB.execSQL("update MsgList set sendtype=3 where id="+adapterlistData.get(position).getId()+" and username='"+ApplicationApp.mamsname+"' and sendtype="+2);
				// Fixed per-message header: MMS transfer encoding, no auto-played voice, and the
				// app's current alarm level.
				JSONObject headerjsono=new JSONObject();
				headerjsono.put("Content-Transfer-Encoding", "MMS");
				headerjsono.put("auto-play-voice",false);
				headerjsono.put("alarm-level", ApplicationApp.alarm_level);
				// Command layout in order: "send", URL-encoded user id, securitycode, recipient
				// array, header JSON and, for supported types, the content array.
				JSONArray sendJson=new JSONArray();
				sendJson.put("send");
				sendJson.put(URLEncoder.encode(ApplicationApp.selfId+"","UTF-8"));
				sendJson.put(URLEncoder.encode(ApplicationApp.securitycode,"UTF-8"));
				JSONArray addArray=new JSONArray(adapterlistData.get(position).getSendgroup());
				JSONArray addArray2=new JSONArray();
				// Removes the user's own id from the stored sendgroup. [3,7,9] with self id 7
				// sends to ["3","9"].
				for (int i = 0; i < addArray.length(); i++) {
					if(addArray.getLong(i)!=ApplicationApp.selfId)
					{
						addArray2.put(addArray.getString(i));
					}
				}
				sendJson.put(URLEncoder.encode(addArray2.toString(),"UTF-8"));
				sendJson.put(URLEncoder.encode(headerjsono.toString(),"UTF-8"));
				// Text-like, position and html messages send their stored content as is inside a
				// one-element array of {encode, content, type}.
				if(adapterlistData.get(position).getMsgtype().equals("text")||adapterlistData.get(position).getMsgtype().equals("pos")||adapterlistData.get(position).getMsgtype().equals("html")||adapterlistData.get(position).getMsgtype().equals("setalarm")||adapterlistData.get(position).getMsgtype().equals("deleteAlarm")){
					JSONArray contentArray=new JSONArray();
					JSONObject jobject=new JSONObject();
					jobject.put("encode", adapterlistData.get(position).getEncode());
					jobject.put("content", adapterlistData.get(position).getContent());
					jobject.put("type", adapterlistData.get(position).getMsgtype());
					contentArray.put(jobject);
					sendJson.put(URLEncoder.encode(contentArray.toString(),"UTF-8"));
				}
				else if(adapterlistData.get(position).getMsgtype().equals("voice")){
					// Voice messages resend the audio file read as Base64 together with its
					// voicelength, nested as a JSON string under "content".
					JSONObject jobject = new JSONObject(adapterlistData.get(position).getContent());
					JSONArray sendarray=new JSONArray();
					JSONObject jsoncon = new JSONObject();
					jsoncon.put("type", adapterlistData.get(position).getMsgtype());
					jsoncon.put("encode", adapterlistData.get(position).getEncode());
					ApplicationApp.Loge(TAG, adapterlistData.get(position).getContent());
					JSONObject voicecon = new JSONObject();
					voicecon.put("content", DataDispose.readFileBase64(jobject.getString("content")));
					voicecon.put("voicelength",jobject.getString("voicelength"));
					jsoncon.put("content", voicecon.toString());
					sendarray.put(jsoncon);
					sendJson.put(URLEncoder.encode(sendarray.toString(),"UTF-8"));
				}
				else if(adapterlistData.get(position).getMsgtype().equals("write")){
					// Handwriting messages resend the image file read as Base64, with no length
					// field.
					JSONObject jobject= new JSONObject(adapterlistData.get(position).getContent());
					JSONArray sendarray=new JSONArray();
					JSONObject jsoncon = new JSONObject();
					jsoncon.put("type", adapterlistData.get(position).getMsgtype());
					jsoncon.put("encode", adapterlistData.get(position).getEncode());
					JSONObject voicecon = new JSONObject();
					voicecon.put("content", DataDispose.readFileBase64(jobject.getString("content")));
					jsoncon.put("content", voicecon.toString());
					sendarray.put(jsoncon);
					sendJson.put(URLEncoder.encode(sendarray.toString(),"UTF-8"));
				}
				String result = null;
				try {
					// Sends the command with the value 90000 as the timeout argument. Any socket
					// failure leaves result null, which counts as a failed send.
					result = MamsSocket.mySocket(sendJson.toString(),90000);
					ApplicationApp.Loge(TAG, "重发数据 id="+adapterlistData.get(position).getId());
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
				// The outcome is broadcast as "android.intent.action.MY_RECEIVER" with action
				// "send", the message id, the time, the outcome, the position and the sendgroup.
				Intent intent=new Intent();
				intent.setAction("android.intent.action.MY_RECEIVER");
				intent.putExtra("action", "send");
				intent.putExtra("id", adapterlistData.get(position).getId());
				intent.putExtra("time", adapterlistData.get(position).getTime());
				// A reply starting with "+" means success. The rest is a JSON array holding the
				// server message id and the server time in seconds.
				if(result!=null&&result.startsWith("+")){
					intent.putExtra("sendtype", "success");
					adapterlistData.get(position).setSendtype(1);
					JSONObject mlotherJsonObject = new JSONObject();
					mlotherJsonObject.put("alarm-level", "3");
					long stime=0;
					try {
						// For "+[42,100]", smid is 42 and stime is 100*1000 = 100000 ms. A reply
						// with no usable array keeps stime 0 and stores no smid.
						JSONArray sArray=new JSONArray(result.substring(1));
						try {
							mlotherJsonObject.put("smid", sArray.getLong(0));
						} catch (Exception e) {
							ApplicationApp.Loge(TAG,"MsgSendPage sendinf get server mid exception resut="+result);
						}
						try {
							stime=sArray.getLong(1)*1000;
						} catch (Exception e) {
							ApplicationApp.Loge(TAG,"MsgSendPage sendinf get server time exception resut="+result);
						}
					} catch (Exception e) {
						ApplicationApp.Loge(TAG,"MsgSendPage sendinf get server mid exception resut="+result);
					}
					intent.putExtra("time", stime);
					String sql="";
					// A server time of 0 keeps the local time. Otherwise the row's time is
					// replaced so it sorts by the server time. Both cases store other =
					// {"alarm-level":"3", "smid":...}.
					if(stime==0){
						sql="update MsgList set sendtype=1 , other='"+mlotherJsonObject.toString() +"' where id="+adapterlistData.get(position).getId()+" and username='"+ApplicationApp.mamsname+"' and sendtype="+3;
					}else{
						sql="update MsgList set sendtype=1 ,time="+stime+" , other='"+mlotherJsonObject.toString() +"' where id="+adapterlistData.get(position).getId()+" and username='"+ApplicationApp.mamsname+"' and sendtype="+3;
						adapterlistData.get(position).setTime(stime);
					}
					voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
					ApplicationApp.mamsDB.execSQL(sql);
					// Marks the conversation's messagetype as 1 in MsgGroupList.
					sql="update MsgGroupList set messagetype=1 where id="+MsgSendPage.groupid+" and username='"+ApplicationApp.mamsname+"' "; 
					ApplicationApp.Loge(TAG, sql);
					ApplicationApp.mamsDB.execSQL(sql);
					// Right-handler code 5 shows "发送成功!". Code 6 on the left handler only
					// refreshes the list.
					voicehandler_right.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
				}else{
					// On failure, right-handler code 6 shows "发送失败" and the row returns to draft
					// (2), so the resend menu is offered again.
					intent.putExtra("sendtype", "fail");
					adapterlistData.get(position).setSendtype(2);
					voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
					ApplicationApp.mamsDB.execSQL("update MsgList set sendtype=2 where id="+adapterlistData.get(position).getId()+" and username='"+ApplicationApp.mamsname+"' and sendtype="+3);
					voicehandler_right.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
				}
				intent.putExtra("position", position);
				intent.putExtra("sendgroup",adapterlistData.get(position).getSendgroup());
				context.sendBroadcast(intent);
				ApplicationApp.Loge(TAG,"sendBroadcast "+position+"  "+adapterlistData.get(position).getSendgroup());
			} catch (Exception e) {
				// Any exception while building or recording the send also returns the row to draft
				// in memory and in the database.
				ApplicationApp.mamsDB.execSQL("update MsgList set sendtype=2 where id="+adapterlistData.get(position).getId()+" and username='"+ApplicationApp.mamsname+"' and sendtype="+3);
				adapterlistData.get(position).setSendtype(2);
				voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
				e.printStackTrace();
			}
		} catch (Exception e) {
			ApplicationApp.Loge(TAG, " catch (Exception e)  e.printStackTrace()");
		}
		return false;
	}
	/** 播放音频文件 */
	private void playVoice(int position,View v) {
		// If any clip is playing, whichever row was tapped, the tap only stops it, restores the
		// icon, clears voicepos and resets the audio mode. A second tap is needed to start another
		// clip.
		if (mp != null && mp.isPlaying()) {
			mp.stop();
			mp.release();
			mp = null;
			if(animationDrawable!=null)animationDrawable.stop();
			if(adapterlistData.get(position).getSendtype()==0)
			{
				voicehandler_left.sendEmptyMessageDelayed(1, 0);
			}else
			{
				voicehandler_right.sendEmptyMessageDelayed(1, 0);
			}
			voicepos=-1;
			ApplicationApp.Loge(TAG, "mp.isPlaying() return;");
			// MODE_NORMAL undoes the in-call mode that the "invoice" preference may have set when
			// playback started.
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.setMode(AudioManager.MODE_NORMAL);	
		}else{
			// v is the tapped bubble. Its msg_image_voice child becomes the animated icon, and
			// which records the side for the restore code.
			voiceImage = (ImageView)v.findViewById(R.id.msg_image_voice);
			if(adapterlistData.get(position).getSendtype()==0)
			{
				voiceImage.setImageResource(R.anim.voicefromto);
				animationDrawable = (AnimationDrawable) voiceImage.getDrawable();
				animationDrawable.start();
				which=1;
			}else
			{
				which=2;
				voiceImage.setImageResource(R.anim.voicechatto);
				animationDrawable = (AnimationDrawable) voiceImage.getDrawable();
				animationDrawable.start();
			}
			voicepos=position;
			// The bounds check guards a position that became stale after deletions.
			if (voicepos!= -1&&voicepos<adapterlistData.size()) {
				try {
					JSONObject jsonO = new JSONObject(adapterlistData.get(voicepos).getContent());
					if(adapterlistData.get(voicepos).getMsgtype().equals("voice")){
						File file = new File(jsonO.getString("content"));
						// A missing audio file shows code 5, stops the animation, clears voicepos
						// and restores the icon through code 1.
						if(!file.exists()){
							voicehandler_left.sendEmptyMessageDelayed(5, 0);
							if(animationDrawable!=null)animationDrawable.stop();
							voicepos=-1;
							voicehandler_left.sendEmptyMessageDelayed(1, 0);
						}
						else{
							FileInputStream fis = new FileInputStream(file);
							// Any earlier player is released before a new one replaces it in the
							// static field.
							if(mp!=null)mp.release();
							mp = new MediaPlayer();
							// With "invoice" on, audio plays in MODE_IN_CALL, which Android routes
							// like a call.
							if(preferences.getBoolean("invoice", false)){
								AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
								am.setMode(AudioManager.MODE_IN_CALL);
							}
							// On completion the mode is reset, the animation stops and code 1
							// restores the icon on the side of the item at voicepos. voicepos
							// itself is left as it was.
							mp.setOnCompletionListener(new OnCompletionListener() {
								public void onCompletion(MediaPlayer arg0) {
									AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
									am.setMode(AudioManager.MODE_NORMAL);
									ApplicationApp.Loge(TAG, "声音播放完毕 mode_normal");
									if(animationDrawable!=null)animationDrawable.stop();
									if(adapterlistData.get(voicepos).getSendtype()==0)
									{
										voicehandler_left.sendEmptyMessageDelayed(1, 0);
									}else
									{
										voicehandler_right.sendEmptyMessageDelayed(1, 0);
									}
								}
							});
							// The player takes the file descriptor, and the stream is closed in
							// finally even if setDataSource throws.
							try { mp.setDataSource(fis.getFD()); } finally { fis.close(); }
							mp.prepare();
							// prepare blocks until the clip is ready. Playback starts only if the
							// item is still a voice message.
							if(adapterlistData.get(voicepos).getMsgtype().equals("voice")) mp.start();
						}
					}
				} catch (IllegalArgumentException e) {
					// Every failure path restores the voice icon through code 1 on the handler for
					// the item's side. voicepos is not cleared on these paths.
					ApplicationApp.Loge(TAG, "getView MediaPlayer IllegalArgumentException exception1");
					e.printStackTrace();
					if(adapterlistData.get(voicepos).getSendtype()==0)
					{
						voicehandler_left.sendEmptyMessageDelayed(1, 0);
					}else
					{
						voicehandler_right.sendEmptyMessageDelayed(1, 0);
					}
				} catch (IllegalStateException e) {
					ApplicationApp.Loge(TAG, "getView MediaPlayer IllegalStateException exception2");
					e.printStackTrace();
					if(adapterlistData.get(voicepos).getSendtype()==0)
					{
						voicehandler_left.sendEmptyMessageDelayed(1, 0);
					}else
					{
						voicehandler_right.sendEmptyMessageDelayed(1, 0);
					}
				} catch (IOException e) {
					if(adapterlistData.get(voicepos).getSendtype()==0)
					{
						voicehandler_left.sendEmptyMessageDelayed(1, 0);
					}else
					{
						voicehandler_right.sendEmptyMessageDelayed(1, 0);
					}
					ApplicationApp.Loge(TAG, "getView MediaPlayer IOException exception3");
					e.printStackTrace();
				} catch (JSONException e) {
					ApplicationApp.Loge(TAG, "getView MediaPlayer JSONException exception4");
					e.printStackTrace();
					if(adapterlistData.get(voicepos).getSendtype()==0)
					{
						voicehandler_left.sendEmptyMessageDelayed(1, 0);
					}else
					{
						voicehandler_right.sendEmptyMessageDelayed(1, 0);
					}
				}
				catch (Exception e) {
					if(adapterlistData.get(voicepos).getSendtype()==0)
					{
						voicehandler_left.sendEmptyMessageDelayed(1, 0);
					}else
					{
						voicehandler_right.sendEmptyMessageDelayed(1, 0);
					}
					ApplicationApp.Loge(TAG, "getView MediaPlayer exception5");
				}
			}
		}
	}
	/** 监听左边声音消息 */
	Handler voicehandler_left=new Handler(){
		// Handler built with the no-argument constructor, so messages run on the looper of the
		// thread that created the adapter. Worker threads use it to refresh the list.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Code 1 resets voiceImage to its idle icon (chosen by which) and rebinds the
				// list.
				case UPLOAD_DATA1: // 语音播放结束，恢复图标
					if(which==1)
					{
						voiceImage.setImageResource(R.drawable.chatfrom_voice_playing);
					}else
					{
						voiceImage.setImageResource(R.drawable.chatto_voice_playing);
					}
					notifyDataSetChanged();
					break;
				// Code 2 restarts the received-side voice animation on voiceImage.
				case UPLOAD_DATA2: // 动态语音消息
					voiceImage.setImageResource(R.anim.voicefromto);
					animationDrawable = (AnimationDrawable)voiceImage.getDrawable();
					animationDrawable.start();
					break;
				// Code 5 shows "文件不存在", code 6 refreshes, code 7 warns about too many transfers
				// and code 8 reports missing speech data.
				case UPLOAD_DATA5:
					ApplicationApp.toastShow("文件不存在");
					break;
				case UPLOAD_DATA6://刷新列表
					notifyDataSetChanged();
					break;
				case UPLOAD_DATA7:	//同时传输的文件过多
					ApplicationApp.toastShow("正在上传或下载的文件过多,请等待操作完成!");
					break;
				case UPLOAD_DATA8:	//该语音没有播放数据
					ApplicationApp.toastShow("此消息无语音数据!");
					break;
				default:
					break;
			}
		}
	};
	/** 监听右边声音消息 */
	Handler voicehandler_right=new Handler(){
		// Sent-side counterpart. Codes 1 and 2 act on the voice icon, and codes 5 to 7 toast send
		// success, send failure and an incomplete download.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPLOAD_DATA1: // 语音播放结束，恢复图标
					if(which==1)
					{
						// Here code 1 skips the icon when voiceImage is null but still rebinds the
						// list.
						if(voiceImage!=null) voiceImage.setImageResource(R.drawable.chatfrom_voice_playing);
					}else
					{
						if(voiceImage!=null) voiceImage.setImageResource(R.drawable.chatto_voice_playing);
					}
					notifyDataSetChanged();
					break;
				case UPLOAD_DATA2: // 动态语音消息
					// Code 2 here starts the sent-side voice animation.
					voiceImage.setImageResource(R.anim.voicechatto);
					animationDrawable=(AnimationDrawable)voiceImage.getDrawable();
					animationDrawable.start();
					break;
				// Meanings differ from the left handler: 5 means send success here, 6 send failure
				// and 7 incomplete download.
				case UPLOAD_DATA5:
					ApplicationApp.toastShow("发送成功!");
					break;
				case UPLOAD_DATA6:
					ApplicationApp.toastShow("发送失败");
					break;
				case UPLOAD_DATA7:	//文件未下载完成
					ApplicationApp.toastShow("文件未下载完成!");
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Public stop used by deleteMsg and callable by the owning page. It stops and releases the
	 * shared player, restores the icon through right-handler code 1 if it was playing, and clears
	 * voicepos.
	 */
	public void stopVoice() {
		try {
			if (mp != null) {
				if (mp.isPlaying()) {
					mp.stop();
					if(animationDrawable!=null)animationDrawable.stop();
					// The right handler is used whichever side was playing. Its code 1 still picks
					// the icon set from which.
					voicehandler_right.sendEmptyMessageDelayed(1, 0);
					ApplicationApp.Loge(TAG, "mp.isPlaying() return;");
					AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					am.setMode(AudioManager.MODE_NORMAL);
				}
				// Release and null out run even when nothing is playing, so a paused or finished
				// player is also discarded.
				mp.release();
				mp = null;
			}
			// Cleared even when mp was null, so no row is treated as playing on the next bind.
			voicepos = -1;
		} catch (Exception e) {
			ApplicationApp.Loge(TAG, "stopVoice exception e");
		}
	}
}
