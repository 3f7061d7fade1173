/*
 * Shows a user profile and lets it be edited, with edits sent under ApplicationApp.selfId.
 * quarySQL loads a ContactsListContent from the local MsgUserInf table, getViewId binds the views
 * and init renders them. updateData then refreshes the record from the server over a socket on a
 * worker thread, writes it back to the table and posts handler messages so the views are redrawn
 * on the main thread. Tapping a field opens an editor activity or a date picker. onActivityResult
 * and addbirthday then update the view, the table and the model, and send an edit_user_info
 * request. A new avatar goes through the camera or a file chooser, then ImageRotate and a crop
 * activity, before the JPEG is saved and uploaded.
 */
package com.elbefen.hhgnews.modify;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.chat.ImageRotate;
import com.elbefen.hhgnews.datacontent.ContactsListContent;
import com.elbefen.hhgnews.helper.BitmapDispose;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.FileDispose;
import com.elbefen.hhgnews.helper.GetDataFunction;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.helper.PinYin;
import com.elbefen.hhgnews.lib.RoundCornerImageView;
import com.elbefen.hhgnews.server.MamsServer;
import com.elbefen.mynciclib.fileexplorer.FileExplorerTabActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 察看个人信息主页
 * 
 */
public class DetailInf_S_Page extends Activity{

	/**
	 * Calendar that onCreateDialog reassigns before seeding the date picker.
	 */
	private Calendar c = null;
	/**
	 * Tag passed to ApplicationApp.Loge for every log line in this class.
	 */
	private String TAG = "mams";
	/**
	 * Profile model shared by the UI thread and the refresh thread. quarySQL sets it, updateData
	 * overwrites its fields, and init and the edit handlers read it. It stays null only when
	 * quarySQL fails, and onCreate then skips all setup.
	 */
	private ContactsListContent con = null;
	private RoundCornerImageView userImg = null;
	private TextView titletext = null;
	private Button headRight = null;
	private TextView nextname = null;
	private TextView department = null;
	private TextView position = null;
	private TextView phone = null;
	private TextView workphone = null;
	private ImageView sexImg = null;
	
	private TextView birthday = null;
	private TextView sex = null;
	private TextView address = null;
	private TextView qq = null;
	private TextView email = null;
	private TextView deltailremark = null;
	private TextView remark = null;
	
	private LinearLayout workphone_layout = null;
	private LinearLayout sex_layout = null;
	private LinearLayout birthday_layout = null;
	private LinearLayout address_layout= null;
	private LinearLayout qq_layout = null;
	private LinearLayout email_layout = null;
	private LinearLayout deltailremark_layout = null;

	
	/**
	 * Values for msg.what that match handler cases 1 to 4: re-render, reload avatar, success toast
	 * and failure toast.
	 */
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;
	
	private final int UPLOAD_DATA1_1 = 11;
	private final int UPLOAD_DATA1_2 = 12;
	private final int UPLOAD_DATA1_3 = 13;
	private final int UPLOAD_DATA1_4 = 14;
	
	/**
	 * Birthday in Unix seconds. onDateSet sets it and addbirthday reads it. The local String
	 * variables with the same name in onActivityResult shadow it.
	 */
	public long contentString;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * NONE is a result code that onActivityResult treats like a cancel. PHOTOCAMERA to PHOTOCUT
	 * are the request codes for the four avatar steps.
	 */
	public static final int NONE = 4;
	public static final int PHOTOCAMERA = 5;  // 拍照
	public static final int PHOTOCHOOSE = 6;  // 本地选择
	public static final int PHOTOROTATE = 7;  // 旋转图片
	public static final int PHOTOCUT = 8;  // 剪切头像
	
	//查看、从相机拍摄、从本地选择、取消
	String[] mItems = new String[]{"查看","拍照","从相册选择","取消"};
	/**
	 * Screen width taken in init. The avatar chooser dialog is sized to 90% of it, for example
	 * 1080 px gives 972 px.
	 */
	int dialogWidth;
    
    private View headLeft;  		
    private ImageView ispartyImg;
    
    /**
     * Large avatar URL and MD5 from the server reply, handed to ShowImage. bigFaceMd5 is
     * recomputed after a successful upload.
     */
    public String bigFaceUrl = "";
	public String bigFaceMd5 = "";
	
	private Bitmap bitmap = null;
	private Context context = null;
	
	/**
	 * Set to false when the server's disabled_send_sms is non-empty and is neither "null" nor "0",
	 * and to true otherwise.
	 */
	private boolean close_notifi = true;
	
	Dialog loadingDialog;
	/**
	 * True while the refresh thread runs. The refresh button checks it so that a second refresh is
	 * not started on top of a running one.
	 */
	private boolean isrefresh = false;

