/*
 * Turns one incoming server message object into database rows, and also sends two kinds of
 * outgoing traffic. saveHistoryMsg reads the headers and records each group member id in the
 * shared MamsServer.usersObj. It then reduces the group list to sorted unique ids and walks the
 * content array, writing a group-list row and a content row per item, with message rows shared as
 * described below; media payloads are saved to files under ApplicationApp.savePath. sendAmarmMsg
 * posts a single control item to a group. sendCrashLog uploads the saved error log on a background
 * thread, guarded by uFile and crashLogRunning so that one upload runs at a time.
 */
package com.elbefen.hhgnews.helper;

import android.content.Context;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.server.MamsServer;
import com.elbefen.mynciclib.helper.DataDispose;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgDispose {
	/**
	 * Non-null only while a crash-log upload thread holds it; sendCrashLog will not start another
	 * upload until the thread sets it back to null.
	 */
	public static UploadFile uFile = null;

	/**
	 * True from the moment sendCrashLog starts an upload thread until that thread ends.
	 */
	private static volatile boolean crashLogRunning = false;

	/**
	 * Returns 0 on success and also when msgcontent is null, in which case nothing is stored.
	 * Returns -1 when the headers cannot be read or a content item fails to store. Returns 1 as
	 * soon as a setalarm item is reached, with the earlier items already written. The first stored
	 * item creates the message row in msgid, and later items of the same call attach their content
	 * to it.
	 */
	public static int saveHistoryMsg(JSONObject msgcontent) {
		String TAG = "mams his_msg";
		String content;
		long msgid = -1;
		long time;
		int i, j;
		long temp;
		JSONObject mlotherJsonObject;
		JSONObject headers;
		JSONArray sendGroupJson;
		if (msgcontent != null) {
			try {
				content = msgcontent.getString("content");
				headers = msgcontent.getJSONObject("headers");
				JSONArray jsonAddress = new JSONArray();
				jsonAddress
						.put(headers.getString("elbefen-send-from-id"));
				time = headers.getLong("elbefen-send-time");
				long tempLong[];
				sendGroupJson = headers
						.getJSONArray("elbefen-send-group");

				// Each group member id is added as both key and value, so repeated ids collapse
				// into one entry.
				if (MamsServer.usersObj == null) {
					MamsServer.usersObj = new JSONObject();
				}
				for (i = 0; i < sendGroupJson.length(); i++) {
					MamsServer.usersObj.put(sendGroupJson.getString(i),
							sendGroupJson.getString(i));
				}

				// Extra data stored with the message row: the alarm-level header and the server
				// message id.
				mlotherJsonObject = new JSONObject();
				mlotherJsonObject.put("alarm-level",
						headers.getString("alarm-level"));
				mlotherJsonObject.put("smid", msgcontent.getString("id"));

				// An id that fails to parse as a number keeps the array default of 0, so it sorts
				// to the front.
				tempLong = new long[sendGroupJson.length()];
				for (i = 0; i < sendGroupJson.length(); i++) {
					try {
						tempLong[i] = sendGroupJson.getLong(i);
					} catch (JSONException e) {
						e.printStackTrace();
						ApplicationApp
								.Loge(TAG,
										"MsgDispose saveHistoryMsg JSON exception 2");
					}
				}
				// sort the group ids and drop duplicates
				for (i = 0; i < sendGroupJson.length() - 1; i++)
					for (j = i; j < sendGroupJson.length(); j++)
						if (tempLong[i] > tempLong[j]) {
							temp = tempLong[j];
							tempLong[j] = tempLong[i];
							tempLong[i] = temp;
						}
				// Rebuilds the group as strings, skipping any value equal to the one before it;
				// because the array is sorted, duplicates sit next to each other. Example:
				// ["7","3","7"] sorts to 3,7,7 and becomes ["3","7"].
				sendGroupJson = new JSONArray();
				// Using -1 as the previous value lets the first id through unless that id is
				// itself -1.
				temp = -1;
				for (i = 0; i < tempLong.length; i++) {
					if (temp != tempLong[i]) {
						sendGroupJson.put(tempLong[i] + "");
					}
					temp = tempLong[i];
				}
			} catch (Exception e) {
				e.printStackTrace();
				ApplicationApp.Loge(TAG,
						"MsgDispose saveHistoryMsg  exception");
				return -1;
			}
			// When content is not a JSON array, contentJson stays null and the whole string is
			// stored as one text message in the else branch below.
			JSONArray contentJson = null;
			try {
				contentJson = new JSONArray(content);
			} catch (Exception e) {
				contentJson = null;
				ApplicationApp.Loge(TAG,
						"MsgDispose saveHistoryMsg msg type is null");
			}
			if (contentJson != null) {
				try {
					for (i = 0; i < contentJson.length(); i++) {
						try {
							JSONObject contentjsonObject = contentJson
									.getJSONObject(i);
							if (contentjsonObject.getString("type").equals(
									"text")
									|| contentjsonObject.getString("type")
											.equals("html")) {
								// The header time is multiplied by 1000 on every insert, so a send
								// time of 5 is stored as 5000.
								long groupId = ApplicationApp.mamsDB
										.insertMsgGroupList(
												sendGroupJson.toString(),
												time * 1000, contentjsonObject
														.getString("content"),
												0, "", 1,
												true);
								// Only the first stored item creates the message row; later items
								// reuse its id for their content rows.
								if (msgid == -1)
									msgid = ApplicationApp.mamsDB
											.insertMsgList(
													groupId,
													0,
													time * 1000,
													headers.getLong("elbefen-send-from-id"),
													"", "-1",
													mlotherJsonObject
															.toString());
								ApplicationApp.mamsDB.insertMsgContent(msgid,
										contentjsonObject
												.getString("content"), "",
										contentjsonObject.getString("type"), "");
							} else if (contentjsonObject.getString("type")
									.equals("pos")) {
								// Position items store a fixed label as the group's preview text
								// instead of their content.
								long groupId = ApplicationApp.mamsDB
										.insertMsgGroupList(
												sendGroupJson.toString(),
												time * 1000, "位置",
												0, "", 1,
												true);
								if (msgid == -1)
									msgid = ApplicationApp.mamsDB
											.insertMsgList(
													groupId,
													0,
													time * 1000,
													headers.getLong("elbefen-send-from-id"),
													"", "-1",
													mlotherJsonObject
															.toString());
								// Falls back to the whole item as JSON when the item has no
								// content field.
								String mContentStr = null;
								try {
									mContentStr = contentjsonObject.getString("content");
								} catch (Exception e1) {
									mContentStr = contentjsonObject.toString();
								}
								ApplicationApp.mamsDB.insertMsgContent(msgid,mContentStr, "",contentjsonObject.getString("type"),"");
							} else if (contentjsonObject.getString("type")
									.equals("file")
									|| contentjsonObject.getString("type")
											.equals("tuya")) {
								// The file description may arrive as a JSON string inside content
								// or as fields of the item itself.
								JSONObject filejson;
								try {
									filejson = new JSONObject(contentjsonObject
											.getString("content"));
								} catch (Exception e1) {
									filejson = contentjsonObject;
								}
								// Failures here are logged and the item is skipped while the loop
								// continues, unlike the other branches, which return -1.
								try {
									// filesDirEntry throws for an id whose canonical path leaves
									// the files directory, and that exception lands in the catch
									// below.
									File file = filesDirEntry(filejson
											.getString("fileid"));
									filejson.put(
											"filepath",
											ApplicationApp.savePath
													+ "/files/"
													+ filejson
															.getString("fileid"));
									long groupId = ApplicationApp.mamsDB.insertMsgGroupList(sendGroupJson.toString(), time*1000, filejson.getString("filename"), 0, "", 1, true);
									// The file-info row is written only when this item created the
									// message row.
									if(msgid==-1){
										msgid = ApplicationApp.mamsDB.insertMsgList(groupId, 0, time*1000, headers.getLong("elbefen-send-from-id"), "", "-1", mlotherJsonObject.toString());
										ApplicationApp.mamsDB.insertFileInf(msgid, "block", filejson.getString("fileid"), filejson.getLong("filesize"), 0, filejson.getLong("filesize"), filejson.getString("filename"), "", ApplicationApp.savePath + "/files/" + filejson.getString("fileid"), "");
									}
									ApplicationApp.mamsDB.insertMsgContent(msgid, filejson.toString(), "", contentjsonObject.getString("type"), "");
									// A zero-size attachment gets an empty file created locally
									// when none exists yet.
									if (!file.exists()
											&& filejson.getLong("filesize") == 0)
										file.createNewFile();
								} catch (Exception e) {
									ApplicationApp
											.Loge(TAG,
													"MsgDispose saveHistoryMsg  file filesize exception e");
								}
								
							} else if (contentjsonObject.getString("type")
									.equals("write")) {
								JSONObject writejson;
								try {
									writejson = new JSONObject(contentjsonObject
											.getString("content"));
								} catch (Exception e1) {
									writejson = contentjsonObject;
								}
								// Handwriting data goes to a jpg under img/write, and the stored
								// content holds only the returned path, not the encoded data.
								String savepath = ApplicationApp.savePath
										+ "/img/write/";
								File dirswrite = new File(savepath);
								dirswrite.mkdirs();
								String writePath = DataDispose.writeFileBase64(
										writejson.getString("content"),
										savepath, "jpg");
								writejson = new JSONObject();
								writejson.put("content", writePath);

								long groupId = ApplicationApp.mamsDB.insertMsgGroupList(
										sendGroupJson.toString(),
										time * 1000, "手写",
										0, "", 1,
										true);
								if (msgid == -1)
									msgid = ApplicationApp.mamsDB
											.insertMsgList(
													groupId,
													0,
													time * 1000,
													headers.getLong("elbefen-send-from-id"),
													"", "-1",
													mlotherJsonObject
															.toString());
								ApplicationApp.mamsDB.insertMsgContent(msgid,
										writejson.toString(), "",
										contentjsonObject.getString("type"), "");
							} else if (contentjsonObject.getString("type")
									.equals("voice")) {
								JSONObject voicejson;
								try {
									voicejson = new JSONObject(contentjsonObject
											.getString("content"));
								} catch (Exception e2) {
									voicejson = contentjsonObject;
								}

								// The stored voice content keeps only the returned file path and
								// the length; a missing voicelength is replaced by a fixed
								// placeholder string.
								String voicePath = DataDispose.writeFileBase64(
										voicejson.getString("content"),
										ApplicationApp.savePath + "/voice/",
										"amr");
								JSONObject json = new JSONObject();
								json.put("content", voicePath);
								try {
									json.put("voicelength", voicejson
											.getString("voicelength"));
								} catch (Exception e) {
									json.put("voicelength", "未知");
								}

								long groupId = ApplicationApp.mamsDB.insertMsgGroupList(
										sendGroupJson.toString(),
										time * 1000, "声音",
										0, "", 1,
										true);
								if (msgid == -1)
									msgid = ApplicationApp.mamsDB
											.insertMsgList(
													groupId,
													0,
													time * 1000,
													headers.getLong("elbefen-send-from-id"),
													"", "-1",
													mlotherJsonObject
															.toString());
								ApplicationApp.mamsDB.insertMsgContent(msgid,
										json.toString(), "",
										contentjsonObject.getString("type"), "");
							} else if (contentjsonObject.getString("type")
									.equals("broadcast")) {
								// Broadcasts copy the text-to-speech header into the stored item
								// and always create a new message row, even if an earlier item
								// already set msgid.
								contentjsonObject.put("text-to-speech",headers.getString("text-to-speech"));
								String mContentStr = contentjsonObject.toString();
								contentjsonObject.put("text-to-speech",headers.getString("text-to-speech"));
								// The read marker defaults to -1 and becomes -2 when read-type is
								// click-link. A missing read-type header throws, so the catch
								// inserts the row with -1.
								String read_user = "-1";
								long groupId = ApplicationApp.mamsDB.insertMsgGroupList(sendGroupJson.toString(), time*1000, "通知", 0, "", 1, true);
								try {
									if (headers.getString("read-type")
											.equals("click-link"))
										read_user = "-2";
									msgid = ApplicationApp.mamsDB
											.insertMsgList(
													groupId,
													0,
													time * 1000,
													headers.getLong("elbefen-send-from-id"),
													"", read_user,
													mlotherJsonObject
															.toString());
								} catch (Exception e) {
									msgid = ApplicationApp.mamsDB
											.insertMsgList(
													groupId,
													0,
													time * 1000,
													headers.getLong("elbefen-send-from-id"),
													"", "-1",
													mlotherJsonObject
															.toString());
								}
								ApplicationApp.mamsDB
										.insertMsgContent(msgid,
												mContentStr, "",
												contentjsonObject.getString("type"),
												"");
							} else if (contentjsonObject.getString("type")
									.equals("setalarm")) {
								// Reaching setalarm stops processing: later items are not stored
								// and the caller receives 1.
								return 1;
							}
						} catch (Exception e) {
							ApplicationApp.Loge(TAG,
									"MsgDispose saveHistoryMsg Exception3");
							e.printStackTrace();
							return -1;
						}
					}
				} catch (Exception e) {
					ApplicationApp.Loge(TAG,
							"MsgDispose saveHistoryMsg  exception");
					e.printStackTrace();
					return -1;
				}
			} else {
				// Plain-string content becomes one text row in a new message.
				try {
					long groupId = ApplicationApp.mamsDB
							.insertMsgGroupList(sendGroupJson.toString(),
									time * 1000, content, 0, "", 1, true);

					msgid = ApplicationApp.mamsDB.insertMsgList(groupId, 0,
							time * 1000,
							headers.getLong("elbefen-send-from-id"), "",
							"-1", mlotherJsonObject.toString());
					ApplicationApp.mamsDB.insertMsgContent(msgid, content, "",
							"text", "");
				} catch (Exception e) {
					ApplicationApp.Loge(TAG,
							"MsgDispose saveHistoryMsg Exception3");
					e.printStackTrace();
					return -1;
				}
			}
		}
		return 0;
	}

	/**
	 * Resolves name inside savePath/files. A name such as ../x, whose canonical path falls outside
	 * that directory, is rejected with an IOException.
	 */
	private static File filesDirEntry(String name) throws IOException {
		File dir = new File(ApplicationApp.savePath + "/files/");
		File file = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base))
			throw new IOException("invalid file id: " + name);
		return file;
	}

	/**
	 * sendgroup must be a JSON array string of recipients, and one hidealarm item with empty
	 * encode and content is sent to them. Returns true only when CheckDispose.CheckStrReturn
	 * reports 0. Any other code is passed to errorReturn with the context and gives false, and so
	 * does any exception.
	 */
	public static boolean sendAmarmMsg(String sendgroup, Context context) {
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonAlarm = new JSONObject();
			jsonAlarm.put("type", "hidealarm");
			jsonAlarm.put("encode", "");
			jsonAlarm.put("content", "");
			jsonArray.put(jsonAlarm);
			String result = MamsSocket.sendMsg(new JSONArray(sendgroup),
					jsonArray);
			int checktype = CheckDispose.CheckStrReturn(result);
			if (checktype == 0)
				return true;
			else
				CheckDispose.errorReturn(checktype, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Starts an upload only when none is in progress, the error log exists, the network is usable
	 * and a security code is set; otherwise it returns at once. Being synchronized, and setting
	 * crashLogRunning before the thread starts, keeps two calls from launching two uploads.
	 */
	public static synchronized void sendCrashLog() {
		File file = new File(ApplicationApp.savePath, ApplicationApp.errfileName);
		if (uFile == null && !crashLogRunning && file.exists()) {
			if (MamsServer.netUsable
					&& !ApplicationApp.securitycode.isEmpty()) {
				crashLogRunning = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONArray sendArray = new JSONArray();
							// The recipients are the own id and 342, listed in ascending order,
							// the same ordering saveHistoryMsg gives group lists.
							if (ApplicationApp.selfId >= 342) {
								sendArray.put("342");
								sendArray.put(ApplicationApp.selfId + "");
							} else {
								sendArray.put(ApplicationApp.selfId + "");
								sendArray.put("342");
							}
							// The file id is FileMD5 of the log with an .errlog suffix.
							String fileId = DataDispose
									.FileMD5(ApplicationApp.savePath + "/"
											+ ApplicationApp.errfileName)
									+ ".errlog";
							JSONObject jsonFile = new JSONObject();
							jsonFile.put("fileid", fileId);
							jsonFile.put("filename", ApplicationApp.errfileName);
							jsonFile.put("filesize", file.length());
							jsonFile.put("filepath", file.getAbsolutePath());
							uFile = new UploadFile(-1, fileId,
									sendArray.toString(), false, -1, null,
									jsonFile.toString(), "file");
							int result = uFile
									.UploadFileSendCrashLog(ApplicationApp.savePath + "/"
											+ ApplicationApp.errfileName);
							// The log is deleted only when the upload returns 0; otherwise it
							// stays on disk for a later call to retry.
							if (result == 0)
								file.delete();
							uFile = null;
						} catch (Exception e) {
							e.printStackTrace();
							uFile = null;
						} finally {
							// Cleared in finally so the flag drops even when the upload throws,
							// which lets the next call start a new upload.
							crashLogRunning = false;
						}
					}
				}).start();
			}
		}
	}
}
