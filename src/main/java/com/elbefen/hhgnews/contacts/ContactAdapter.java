/*
 * Binds a list of contacts to the rows of a ListView, filling in group, login and role names, a
 * party marker, an online or offline icon and a face picture for each row. Face pictures are kept
 * as files under ApplicationApp.savePath and as bitmaps in ApplicationApp.memoryCache. When no
 * file exists, a default face is shown and an async loader fetches the picture over HTTP. Its
 * callback finds the row again through the position tag set on the image view.
 * getPositionForSection maps an index letter to a row by scanning the contacts' letters.
 */
package com.elbefen.hhgnews.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.ContactsListContent;
import com.elbefen.hhgnews.lib.ReturnBitmapAsyncImageLoader;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	
	private ListView listView;
	
	/**
	 * Public and mutable: setList swaps in the caller's list without copying it, while the
	 * constructor copies.
	 */
	public List<ContactsListContent> listData = null;
	
	public ContactAdapter(Context context, List<ContactsListContent> list,
			ListView listView) {
		this.context = context;
		// A shallow copy, so adding or removing items in the caller's list later does not change
		// the rows shown here.
		listData = new ArrayList<ContactsListContent>();;
		listData.addAll(list);
		this.listView = listView;
		
	}

	public List<ContactsListContent> getList() {
		return listData;
	}

	public void setList(List<ContactsListContent> list) {
		listData = list;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are read from listData directly, so no item object is returned here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.contactitem, null);
			viewHolder.contactImg = (ImageView) convertView.findViewById(R.id.contactimg);
			viewHolder.contactGroupName = (TextView) convertView.findViewById(R.id.contactgroupname);
			viewHolder.contactName = (TextView) convertView.findViewById(R.id.contactname);
			viewHolder.contactRoleName = (TextView) convertView.findViewById(R.id.contactrolename);
			viewHolder.contactLetter = (TextView) convertView.findViewById(R.id.catalog);
			viewHolder.contactLetter.setVisibility(View.GONE);
			viewHolder.contactonline = (ImageView) convertView.findViewById(R.id.onlineimg);
			viewHolder.ispartyImg = (ImageView) convertView.findViewById(R.id.isparty);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The position tag lets the download callback look up, via listView.findViewWithTag,
		// whichever view is showing this position when the picture arrives.
		viewHolder.contactImg.setTag(position);
		ContactsListContent mContent = listData.get(position);
		if (position == 0) {
			viewHolder.contactLetter.setVisibility(View.GONE);
		} else {
			String lastCatalog = listData.get(position - 1).getLetter();
			if (mContent.getLetter().equals(lastCatalog)) {
				viewHolder.contactLetter.setVisibility(View.GONE);
			} else {
				viewHolder.contactLetter.setVisibility(View.GONE);
			}
		}
		if(mContent.getIsparty().equals("1")){
			viewHolder.ispartyImg.setVisibility(View.VISIBLE);
		}else{
			viewHolder.ispartyImg.setVisibility(View.INVISIBLE);
		}
		viewHolder.contactGroupName.setText(listData.get(position).getGroupname());
		viewHolder.contactName.setText(listData.get(position).getLoginname());
		viewHolder.contactRoleName.setText(listData.get(position).getRolename());	
		// The local file name is savePath, then faceurl, then "1"; for example, a faceurl of
		// "/face/a.jpg" gives savePath + "/face/a.jpg1".
		String imgPath = ApplicationApp.savePath + listData.get(position).getFaceurl() + "1";
		
		File facefile = new File(imgPath);
		
		// When the contact's "other" JSON has facechange "1", the stored file is deleted so a
		// fresh copy is downloaded below. Unparseable JSON or a missing key falls into the empty
		// catch and keeps the file.
		try {
			JSONObject obj = new JSONObject(listData.get(position).getOther());
			if(obj.getString("facechange").equals("1")){
				if (facefile.exists()) {
					facefile.delete();
				}
			}
			
		} catch (Exception e) {
			
		}
		if (!facefile.exists()) {
			viewHolder.contactImg.setImageResource(R.drawable.face_0);
			// Downloads start only while MamsServer.netUsable is set; otherwise the default face
			// stays.
			if(MamsServer.netUsable){
				ReturnBitmapAsyncImageLoader asyncImageLoader = new ReturnBitmapAsyncImageLoader();
				// A non-null return is a bitmap the loader already has, shown at once; otherwise
				// imageLoaded runs later with the downloaded bitmap.
				Bitmap cachedImage  = asyncImageLoader.loadBitmap("http://" + ApplicationApp.ipAdd + listData.get(position).getFaceurl(), ApplicationApp.savePath + listData.get(position).getFaceurl() + "1", new ReturnBitmapAsyncImageLoader.BitmapImageCallback() {
					public void imageLoaded(Bitmap imgbitmap, String imageUrl) {
						Log.e("tag", "imageLoaded=" + imageUrl);
						ImageView imgView = (ImageView) listView.findViewWithTag(position);
						if (imgView != null) {
							if (imgbitmap != null) {
								imgView.setImageBitmap(imgbitmap);
								//保存到内存
								ApplicationApp.memoryCache.put(ApplicationApp.savePath + imageUrl + "1", imgbitmap);
								// Clearing "other" in MsgUserInf and in matching rows stops the
								// facechange flag from deleting the new file on the next bind.
								// Several contacts can share one faceurl, so every row with the
								// same URL is cleared.
								ApplicationApp.mamsDB.execSQL("update MsgUserInf set other='' where faceurl=?", new Object[] { listData.get(position).getFaceurl() });
								for(int i=0;i<listData.size();i++){
									String urlface = "http://" + ApplicationApp.ipAdd + listData.get(i).getFaceurl();
									if(imageUrl.equals(urlface)){
										listData.get(i).setOther("");
									}
								}
								
							}
							
						} 
					}
				});
				if (cachedImage != null) {
					viewHolder.contactImg.setImageBitmap(cachedImage);
				} 
			}
			
		} else {
			try {
				
				FileInputStream fips;
				// The memory cache is checked first, so the file is decoded only on a miss. The
				// stream is closed in finally even if decoding throws.
				if(ApplicationApp.memoryCache.get(ApplicationApp.savePath + listData.get(position).getFaceurl() + "1")==null){
					fips = new FileInputStream(facefile);
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(fips);
					} finally {
						fips.close();
					}
					viewHolder.contactImg.setImageBitmap(bitmap);
					//保存到内存
					ApplicationApp.memoryCache.put(ApplicationApp.savePath + listData.get(position).getFaceurl() + "1", bitmap);
				}else{
					viewHolder.contactImg.setImageBitmap(ApplicationApp.memoryCache.get(ApplicationApp.savePath + listData.get(position).getFaceurl() + "1"));
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			catch(OutOfMemoryError oom){
				viewHolder.contactImg.setImageResource(R.drawable.face_0);
			}
		}
		if (listData.get(position).isOnline()) {
			viewHolder.contactonline.setImageResource(R.drawable.online);
		} else {
			viewHolder.contactonline.setImageResource(R.drawable.offline);
		}
		return convertView;
	}

	/**
	 * Holds a row's subviews; it is stored as the row view's tag.
	 */
	class ViewHolder {
		ImageView contactImg;
		TextView contactGroupName;
		TextView contactName;
		TextView contactRoleName;
		ImageView contactonline;
		TextView contactLetter;
		ImageView ispartyImg;
	}

	/**
	 * Every position reports section 0, and getSections gives no array; only getPositionForSection
	 * maps sections to rows.
	 */
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// '!' maps to the top of the list.
		if (section == '!') {
			return 0;
		} else {
			// Scans for the first contact whose letter, uppercased, starts with the section char
			// and returns its index plus one. With letters "a" and "b", section 'B' matches at i=1
			// and returns 2. No match returns -1.
			for (int i = 0; i < getCount(); i++) {
				ContactsListContent mContent = listData.get(i);
				String letter = mContent.getLetter();
				char firstChar = letter.toUpperCase().charAt(0);
				if (firstChar == section) {
					
					return i + 1;
				}
			}
		}
		return -1;
	}

}