    /**
	 * 消息管理器
	 * 1 画面初始化
	 * 2 头像刷新
	 * 3 修改成功提示
	 * 4 修改失败提示
	 * */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The no-argument Handler binds to the looper of the thread that creates the activity,
			// the main thread. Worker threads therefore post codes here instead of touching views
			// directly. Codes with no case below do nothing.
			switch (msg.what)
			{
			case 1:
				init();
				break;
			case 2:
				// Avatar files on disk use the server faceurl path under savePath plus a trailing
				// "1". updateData downloads to this same name.
				File facefile = new File(ApplicationApp.savePath+con.getFaceurl()+"1");
				if(facefile.exists()){
					try {
						FileInputStream fips = new FileInputStream(facefile);
						// available() on a file stream reports the bytes left, so 0 means an empty
						// file. It is deleted, and the default face is shown on the next reload.
						if(fips.available() == 0){
							facefile.delete();
						}
						else {
							bitmap = BitmapFactory.decodeStream(fips);
							userImg.setImageBitmap(bitmap);
						}
						fips.close();
					} 
					catch (FileNotFoundException e){
						ApplicationApp.Loge(TAG, "头像没有发现");
						e.printStackTrace();
					} catch (Exception e) {
						ApplicationApp.Loge(TAG, "bitmap exception");
					} 
				}else{
					// With no local avatar file, the bundled default face is shown.
					userImg.setImageResource(R.drawable.face_0);
				}
				break;
			case 3:
				ApplicationApp.toastShow("修改成功");
				break;
			case 4:
				ApplicationApp.toastShow("修改失败");
				break;
			}
		}
	};
	
	/**
	 * Staging file. The camera writes here and a picked image is copied here. ImageRotate then
	 * edits it, and the crop reads it.
	 */
	String tempfile = ApplicationApp.savePath + "/style/face/upload/user_temp.jpg1";
	/**
	 * Final avatar path, keyed by selfId. The cropped image is re-saved here and uploaded from
	 * here.
	 */
	final String fileName = ApplicationApp.savePath + "/style/face/upload/user_" + ApplicationApp.selfId + ".jpg1";
	/**
	 * Crop output path. The timestamp is fixed when the activity is constructed, so the rotate and
	 * crop steps of one instance use the same file.
	 */
	final String fileName1 = ApplicationApp.savePath + "/style/face/upload/" + System.currentTimeMillis() + ".jpg1";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.detailinf_s_page);
		context = this;
		// quarySQL must fill con and getViewId must bind views before init reads either one.
		quarySQL();
		getViewId();
		if(con != null){
			init();
			addListener();  //注册监听器
			handler.sendEmptyMessageDelayed(2, 0);
			updateData();//更新好友资料
		}	
	}
	
	/**
	 * 画面初始化（最新资料显示）
	 */
	private void init(){
		// init runs again on every message 1, after each successful server refresh, so it must
		// only read con and overwrite views.
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dialogWidth = display.getWidth();
		titletext.setText(con.getLoginname());
		nextname.setText(con.getLoginname());
		department.setText(con.getGroupname());
		position.setText(con.getRolename());
		phone.setText(con.getPhone());
		workphone.setText(con.getWorkphone());
		address.setText(con.getAddress());
		qq.setText(con.getQq());
		email.setText(con.getEmail());
		deltailremark.setText(con.getRemark());
		remark.setText(con.getRemark());
		try {
			// The birthday is stored as Unix seconds, so it is multiplied by 1000 for Date. For
			// example "946684800" formats as 2000-01-01 in a UTC or UTC+8 zone. A non-numeric or
			// null value ends in the catch and shows an empty date.
			if(!con.getBirthday().isEmpty()){
				long birthdayl = Long.parseLong(con.getBirthday());
		    	// long转换成Date类型  
		        Date currentTime = new Date(birthdayl*1000);  
		        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
		        String dateString = formatter.format(currentTime);  
				birthday.setText(dateString);
			}
			else{
				birthday.setText("");
			}
		} catch (Exception e) {
			ApplicationApp.Loge(TAG, "DetailInf_S_Page birthday exception e");
			birthday.setText("");
		}
		
		try {
			// Sex code "1" is male and "2" is female, and anything else shows blank. A null code
			// throws and the catch also blanks the text.
			if(con.getSex().equals("1")){
				((TextView)findViewById(R.id.sex)).setText("男");
			}
			else if(con.getSex().equals("2")){
				((TextView)findViewById(R.id.sex)).setText("女");
			}
			else{
				((TextView)findViewById(R.id.sex)).setText("");
			}
		} catch (Exception e) {
			ApplicationApp.Loge(TAG, "DetailInf_S_Page birthday exception e");
			((TextView)findViewById(R.id.sex)).setText("");
		}
		
		// Only "1", "2" and the empty string change the icon. Any other code leaves its earlier
		// image and visibility unchanged.
		try {
			if(con.getSex().equals("1")){
				sexImg.setImageResource(R.drawable.male);
				sexImg.setVisibility(View.VISIBLE);
			}
			else if(con.getSex().equals("2")){
				sexImg.setImageResource(R.drawable.fmale);
				sexImg.setVisibility(View.VISIBLE);
			}
			else if(con.getSex().isEmpty()){
				sexImg.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			
		}
		
		try {
			// An isparty value of "1" shows the badge. Any other value, or a null that throws,
			// hides it but keeps its layout space.
			if(con.getIsparty().equals("1"))
				ispartyImg.setVisibility(View.VISIBLE);
			else
				ispartyImg.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			ispartyImg.setVisibility(View.INVISIBLE);
		}
		
		handler.sendEmptyMessageDelayed(2, 0);
	}
	
	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String sqlQuote(Object value) {
		// Doubles each single quote so the value can sit inside a '...' SQL literal, for example
		// O'Neil becomes O''Neil. A null becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * 判断相对路径中不含上级目录（..）
	 */
	private static boolean staysInSavePath(String relative) {
		// Splits on '/' or '\' and rejects any segment that is exactly "..". For example
		// "/style/face/a.jpg" passes and "/style/../x" fails. A null path fails.
		if (relative == null) {
			return false;
		}
		for (String part : relative.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 好友资料更新
	 */
	private void updateData(){
		// Does nothing when MamsServer reports the network as unusable.
		if(MamsServer.netUsable){
			GetDataFunction.getOnLineData(context,null,"FirstPage radio_button1");
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Gives the worker thread its own Looper. Each normal exit quits it and then
					// calls loop(), which returns at once because the quit is already pending.
					Looper.prepare();
					Socket detailsc = null;
					try {
						isrefresh = true;
						detailsc = new Socket();
						SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
						// The connect timeout is 40 seconds. Failure goes to the outer catch, and
						// finally still resets isrefresh.
						detailsc.connect(isa,40000);
						
						try {
							// The surname letter table is fetched once over the same socket and is
							// reused later to derive the contact's index letter.
							if(ApplicationApp.baijiaxing==null||ApplicationApp.baijiaxing.length()==0){
								GetDataFunction.get_BaiJiaXing(context,detailsc);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						// The request holds the command name, then the URL-encoded selfId,
						// security code and target id. It is sent as "regzip " plus the JSON text,
						// and the reply comes back gzip-compressed.
						JSONArray jsonget_user = new JSONArray();
						jsonget_user.put("get_user_info");// 参数1
						jsonget_user.put(URLEncoder.encode(ApplicationApp.selfId+"", "UTF-8"));
						jsonget_user.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));//参数3
						jsonget_user.put(URLEncoder.encode(con.getId()+"", "UTF-8"));//参数3
						// With no security code no request is sent. The return still runs finally,
						// which closes the socket and clears isrefresh.
						if(ApplicationApp.securitycode.isEmpty()){
							Looper.myLooper().quit();
							Looper.loop();
							return;
						}
						byte[] resultbyte = MamsSocket.GZIPReadLineSocket(context,detailsc,"regzip "+jsonget_user.toString(), 30000);
						if(resultbyte == null){
							Looper.myLooper().quit();
							Looper.loop();
							return;
						}
						String result = DataDispose.decompressionByteToStringGZIP(resultbyte); //解压
						// A checktype of 0 means success. The first character of the reply is
						// dropped before the rest is parsed as a JSON object.
						int checktype = CheckDispose.CheckStrReturn(result);
						if (checktype == 0) { //成功
							JSONObject json_con = new JSONObject(result.substring(1, result.length()));
							String temp;
							// Each field maps a null or the literal "null" to the empty string. A
							// key missing from the reply makes getString throw, which ends the
							// parsing in the outer catch.
							temp = json_con.getString("work_phone");
							if (temp != null && !temp.equals("null")) {
								con.setWorkphone(temp);
							} else {
								con.setWorkphone("");
							}

							temp = json_con.getString("loginname");
							if (temp != null && !temp.equals("null")) {
								con.setLoginname(temp);
								try {
									// The index letter is looked up by the first character of the
									// name in the surname table. If that fails, PinYin derives it.
									con.setLetter(ApplicationApp.baijiaxing
											.getString(temp.substring(0, 1)));
								} catch (Exception e) {
									con.setLetter(PinYin
											.hanziToPingHead(temp.substring(0, 1)));
								}
							} else {
								con.setLoginname("");
							}

							temp = json_con.getString("rolename");
							if (temp != null && !temp.equals("null")
									&& temp.length() != 0) {
								con.setRolename(temp);
							} else {
								con.setRolename("");
							}

							// A non-numeric groupid is swallowed here, so the previous group id
							// stays.
							try {
								temp = json_con.getString("groupid");
								if (temp != null && !temp.equals("null")) {
									con.setGroupid(Long.parseLong(temp));
								} else {
									con.setGroupid(-1);
								}
							} catch (Exception e) {
							}

							temp = json_con.getString("faceurl");
							if (temp != null && !temp.equals("null")) {
								con.setFaceurl(temp);
							} else {
								con.setFaceurl("");
							}

							temp = json_con.getString("phone");
							if (temp != null && !temp.equals("null")) {
								con.setPhone(temp);
							} else {
								con.setPhone("");
							}

							temp = json_con.getString("hash");
							if (temp != null && !temp.equals("null")) {
								con.setHash(temp);
							} else {
								con.setHash("");
							}

							try {
								temp = json_con.getString("roleid");
								if (temp != null && !temp.equals("null")) {
									con.setRoleid(Long.parseLong(temp));
								} else {
									con.setRoleid(-1);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							temp = json_con.getString("groupname");
							if (temp != null && !temp.equals("null")) {
								con.setGroupname(temp);
							} else {
								con.setGroupname("");
							}
							temp = json_con.getString("sex");
							if (temp != null && !temp.equals("null")) {
								con.setSex(temp);
							} else {
								con.setSex("");
							}
							temp = json_con.getString("birthday");
							if (temp != null && !temp.equals("null")) {
								con.setBirthday(temp);
							} else {
								con.setBirthday("");
							}
							temp = json_con.getString("address");
							if (temp != null && !temp.equals("null")) {
								con.setAddress(temp);
							} else {
								con.setAddress("");
							}
							temp = json_con.getString("qq");
							if (temp != null && !temp.equals("null")) {
								con.setQq(temp);
							} else {
								con.setQq("");
							}
							temp = json_con.getString("mail");
							if (temp != null && !temp.equals("null")) {
								con.setEmail(temp);
							} else {
								con.setEmail("");
							}
							try {
								bigFaceUrl = "http://"+ApplicationApp.ipAdd+json_con.getString("bigfaceurl");
								bigFaceMd5 = json_con.getString("bigfacemd5");
							} catch (Exception e) {
							}
							temp = json_con.getString("description");
							if (temp != null && !temp.equals("null")) {
								con.setRemark(temp);
							} else {
								con.setRemark("");
							}
							
							int sortNumber = 0;
							try {
								con.setMyorder(sortNumber);
							} catch (Exception e) {
								con.setMyorder(100);
							}
							
							try {
								temp = "0";
								if (temp != null && !temp.equals("null")) {
									con.setIsparty(temp);
								} else {
									con.setIsparty("0");
								}
							} catch (Exception e) {
								con.setIsparty("0");
							}
							try {
								// Any non-empty disabled_send_sms other than "null" or "0" clears
								// close_notifi.
								if(json_con.getString("disabled_send_sms")!=null&&!json_con.getString("disabled_send_sms").isEmpty()&&!json_con.getString("disabled_send_sms").equals("null")&&!json_con.getString("disabled_send_sms").equals("0")){
									close_notifi = false;
								}
								else{
									close_notifi = true;
								}
								handler.sendEmptyMessageDelayed(UPLOAD_DATA1_1,0);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							try {
								bigFaceUrl = "http://"+ApplicationApp.ipAdd+json_con.getString("bigfaceurl");
								bigFaceMd5 = json_con.getString("bigfacemd5");
							} catch (Exception e) {
							}
							//存数据库
							 ApplicationApp.mamsDB.execSQL("replace into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,sex,workphone,birthday,address,qq,email,remark,hash) values('"+sqlQuote(ApplicationApp.mamsname)+"','"+con.getId()+"','"+sqlQuote(con.getAllLetter())+"','"+sqlQuote(con.getPhone())+"','"+sqlQuote(con.getLoginname())+"','"+sqlQuote(con.getGroupname())+"','"+con.getGroupid()+"','"+sqlQuote(con.getRolename())+"',"+con.getRoleid()+",'"+sqlQuote(con.getFaceurl())+"','"+sqlQuote(con.getSex())+"','"+sqlQuote(con.getWorkphone())+"','"+sqlQuote(con.getBirthday())+"','"+sqlQuote(con.getAddress())+"','"+sqlQuote(con.getQq())+"','"+sqlQuote(con.getEmail())+"','"+sqlQuote(con.getRemark())+"','"+sqlQuote(con.getHash())+"')");
							 //画面初始化
							handler.sendEmptyMessageDelayed(UPLOAD_DATA1,0);
							
							// 2怀疑头像有变化
							temp = json_con.getString("facemd5");
							// The avatar is downloaded only when the server's facemd5 differs from
							// the MD5 of the local file.
							if (temp != null
									&& !temp.equals(DataDispose.FileMD5(ApplicationApp.savePath+con.getFaceurl()+"1"))) {
								// 1.下载新头像
								if(staysInSavePath(json_con.getString("faceurl")) && DataDispose.savetHttpFile(
										"http://" + ApplicationApp.ipAdd +json_con.getString("faceurl"),
										ApplicationApp.savePath+json_con.getString("faceurl")+"1")){
									ContentValues msglistValues = new ContentValues();
									msglistValues.put("faceurl", json_con.getString("faceurl"));
									ApplicationApp.db.update("MsgUserInf", msglistValues," username='" + ApplicationApp.mamsname + "' and id="+con.getId(), null);
									// 2.重置数据
									con.setFaceurl(json_con.getString("faceurl"));
									// 3.头像刷新
									handler.sendEmptyMessageDelayed(UPLOAD_DATA2,0);
								}
							}
						} else {
							// Lets CheckDispose handle the error code. The return still triggers
							// finally below.
							CheckDispose.errorReturn(checktype, context);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						ApplicationApp.Loge(TAG, "DetailInf_S_Page getimage exception e");
					}finally{
						// Runs on every exit path: posts code 12, clears isrefresh and closes the
						// socket.
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1_2,0);
						isrefresh = false;
						if (detailsc != null) {
							try {
								detailsc.close();
							} catch (Exception e) {
							}
						}
					}
					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();
		}
	}
	
	private void addListener(){
		
//刷新		
		headRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Debounce shared through ApplicationApp.clickTime. A click within 1000 ms of the
				// last recorded click anywhere is ignored, for example clicks at 5000 and 5600 ms
				// let only the first through. abs() also lets a click through after the clock
				// moves backward.
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					if(!isrefresh)
						updateData(); //更新好友资料
				}
			}
		});		
//头像处理
		userImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					
					// Builds the chooser by hand: a "选择头像" header, a 2 px rule, then one row per
					// mItems entry with 1 px rules between rows. The first and last rows use
					// dialog_btn and the middle rows use dialog_btn2.
					View listView = LayoutInflater.from(context).inflate(R.layout.choose_list, null);
					final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);  
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					loadingDialog.setContentView(listView, new LinearLayout.LayoutParams((int)(dialogWidth*0.9),
					LinearLayout.LayoutParams.MATCH_PARENT));
					LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);  
					TextView choose1 = new TextView(context);
					choose1.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
					choose1.setTextColor(Color.parseColor("#007aff"));
					choose1.setBackgroundResource(R.drawable.dialog_btn3);
					choose1.setGravity(Gravity.LEFT);
					choose1.setTextSize(19);
					choose1.setText("选择头像");
					listLayout.addView(choose1);  
					ImageView line;
					line = new ImageView(context);
					line.setBackgroundColor(Color.parseColor("#b2b2b2"));
					ViewPager.LayoutParams para = new ViewPager.LayoutParams();
					para.height = 2;
					line.setLayoutParams(para);
					listLayout.addView(line);
					for(int i=0;i<mItems.length;i++){
						final TextView choose = new TextView(context);
						choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
						choose.setTextColor(Color.parseColor("#454648"));
						if(i == 0)
							choose.setBackgroundResource(R.drawable.dialog_btn);
						else if(i == mItems.length-1){
							choose.setBackgroundResource(R.drawable.dialog_btn);
						}
						else{
							choose.setBackgroundResource(R.drawable.dialog_btn2);
						}
						choose.setGravity(Gravity.CENTER);
						choose.setTextSize(17);
						choose.setText(mItems[i]);
						// The row index is stored in the hint and read back on click. Index 3,
						// "取消", matches no branch and only dismisses the dialog.
						choose.setHint(i+"");
						choose.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int chooseId = Integer.valueOf(choose.getHint()+"");
								loadingDialog.dismiss();
								if(chooseId == 0){
									Intent intent = new Intent();
									intent.setClass(DetailInf_S_Page.this, ShowImage.class);
									Bundle bundle = new Bundle();      
									// ShowImage receives the local small-avatar path plus the
									// large image's URL and MD5.
									bundle.putString("imagepath", ApplicationApp.savePath+con.getFaceurl()+"1");
									bundle.putString("imageurl", bigFaceUrl);
									bundle.putString("imagemd5", bigFaceMd5);
									bundle.putString("name", con.getLoginname());
									bundle.putString("id", ""+con.getId());
									intent.putExtras(bundle);   
									startActivity(intent);
								}
								else if(chooseId == 1){
									// The upload folder must exist before the camera writes
									// EXTRA_OUTPUT there. user_temp.jpg1 in it is the same file as
									// tempfile.
									File file2 = new File(ApplicationApp.savePath + "/style/face/upload/");
									if (!file2.exists()) {
										file2.mkdirs();
									}
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// 下面这句指定调用相机拍照后的照片存储的路径
									intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ApplicationApp.savePath
													+ "/style/face/upload/","user_temp.jpg1")));
									startActivityForResult(intent, PHOTOCAMERA);
								}
								else if(chooseId == 2){
									Intent intent = new Intent();
									intent.setClass(DetailInf_S_Page.this, FileExplorerTabActivity.class);
									// Asks the explorer to pick a picture. onActivityResult reads
									// the chosen path from the "data" extra.
									intent.putExtra("ischoosePic", true);
									startActivityForResult(intent, PHOTOCHOOSE);
								}
							}
						});
						listLayout.addView(choose);
						if(i<mItems.length-1){
							line = new ImageView(context);
							line.setBackgroundColor(Color.parseColor("#b2b2b2"));
							ViewPager.LayoutParams para1 = new ViewPager.LayoutParams();
							para1.height = 1;
							line.setLayoutParams(para1);
							listLayout.addView(line);
						}
					}
					
					loadingDialog.show();
				}
			}
		
		});

