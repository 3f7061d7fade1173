/*
 * Talks to the server over ApplicationApp.elbefenSocket, sending JSON arrays of a command name,
 * the own id and the security code (URL-encoded), and stores the results in the local database.
 * get_News feeds each returned item to disposeNews. disposeNews inserts the item and raises a
 * notification plus an unread broadcast only when the insert reports a row. get_UserInf and
 * get_UserFace pass replies through CheckDispose.checkReturn, so a failure reply can trigger a
 * kick-out. get_UserFace also downloads face images whose local copy is missing or whose MD5
 * differs from the server's. logout clears the static session fields, the stored preferences and
 * the same two tables.
 */
package com.elbefen.hhgnews.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.elbefen.hhgnews.AppObserverManager;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.datacontent.ContactsListContent;
import com.elbefen.hhgnews.adapter.NewsContent;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.HanziToPinyin;
import com.elbefen.mynciclib.helper.ImageLoader;

import java.io.File;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据层
 */
public class DataDisposeLayer {

	public static boolean get_News(Context context){
		boolean tempinfo = false;
		// tempinfo is set true before the request, so the method returns true for any reply that
		// does not throw, including one that does not start with "+"; only an exception makes it
		// false.
		try {
			tempinfo = true;
			JSONArray jsonget_user = new JSONArray();
			jsonget_user.put("get_news");
			jsonget_user.put(URLEncoder.encode("" + ApplicationApp.selfId,	"UTF-8"));
			jsonget_user.put(URLEncoder.encode(ApplicationApp.securitycode,	"UTF-8"));
			String result = ApplicationApp.elbefenSocket.socketGetData(jsonget_user.toString(), 30000);
			if (result.startsWith("+")) {
				// 成功
				JSONArray json_array = new JSONArray(result.substring(1,result.length()));
				for (int i = 0; i < json_array.length(); i++) {
					json_array.length();
					disposeNews(context,json_array.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			tempinfo = false;
			e.printStackTrace();
		}
		
		return tempinfo;
	}
	
	/**
	 * 获得头像
	 * @param context
	 * @param userid
	 */
	public static boolean get_UserFace(Context context,JSONArray userid){
		try {
			// userid is a JSON array of ids, passed in its string form to quaryUserInId; a null or
			// empty array returns false at once.
			if (userid != null && userid.length() > 0) {
				JSONObject faceObject = new JSONObject();
				JSONArray diffFace = new JSONArray();
				// 获取本地头像的
				Cursor cursor = ApplicationApp.mamsDB.quaryUserInId(
						userid.toString(), true);
				if (cursor.moveToFirst()) {
					do {
						// Only faces whose path lies under /style/face/upload/ are considered.
						// faceObject maps each user id to that face path.
						if (cursor
								.getString(
										cursor.getColumnIndex("faceurl"))
								.startsWith("/style/face/upload/")) {
							try {
								faceObject.put(cursor.getString(cursor.getColumnIndex("id")),
										cursor.getString(cursor.getColumnIndex("faceurl")));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				if (faceObject.length() > 0) {
					Iterator<?> iterator = (Iterator<?>) faceObject.keys();
					while (iterator.hasNext()) {
						String mainId = iterator.next().toString();
						// The own account is skipped, so if it holds the only uploaded face,
						// diffFace stays empty and the method still returns true.
						if (!mainId.equals("" + ApplicationApp.selfId)) {// 这是自己不需要更新
							// Errors for one user are swallowed by the empty catch, so the loop
							// goes on with the next id.
							try {
								JSONArray jsonget_user = new JSONArray();
								jsonget_user.put("get_user_info");
								jsonget_user.put(URLEncoder.encode("" + ApplicationApp.selfId,
										"UTF-8"));
								jsonget_user.put(URLEncoder.encode(ApplicationApp.securitycode,
										"UTF-8"));
								jsonget_user.put(URLEncoder.encode(mainId,
										"UTF-8"));
								String result = ApplicationApp.elbefenSocket.socketGetData(
										jsonget_user.toString(), 30000);
								int checktype = CheckDispose.checkReturn(result,
										context);
								// Any non-success reply ends the whole method with false, and
								// faces already queued in diffFace are not downloaded.
								if (checktype != 0) {
									return false;
								}

								JSONObject json_con = new JSONObject(result
										.substring(1, result.length()));
								// Local copies are stored as savePath + face path + "1"; the
								// download target below uses the same suffix.
								File file = new File(ApplicationApp.savePath
										+ faceObject.getString(mainId) + "1");
								// A face is queued when its file is absent or its MD5 differs from
								// the server's facemd5; a matching MD5 means no download.
								if (file.exists()) {
									String temppath = FileDispose.getFileMD5(file.getPath());
									if (json_con.getString("facemd5") != null
											&& !json_con
													.getString("facemd5")
													.equals(temppath)) {
										diffFace.put(faceObject
												.getString(mainId));
									}
								} else {
									diffFace.put(faceObject.getString(mainId));
								}
							} catch (Exception e) {
							}
						}
					}
					for (int i = 0; i < diffFace.length(); i++) {
						ApplicationApp.Loge(ApplicationApp.TAG,diffFace.getString(i));
						// Image URLs are built from ipAdd plus the face path over plain http.
						ImageLoader.loadImage(
								"http://" + ApplicationApp.ipAdd+ diffFace.getString(i),
								ApplicationApp.savePath+ diffFace.getString(i) + "1");
					}
					
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 获得用户信息
	 *
	 * @param id
	 * @param context
	 * @return
	 */
	public static boolean get_UserInf(String id,Context context){
		try {
			JSONArray jsonlogin = new JSONArray();
			jsonlogin.put("get_user_info");
			jsonlogin.put(URLEncoder.encode(ApplicationApp.selfId+ "", "UTF-8"));
			jsonlogin.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
			jsonlogin.put(URLEncoder.encode(id, "UTF-8"));
			// Uses a 40-second timeout, compared with 30 seconds for the other requests here.
			String result = ApplicationApp.elbefenSocket.socketGetData(jsonlogin.toString(),40000);

			int checktype = CheckDispose.checkReturn(result, context);
			if(checktype!=0){
				return false;
			}
			
			// 成功
			JSONObject tempJson = new JSONObject(result.substring(1,result.length()));
			ContactsListContent con = null;
			try{
				String tempString="?";
				try{
					// The letter becomes the upper-cased pinyin head of the first character of
					// loginname, or stays "?" when that step throws, for example when loginname is
					// empty and substring(0, 1) fails.
					tempString = HanziToPinyin.hanziToPingHead(tempJson.getString("loginname").substring(0, 1)).toUpperCase();
				}catch(Exception error){
				}
				try{
					con = new ContactsListContent(tempJson.getLong("id"), tempString,
							tempJson.getString("phone"),
							tempJson.getString("loginname"),
							tempJson.getString("groupname"),
							tempJson.getLong("groupid"),
							tempJson.getString("rolename"),
							tempJson.getLong("roleid"),
							tempJson.getString("faceurl"),"",
							tempJson.getString("work_phone").replace("-", ""),
							"","","","","",
							tempJson.getString("hash"),"0",0,"");
				}catch(JSONException error){
					// 不完整的用户信息：若已被删除则从本地移除
					try{
						// An incomplete record marked with delete "1" is removed locally by its
						// id.
						if(tempJson.getString("delete").equals("1")){
							ApplicationApp.mamsDB.execSQL("delete from MsgUserInf where id="+sqlQuote(tempJson.getString("id")));
						}
					}catch(Exception deleteError){
						error.printStackTrace();
					}
				}
				// Every stored row gets other = {"facechange":"1"}.
				JSONObject jo = new JSONObject();
				jo.put("facechange", "1");
				// Each value goes through sqlQuote except roleid, which is written as a bare
				// number; replace into inserts the row or, on a key conflict, replaces the
				// existing one.
				ApplicationApp.mamsDB.execSQL("replace into MsgUserInf"
						+"(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,"
						+"sex,workphone,birthday,address,qq,email,remark,isparty,myorder,hash,other) " +
						"values("
						+ sqlQuote(ApplicationApp.accountName) + ","
						+ sqlQuote(con.getId()) + ","
						+ sqlQuote(con.getAllLetter()) + ","
						+ sqlQuote(con.getPhone()) + ","
						+ sqlQuote(con.getLoginname()) + ","
						+ sqlQuote(con.getGroupname()) + ","
						+ sqlQuote(con.getGroupid()) + ","
						+ sqlQuote(con.getRolename()) + ","
						+ con.getRoleid() + ","
						+ sqlQuote(con.getFaceurl()) + ","
						+ sqlQuote(con.getSex()) + ","
						+ sqlQuote(con.getWorkphone()) + ","
						+ sqlQuote(con.getBirthday()) + ","
						+ sqlQuote(con.getAddress()) + ","
						+ sqlQuote(con.getQq()) + ","
						+ sqlQuote(con.getEmail()) + ","
						+ sqlQuote(con.getRemark()) + ","
						+ sqlQuote(con.getIsparty()) + ","
						+ sqlQuote(con.getMyorder())
						+ "," + sqlQuote(con.getHash()) + ","
						+ sqlQuote(jo.toString()) + ")");
				return true;
			}catch(JSONException error){
				error.printStackTrace();
				// A JSON error while building or storing the row shows a toast and returns false.
				ApplicationApp.toastShow("操作失败,请检查!");
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch(Error err){
			err.printStackTrace();
		}
		return false;
	}
	
	private static String sqlQuote(Object value){
		// Wraps the text in single quotes and doubles any inner quotes, so O'Neil becomes
		// 'O''Neil'; a null value becomes the quoted text 'null'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public static void logout(Context context){
		try{
			//清空账号信息
			ApplicationApp.getonlinetime=0;
			ApplicationApp.accountName="";
			ApplicationApp.securitycode="";
			// -1 is written both here and in the preferences, so memory and storage agree after
			// logout.
			ApplicationApp.selfId=-1;
			SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
			editor.putString("accountName", "");
			editor.putString("md5pwd", "");
			editor.putLong("selfId", -1);
			editor.putString("security", "");
			editor.putString("faceurl", "");
			editor.putString("loginname", "");
			editor.putLong("logintime", 0);
			// commit writes synchronously, so the cleared values are stored before the tables are
			// emptied.
			editor.commit();
			
			//清空数据库
			ApplicationApp.mamsDB.execSQL("delete from MsgUserInf");
			ApplicationApp.mamsDB.execSQL("delete from hhgNews");
			ApplicationApp.notification.clearAll();
			AppObserverManager.notifyUserLogout();//通知各个activity退出
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 解释新闻
	 *
	 * @param context
	 * @param content
	 * @return
	 */
	public static boolean disposeNews(Context context, JSONObject content){
		// The opt getters never throw: missing numbers become 0 and missing strings become "", so
		// a partial item is still inserted.
		NewsContent event = new NewsContent(
				content.optLong("aid"),
				content.optString("title"),
				content.optString("description"),
				content.optLong("pushtime"),
				content.optString("litpic"),
				content.optString("click"),
				content.optString("pubdate"),
				content.optString("url"),
				content.optString("source"),-1,"");
		if(ApplicationApp.mamsDB.insertNews(event)>0){//返回成功才推送数据
			ApplicationApp.notification.addMsgNotificaction(
					content.optLong("aid"),
					content.optString("title"),
					content.optString("description"),
					content.optString("click"),
					content.optString("pubdate"),
					content.optString("url"),
					content.optString("source"));
			// The broadcast action com.elbefen.hhgnews.setunread goes out once per inserted item.
			Intent bintent = new Intent(
					"com.elbefen.hhgnews.setunread");
			context.sendBroadcast(bintent);
		}
		// Returns true whether or not the insert succeeded.
		return true;
	}
	
}
