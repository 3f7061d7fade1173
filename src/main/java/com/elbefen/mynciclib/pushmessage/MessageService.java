/*
 * Runs a long-lived push client: it registers the device with a push server, holds a listening
 * socket open and rebroadcasts each incoming message to the app package named in that message.
 * onCreate builds two sockets to the same host and sets a repeating alarm, and each alarm tick,
 * connectivity change or "sendheart" broadcast enters checkMsgCir. checkMsgCir either restarts
 * MessageThread, which reconnects with backoff and then reads messages, or sends heartbeats over
 * the open connection. Where several packages host this same service class, checkRepeatServer and
 * onStartCommand let only the copy found first keep running. Bound clients reach it through the
 * AIDL stub MyServiceImpl.
 */
package com.elbefen.mynciclib.pushmessage;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.mynciclib.ElbefenAIDL;
import com.elbefen.mynciclib.helper.CheckDispose;
import com.elbefen.mynciclib.helper.DeviceInf;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service {
	/**
	 * Device id taken from the server's "+[...]" reply in createSocket. It is static so
	 * PushManager.getBoardCastId in the same process can reuse it, and while it is empty
	 * checkMsgCir keeps restarting the thread.
	 */
	public static String boardcastid = "";
	private Context context = null;
	private AlarmManager am=null;
	private PendingIntent pendingIntent=null;
	/**
	 * Alarm period in seconds; 30 gives a 30000 ms repeat in onCreate, and each tick re-enters
	 * onStartCommand.
	 */
	private int repeatTime=30;
	private MessageThread pushmsgthread = null;
	private MyReceiver receiver;
	private ElbefenSocket elbefenSocket = null;
	private PushSocket pushSocket = null;
	/**
	 * Package names reported by bound clients, each stored as both key and value, so a repeated
	 * name keeps a single entry; access is synchronized on the object itself.
	 */
	private static JSONObject applicationName = new JSONObject();
	private ElbefenAIDL.Stub player = new MyServiceImpl();
	public static String ipAdd = "";
	public static final int port = 2195;
	/**
	 * Time of the last accepted sendheart broadcast, used by MyReceiver to drop broadcasts that
	 * arrive within 25000 ms of it.
	 */
	public static long sendTime=0;
	public long startTime=0;
	/**
	 * Set once another package's copy of this service is found; while true, checkMsgCir does
	 * nothing and onDestroy does not restart the service.
	 */
	boolean repeatClose = false;

	/**
	 * Runs on its own thread from checkMsgCir and asks the server to send a heartbeat to this
	 * device's broadcast channel. Any path that does not return early ends by closing the push
	 * socket.
	 */
	Runnable sendSelfKeepRunnable = new Runnable() {
		public void run() {
			try {
				// A heartbeat requested less than 10000 ms ago needs no new request.
				if (pushSocket.sendHeartTime != 0 && Math.abs(System.currentTimeMillis() - pushSocket.sendHeartTime) < 10000) {
					Log.i("tag", "pushSocket.sendHeartTime)<10000 sendSelfKeepRunnable return");
					return;
				}

				// After the check above, this branch only runs when sendHeartTime is 0. A nonzero
				// stamp older than 10000 ms skips it and goes straight to the close below.
				if (pushSocket.sendHeartTime == 0 || Math.abs(System.currentTimeMillis() - pushSocket.sendHeartTime) <= 10000) {
					if (boardcastid == null || boardcastid.isEmpty()) {
						pushSocket.sendHeartTime = 0;
						return;
					}

					// The request goes over the request/reply socket with a 15000 ms timeout, and
					// a reply beginning with "+" counts as accepted.
					String listengetid = "sendcmdbc MPNS_" + boardcastid + " +";
					String getdata = elbefenSocket.socketGetData(listengetid, 15000);

					if (getdata.startsWith("+")) {
						pushSocket.sendHeartTime = System.currentTimeMillis();
						// If the listening socket already received a heartbeat within 20000 ms,
						// the stamp is cleared so the next run asks again instead of waiting.
						if (Math.abs(System.currentTimeMillis() - pushSocket.getHeartTime) < 20000) {
							pushSocket.sendHeartTime = 0;
							Log.e("tag", "sendKeepRunnable getHeartTime <20000 sendHeartTime=0");
						}
						return;
					} else {
						pushSocket.sendHeartTime = 0;
						Log.e("tag", "sendKeepRunnable sendSelfHeart Error");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached on a rejected reply, an exception, a missing boardcastid with a stale stamp,
			// or a stamp older than 10000 ms.
			if (pushSocket != null) {
				pushSocket.closePushSocket("sendSelfKeepRunnable heart checkerror close");
			}
		}
	};

	/**
	 * runThreadTime stamps the last onStartCommand that went past its 2000 ms debounce; wakeLock
	 * is held only during MessageThread's backoff sleeps.
	 */
	long runThreadTime=0;
	PowerManager.WakeLock wakeLock = null;

	@Override
	public void onCreate(){
		if (Build.VERSION.SDK_INT < 18) {
			startForeground(-1264, new Notification());
		}

		Log.i("tag", "MessagesService onCreate");
		context=this;
		repeatClose = false;
		am=(AlarmManager)getSystemService(ALARM_SERVICE);
		// The alarm restarts this service. A start time of 0 on the elapsed clock is already past,
		// so it fires at once and then every 30000 ms. The local am below is the same system
		// service as the field that onDestroy uses to cancel.
		pendingIntent=PendingIntent.getService(this, 0, new Intent(this,MessageService.class), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am=(AlarmManager)getSystemService(
				ALARM_SERVICE);
		am.setRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				0,
				repeatTime*1000,
				pendingIntent);

		ipAdd = ApplicationApp.ipAdd;// 推送服务器与应用服务器同一地址
		// elbefenSocket carries one-shot request/reply exchanges (registration, heartbeat
		// requests), and pushSocket holds the listening connection that MessageThread reads.
		elbefenSocket = new ElbefenSocket(ipAdd, port);
		pushSocket = new PushSocket(ipAdd, port);
		// Start time for the 12000 ms window in which onStartCommand re-checks which package owns
		// the running service.
		startTime=System.currentTimeMillis();
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("com.elbefen.mynciclib.sendheart");
		if (Build.VERSION.SDK_INT >= 33) {// 其他应用的PushManager也发sendheart
			registerReceiver(receiver, filter, RECEIVER_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// The check runs 6000 ms later on its own thread, after the system has listed the running
		// services.
		checkRepeatServer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("tag", "onBind");
		return player;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("tag","onUnbind");

		try {
			// If the helper reports the service as not running, the service starts itself so it
			// keeps going after the last client unbinds.
			if (!CheckDispose.serverIsWorked(context, "com.elbefen.mynciclib.pushmessage.MessageService")) {
				Intent localIntent = new Intent();
				localIntent.setClass(this, MessageService.class);
				startService(localIntent);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i("tag","onRebind");
		super.onRebind(intent);
	}

	/**
	 * Connectivity changes either start the connection cycle or stop the thread. sendheart
	 * broadcasts, which other packages' PushManager also send, are throttled.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				try {
					Log.e("tag", "server intent.getAction()="+intent.getAction());
					if (CheckDispose.checkNetUsable(context)) {
						checkMsgCir();
					} else{
						stopThread("MamsServer MyReceiver CONNECTIVITY_ACTION net false");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("com.elbefen.mynciclib.sendheart")) {
				// Example: broadcasts at 0 s, 10 s and 26 s run checkMsgCir at 0 s and 26 s only,
				// because 10 s is within 25000 ms of the stamp.
				if (Math.abs(System.currentTimeMillis() - sendTime) > 25000) {
					sendTime = System.currentTimeMillis();
					Log.e("lib", context.getPackageName() + "sendHeart=" + (System.currentTimeMillis() - sendTime));
					checkMsgCir();
				}
			}
		}
	}

	/**
	 * Looks through the running services for this class name. If the first match belongs to
	 * another package, it sets repeatClose and stops this copy's thread, so that only one process
	 * holds the server connection.
	 */
	private void checkRepeatServer() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(6000);
					ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					ArrayList<ActivityManager.RunningServiceInfo> services = (ArrayList<ActivityManager.RunningServiceInfo>) mActivityManager.
							getRunningServices(Integer.MAX_VALUE);

					// Only the first matching entry decides, because of the break below.
					for (int i = 0; i < services.size(); i++) {
						if (services.get(i).service.getClassName().toString().equals("com.elbefen.mynciclib.pushmessage.MessageService")) {
							Log.e("tag", "checkRepeatServer package=" + context.getPackageName() + " sp=" + services.get(i).service.getPackageName() + " class=" + services.get(i).service.getClassName().toString());
							if (services.get(i).service.getPackageName().equals(context.getPackageName())) {
								repeatClose = false;
								Log.e("tag", "checkRepeatServer package=" + context.getPackageName() + " sp=" + services.get(i).service.getPackageName() + " repeatClose=" + repeatClose);
							} else {
								Log.e("tag", "checkRepeatServer package=" + context.getPackageName() + " sp=" + services.get(i).service.getPackageName() + " repeatClose=" + repeatClose);
								repeatClose = true;
								stopThread("MessageService checkRepeatServer");
							}
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Connection loop: while isConnect is set, it reads pushed messages. Otherwise it registers
	 * and opens the listening socket through createSocket, sleeping with backoff between failed
	 * attempts. stopThread and onDestroy end it by clearing isRunning.
	 */
	class MessageThread extends Thread {
		public volatile boolean isRunning = true;
		public volatile boolean isConnect=false;
		private int errorcount=0;

		public void run() {
			while (isRunning) {
				try {
					if (isConnect) {
						try {
							String resultData = pushSocket.readData();
							if (!isRunning) {
								releaseWakeLock();
								return;
							}

							// An empty or null read is treated as a dropped connection, so the
							// next pass reconnects.
							if (resultData == null || resultData.length() == 0) {
								isConnect = false;
								continue;
							}

							// The first character of the line is dropped before parsing. The rest
							// must be an object with "mps.appid" and "message", or the inner catch
							// skips the line.
							JSONObject resultArray = new JSONObject(resultData.substring(1));

							try {
								JSONObject mpspackage = resultArray.getJSONObject("mps");
								String jsonResult = resultArray.getString("message");
								String sourcePackageName = mpspackage.getString("appid");
								Intent intent = new Intent();
								// The broadcast is limited to the appid package and uses the
								// action "<appid>.pushmessage", with the message text in the
								// "data" extra.
								intent.setAction(sourcePackageName + ".pushmessage");
								intent.setPackage(sourcePackageName);
								intent.putExtra("data", jsonResult);
								context.sendBroadcast(intent);
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}

							releaseWakeLock();
						} catch (Exception e) {
							e.printStackTrace();
							isConnect=false;
							releaseWakeLock();
						}

					} else {
						if (CheckDispose.checkNetUsable(context)) {
							isConnect = createSocket();
							if (isConnect) {
								errorcount = 0;
							}else{
								errorcount++;
							}

							// A successful connect loops straight back to reading without
							// sleeping.
							if(errorcount==0){
								continue;
							}
						}else{
							errorcount++;
						}

						// Backoff grows as errorcount times 3000 ms under a wake lock: the 1st
						// failure sleeps 3 s and the 6th sleeps 18 s. From the 7th on, or at 0, it
						// sleeps a flat 30 s.
						if(errorcount>0&&errorcount<=6){
							acquireWakeLock();
							Thread.sleep(errorcount*3000);
						}else{
							Thread.sleep(30000);
						}
						releaseWakeLock();
					}
				} catch (Exception e) {
					errorcount++;
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Registers the device with a JSON array ["reg_device", id, info] using a 30000 ms timeout. It
	 * stores the returned id in boardcastid, broadcasts it, then subscribes the push socket to
	 * "listenbroadcast MPNS_<id>". It returns true only when that subscription succeeds, and false
	 * on any exception.
	 */
	private boolean createSocket(){
		try {
			JSONArray bindArray = new JSONArray();
			bindArray.put("reg_device");
			bindArray.put(DeviceInf.loadDeviceId(context));
			bindArray.put(DeviceInf.getDeviceInf(context));
			String bindQP=bindArray.toString();

			String resultData = elbefenSocket.socketGetData(bindQP, 30000);

			if (!resultData.startsWith("+")) {
				return false;
			}

			// The reply is "+" followed by a JSON array whose first element is the id.
			JSONArray jsonarray = new JSONArray(resultData.substring(1));
			boardcastid = jsonarray.getString(0);

			Intent intent = new Intent();
			intent.setAction("android.intent.action.boardcastid");
			intent.putExtra("boardcastid", boardcastid);
			context.sendBroadcast(intent);

			String listengetid = "listenbroadcast MPNS_" + boardcastid;
			boolean bsuccess = pushSocket.createGetDataSocket(listengetid, 25000);
			if (bsuccess) {
				Log.i("tag", "listen success");
				Intent intent1 = new Intent();
				intent1.setAction("android.intent.action.pushreload");
				context.sendBroadcast(intent1);
				return true;
			} else {
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Clearing isRunning lets the loop exit, and closing the socket ends a blocked read when a
	 * connection is open. Dropping the reference makes the next checkMsgCir start a fresh thread.
	 */
	private void stopThread(String closelog){
		if (pushmsgthread != null) {
			pushmsgthread.isRunning = false;
			if(pushmsgthread.isConnect){
				pushSocket.closePushSocket("stopThread "+closelog);
			}
			pushmsgthread = null;
		}
	}

	/**
	 * Central entry for alarms and broadcasts. It restarts the thread when it is missing, stopped
	 * or dead, or when no id is known. Otherwise, if connected, it sends a heartbeat, and while
	 * connected it also launches the keep-alive check.
	 */
	public void checkMsgCir() {
		try {
			if (repeatClose) {
				return;
			}

			// Restarting on an empty boardcastid forces a new registration even if the old thread
			// is still alive.
			if (pushmsgthread == null || !pushmsgthread.isRunning || !pushmsgthread.isAlive()||boardcastid==null||boardcastid.isEmpty()) {
				stopThread("MessageService server onStartCommand thread == null || !thread.isAlive()");
				Log.e("tag", "start messagethread");
				pushmsgthread = new MessageThread();
				pushmsgthread.start();
			} else if (pushmsgthread.isConnect && pushSocket.getdatasc != null && pushSocket.getdatasc.isConnected()) {
				Log.i("tag", "MessageService send heart to server");
				pushSocket.sendHeartData();
			}

			if (pushmsgthread != null && pushmsgthread.isConnect) {
				new Thread(sendSelfKeepRunnable).start();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("tag", "MessageService server onStartCommand");
		try {
			if (repeatClose || Math.abs(System.currentTimeMillis() - startTime) < 12000) {
				// 获取运行的服务
				ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				ArrayList<ActivityManager.RunningServiceInfo> services = (ArrayList<ActivityManager.RunningServiceInfo>) mActivityManager.
						getRunningServices(Integer.MAX_VALUE);
				for (int i = 0; i < services.size(); i++) {
					if (services.get(i).service.getClassName().toString()
							.equals("com.elbefen.mynciclib.pushmessage.MessageService")) {
						if (services.get(i).service.getPackageName().equals(context.getPackageName())) {
							repeatClose = false;
							Log.e("tag", "onStartCommand package=" + context.getPackageName() + " sp=" + services.get(i).service.getPackageName() + " repeatClose=" + repeatClose);
						} else {
							repeatClose = true;
							Log.e("tag", "onStartCommand package=" + context.getPackageName() + " sp=" + services.get(i).service.getPackageName() + " repeatClose=" + repeatClose);
							stopThread("onStartCommand ");
						}
						break;
					}
				}

				if (repeatClose) {
					Intent serviceintent = new Intent(context, MessageService.class);
					context.stopService(serviceintent);
					// START_NOT_STICKY keeps the system from recreating this copy after it is
					// stopped.
					return START_NOT_STICKY;
				}
			}

			if (Math.abs(System.currentTimeMillis() - runThreadTime) < 2000) {
				return START_STICKY;
			}

			runThreadTime = System.currentTimeMillis();
			if (!CheckDispose.checkNetUsable(context)) return START_STICKY;
			checkMsgCir();
		}catch(Exception e){
			e.printStackTrace();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A lock is created and acquired only when none is held, so repeated backoff rounds hold at
	 * most one lock.
	 */
	private void acquireWakeLock()
	{
		try {
			if (null == wakeLock)
			{
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "PostLocationService");
				if (null != wakeLock)
				{
					wakeLock.acquire();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void releaseWakeLock()
	{
		try {
			{
				if (null != wakeLock)
				{
					wakeLock.release();
					// Clearing the field lets acquireWakeLock create a new lock next time.
					wakeLock = null;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (Build.VERSION.SDK_INT < 18) {
				stopForeground(true);
			}

			unregisterReceiver(receiver);
			Log.i("tag", "MessageService server onDestroy");
			if (pushmsgthread != null) {
				pushmsgthread.isRunning = false;
				if (pushmsgthread.isConnect) {
					pushSocket.closePushSocket("MessageService onDestroy");
				}
				pushmsgthread = null;
			}

			if (am != null && pendingIntent != null) {
				am.cancel(pendingIntent);
			}

			if(!repeatClose){
				Intent localIntent = new Intent();
				localIntent.setClass(this, MessageService.class);
				startService(localIntent);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Binder given to PushManager clients. setApplicationName records the caller's package and
	 * rebroadcasts the current id so a newly bound client learns it.
	 */
	private class MyServiceImpl extends ElbefenAIDL.Stub {
		public void setApplicationName(String pname)throws RemoteException {
			try{
				synchronized (applicationName) {
					applicationName.put(pname, pname);
				}
				Log.e("tag", "setApplicationName=" + pname);
			}catch(JSONException e){
				e.printStackTrace();
			}

			if (boardcastid != null && boardcastid.length() > 0) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.boardcastid");
				intent.putExtra("boardcastid", boardcastid);
				context.sendBroadcast(intent);
			} else {
				Log.e("tag", "boardcastid=null");
			}
		}

		/**
		 * Returns the recorded names as JSON object text, with each name mapped to itself.
		 */
		public String getApplicationName() throws RemoteException {
			synchronized (applicationName) {
				return applicationName.toString();
			}
		}

		public void setApplicationId(String appid) throws RemoteException {

		}

		public void setSecurityCode(String scode) throws RemoteException {

		}

		public String getApplicationId() throws RemoteException {
			return "";
		}

		public String getSecurityCode() throws RemoteException {
			return "";
		}
	}
}