//单位电话		
		workphone_layout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					
					Intent intent = new Intent();
					intent.setClass(DetailInf_S_Page.this, FirstModifyPage.class);
					Bundle bundle = new Bundle();      
					bundle.putString("action", "workphone");
					if(con != null){
						bundle.putString("content", con.getWorkphone());
					}
					else{
						bundle.putString("content", "");
					}
					intent.putExtras(bundle);
					// All text editors share request code 3. onActivityResult tells them apart by
					// the "action" extra in the returned data.
					startActivityForResult(intent, 3);
				}
			}
		});
//性别的处理		
		sex_layout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					Intent intent = new Intent();
					intent.setClass(DetailInf_S_Page.this, SexModifyPage.class);
					Bundle bundle = new Bundle();      
					if(con != null){
						bundle.putString("content", con.getSex());
					}
					else{
						bundle.putString("content", "");
					}
					intent.putExtras(bundle); 
					// No "action" is put in this request. onActivityResult acts only on the action
					// carried in the returned data.
					startActivityForResult(intent, 3);
				}
			}
		});
		
//生日的处理		
		birthday_layout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// Not debounced. Android's managed dialogs call onCreateDialog only on the first
				// showDialog(0), so the date shown on later openings is whichever date the reused
				// dialog last held.
				showDialog(0);
			}
		});
		
