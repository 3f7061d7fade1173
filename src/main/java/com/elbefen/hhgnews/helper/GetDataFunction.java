package com.elbefen.hhgnews.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.elbefen.hhgnews.ApplicationApp;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从服务器获取数据: each fetcher sends its request (on the caller's socket, or on a new one when
 * it is null), and stores the reply where its readers look: the files contactsgroup.inf,
 * rolelist.inf and toollist.inf, the table MsgUserInf, ApplicationApp.baijiaxing and
 * ApplicationApp.isonline.
 */
public class GetDataFunction {

	/** ["name", uid, scode] */
	private static String request(String name) throws Exception {
		JSONArray json = new JSONArray();
		json.put(name);
		json.put(URLEncoder.encode("" + ApplicationApp.selfId, "UTF-8"));
		json.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
		return json.toString();
	}

	/** One request line, one reply line; "" when it fails. */
	private static String send(Socket sc, String parameter) {
		if (sc == null || !sc.isConnected() || sc.isClosed()) {
			return MamsSocket.mySocket(parameter, 30000);
		}
		try {
			PrintWriter outs = new PrintWriter(sc.getOutputStream());
			outs.print(parameter + "\r\n");
			outs.flush();
			BufferedReader ins = new BufferedReader(new InputStreamReader(sc.getInputStream()));
			String result = ins.readLine();
			return result == null ? "" : result;
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG, "GetDataFunction send exception " + e);
			return "";
		}
	}

	/** Sends the request; the reply without its "+", or null after errorReturn. */
	private static String get(Context context, Socket sc, String name) throws Exception {
		String result = send(sc, request(name));
		int checktype = CheckDispose.CheckStrReturn(result);
		if (checktype != 0) {
			CheckDispose.errorReturn(checktype, context);
			return null;
		}
		return result.substring(1);
	}

	private static boolean saveFile(Context context, String fileName, String data) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(data);
			out.close();
			return true;
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG, "GetDataFunction save " + fileName + " exception");
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** 部门列表 -> contactsgroup.inf */
	public static boolean get_ContactsGroup(Context context, Socket sc) {
		try {
			String data = get(context, sc, "get_contacts_group");
			return data != null && saveFile(context, "contactsgroup.inf", new JSONArray(data).toString());
		} catch (Exception e) {
			return false;
		}
	}

	/** 职位列表 -> rolelist.inf */
	public static boolean get_RoleList(Context context, Socket sc) {
		try {
			String data = get(context, sc, "get_role_list");
			return data != null && saveFile(context, "rolelist.inf", new JSONArray(data).toString());
		} catch (Exception e) {
			return false;
		}
	}

	/** 小工具列表 -> toollist.inf */
	public static boolean get_toolAppList(Context context, Socket sc) {
		try {
			String data = get(context, sc, "get_tool_app_list");
			return data != null && saveFile(context, "toollist.inf", new JSONArray(data).toString());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 百家姓 -> ApplicationApp.baijiaxing: a surname's character gives its pinyin, which the
	 * contact lists sort and index by.
	 */
	public static boolean get_BaiJiaXing(Context context, Socket sc) {
		try {
			String data = get(context, sc, "get_baijiaxing");
			if (data == null) {
				return false;
			}
			ApplicationApp.baijiaxing = new JSONObject(data);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 联系人 -> MsgUserInf: asks which users differ from the local rows (all of them when all is
	 * true), then stores each of them, and deletes the ones the server no longer holds.
	 */
	public static boolean get_Contacts(Context context, Socket sc, boolean all) {
		try {
			JSONObject hashes = new JSONObject();
			if (!all) {
				Cursor c = ApplicationApp.mamsDB.querySQL("select id,hash from MsgUserInf");
				while (c.moveToNext()) {
					hashes.put(c.getString(0), c.getString(1));
				}
				c.close();
			}
			JSONArray json = new JSONArray(request("get_different_user"));
			json.put(URLEncoder.encode(hashes.toString(), "UTF-8"));
			String result = send(sc, json.toString());
			int checktype = CheckDispose.CheckStrReturn(result);
			if (checktype != 0) {
				CheckDispose.errorReturn(checktype, context);
				return false;
			}
			JSONArray users = new JSONArray(result.substring(1));
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				if ("1".equals(user.optString("delete"))) {
					ApplicationApp.mamsDB.execSQL("delete from MsgUserInf where id=?", new Object[] { user.getLong("id") });
				} else if (!DataDisposeLayer.get_UserInf(user.getString("id"), context)) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 用户信息 -> MsgUserInf (DataDisposeLayer.get_UserInf), then the own name and face. */
	public static boolean get_UserInf(Context context, Socket sc, String id) {
		boolean got = DataDisposeLayer.get_UserInf(id, context);
		if (got) {
			ApplicationApp.mamsDB.updateSelf();
		}
		return got;
	}

	/** 更新头像 (DataDisposeLayer.get_UserFace) */
	public static void get_UserFace(Context context, JSONArray userid) {
		DataDisposeLayer.get_UserFace(context, userid);
	}

	/** 在线用户 -> ApplicationApp.isonline (id -> id), then the broadcast onlinechange. */
	public static void getOnLineData(Context context, Socket sc, String from) {
		try {
			String data = get(context, sc, "get_online_data");
			if (data == null) {
				return;
			}
			JSONArray onjson = new JSONArray(data);
			JSONObject isonline = new JSONObject();
			for (int i = 0; i < onjson.length(); i++) {
				isonline.put(onjson.getString(i), onjson.getString(i));
			}
			ApplicationApp.isonline = isonline;
			ApplicationApp.getonlinetime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("android.intent.action.onlinechange");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG, "GetDataFunction getOnLineData exception " + from);
		}
	}

	/**
	 * 重新登录 with the stored name and password hash, for a new security code. 0 on success,
	 * else the CheckDispose code of the reply.
	 */
	public static int reLogin() {
		try {
			String user = ApplicationApp.preferences.getString("username", "");
			String md5pwd = ApplicationApp.preferences.getString("md5pwd", "");
			long check = System.currentTimeMillis();
			JSONArray jsonlogin = new JSONArray();
			jsonlogin.put("login");
			jsonlogin.put(URLEncoder.encode(user, "UTF-8"));
			jsonlogin.put(URLEncoder.encode(DataDispose.getMD5(md5pwd + "<LOGIN_SALT>" + check), "UTF-8"));
			jsonlogin.put(URLEncoder.encode(check + "", "UTF-8"));
			jsonlogin.put("1");
			jsonlogin.put("");
			String result = MamsSocket.mySocket_reLoginSC(jsonlogin.toString(), 30000);
			int checktype = CheckDispose.CheckStrReturn(result);
			if (checktype == 0) {
				JSONArray loginArray = new JSONArray(result.substring(1));
				ApplicationApp.selfId = loginArray.getLong(0);
				ApplicationApp.securitycode = loginArray.getString(1);
				SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
				editor.putString("security", ApplicationApp.securitycode);
				editor.commit();
			}
			return checktype;
		} catch (Exception e) {
			return -1;
		}
	}
}
