/*
 * Turns a list of MamsContent records into list rows and builds the tap and long-press menus that
 * act on each record. getView fills in each row's title, contents, label, colours and icon,
 * reading the icon from a file cache under ApplicationApp.savePath or fetching it with
 * ReturnBitmapAsyncImageLoader. Menu choices open MyWebview with a proxy URL built by one of the
 * two openWebview overloads. They are gated by checkPermission, handlePermission and finaltype,
 * which this class never assigns after their initial values. The copy choice runs on a new thread:
 * it opens a socket with createSocket, fetches a record with downColdata, and turns the record's
 * values into query parameters for the copy page.
 */
package com.elbefen.hhgnews.mams;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager.LayoutParams;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.BitmapDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.lib.ReturnBitmapAsyncImageLoader;
import com.elbefen.hhgnews.lib.RoundCornerImageView;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its own copy of the constructor's list. The shared fields tail, head, show and whichItem
 * are overwritten on each action, so they only hold the values of the most recent one.
 */
public class MamsConAdapter extends BaseAdapter {

	private Context context;
	private ListView listView; 
	static BitmapDrawable bd = null;

	private List<MamsContent> listData = null;
	String tail = "";
	String head = "";
	String finaltype = "";
	/**
	 * Text of the next toast. It is written just before message 1 is sent to handler, which reads
	 * it when the message is handled.
	 */
	String show = "";

	/**
	 * The socket, reader and printer are created together by createSocket and used by downColdata;
	 * copy threads reach them while holding the adapter's lock.
	 */
	private Socket testSc = null;
	private BufferedReader reader = null;
	private PrintWriter printer = null;

	/**
	 * Both flags start false and stay false unless set from outside this class. While
	 * checkPermission is false every view attempt shows the no-permission toast; while
	 * handlePermission is false the long-press menu uses mItems2.
	 */
	boolean checkPermission = false;
	boolean handlePermission = false;
	/**
	 * Time of the last accepted row tap; taps within 1000 ms of it are ignored.
	 */
	private long clickTime = 0;
	/**
	 * Records which menu array the last dialog used (1 to 5 for mItems to mItems5, 3 for the file
	 * menu). The long-press listeners read it to decide whether options 1 and 2 act.
	 */
	private int whichItem = 0;
	/**
	 * 90% of the stored dialogWidth preference, defaulting to 480; for example 480 gives
	 * (int)(480*0.9) = 432 px.
	 */
	int dialogWidth = (int)((int)ApplicationApp.preferences.getInt("dialogWidth", 480)*(0.90));
	final String[] mItems = { "查看数据", "处理数据", "返回" };
	final String[] mItems2 = { "查看数据", "返回" };
	final String[] mItems3 = { "下载数据", "返回" };
	/**
	 * The empty slots in mItems4 and mItems5 are filled by longClick with the record's link name.
	 * The arrays are shared by all rows, so each fill replaces the previous record's name.
	 */
	final String[] mItems4 = { "查看数据", "处理数据", "", "返回" };
	final String[] mItems5 = { "查看数据", "", "返回" };
	/**
	 * Copies the caller's list into a new ArrayList, so later edits to the caller's list do not
	 * reach the adapter.
	 */
	public MamsConAdapter(Context context, List<MamsContent> listData,ListView listView) {
		this.context = context;
		this.listData = new ArrayList<MamsContent>();
		this.listData.addAll(listData);
		this.listView = listView;
	}
	public List<MamsContent> getList() {
		return listData;
	}

	/**
	 * Unlike the constructor, this stores the caller's list itself, so later edits to that list
	 * change what getCount and getView see.
	 */
	public void setList(List<MamsContent> list) {
		this.listData = list; 
	}

