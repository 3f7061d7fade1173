/*
 * Synchronises schedule alarms between the device and a server. Each operation builds a JSON
 * command array of command name, ApplicationApp.selfId, ApplicationApp.securitycode and one
 * payload, and sends "regzip " plus the array text through MamsSocket with a 40000 timeout
 * argument. The reply is gunzipped, and a leading "+" marks success. uploadAlarm packages the
 * constructor's alarm with jsonPackage. downMyAlarms replaces the local alarms with the server
 * list, while downOthersAlarms returns another user's list without storing it; both convert
 * entries with getTempAlarm. jsonPackage and getTempAlarm share per-alarm settings through
 * Alertpreferences and the ApplicationApp temp fields.
 */
package com.elbefen.hhgnews.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.MamsSocket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractionAlarms {

	Context context;
	/**
	 * Rebuilt by every command method before use, so it only holds the latest request.
	 */
	JSONArray alarmsArray;
	private SharedPreferences.Editor editor;
	/**
	 * Set only by the two-argument constructor; uploadAlarm reads it, so an instance built with
	 * the one-argument constructor passes null into jsonPackage.
	 */
	private Alarm myAlarm = null;

	public InteractionAlarms(Context context) {
		this.context = context;
	}

	public InteractionAlarms(Context context, Alarm alarm) {
		this.context = context;
		myAlarm = alarm;
	}

	/**
	 * uid goes into the alarm JSON, not the command header. The payload is a one-element JSON
	 * array, URL-encoded as UTF-8. jsonPackage writes its preference side effects before the send,
	 * so they persist even when the upload fails.
	 */
	public boolean uploadAlarm(String uid) {
		alarmsArray = new JSONArray();
		JSONArray jsonsynchronization = new JSONArray();
		alarmsArray.put("saveschedule");
		alarmsArray.put("" + ApplicationApp.selfId);
		alarmsArray.put(ApplicationApp.securitycode);
		jsonsynchronization.put(jsonPackage(myAlarm, uid));
		try {
			alarmsArray.put(URLEncoder.encode(jsonsynchronization.toString(),
					"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		boolean success;
		if (sendAlarms(alarmsArray).startsWith("+")) {
			ApplicationApp.Logi("schedule", "新日程提交成功！");
			success = true;
		} else {
			ApplicationApp.Logi("schedule", "新日程提交错误，请检查！！");
			success = false;
		}
		return success;
	}

	/**
	 * Returns the reply only when it starts with "+", otherwise an empty string. That includes
	 * socket or decompression errors, where feedback keeps its " " start value, and a null reply,
	 * so callers can test startsWith("+") without a null check.
	 */
	public String sendAlarms(JSONArray jarray) {
		// only the command name is logged, the security code stays out of the log
		ApplicationApp.Logi("schedule", "sending Alarm to server..."
				+ jarray.optString(0));
		String feedback = " ";
		try {
			byte[] arraybyte = MamsSocket.GZIPReadLineSocket(context, null,
					"regzip " + jarray.toString(), 40000);
			feedback = DataDispose.decompressionByteToStringGZIP(arraybyte);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ApplicationApp.Logi("schedule", "server feedback is:" + feedback);
		if (feedback != null && feedback.startsWith("+")) {
		} else {
			feedback = "";
		}
		return feedback;
	}

	/**
	 * Besides building the upload object, records the alert, vibrate and enable settings in the
	 * ApplicationApp temp fields. When oid is nonzero they also go to Alertpreferences under
	 * "path", "vib" and "enable" plus the oid. With oid 0 there is no id key and nothing keyed is
	 * stored, so getTempAlarm later falls back to the temp values for ids with no entry.
	 */
	public JSONObject jsonPackage(Alarm alarm, String uid) {
		JSONObject jObject = new JSONObject();
		try {
			Alarm.DaysOfWeek tempWeek = alarm.daysOfWeek;
			if (alarm.oid != 0) {
				jObject.put("id", alarm.oid);
			}
			jObject.put("uid", uid);
			jObject.put("week", tempWeek.toString(context));
			jObject.put("repeat", alarm.repeatType);
			jObject.put("hour", alarm.hour);
			jObject.put("minute", alarm.minutes);
			jObject.put("day", alarm.repeatDay);
			jObject.put("month", alarm.repeatMonth);
			jObject.put("year", "");
			try {
				// ALARMFORMAT strings are sent as whole seconds (milliseconds / 1000). A parse
				// failure is swallowed: if startTime fails neither time key is written, if only
				// endTime fails starttime is still sent, and content is added either way.
				String starttime = String.valueOf(Alarms.ALARMFORMAT.parse(
						alarm.startTime).getTime() / 1000);
				jObject.put("starttime", starttime);
				String endtime = String.valueOf(Alarms.ALARMFORMAT.parse(
						alarm.endTime).getTime() / 1000);
				jObject.put("endtime", endtime);
			} catch (Exception e) {
			}
			jObject.put("content", alarm.label);
		} catch (JSONException e) {
			e.printStackTrace();
			ApplicationApp.Logi("schedule", "json encode error:" + e.getMessage());
		}
		// alarm.alert must be non-null; this runs outside the JSONException handler.
		ApplicationApp.tempAlert = alarm.alert.toString();
		if (alarm.oid != 0) {
			editor = ApplicationApp.Alertpreferences.edit();
			editor.putString("path" + alarm.oid, ApplicationApp.tempAlert);
			editor.commit();
		}
		// Stored as 1 or 0 so getTempAlarm can use 2 as its missing-entry default.
		if (!alarm.vibrate) {
			ApplicationApp.tempVib = 0;
		} else {
			ApplicationApp.tempVib = 1;
		}
		if (alarm.oid != 0) {
			editor = ApplicationApp.Alertpreferences.edit();
			editor.putInt("vib" + alarm.oid, ApplicationApp.tempVib);
			editor.commit();
		}
		if (alarm.enabled) {
			ApplicationApp.tempEnable = 1;
			if (alarm.oid != 0) {
				try {
					editor = ApplicationApp.Alertpreferences.edit();
					editor.putInt("enable" + alarm.oid, 1);
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			ApplicationApp.tempEnable = 0;
			if (alarm.oid != 0) {
				try {
					editor = ApplicationApp.Alertpreferences.edit();
					editor.putInt("enable" + alarm.oid, 0);
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return jObject;
	}

	/**
	 * Requests the user's own schedule, with selfId again as the target. A "+" reply returns true
	 * and replaces every local alarm with the downloaded list. Any other reply leaves local alarms
	 * untouched and returns false.
	 */
	public boolean downMyAlarms() {
		alarmsArray = new JSONArray();
		alarmsArray.put("getschedule");
		alarmsArray.put("" + ApplicationApp.selfId);
		alarmsArray.put(ApplicationApp.securitycode);
		alarmsArray.put("" + ApplicationApp.selfId);
		boolean result = false;
		ApplicationApp.Logi("schedule", "sending command to server..."
				+ alarmsArray.optString(0));
		String feedback = " ";
		try {
			byte[] arraybyte = MamsSocket.GZIPReadLineSocket(context, null,
					"regzip " + alarmsArray.toString(), 40000);
			feedback = DataDispose.decompressionByteToStringGZIP(arraybyte);
		} catch (Exception e1) {
			ApplicationApp.Logw("schedule", "host error info:" + e1.getMessage()
					+ " ,and close socket");
			e1.printStackTrace();
		}
		ApplicationApp.Logi("schedule", "server feedback is:" + feedback);
		if (feedback != null && feedback.startsWith("+")) {
			// result is set true here, so a later JSONException still returns true after the local
			// alarms were deleted.
			feedback = feedback.substring(1, feedback.length());
			result = true;
			try {
				Cursor cursor;
				// Every local alarm is deleted through Alarms.deleteLocalAlarm before the reply is
				// parsed.
				cursor = ApplicationApp.mamsDB
						.querySQL("select * from alarms");
				try {
					if (cursor.moveToFirst()) {
						do {
							int deleteId = cursor
									.getInt(cursor.getColumnIndex("_id"));
							Alarms.deleteLocalAlarm(context, deleteId);
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				cursor.close();
				// A stripped reply of 10 characters or fewer counts as an empty schedule. For
				// example "+[]" leaves "[]" (length 2), so nothing is added and
				// Alarms.disableAlert runs.
				if (feedback.length() > 10) {
					JSONArray resultArray = new JSONArray(feedback);
					ApplicationApp.Logi("schedule", "download "
							+ resultArray.length() + " Alarms");
					for (int i = 0; i < resultArray.length(); i++) {
						JSONObject resultObj = resultArray.optJSONObject(i);
						Alarm tempAlarm = null;
						try {
							tempAlarm = getTempAlarm(resultObj);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tempAlarm != null) {
							// One-shot alarms, with no weekday, day or month repeat, whose start
							// day has come and whose time today has passed, including the current
							// minute, are added disabled.
							if (!tempAlarm.daysOfWeek.isRepeatSet()
									&& tempAlarm.repeatDay == 0
									&& tempAlarm.repeatMonth == 0
									&& tempAlarm.startTime.compareTo(Alarms.ALARMFORMAT.format(new Date())) <= 0) {
								// Alarms.cal is a shared static reset to now. Example: an 08:30
								// alarm checked at 08:30 or 09:00 is disabled, but checked at
								// 08:29 it keeps its received state.
								Alarms.cal = Calendar.getInstance();
								int nowHour = Alarms.cal
										.get(Calendar.HOUR_OF_DAY);
								int nowMinute = Alarms.cal.get(Calendar.MINUTE);
								if ((tempAlarm.hour < nowHour)
										|| ((tempAlarm.hour == nowHour) && (tempAlarm.minutes <= nowMinute))) {
									tempAlarm.enabled = false;
								}
							}
							Alarms.addAlarm(context, tempAlarm);
						}
					}
				} else {
					Alarms.disableAlert(context);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ApplicationApp.Logi("schedule", "返回出错！");
		}
		return result;
	}

	/**
	 * Any exception, including a missing required key or a null resultObj, is caught and logged.
	 * The alarm is then returned with the fields set so far, so the result is never null.
	 */
	public Alarm getTempAlarm(JSONObject resultObj) {
		Alarm tempAlarm = new Alarm();
		try {
			tempAlarm.oid = resultObj.getInt("id");
			tempAlarm.hour = resultObj.getInt("hour");
			tempAlarm.minutes = resultObj.getInt("minute");
			String week = resultObj.getString("week");
			Alarm.DaysOfWeek tempDaysOfWeek = new Alarm.DaysOfWeek(0);
			// week holds 1-based day numbers. If empty, repeat "day" sets mask 127 (all seven low
			// bits) and other repeats get no days. One character such as "3" sets index 2. A comma
			// list such as "1,3,5" sets indices 0, 2 and 4.
			if (week.length() < 1) {
				if (resultObj.getString("repeat").toString().equals("day")) {
					tempDaysOfWeek.set(127);
					tempAlarm.daysOfWeek = tempDaysOfWeek;
				} else {
					tempAlarm.daysOfWeek = tempDaysOfWeek;
				}
			} else if (week.length() == 1) {
				tempDaysOfWeek.set(Integer.valueOf(week) - 1, true);
				tempAlarm.daysOfWeek = tempDaysOfWeek;
			} else {
				String[] weeks = week.split(",");
				for (int i = 0; i < weeks.length; i++) {
					tempDaysOfWeek.set(Integer.valueOf(weeks[i]) - 1, true);
				}
				tempAlarm.daysOfWeek = tempDaysOfWeek;
			}
			// creator is optional; a missing or non-numeric value leaves the default.
			try {
				tempAlarm.creator = Integer
						.valueOf(resultObj.getString("creator"));
			} catch (Exception e) {
			}
			tempAlarm.repeatType = resultObj.getString("repeat").toString();
			// repeatDay is read only for month and year, and repeatMonth only for year; other
			// types keep what new Alarm() set. downMyAlarms tests both against 0 to find one-shot
			// alarms.
			if (tempAlarm.repeatType.equals("month")) {
				tempAlarm.repeatDay = resultObj.getInt("day");
			}
			if (tempAlarm.repeatType.equals("year")) {
				tempAlarm.repeatMonth = resultObj.getInt("month");
				tempAlarm.repeatDay = resultObj.getInt("day");
			}
			// Times arrive as second counts in strings and are multiplied by 1000 for Date.
			String startTime = Alarms.ALARMFORMAT.format(new Date(Long
					.parseLong(resultObj.getString("starttime")) * 1000));
			tempAlarm.startTime = startTime;
			String endTime = Alarms.ALARMFORMAT.format(new Date(Long
					.parseLong(resultObj.getString("endtime")) * 1000));
			tempAlarm.endTime = endTime;
			tempAlarm.label = resultObj.getString("content").toString();
			try {
				// 2 means no stored entry for this id: the current tempVib is saved and used. A
				// stored 0 or 1 sets vibrate directly, and any other value leaves the default.
				int vib = ApplicationApp.Alertpreferences.getInt("vib"
						+ tempAlarm.oid, 2);
				if (vib == 2) {
					editor = ApplicationApp.Alertpreferences.edit();
					editor.putInt("vib" + tempAlarm.oid,
							ApplicationApp.tempVib);
					editor.commit();
					if (ApplicationApp.tempVib == 0) {
						tempAlarm.vibrate = false;
					} else {
						tempAlarm.vibrate = true;
					}
				} else {
					if (vib == 0) {
						tempAlarm.vibrate = false;
					} else if (vib == 1) {
						tempAlarm.vibrate = true;
					}
				}
				String alertPath = ApplicationApp.Alertpreferences.getString(
						"path" + tempAlarm.oid, "");
				// An empty stored path takes tempAlert, which is saved even when empty. alert
				// changes only when the chosen string is non-empty.
				if (alertPath.length() > 0) {
					tempAlarm.alert = Uri.parse(alertPath);
				} else {
					editor = ApplicationApp.Alertpreferences.edit();
					editor.putString("path" + tempAlarm.oid,
							ApplicationApp.tempAlert);
					editor.commit();
					if (ApplicationApp.tempAlert.length() > 0) {
						tempAlarm.alert = Uri.parse(ApplicationApp.tempAlert);
					}
				}
				int enable = ApplicationApp.Alertpreferences.getInt("enable"
						+ tempAlarm.oid, 2);
				// Same missing-entry rule as vib, using tempEnable.
				if (enable == 2) {
					editor = ApplicationApp.Alertpreferences.edit();
					editor.putInt("enable" + tempAlarm.oid,
							ApplicationApp.tempEnable);
					editor.commit();
					if (ApplicationApp.tempEnable == 0) {
						tempAlarm.enabled = false;
					} else {
						tempAlarm.enabled = true;
					}
				} else {
					if (enable == 0) {
						tempAlarm.enabled = false;
					} else if (enable == 1) {
						tempAlarm.enabled = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempAlarm;
	}

	/**
	 * Returns the given user's schedule without touching the local alarms table, though
	 * getTempAlarm still writes default preference entries for unseen ids. The length test runs
	 * before "+" is stripped, so a reply such as "+[]" gives an empty list.
	 */
	public List<Alarm> downOthersAlarms(String uid) {
		List<Alarm> alarmList = new ArrayList<Alarm>();
		alarmsArray = new JSONArray();
		alarmsArray.put("getschedule");
		alarmsArray.put("" + ApplicationApp.selfId);
		alarmsArray.put(ApplicationApp.securitycode);
		alarmsArray.put(uid);
		ApplicationApp.Logi("schedule", "sending command to server..."
				+ alarmsArray.optString(0));
		String feedback = " ";
		try {
			byte[] arraybyte = MamsSocket.GZIPReadLineSocket(context, null,
					"regzip " + alarmsArray.toString(), 40000);
			feedback = DataDispose.decompressionByteToStringGZIP(arraybyte);
		} catch (Exception e1) {
			ApplicationApp.Logw("schedule", "host error info:" + e1.getMessage()
					+ " ,and close socket");
			e1.printStackTrace();
		}
		ApplicationApp.Logi("schedule", "server feedback is:" + feedback);
		if (feedback != null && feedback.startsWith("+") && feedback.length() > 10) {
			feedback = feedback.substring(1, feedback.length());
			try {
				JSONArray resultArray = new JSONArray(feedback);
				ApplicationApp.Logi("schedule", "download "
						+ resultArray.length() + " Alarms");
				for (int i = 0; i < resultArray.length(); i++) {
					JSONObject resultObj = resultArray.optJSONObject(i);
					try {
						Alarm tempAlarm = getTempAlarm(resultObj);
						if (tempAlarm != null) {
							alarmList.add(tempAlarm);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ApplicationApp.Logi("schedule", "服务端无数据！");
		}
		return alarmList;
	}

	/**
	 * uid is used as the alarm id, both in the delschedule command and in the preference keys. The
	 * local alarm is not removed here.
	 */
	public void deleteAlarm(int uid) {
		alarmsArray = new JSONArray();
		alarmsArray.put("delschedule");
		alarmsArray.put("" + ApplicationApp.selfId);
		alarmsArray.put(ApplicationApp.securitycode);
		alarmsArray.put("" + uid);
		ApplicationApp.Logi("schedule", "sending command to server..."
				+ alarmsArray.optString(0));
		String feedback = " ";
		try {
			byte[] arraybyte = MamsSocket.GZIPReadLineSocket(context, null,
					"regzip " + alarmsArray.toString(), 40000);
			feedback = DataDispose.decompressionByteToStringGZIP(arraybyte);
		} catch (Exception e1) {
			ApplicationApp.Logw("schedule", "host error info:" + e1.getMessage()
					+ " ,and close socket");
			e1.printStackTrace();
		}
		ApplicationApp.Logi("schedule", "server feedback is:" + feedback);
		// On success only the stored path and vib entries for the id are removed. A failed reply
		// just logs and shows an error toast.
		if (feedback != null && feedback.startsWith("+")) {
			ApplicationApp.Logi("schedule", "删除成功！");
			ApplicationApp.toastShow("删除成功,开始同步闹钟！");
			try {
				editor = ApplicationApp.Alertpreferences.edit();
				editor.remove("path" + uid);
				editor.remove("vib" + uid);
				editor.commit();
			} catch (Exception e) {
			}
		} else {
			ApplicationApp.Logi("schedule", "返回出错！");
			ApplicationApp.toastShow("抱歉，数据不同步，请刷新后在操作！");
		}
	}

}