//地址的处理		
		address_layout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					
					Intent intent = new Intent();
					intent.setClass(DetailInf_S_Page.this, FirstModifyPage.class);
					Bundle bundle = new Bundle();      
					bundle.putString("action", "address");
					if(con != null){
						bundle.putString("content", con.getAddress());
					}
					else{
						bundle.putString("content", "");
					}
					intent.putExtras(bundle);
					startActivityForResult(intent, 3);
				}
			}
		});
		
//qq的处理		
		qq_layout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					
					Intent intent = new Intent();
					intent.setClass(DetailInf_S_Page.this, FirstModifyPage.class);
					Bundle bundle = new Bundle();      
					bundle.putString("action", "qq");
					if(con != null){
						bundle.putString("content", con.getQq());
					}
					else{
						bundle.putString("content", "");
					}
					intent.putExtras(bundle);
					startActivityForResult(intent, 3);
				}
			}
		});
		
//个人邮箱的处理		
		email_layout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					
					Intent intent = new Intent();
					intent.setClass(DetailInf_S_Page.this, FirstModifyPage.class);
					Bundle bundle = new Bundle();      
					bundle.putString("action", "email");
					if(con != null){
						bundle.putString("content", con.getEmail());
					}
					else{
						bundle.putString("content", "");
					}
					intent.putExtras(bundle);
					startActivityForResult(intent, 3);
				}
			}
		});
		