	public int getCount() {
		return listData.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Binds text and colours in one try block and the icon in another, so a failure in the first
	 * still lets the icon and listeners be set. The listeners are rebuilt on every call because
	 * they capture position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		// Inflates only when no recycled row is given and stores the holder as the tag, so reused
		// rows skip the findViewById lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder(); 
			convertView = LayoutInflater.from(context).inflate(R.layout.mamslist, null);
			viewHolder.mamslist_main = (LinearLayout)convertView.findViewById(R.id.mamslist_main);
			viewHolder.mamsImg = (RoundCornerImageView) convertView.findViewById(R.id.mamsLogo);
			viewHolder.mamsTitle = (TextView) convertView.findViewById(R.id.mamsTitleName);
			viewHolder.mamsContents = (TextView) convertView.findViewById(R.id.mamscontents);
			viewHolder.mamsLabel = (TextView) convertView.findViewById(R.id.mamslabel);
			viewHolder.imageVV = (View) convertView.findViewById(R.id.imageVV);
			viewHolder.mams_clickmore = (ImageView) convertView.findViewById(R.id.mams_clickmore);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try{
			// The background colour must be non-null, non-empty, not the literal "null", and
			// accepted by Color.parseColor (for example "#ffeeee"). Every other case falls back to
			// the choose_listitem drawable, which also resets a recycled row.
			if(listData.get(position).getBackcolor()!=null&&!listData.get(position).getBackcolor().isEmpty()){
				if(!listData.get(position).getBackcolor().equals("null")){
					try{
						viewHolder.mamslist_main.setBackgroundColor(Color.parseColor(listData.get(position).getBackcolor()));
					}catch(IllegalArgumentException e){
						viewHolder.mamslist_main.setBackgroundResource(R.drawable.choose_listitem);
					}
				}else{
					viewHolder.mamslist_main.setBackgroundResource(R.drawable.choose_listitem);
				}
			}else{
				viewHolder.mamslist_main.setBackgroundResource(R.drawable.choose_listitem);
			}
			// The title colour uses the same three checks. Its fallback, Color.argb(0, 0, 255, 0),
			// has alpha 0 and is therefore fully transparent.
			if(listData.get(position).getColor()!=null&&!listData.get(position).getColor().isEmpty()){
				if(!listData.get(position).getColor().equals("null")){
					try{
						viewHolder.mamsTitle.setBackgroundColor(Color.parseColor(listData.get(position).getColor()));
					}catch(IllegalArgumentException e){
						viewHolder.mamsTitle.setBackgroundColor(Color.argb(00, 0, 255, 0));
					}
				}else{
					viewHolder.mamsTitle.setBackgroundColor(Color.argb(00, 0, 255, 0));
				}
			}else{
				viewHolder.mamsTitle.setBackgroundColor(Color.argb(00, 0, 255, 0));
			}
			// Async icon callbacks find this row's image through
			// listView.findViewWithTag(position). Once the row is recycled for another position
			// its tag changes, so a late callback for the old position no longer targets it.
			viewHolder.mamsImg.setTag(position);
			// A value of "0" means absent: the title shows a placeholder text, the contents are
			// blanked and the label is hidden.
			if(!listData.get(position).getTitle().equals("0")){
				viewHolder.mamsTitle.setText(""+listData.get(position).getTitle());
			}else{
				viewHolder.mamsTitle.setText("无标题");
			}
			if(!listData.get(position).getContents().equals("0")){
				viewHolder.mamsContents.setText(""+listData.get(position).getContents());
			}else{
				viewHolder.mamsContents.setText("");
			}
			if(!listData.get(position).getLabel().equals("0")){
				viewHolder.mamsLabel.setVisibility(View.VISIBLE);
				viewHolder.mamsLabel.setText(""+listData.get(position).getLabel());
			}else{
				viewHolder.mamsLabel.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
			ApplicationApp.Loge(ApplicationApp.TAG,"MamsConAdapter getView getBackcolor getColor exception e ");
		}
		
		try{
			// An icon of "0" hides the image, and "" or "null" keep it visible but empty.
			// Otherwise, paths starting with /style/face use a per-path file under savePath, and
			// all other icons use an MD5-named file in /img/imgcache.
			if(!listData.get(position).getIcon().equals("0")){
				viewHolder.mamsImg.setVisibility(View.VISIBLE);
				if(!listData.get(position).getIcon().equals("")&&!listData.get(position).getIcon().equals("null")){
					if(listData.get(position).getIcon().startsWith("/style/face")){
						// The cache path is savePath + icon + "1"; for example /style/face/a.png
						// gives savePath/style/face/a.png1.
						File facefile = new File(ApplicationApp.savePath+listData.get(position).getIcon()+"1");
						// An existing face file is used as it is, with no age check; a download
						// starts only when the file is missing and MamsServer.netUsable is true.
						if(!facefile.exists()&&MamsServer.netUsable){
							if(MamsServer.netUsable){
								ReturnBitmapAsyncImageLoader asyncImageLoader = new ReturnBitmapAsyncImageLoader();
								// The face URL puts httpport after the host, while other icons use
								// the host alone. A non-null return is applied at once below; the
								// callback later sets the downloaded bitmap on whichever image in
								// listView still carries this position tag.
								Bitmap cachedImage = asyncImageLoader.loadBitmap("http://"+ApplicationApp.ipAdd+ApplicationApp.httpport+listData.get(position).getIcon(),
										(ApplicationApp.savePath+listData.get(position).getIcon()+"1"), 
										new ReturnBitmapAsyncImageLoader.BitmapImageCallback() {
											public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
												ImageView imageViewByTag = (ImageView)listView.findViewWithTag(position);
												if (imageViewByTag != null&&imageDrawable!=null) {
													imageViewByTag.setImageBitmap(imageDrawable);
												}
											}
								});
								if (cachedImage != null) {
									viewHolder.mamsImg.setImageBitmap(cachedImage);
								}
							}
						}else{
							viewHolder.mamsImg.setImageBitmap(BitmapDispose.getBitmapfrom_File(facefile));
						}
					}else{

						String icon = "http://"+ApplicationApp.ipAdd+listData.get(position).getIcon();

						// The MD5 of the full icon URL names the cache file, so one URL always
						// maps to one file, with "1" appended.
						String iconmd5 = DataDispose.getMD5(icon);
						File msgimgfile = new File((ApplicationApp.savePath+"/img/imgcache/"+iconmd5+"1"));
						// a cached icon older than one day is reloaded while the network is usable
						if(msgimgfile.exists()||!MamsServer.netUsable){
							if(msgimgfile.exists()){
								// 24*60*60*1000 is 86,400,000 ms. For example, a file modified 25
								// hours ago is downloaded again into the same path, while a newer
								// one is decoded from disk in the else branch.
								if((System.currentTimeMillis()-msgimgfile.lastModified())>(24*60*60*1000)&&MamsServer.netUsable){
									if(MamsServer.netUsable){
										ReturnBitmapAsyncImageLoader asyncImageLoader = new ReturnBitmapAsyncImageLoader();
										Bitmap cachedImage = asyncImageLoader.loadBitmap(icon, 
												ApplicationApp.savePath+"/img/imgcache/"+iconmd5+"1", 
												new ReturnBitmapAsyncImageLoader.BitmapImageCallback() {
													public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
														ImageView imageViewByTag = (ImageView)listView.findViewWithTag(position);
														if (imageViewByTag != null&&imageDrawable != null) {
															imageViewByTag.setImageBitmap(imageDrawable);
														}
													}
										});
										if (cachedImage != null) {
											viewHolder.mamsImg.setImageBitmap(cachedImage);
										}
									}
								}else{
									viewHolder.mamsImg.setImageBitmap(BitmapDispose.getBitmapfrom_File(msgimgfile));
								}
							}else{
								viewHolder.mamsImg.setImageBitmap(BitmapDispose.getBitmapfrom_File(msgimgfile));
							}
						}else if(MamsServer.netUsable){
							ReturnBitmapAsyncImageLoader asyncImageLoader = new ReturnBitmapAsyncImageLoader();
							Bitmap cachedImage = asyncImageLoader.loadBitmap(icon, 
									ApplicationApp.savePath+"/img/imgcache/"+iconmd5+"1", 
									new ReturnBitmapAsyncImageLoader.BitmapImageCallback() {
										public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
											ImageView imageViewByTag = (ImageView)listView.findViewWithTag(position);
											if (imageViewByTag != null&&imageDrawable!=null) {
												imageViewByTag.setImageBitmap(imageDrawable);
											}
										}
							});
							if (cachedImage != null) {
								viewHolder.mamsImg.setImageBitmap(cachedImage);
							}
						}
					}
				}else{
					// Clearing the bitmap stops a recycled row from showing the previous record's
					// icon.
					viewHolder.mamsImg.setImageBitmap(null);
				}
			}else{
				viewHolder.mamsImg.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
			viewHolder.mamsImg.setImageBitmap(null);
		}
		// When finaltype is "filelist", a tap shows a download/return menu. Otherwise it opens the
		// record's view page if checkPermission is set, or posts the no-permission toast.
		OnClickListener clickListener = new OnClickListener(){
			public void onClick(View v) {
				// Taps at t=5000 and t=5600 ms differ by 600, so the second is dropped and
				// clickTime stays 5000. Math.abs also lets a tap through if the clock moved back
				// by more than a second.
				if(Math.abs((System.currentTimeMillis()-clickTime))>1000){
					clickTime= System.currentTimeMillis();
					if(finaltype.equals("filelist")){
						whichItem = 3;
						// This local listView hides the adapter's ListView field inside this
						// block.
						View listView = LayoutInflater.from(context).inflate(R.layout.choose_list, null);
						final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
						loadingDialog.setCancelable(true);
						loadingDialog.setCanceledOnTouchOutside(true);
						loadingDialog.setContentView(listView, new LinearLayout.LayoutParams(dialogWidth, LayoutParams.MATCH_PARENT));

						LinearLayout listLayout=(LinearLayout)listView.findViewById(R.id.commit_theme_list);
						final TextView choose1 = new TextView(context);
						choose1.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
						choose1.setTextColor(Color.parseColor("#007aff"));
						choose1.setBackgroundResource(R.drawable.dialog_btn3);
						choose1.setGravity(Gravity.LEFT);
						choose1.setTextSize(19);
                        choose1.setText("请选择");
						listLayout.addView(choose1);
						ImageView line = new ImageView(context);
						line.setBackgroundColor(Color.parseColor("#b2b2b2"));
						// ViewPager.LayoutParams serves here as generic layout params. The 2 px
						// height marks the divider under the header; item dividers use 1 px.
						LayoutParams para = new LayoutParams();
						para.height = 2;
						line.setLayoutParams(para);
						listLayout.addView(line);

						for(int i=0;i<mItems3.length;i++){
							final TextView choose = new TextView(context);
							choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
							choose.setTextColor(Color.parseColor("#454648"));
							// The first and last items share dialog_btn and middle items use
							// dialog_btn2; a two-item menu has no middle item.
							if(i==0){
								choose.setBackgroundResource(R.drawable.dialog_btn);
							}else if(i==(mItems3.length-1)){
								choose.setBackgroundResource(R.drawable.dialog_btn);
							}else{
								choose.setBackgroundResource(R.drawable.dialog_btn2);
							}
							choose.setGravity(Gravity.CENTER);
							choose.setTextSize(17);
							choose.setText(mItems3[i]);
							// The item index is stored as hint text and parsed back on click to
							// find which item was chosen.
							choose.setHint(""+i);

							choose.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// Only index 0 acts; the last item just dismisses the dialog.
									int chooseId = Integer.valueOf(choose.getHint()+"");
									loadingDialog.dismiss();
									if(chooseId==0){
										String url =listData.get(position).getUrl();
										String head ="http://"+ApplicationApp.ipAdd+"/";
										String urlpath = "";
										try {
											urlpath = head+URLEncoder.encode(url,"UTF-8");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
										Uri uri = Uri.parse(urlpath);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										context.startActivity(intent);
									}
								}
							});
							listLayout.addView(choose);
							if(i<mItems3.length-1){
								ImageView line2 = new ImageView(context);
								line2.setBackgroundColor(Color.parseColor("#b2b2b2"));
								LayoutParams para2 = new LayoutParams();
								para2.height = 1;
								line2.setLayoutParams(para2);
								listLayout.addView(line2);
							}
						}
						loadingDialog.show();
					}else{
						// Unlike the dialog branch, which sets whichItem to 3, this branch leaves
						// whichItem unchanged.
						if(checkPermission){
							openWebview("view",position);
						}else{
							show = "抱歉,您没有权限查看!";
							handler.sendEmptyMessageDelayed(1, 0);
						}
					}
				}
			}
		};
		convertView.setOnClickListener(clickListener);
		// Returning false does not consume the long press, so Android still performs the row click
		// when the finger lifts.
		convertView.setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View v) {
				longClick(position);
				return false;
			}
		});
		// The "more" icon opens the same menu as a long press.
		viewHolder.mams_clickmore.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				longClick(position);
			}
		});
		return convertView;
	}

	/**
	 * Builds the action menu for rows when finaltype is not "filelist". The item array depends on
	 * handlePermission, on whether finaltype or MamsActivity2.conditionClassType is "view" or
	 * "work_flow", and on whether the record has a copy object. listenerNum picks which
	 * click-handler set the items receive.
	 */
	public void longClick(final int position){
		if (!finaltype.equals("filelist")) {
			LayoutInflater factory = LayoutInflater.from(context);// 提示框  
			View listView = factory.inflate(R.layout.choose_list, null);
			final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(true);
			loadingDialog.setContentView(listView, new LinearLayout.LayoutParams(dialogWidth, LayoutParams.MATCH_PARENT));

			LinearLayout listLayout=(LinearLayout)listView.findViewById(R.id.commit_theme_list);
			final TextView choose1 = new TextView(context);
			choose1.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
			choose1.setTextColor(Color.parseColor("#007aff"));
			choose1.setBackgroundResource(R.drawable.dialog_btn3);
			choose1.setGravity(Gravity.LEFT);
			choose1.setTextSize(21);
            choose1.setText("请选择");
			listLayout.addView(choose1);
			ImageView line = new ImageView(context);
			line.setBackgroundColor(Color.parseColor("#b2b2b2"));
			LayoutParams para = new LayoutParams();
			para.height = 2;
			line.setLayoutParams(para);
			listLayout.addView(line);

			// items stays empty if handlePermission is set but neither type matches; listenerNum
			// then stays 0 and the dialog shows only the header and its divider.
			String[] items = {};
			int listenerNum = 0;
			if(handlePermission){
				// Either finaltype or MamsActivity2.conditionClassType can select a type, and
				// "view" is tested before "work_flow".
				if(finaltype.equals("view")||MamsActivity2.conditionClassType.equals("view")){
					if(listData.get(position).getCopy_jsonObj()==null){
						whichItem = 2;
						items = mItems2;
						listenerNum = 1;
					}else{
						// Fills the middle slot to give view, link name, return; in the
						// listenerNum 2 handler, index 1 then runs the copy.
						mItems5[1] = listData.get(position).getLink_name();
						whichItem = 5;
						items = mItems5;
						listenerNum = 2;
					}
				}else if(finaltype.equals("work_flow")||MamsActivity2.conditionClassType.equals("work_flow")){
					if(listData.get(position).getCopy_jsonObj()==null){
						whichItem = 1;
						items = mItems;
						listenerNum = 1;
					}else{
						whichItem = 4;
						// Gives view, handle, link name, return, all wired through the listenerNum
						// 1 handler, where index 2 runs the copy.
						mItems4[2] = listData.get(position).getLink_name();
						items = mItems4;
						listenerNum = 1;
					}
				}
			}else{
				whichItem = 2;
				items = mItems2;
				listenerNum = 1;
			}

			// In this handler index 0 views, index 1 handles and index 2 copies; whichItem decides
			// which of these act.
			if(listenerNum==1){
				for(int i=0;i<items.length;i++){
					final TextView choose = new TextView(context);
					choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
					choose.setTextColor(Color.parseColor("#454648"));
					if(i==0){
						choose.setBackgroundResource(R.drawable.dialog_btn);
					}else if(i==(items.length-1)){
						choose.setBackgroundResource(R.drawable.dialog_btn);
					}else{
						choose.setBackgroundResource(R.drawable.dialog_btn2);
					}
					choose.setGravity(Gravity.CENTER);
					choose.setTextSize(20);
					choose.setText(items[i]);
					choose.setHint(""+i);

					choose.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int chooseId = Integer.valueOf(choose.getHint()+"");
							loadingDialog.dismiss();
							if(chooseId==0){
								if(checkPermission){
									openWebview("view",position);
								}else{
									show = "抱歉,您没有权限查看!";
									handler.sendEmptyMessageDelayed(1, 0);
								}
							}else if(chooseId==1){
								// Handling needs a menu other than mItems2, a finaltype that is
								// not "view", and a work_flow type in effect. For example, with
								// whichItem 2, index 1 is the return item and does nothing.
								if(whichItem!=2&&!finaltype.equals("view")&&(finaltype.equals("work_flow")||MamsActivity2.conditionClassType.equals("work_flow"))){
									if(handlePermission){
										openWebview("work_flow",position);
									}else{
										show = "抱歉,您没有权限处理!";
										handler.sendEmptyMessageDelayed(1, 0);
									}
								}
							}else if(chooseId==2&&whichItem!=1&&whichItem!=5){
								// Socket I/O runs on a new thread. The adapter lock makes closing,
								// reconnecting and the request/reply exchange one step, so two
								// copy threads never interleave on the shared socket.
								new Thread(){
									public void run(){
										try{
											JSONObject colidObject;
											synchronized(MamsConAdapter.this){
												// Closing any previous socket first makes
												// createSocket open a fresh connection for each
												// copy.
												if(testSc!=null){
													testSc.close();
												}
												createSocket();
												colidObject = downColdata(listData.get(position).getId());
											}
											JSONObject copyObject = listData.get(position).getCopy_jsonObj();
											StringBuffer sb = new StringBuffer();
											String colidValue = "";
											String source = "";
											// Each copy key names a target field, and its value
											// names a field in the fetched record. For example,
											// copy {"a":"x"} with record {"x":"1 2"} adds
											// c_a=1+2&. A missing record field gives an empty
											// value.
											Iterator<?> it = copyObject.keys();
											while (it.hasNext()) {
												source = it.next().toString();
												colidValue = "";
												String desc = copyObject.getString(source);
												try {
													colidValue = URLEncoder.encode(colidObject.getString(desc),"UTF-8");
												} catch (JSONException e) {
												}
												sb.append("c_"+source + "=" + colidValue + "&");
											}
											String url = sb.toString();
											// The trailing & is cut off. With an empty copy object
											// the substring call throws, and if downColdata
											// returned null the getString call throws; both are
											// caught below, so no page opens.
											openWebview(url.substring(0, url.length()-1),listData.get(position).getClassId(),listData.get(position).getLink_name());
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								}.start();
							}
						}
					});
					listLayout.addView(choose);
					if(i<items.length-1){
						ImageView line2 = new ImageView(context);
						line2.setBackgroundColor(Color.parseColor("#b2b2b2"));
						LayoutParams para2 = new LayoutParams();
						para2.height = 1;
						line2.setLayoutParams(para2);
						listLayout.addView(line2);
					}
				}
			}else if(listenerNum==2){
				for(int i=0;i<items.length;i++){
					final TextView choose = new TextView(context);
					choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
					choose.setTextColor(Color.parseColor("#454648"));
					if(i==0){
						choose.setBackgroundResource(R.drawable.dialog_btn);
					}else if(i==(items.length-1)){
						choose.setBackgroundResource(R.drawable.dialog_btn);
					}else{
						choose.setBackgroundResource(R.drawable.dialog_btn2);
					}
					choose.setGravity(Gravity.CENTER);
					choose.setTextSize(20);
					choose.setText(items[i]);
					choose.setHint(""+i);

					// Used only for mItems5: index 1 is the link name and runs the same copy as
					// above, and index 2 is the return item.
					choose.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int chooseId = Integer.valueOf(choose.getHint()+"");
							loadingDialog.dismiss();
							if(chooseId==0){
								if(checkPermission){
									openWebview("view",position);
								}else{
									show = "抱歉,您没有权限查看!";
									handler.sendEmptyMessageDelayed(1, 0);
								}
							}else if(chooseId==1){
								new Thread(){
									public void run(){
										try{
											JSONObject colidObject;
											synchronized(MamsConAdapter.this){
												if(testSc!=null){
													testSc.close();
												}
												createSocket();
												colidObject = downColdata(listData.get(position).getId());
											}
											JSONObject copyObject = listData.get(position).getCopy_jsonObj();
											StringBuffer sb = new StringBuffer();
											String colidValue = "";
											String source = "";
											Iterator<?> it = copyObject.keys();
											while (it.hasNext()) {
												source = it.next().toString();
												colidValue = "";
												String desc = copyObject.getString(source);
												try {
													colidValue = URLEncoder.encode(colidObject.getString(desc),"UTF-8");
												} catch (JSONException e) {
												}
												sb.append("c_"+source + "=" + colidValue + "&");
											}
											String url = sb.toString();
											openWebview(url.substring(0, url.length()-1),listData.get(position).getClassId(),listData.get(position).getLink_name());
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								}.start();
							}
						}
					});
					listLayout.addView(choose);
					if(i<items.length-1){
						ImageView line2 = new ImageView(context);
						line2.setBackgroundColor(Color.parseColor("#b2b2b2"));
						LayoutParams para2 = new LayoutParams();
						para2.height = 1;
						line2.setLayoutParams(para2);
						listLayout.addView(line2);
					}
				}
			}
			loadingDialog.show();
		}
	}
	/**
	 * The inner mams_manager.php URL, carrying the step and record id, is URL-encoded as a whole
	 * and passed as the url parameter of proxy.php, together with selfId and securitycode. For
	 * example, step view, id 7 and host h give
	 * url=http%3A%2F%2Fh%2Fweb%2Fmams_manager.php%3Fstep%3Dview%26id%3D7.
	 */
	public void openWebview(String finalType,int position) {
		try{
			tail = URLEncoder.encode("http://"+ApplicationApp.ipAdd+"/web/mams_manager.php?step="+finalType+"&id="+listData.get(position).getId(),"UTF-8");
			head = "http://"+ApplicationApp.ipAdd+"/web/proxy.php?uid="+ApplicationApp.selfId+"&scode="+ApplicationApp.securitycode+"&clienttype=1&url="; 
			Intent intent = new Intent();
			intent.setClass(context, MyWebview.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", head+tail);
			bundle.putString("type", finalType);
			// If the title lookup fails, the page still opens, with an empty title.
			try{
				bundle.putString("title", listData.get(position).getTitle());
			}catch(Exception e){
				bundle.putString("title", "");
			}
			intent.putExtras(bundle);
			context.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * The copy query is appended unencoded after goto=, so step, classid and every c_ field arrive
	 * as separate parameters of proxy.php. For example, classId 3 and url c_a=1 give
	 * goto=mams_manager.php&step=work_flow&step2=copy2&classid=3&c_a=1.
	 */
	public void openWebview(String url,String classId,String link_name) {
		tail = "mams_manager.php&step=work_flow&step2=copy2&classid="+classId+"&"+url;
		head = "http://"+ApplicationApp.ipAdd+"/web/proxy.php?uid="+ApplicationApp.selfId+"&scode="+ApplicationApp.securitycode+"&clienttype=1&goto="; 
		Intent intent = new Intent();
		intent.setClass(context, MyWebview.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", head+tail);
		bundle.putString("type", "work_flow");
		bundle.putString("title",link_name);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Child views of one row, cached in the row's tag so recycled rows can be refilled without
	 * lookups.
	 */
	class ViewHolder{
		LinearLayout mamslist_main;
		RoundCornerImageView mamsImg;
		TextView mamsTitle;
		TextView mamsContents;
		TextView mamsLabel;
		View imageVV;
		ImageView mams_clickmore;
	}

	public  int getSectionForPosition(int position) {
		return 0;
	}

	public  Object[] getSections() {
		return null;
	}
	/**
	 * The no-argument Handler is bound to the Looper of the thread that creates the adapter.
	 * Message 1 shows the current show text as a toast; other codes are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ApplicationApp.toastShow(show);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Connects only when there is no socket or it is closed. A new socket is added to
	 * ApplicationApp.socketList and its streams are wrapped; on failure the method logs and
	 * returns, leaving testSc, reader and printer unchanged.
	 */
	public void createSocket(){
		if (testSc==null||testSc.isClosed()) {
			try {
				testSc = new Socket(ApplicationApp.ipAdd, ApplicationApp.port);
				ApplicationApp.socketList.add(testSc);
				reader = new BufferedReader(new InputStreamReader(testSc.getInputStream()));
				printer = new PrintWriter(testSc.getOutputStream());
			} catch (UnknownHostException e) {
				ApplicationApp.Logi("test","creat socket is error with UnknownHostException!! socket isClosed?" + (testSc==null||testSc.isClosed()));
				e.printStackTrace();
			} catch (IOException e) {
				ApplicationApp.Logi("test","creat socket  is error with IOException!!  socket isClosed? " + (testSc==null||testSc.isClosed()));
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sends one JSON-array line [getmamscoldata, selfId, securitycode, colid] and reads one reply
	 * line. A reply starting with + and longer than 14 characters is parsed as a JSON object after
	 * the +; every other reply, or a parse failure, gives null.
	 */
	public JSONObject downColdata(long colid) {
		// feedback starts as a single space, so a failed send or read, including a null printer
		// after a failed connect, counts as a reply not starting with +.
		String feedback = " ";
		JSONObject resultObject = null;
		JSONArray tempArray = new JSONArray();
		tempArray.put("getmamscoldata");
		tempArray.put(ApplicationApp.selfId);
		tempArray.put(ApplicationApp.securitycode);
		tempArray.put(colid);
		ApplicationApp.Logi("test","sending downColdata command to server... colid=" + colid);
		try {
			printer.println(tempArray.toString());
			printer.flush();
			feedback = reader.readLine();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ApplicationApp.Logi("test","server feedback is:" + feedback);
		if (feedback != null && feedback.length() > 14&& feedback.startsWith("+")) {
			feedback = feedback.substring(1, feedback.length());
			try {
				resultObject = new JSONObject(feedback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (feedback == null || feedback.length() >= 14 || !feedback.startsWith("+")) {
			ApplicationApp.Logi("test", "feedback not ok!");
			new Thread(){
				public void run(){
					try{
						testSc.close();
						ApplicationApp.toastShow("连接错误，请重试!");
						createSocket();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.start();
		}
		return resultObject;
	}
}
