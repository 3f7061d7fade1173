/*
 * Wraps one SQLiteDatabase holding per-account tables for user details, news items, chat
 * conversations with their messages, message contents and file transfers, and alarms. createTable
 * has to run first so the other methods find their tables. User and news rows are keyed by
 * ApplicationApp.accountName, chat rows by ApplicationApp.mamsname, both read at call time. Most
 * methods serialise on the MamsDBDispose class monitor; insertNews, updateIsRead and the chat
 * inserts run without it. A cursor returned from a query belongs to the caller, who must close it.
 */
package com.elbefen.hhgnews.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.adapter.NewsContent;

import org.json.JSONArray;
import org.json.JSONException;

public class MamsDBDispose {

	public static String dataLock = "MamsDBDispose";
	private SQLiteDatabase db = null;

	public MamsDBDispose(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Only the rawQuery call is inside the lock; an Android cursor runs its query when first moved
	 * or counted, so the rows are read after the lock is released.
	 */
	public Cursor querySQL(String sql) {
		synchronized (MamsDBDispose.class) {
			Cursor c = db.rawQuery(sql, new String[0]);
			return c;
		}
	}

	// execute sql
	public void execSQL(String sql) {
		synchronized (MamsDBDispose.class) {
			db.execSQL(sql);
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		synchronized (MamsDBDispose.class) {
			db.execSQL(sql, bindArgs);
		}
	}

	// 更新自己的用户ID、头像和名字
	public void updateSelf() {
		try {
			synchronized (MamsDBDispose.class) {
				// A row matches only if both username and phone equal the account name, and "" +
				// turns a null account name into the text null. With no row the three self fields
				// keep their old values.
				Cursor c = db.rawQuery(
						"select * from MsgUserInf where username=? and phone=?",
						new String[] { "" + ApplicationApp.accountName,
								"" + ApplicationApp.accountName });
				if (c.moveToFirst()) {
					ApplicationApp.selfId = c.getLong(c.getColumnIndex("id"));

					ApplicationApp.selfFace = c.getString(c
							.getColumnIndex("faceurl"));
					ApplicationApp.selfName = c.getString(c
							.getColumnIndex("loginname"));

				}
				c.close();
			}
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG,
					"MamsDBDispose updateSelf exception e");
		}
	}

	/**
	 * groupid is a JSON array of user ids. For ["7","9"] the placeholders grow to (?,?, and the
	 * trailing comma is cut, giving " and id in (?,?)" with args [account, 7, 9] and, in the in
	 * case, limit 2. An empty array gives " and id in )", rawQuery throws and null is returned, as
	 * it is for text that is not a JSON array.
	 */
	public Cursor quaryUserInId(String groupid, Boolean inORnot) {
		Cursor c = null;
		try {
			synchronized (MamsDBDispose.class) {
				JSONArray groupArray = null;
				String namesql = "";
				String hasString = "(";
				groupArray = new JSONArray(groupid);
				String[] args = new String[groupArray.length() + 1];
				args[0] = "" + ApplicationApp.accountName;
				for (int i = 0; i < groupArray.length(); i++) {
					hasString = hasString + "?,";
					args[i + 1] = groupArray.getString(i);
				}
				if (inORnot) {
					hasString = " and id in "
							+ hasString.substring(0, hasString.length() - 1)
							+ ")";
					namesql = "select * from MsgUserInf where username=? "
							+ hasString
							+ " limit " + groupArray.length();

				} else {
					hasString = " and id not in "
							+ hasString.substring(0, hasString.length() - 1)
							+ ")";
					namesql = "select * from MsgUserInf where username=? "
							+ hasString;
				}
				c = db.rawQuery(namesql, args);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationApp.Loge(ApplicationApp.TAG,
					"MamsDBDispose quaryUserInId exception e");
		}
		return c;
	}

	/**
	 * For more than two ids the names are prefixed by the count of ids asked for: members A, B, C
	 * give (3人)A,B,C in cursor order. For one or two ids the names are joined with no separator
	 * and the current user's own row is skipped, so a two-person list shows only the other name. A
	 * null cursor or bad JSON gives an empty string.
	 */
	public String quaryNameInId(String groupid) {
		synchronized (MamsDBDispose.class) {
			StringBuilder sbBuilder = new StringBuilder();

			// quaryUserInId takes the same class lock again; Java monitors are reentrant, so this
			// does not block.
			Cursor namec = quaryUserInId(groupid, true);
			JSONArray groupArray = null;
			try {
				groupArray = new JSONArray(groupid);
			} catch (JSONException e) {
				e.printStackTrace();
				ApplicationApp.Loge(ApplicationApp.TAG,
						"MamsDBDispose quaryNameInId exception e1");
				return "";
			}
			if (namec == null) {
				return "";
			}

			if (groupArray.length() > 2) {
				sbBuilder.append("(" + groupArray.length() + "人)");
				while (namec.moveToNext()) {
					sbBuilder.append(namec.getString(namec
							.getColumnIndex("loginname")) + ",");
				}
			} else {
				while (namec.moveToNext()) {
					// 排除自己
					if (!namec.getString(namec.getColumnIndex("id")).equals(
							"" + ApplicationApp.selfId)) {
						sbBuilder.append(namec.getString(namec
								.getColumnIndex("loginname")));
					}
				}
			}
			namec.close();
			// 去掉最后面的 ,
			String shownamestr = sbBuilder.toString();
			if (shownamestr != null && shownamestr.length() > 0
					&& shownamestr.endsWith(",")) {
				shownamestr = shownamestr.substring(0, shownamestr.length() - 1);
			}
			return shownamestr;
		}
	}

	/**
	 * 将新闻插入数据库
	 * 
	 * @param data
	 *            新闻数据
	 * @return -1：数据库错误，-2：此新闻已在数据库中存在，其他：插入的行ID
	 */
	public long insertNews(NewsContent data) {
		// Starts at -1 so any exception, including one from the lookup, returns -1.
		long newsIId = -1;
		try {
			 long newsid = data.getNewsid();
			Cursor c = db.rawQuery(
					"select * from hhgNews where username=? and newsid=?",
					new String[] { "" + ApplicationApp.accountName,
							String.valueOf(newsid) });
			if (!c.moveToFirst()) {// 此新闻是否已在数据库中存在

				ContentValues initialValues = new ContentValues();
				initialValues.put("username", ApplicationApp.accountName);
				initialValues.put("newsid", data.getNewsid());
				initialValues.put("title", data.getTitle());
				initialValues.put("description", data.getDescription());

				initialValues.put("pushtime", data.getPushtime());
				initialValues.put("imgurl", data.getImgurl());
				initialValues.put("click", data.getClick());
				initialValues.put("pubdate", data.getPubdate());
				initialValues.put("url", data.getUrl());
				initialValues.put("source", data.getSource());
				initialValues.put("isread", data.getIsread());
				initialValues.put("other", data.getOther());
				newsIId = db.insert("hhgNews", null, initialValues);

			} else {
				newsIId = -2;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("tag", "MCDBDispose insertMsgList exception e");
		}

		return newsIId;
	}

	/**
	 * 将当前用户所有新闻的isread置为0
	 */
	public boolean updateIsRead() {
		// The result is false in every case, so it cannot tell the caller whether rows changed;
		// exceptions are only printed.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("isread", 0);
			// 更新db
			db.update("hhgNews", initialValues, " username=?",
					new String[] { "" + ApplicationApp.accountName });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 将指定新闻的isread置为0
	 */
	public boolean updateIsRead(long msgid) {
		// msgid is a long, so concatenating it yields only digits; true when at least one row of
		// this account has that newsid.
		boolean isupdated = false;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("isread", 0);
			// 更新db
			if (db.update("hhgNews", initialValues, "newsid=" + msgid
					+ " and username=?",
					new String[] { "" + ApplicationApp.accountName }) > 0) {
				isupdated = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isupdated;
	}

	/**
	 * IF NOT EXISTS makes repeat calls harmless, but an existing table is left as it is, so
	 * changing a column list here does not alter a table already created.
	 */
	public void createTable() {
		synchronized (MamsDBDispose.class) {
			db.execSQL("CREATE TABLE IF NOT EXISTS MsgUserInf("
					+ "username varchar(32),"
					+ "id varchar(32) primary key NOT NULL,"
					+ "letter varchar(32)," + "phone varchar(32),"
					+ "loginname varchar(32)," + "groupname varchar(32),"
					+ "groupid varchar(32)," + "rolename varchar(32),"
					+ "roleid varchar(16)," + "faceurl varchar(64),"
					+ "sex varchar(8)," + "workphone varchar(16),"
					+ "birthday varchar(16)," + "address varchar(64),"
					+ "qq varchar(16)," + "email varchar(24),"
					+ "remark varchar(255)," + "hash varchar(32),"
					+ "isparty varchar(24)," + "myorder INTEGER,"
					+ "other TEXT)");

			// 用户的新闻记录
			db.execSQL("CREATE TABLE IF NOT EXISTS hhgNews("
					+ "username varchar(32),"
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "newsid INTEGER," + "title TEXT," + "description TEXT,"
					+ "pushtime varchar(32)," + "imgurl TEXT," + "click varchar(16),"
					+ "pubdate varchar(32)," + "url TEXT, source TEXT,"
					+ "isread INTEGER," + "other TEXT)");
			createMsgTable();
		}
	}

	// 会话、消息、消息内容和文件的表 (version b's chat)
	private void createMsgTable() {
		// One row per account and member set (usergroupid); its id is the groupid that MsgList
		// rows point to.
		db.execSQL("CREATE TABLE IF NOT EXISTS MsgGroupList("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "username varchar(32)," + "usergroupid TEXT,"
				+ "groupname TEXT," + "lastmessage TEXT,"
				+ "lastmessagetime INTEGER," + "messagetype INTEGER,"
				+ "messagecount INTEGER," + "unreadcount INTEGER,"
				+ "modify INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS MsgList("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "username varchar(32)," + "groupid INTEGER,"
				+ "sendtype INTEGER," + "time INTEGER," + "fromid INTEGER,"
				+ "toid TEXT," + "isread INTEGER," + "other TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS MsgContent("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "msgid INTEGER," + "content TEXT," + "encode TEXT,"
				+ "type varchar(16)," + "other TEXT)");
		// No key here: id holds the message id, so one message can have several rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS FileInf("
				+ "id INTEGER," + "username varchar(32)," + "type varchar(16),"
				+ "fileid TEXT," + "filesize INTEGER," + "sendpos INTEGER,"
				+ "endpos INTEGER," + "filename TEXT," + "tempname TEXT,"
				+ "path TEXT," + "other TEXT)");
		// 闹钟和日程 (schedule.Alarms)
		db.execSQL("CREATE TABLE IF NOT EXISTS alarms("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "oid INTEGER," + "hour INTEGER," + "minutes INTEGER,"
				+ "daysofweek INTEGER," + "alarmtime INTEGER,"
				+ "enabled INTEGER," + "vibrate INTEGER," + "message TEXT,"
				+ "alert TEXT," + "creator INTEGER," + "repeattype TEXT,"
				+ "repeatday INTEGER," + "repeatmonth INTEGER,"
				+ "starttime TEXT," + "endtime TEXT)");
	}

	// The chat inserts below take no class lock: their callers run them inside a transaction of
	// their own, which holds the database, while querySQL holds the class lock waiting for it.

	/**
	 * Finds or makes the conversation of a member set (a JSON array string) and puts the newest
	 * message on it. count is added to messagecount, and to unreadcount when unread. Returns the
	 * conversation id, -1 on error.
	 */
	public long insertMsgGroupList(String usergroupid, long time,
			String lastmessage, int messagetype, String groupname, int count,
			boolean unread) {
		long id = -1;
		try {
			String user = "" + ApplicationApp.mamsname;
			Cursor c = db.rawQuery(
					"select id from MsgGroupList where username=? and usergroupid=?",
					new String[] { user, usergroupid });
			// Example: an existing row with messagecount 5 and unreadcount 2 receiving count 3
			// with unread true becomes 8 and 5; with unread false it becomes 8 and 2.
			if (c.moveToFirst()) {
				id = c.getLong(0);
				db.execSQL("update MsgGroupList set lastmessage=?,lastmessagetime=?,messagetype=?,"
						+ "messagecount=messagecount+?,unreadcount=unreadcount+? where id=?",
						new Object[] { lastmessage, time, messagetype, count,
								unread ? count : 0, id });
			} else {
				ContentValues values = new ContentValues();
				values.put("username", user);
				values.put("usergroupid", usergroupid);
				values.put("groupname", groupname);
				values.put("lastmessage", lastmessage);
				values.put("lastmessagetime", time);
				values.put("messagetype", messagetype);
				values.put("messagecount", count);
				values.put("unreadcount", unread ? count : 0);
				values.put("modify", 0);
				id = db.insert("MsgGroupList", null, values);
			}
			c.close();
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG,
					"MamsDBDispose insertMsgGroupList exception e");
		}
		return id;
	}

	/**
	 * Stores one message of a conversation. Returns its id, -1 on error.
	 */
	public long insertMsgList(long groupid, int sendtype, long time,
			long fromid, String toid, String isread, String other) {
		ContentValues values = new ContentValues();
		values.put("username", "" + ApplicationApp.mamsname);
		values.put("groupid", groupid);
		values.put("sendtype", sendtype);
		values.put("time", time);
		values.put("fromid", fromid);
		values.put("toid", toid);
		// isread arrives as a string; the INTEGER column's affinity stores a numeric string such
		// as "1" as a number.
		values.put("isread", isread);
		values.put("other", other);
		return db.insert("MsgList", null, values);
	}

	public void insertMsgContent(long msgid, String content, String encode,
			String type, String other) {
		ContentValues values = new ContentValues();
		values.put("msgid", msgid);
		values.put("content", content);
		values.put("encode", encode);
		values.put("type", type);
		values.put("other", other);
		db.insert("MsgContent", null, values);
	}

	/**
	 * Stores the transfer state of a message's file; id is the message id.
	 */
	public void insertFileInf(long msgid, String type, String fileid,
			long filesize, long sendpos, long endpos, String filename,
			String tempname, String path, String other) {
		ContentValues values = new ContentValues();
		values.put("id", msgid);
		values.put("username", "" + ApplicationApp.mamsname);
		values.put("type", type);
		values.put("fileid", fileid);
		values.put("filesize", filesize);
		values.put("sendpos", sendpos);
		values.put("endpos", endpos);
		values.put("filename", filename);
		values.put("tempname", tempname);
		values.put("path", path);
		values.put("other", other);
		db.insert("FileInf", null, values);
	}

	/**
	 * Child rows go first: MsgContent and FileInf are found through the MsgList subquery, so
	 * deleting MsgList rows earlier would leave them behind. The same args are bound to all three
	 * statements, so where must use its placeholders the same way in each.
	 */
	private void deleteMsgRows(String where, Object[] args) {
		db.execSQL("delete from MsgContent where msgid in (select id from MsgList where " + where + ")", args);
		db.execSQL("delete from FileInf where id in (select id from MsgList where " + where + ")", args);
		db.execSQL("delete from MsgList where " + where, args);
	}

	/**
	 * Deletes one message; the conversation then shows last (the message now newest), or nothing
	 * when last is null.
	 */
	public void deleteOneMsg(long msgid, long groupid,
			com.elbefen.hhgnews.datacontent.MsgSendContent last) {
		synchronized (MamsDBDispose.class) {
			deleteMsgRows("id=?", new Object[] { msgid });
			// With a new last message the count drops by one but never below zero, and unreadcount
			// is left unchanged.
			if (last != null) {
				db.execSQL("update MsgGroupList set messagecount=max(messagecount-1,0),lastmessage=?,lastmessagetime=? where id=?",
						new Object[] { last.getContent(), last.getTime(), groupid });
			} else {
				db.execSQL("update MsgGroupList set messagecount=0,unreadcount=0,lastmessage='' where id=?",
						new Object[] { groupid });
			}
		}
	}

	/**
	 * Deletes every message of the conversation with this id, and keeps the conversation.
	 */
	public void clearMsgGroup(String groupid) {
		synchronized (MamsDBDispose.class) {
			// groupid is a string; compared with the integer columns, a numeric string such as
			// "12" is converted and matches id 12.
			deleteMsgRows("groupid=?", new Object[] { groupid });
			db.execSQL("update MsgGroupList set messagecount=0,unreadcount=0,lastmessage='' where id=?",
					new Object[] { groupid });
		}
	}

	/**
	 * Deletes the conversation of a member set with all its messages.
	 */
	public boolean deleteMsgGroup(String usergroupid) {
		synchronized (MamsDBDispose.class) {
			try {
				String user = "" + ApplicationApp.mamsname;
				// Messages are removed through the conversation's id while the conversation row
				// still exists for the subquery to find.
				deleteMsgRows("groupid in (select id from MsgGroupList where username=? and usergroupid=?)",
						new Object[] { user, usergroupid });
				// True when a conversation row was deleted.
				return db.delete("MsgGroupList", "username=? and usergroupid=?",
						new String[] { user, usergroupid }) > 0;
			} catch (Exception e) {
				ApplicationApp.Loge(ApplicationApp.TAG,
						"MamsDBDispose deleteMsgGroup exception e");
				return false;
			}
		}
	}

	/**
	 * Makes sure a conversation the server knows of is listed, with its last time.
	 */
	public void synchronizationMsgGroupId(String usergroupid, long time) {
		// Neither locked nor wrapped in try, so database exceptions reach the caller.
		String user = "" + ApplicationApp.mamsname;
		Cursor c = db.rawQuery(
				"select id from MsgGroupList where username=? and usergroupid=?",
				new String[] { user, usergroupid });
		boolean has = c.moveToFirst();
		c.close();
		if (has) {
			// max keeps the later time: stored 1000 with time 800 stays 1000, with time 1200
			// becomes 1200.
			db.execSQL("update MsgGroupList set lastmessagetime=max(lastmessagetime,?) where username=? and usergroupid=?",
					new Object[] { time, user, usergroupid });
		} else {
			// A missing conversation is added with an empty last message and zero message and
			// unread counts.
			insertMsgGroupList(usergroupid, time, "", 0, "", 0, false);
		}
	}
}