//个人描述的处理
		deltailremark_layout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					
					Intent intent = new Intent();
					intent.setClass(DetailInf_S_Page.this, FirstModifyPage.class);
					Bundle bundle = new Bundle();      
					bundle.putString("action", "remark");
					if(con != null){
						bundle.putString("content", con.getRemark());
					}
					else{
						bundle.putString("content", "");
					}
					intent.putExtras(bundle);
					startActivityForResult(intent, 3);
				}
			}
		});
		
//关闭画面	
		headLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime)) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}
			}
		});
	}   

	/**
	 * 裁剪图片
	 * @param uri
	 * @param outuri
	 */
	public void startPhotoZoom(Uri uri,Uri outuri) {  
	    // Requests a 1:1 crop scaled to 256x256 JPEG. Because return-data is false, the result is
	    // read from outuri, not from the intent.
	    Intent intent = new Intent("com.android.camera.action.CROP");  
	    intent.setDataAndType(uri, "image/*");  
	    // crop为true是设置在开启的intent中设置显示的view可以剪裁    
	    intent.putExtra("crop", "true");  
	    
	    // 指定X Y的比例   
	    intent.putExtra("aspectX", 1);  
	    intent.putExtra("aspectY", 1);  
	    
	    // 指定裁剪区大小    
	    intent.putExtra("outputX", 256);  
	    intent.putExtra("outputY", 256);  
	    intent.putExtra("scale", true);  
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, outuri); 
	    intent.putExtra("return-data", false);  
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  
	    intent.putExtra("noFaceDetection", true); // no face detection
	    startActivityForResult(intent, PHOTOCUT);  
	}    
	/**
	 * 加载图片
	 * @param uri
	 * @return
	 */
	public Bitmap decodeUriAsBitmap(Uri uri) {
	        Bitmap bitmap = null;
	        try {
	        	// Returns null when the URI cannot be opened, and decodeStream also returns null
	        	// for data it cannot decode.
	        	bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            return null;
	        }
	        return bitmap;
	    }
	
    /**
	 * 组件初始化
	 */
    private void getViewId(){
    	headLeft = (View)findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);
		// The header's right button acts as the refresh button wired in addListener.
		headRight.setText("刷新");
		userImg = (RoundCornerImageView) findViewById(R.id.user_face);
		sexImg = (ImageView) findViewById(R.id.seximg);
		ispartyImg = (ImageView) findViewById(R.id.isparty);
		
		nextname = (TextView) findViewById(R.id.nextname);
		department = (TextView) findViewById(R.id.department);
		position = (TextView) findViewById(R.id.position);
		phone = (TextView) findViewById(R.id.phone);
		address = (TextView) findViewById(R.id.address);
		workphone = (TextView) findViewById(R.id.workphone);
		birthday= (TextView) findViewById(R.id.birthday);
		sex= (TextView) findViewById(R.id.sex);
		qq= (TextView) findViewById(R.id.qq);
		remark = (TextView) findViewById(R.id.remark);
		deltailremark= (TextView) findViewById(R.id.deltailremark);
		email= (TextView) findViewById(R.id.email);
		
		workphone_layout = (LinearLayout) findViewById(R.id.workphone_layout);
		sex_layout = (LinearLayout) findViewById(R.id.sex_layout);
		birthday_layout = (LinearLayout) findViewById(R.id.birthday_layout);
		address_layout = (LinearLayout) findViewById(R.id.address_layout);
		qq_layout = (LinearLayout) findViewById(R.id.qq_layout);
		email_layout = (LinearLayout) findViewById(R.id.email_layout);
		deltailremark_layout = (LinearLayout) findViewById(R.id.deltailremark_layout);
    }
    
    /**
	 * 数据库查询
	 */
    private void quarySQL() {
    	try {
    		// Loads the row whose username and phone both equal mamsname. With no row, a blank
    		// model with selfId is used. Any exception shows an error toast and finishes, leaving
    		// con null.
    		String sql = "select * from MsgUserInf where username='" + ApplicationApp.mamsname + "' and phone='"+ApplicationApp.mamsname+"'";
    		Cursor c = null;
        	c = ApplicationApp.mamsDB.querySQL(sql);
	        if (c.moveToFirst()) {
	        	con = new ContactsListContent(c.getLong(c.getColumnIndex("id")), c.getString(c
			            .getColumnIndex("letter")), c.getString(c.getColumnIndex("phone")), c
			            .getString(c.getColumnIndex("loginname")), c.getString(c
			                    .getColumnIndex("groupname")), c.getLong(c
			                            .getColumnIndex("groupid")), c.getString(c
			                                    .getColumnIndex("rolename")), c.getLong(c
			                                            .getColumnIndex("roleid")), c.getString(c
			                                                    .getColumnIndex("faceurl")), c.getString(c
			                                                    		.getColumnIndex("sex")), c.getString(c
			                                                                    .getColumnIndex("workphone")), c.getString(c
			                                                                            .getColumnIndex("birthday")), c.getString(c
			                                                                                    .getColumnIndex("address")), c.getString(c
			                                                                                            .getColumnIndex("qq")), c.getString(c
			                                                                                                    .getColumnIndex("email")), c.getString(c
			                                                                                                    		.getColumnIndex("remark")), c.getString(c
			                                                                                                                    .getColumnIndex("hash")), c.getString(c
			                                                                                                                                    .getColumnIndex("isparty")),0, c.getString(c
			                                                                                                                                            .getColumnIndex("other")));
	        }
	        else{
	        	// The blank profile uses selfId, empty strings and zero ids, so the views render
	        	// empty rather than crash.
	        	con = new ContactsListContent(ApplicationApp.selfId, "","", "", "", 0, "", 0, "", "", "", "", "", "", "", "", "", "",0,"");
	        }
	        c.close();
	        c = null;
    	} catch (Exception e) {
			ApplicationApp.toastShow("数据错误!");
			finish();
		}
    }
    
    /**
     * 提交修改内容并更新显示
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		
    	// 0 is Activity.RESULT_CANCELED, and NONE is treated the same way. The camera branch needs
    	// no data because its image is already in tempfile.
    	if (resultCode == NONE || resultCode == 0)  
    		return; 
    	// Avatar pipeline: camera or file pick, then ImageRotate on tempfile, then crop into
    	// fileName1, then save and upload fileName.
    	if (requestCode == PHOTOCAMERA) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();      
			bundle.putString("type", "faceImage");
			bundle.putString("path", tempfile);
			bundle.putInt("clickType", 2);  // 1：不处理 2：处理
			intent.setClass(context, ImageRotate.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, PHOTOROTATE);
		} 
    	else if (data != null) {
    		
    		if (requestCode == PHOTOCHOOSE){
				// A missing file returns silently. An exception such as a null path shows a toast
				// instead. The pick is copied over tempfile so the later steps never modify the
				// chosen original.
				String path = data.getExtras().getString("data");
				try {
					File f = new File(path);
					if (!f.exists()) {
						return;
					}
				} catch (Exception e) {
					Toast.makeText(context, "文件路径错误,请重新选择", Toast.LENGTH_SHORT).show();
					return ;
				}
				File fFile = new File(path);
				File toFile = new File(tempfile);
				if(toFile.exists())
					toFile.delete();
				FileDispose.copyfile(fFile, toFile, true);
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();      
				bundle.putString("type", "faceImage");
				bundle.putString("path", tempfile);
				bundle.putInt("clickType", 2);  // 1：不处理 2：处理
				intent.setClass(context, ImageRotate.class);
				intent.putExtras(bundle);   

				startActivityForResult(intent, PHOTOROTATE);
    		} 
    		else if (requestCode == PHOTOROTATE) {
				// Once the rotation is done, the crop reads tempfile and writes fileName1.
				File picture = new File(tempfile);
				File outfile = new File(fileName1);
				startPhotoZoom(Uri.fromFile(picture),Uri.fromFile(outfile));				
			}
			else {
				if (requestCode == PHOTOCUT) {  
					// Removes the old avatar, shows the cropped bitmap and re-encodes it at JPEG
					// quality 80 into fileName.
					File file = new File(fileName);
					if (file.exists()) {
						file.delete();
					}
					Bitmap photo = decodeUriAsBitmap(Uri.fromFile(new File(fileName1)));
					userImg.setImageBitmap(photo);
		    		try {
		    			BitmapDispose.saveBitmap_JPEG(fileName, photo, 80);
		    			// The stored faceurl ends in ".jpg" while the file ends in ".jpg1".
		    			// savePath + faceurl + "1" therefore resolves to fileName, the naming that
		    			// handler case 2 expects.
		    			ApplicationApp.mamsDB.execSQL("update MsgUserInf set faceurl='/style/face/upload/user_"+ApplicationApp.selfId+".jpg' where id="+con.getId()); // 上传图片成功前
		    			ApplicationApp.selfFace = "/style/face/upload/user_"+ApplicationApp.selfId+".jpg";
		    			con.setFaceurl(ApplicationApp.selfFace);
		    			ApplicationApp.mamsDB.execSQL("update MsgUserInf set faceurl='"+ApplicationApp.selfFace+"' where id="+con.getId());
		    			//上传文件
		    			new Thread(new Runnable() {
							@Override
							public void run() {
								Looper.prepare();
								try {
									// The payload holds the command, then the URL-encoded selfId,
									// security code and Base64 of fileName, with a 40 s timeout.
									// On success the toast is posted and bigFaceMd5 is updated. A
									// failure or exception posts the failure toast.
									JSONArray faceJsonArray = new JSONArray();
									faceJsonArray.put("upload_user_face");
									faceJsonArray.put(URLEncoder.encode(ApplicationApp.selfId+"", "UTF-8"));
									faceJsonArray.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
									faceJsonArray.put(URLEncoder.encode(DataDispose.readFileBase64(fileName),"UTF-8"));
									String result = MamsSocket.mySocket(faceJsonArray.toString(), 40000);
									int checktype = CheckDispose.CheckStrReturn(result);
									if (checktype == 0) { //成功
										handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
										bigFaceMd5 = DataDispose.FileMD5(fileName);
									}
									else{
										handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
										CheckDispose.errorReturn(checktype, context);
									}
								} catch (Exception e) {
									handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
								}
								Looper.myLooper().quit();
								Looper.loop();
							}
		    			}).start();
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				// This block runs for every request code outside choose and rotate, PHOTOCUT
				// included, and expects an "action" extra. Any exception, such as a null action,
				// is swallowed by the empty catch below.
				try {
					Bundle bundle = data.getExtras();
					String action = bundle.getString("action").toString();
					JSONArray jsonget_list = new JSONArray();
					jsonget_list.put("edit_user_info");// 参数1
					jsonget_list.put(URLEncoder.encode(ApplicationApp.selfId+"", "UTF-8"));
					jsonget_list.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));//参数3
					JSONObject editCon = new JSONObject();
					// Each action updates the view, the MsgUserInf row through sqlQuote and con,
					// then adds the server key. Note the renames: workphone becomes work_phone,
					// email becomes mail and remark becomes description.
					if (action.equals("workphone")) {
						String contentString = bundle.getString("content").toString();
						workphone.setText(contentString);
						ApplicationApp.mamsDB.execSQL("update MsgUserInf set workphone='"+sqlQuote(contentString)+"' where id="+con.getId());
						con.setWorkphone(contentString);
						editCon.put("work_phone", contentString);
					} 
					else if(action.equals("address")){
						String contentString = bundle.getString("content").toString();
						address.setText(contentString);
						ApplicationApp.mamsDB.execSQL("update MsgUserInf set address='"+sqlQuote(contentString)+"' where id="+con.getId());
						con.setAddress(contentString);
						editCon.put("address", contentString);
					}
					else if(action.equals("qq")){
						String contentString = bundle.getString("content").toString();
						qq.setText(contentString);
						ApplicationApp.mamsDB.execSQL("update MsgUserInf set qq='"+sqlQuote(contentString)+"' where id="+con.getId());
						con.setQq(contentString);
						editCon.put("qq", contentString);
					} 
					else if(action.equals("email")){
						String contentString = bundle.getString("content").toString();
						email.setText(contentString);
						ApplicationApp.mamsDB.execSQL("update MsgUserInf set email='"+sqlQuote(contentString)+"' where id="+con.getId());
						con.setEmail(contentString);
						editCon.put("mail", contentString);
					} 
					else if(action.equals("remark")){
						String contentString = bundle.getString("content").toString();
						remark.setText(contentString);
						deltailremark.setText(contentString);
						ApplicationApp.mamsDB.execSQL("update MsgUserInf set remark='"+sqlQuote(contentString)+"' where id="+con.getId());
						con.setRemark(contentString);
						editCon.put("description", contentString);
					}
					else if(action.equals("sex")){
						// Codes other than "1" and "2" leave the label as it was. An empty code
						// returns before anything is sent to the server.
						String contentString = bundle.getString("content").toString();
						if(contentString.equals("1")){
							sex.setText("男");
						}
						else if(contentString.equals("2")){
							sex.setText("女");
						}
						ApplicationApp.mamsDB.execSQL("update MsgUserInf set sex='"+sqlQuote(contentString)+"' where id="+con.getId());
						con.setSex(contentString);
						ImageView sexImg = (ImageView)findViewById(R.id.seximg);
						if(con.getSex().equals("1")){
							sexImg.setImageResource(R.drawable.male);
							sexImg.setVisibility(View.VISIBLE);
						}
						else if(con.getSex().equals("2")){
							sexImg.setImageResource(R.drawable.fmale);
							sexImg.setVisibility(View.VISIBLE);
						}
						else if(con.getSex().isEmpty()){
							return;
						}
						editCon.put("sex", contentString);
					}
					// If the action matched no branch, an empty "{}" object is still sent as long
					// as the action is non-empty.
					jsonget_list.put(URLEncoder.encode(editCon.toString(), "UTF-8"));
					if(!action.isEmpty()){
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Runs on a worker thread with a 60 s timeout and reports through
								// handler codes 3 and 4.
								String result = MamsSocket.mySocket(jsonget_list.toString(), 60000);
								int checktype = CheckDispose.CheckStrReturn(result);
								if (checktype == 0) { //成功
									handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
								}
								else{
									handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
									CheckDispose.errorReturn(checktype, context);
								}
							}
						}).start();
					}
					
				} catch (Exception e) {
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
    	}
    }
    
    /**
     * Sends edit_user_info with birthday set to contentString, in Unix seconds, on a worker
     * thread. The result shows as toast 3 or 4. Exceptions while building the request are ignored.
     */
    private void addbirthday(){
    	try {
    		JSONArray jsonget_list = new JSONArray();
			jsonget_list.put("edit_user_info");// 参数1
			jsonget_list.put(URLEncoder.encode(ApplicationApp.selfId+"", "UTF-8"));
			jsonget_list.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));//参数3
			JSONObject editCon = new JSONObject();
			editCon.put("birthday", contentString);
			jsonget_list.put(editCon.toString());
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = MamsSocket.mySocket(jsonget_list.toString(), 60000);
					int checktype = CheckDispose.CheckStrReturn(result);
					if (checktype == 0) { // 成功
						handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
					} else {
						handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
						CheckDispose.errorReturn(checktype, context);
					}
				}
			}).start();
		}catch (Exception e) {
			
		}
    }
    
    //日期选择器
    @Override
	protected Dialog onCreateDialog(int id) {
		// Seeds the picker from the shown "yyyy-MM-dd" text, with the month lowered by 1 because
		// Calendar months start at 0. For example "1990-05-07" becomes set(1990, 4, 7). Empty or
		// bad text keeps today's date.
		c = Calendar.getInstance();
		try {
			String[] aa = birthday.getText().toString().split("-");
			int year = Integer.parseInt(aa[0]);
			int month = Integer.parseInt(aa[1]);
			int day = Integer.parseInt(aa[2]);
			c.set(year, month-1, day);
		} catch (Exception e) {
		}
		Dialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
				String month1;
				// DatePicker months also start at 0, so 1 is added and single digits are
				// zero-padded. For example (1990, 4, 7) gives "1990-05-07".
				if (month+1 < 10) {
					month1 = "0"+(month + 1);
				} else{
					month1 = month + 1+"";
				}
				String dayOfMonth1;
				if (dayOfMonth < 10) {
					dayOfMonth1 = "0"+dayOfMonth;
				}else{
					dayOfMonth1 = dayOfMonth+"";
				}
				String dateString = year+"-"+month1+"-"+dayOfMonth1;
				// The toUnixTime result for local midnight is divided by 1000 and stored. This
				// matches init, which multiplies the stored birthday by 1000 before formatting it.
				contentString = DataDispose.toUnixTime(dateString+" 00:00:00")/1000;
				addbirthday();
				birthday.setText(dateString);
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return dialog;
	}   
}
