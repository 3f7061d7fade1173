/*
 * Client-side entry for apps using the push library. startWork binds to MessageService in
 * whichever package already runs it, or in its own package, and pings the service with a sendheart
 * broadcast. Once connected, it reports its package name through the AIDL interface.
 * getBoardCastId returns the service's id when it is known in this process, and otherwise
 * registers directly over a short-lived socket. unbindService releases the binding.
 */
package com.elbefen.mynciclib.pushmessage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.mynciclib.ElbefenAIDL;
import com.elbefen.mynciclib.helper.CheckDispose;
import com.elbefen.mynciclib.helper.DeviceInf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushManager {
	/**
	 * Static and shared by all instances; the constructor overwrites it, while startWork sets it
	 * only when it is still null.
	 */
	public static Context context=null;
	public ElbefenAIDL aidlService;
	JSONObject packageName;
	/**
	 * Counts disconnects since the last successful bind: rebinding is tried for counts 1 to 3, and
	 * a bind that succeeds resets it to 0.
	 */
	int error = 0;

	public PushManager(Context ctx){
		context=ctx;
	}

	private ServiceConnection conn = new ServiceConnection() {
		// 绑定服务异常时执行
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e("magc", "dis onServiceDisconnected service ..." + name.getPackageName() + " =" + name.getClassName());
			error++;
			if (error < 4) {
				startWork(context, "PushManager ServiceConnection conn");
			}
		}

		// 绑定服务成功时执行
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e("magc", "onServiceConnected bind service .....");
			// The stub is null only when the binder is null; the package name is then sent so the
			// service records it and rebroadcasts its id.
			aidlService = ElbefenAIDL.Stub.asInterface(service);
			if (aidlService != null) {
				try {
					aidlService.setApplicationName(context.getPackageName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	public void startWork(Context ctx,String log){
		if(context==null) {
			context=ctx;
		}

		try {
			// An empty result means no running copy was found, so the app's own package hosts the
			// service.
			String packageName = CheckDispose.getServerPackageName(context, "com.elbefen.mynciclib.pushmessage.MessageService");
			if (packageName.isEmpty()) {
				packageName = context.getPackageName();
			}

				Intent service = new Intent();
				ComponentName comp = new ComponentName(packageName, "com.elbefen.mynciclib.pushmessage.MessageService");
				service.setComponent(comp);
				boolean bindsuccess = context.bindService(service, conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
				if (bindsuccess) {
					error = 0;
				}
			Log.i("tag", "bindService bindsuccess xxxxxxxxxxxxxx="+bindsuccess+" log="+log);

			// The broadcast goes out whether or not binding succeeded, so a service that is
			// already running runs its connection check.
			Intent sendHeart=new Intent("com.elbefen.mynciclib.sendheart");
			ctx.sendBroadcast(sendHeart);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same "reg_device" request as MessageService.createSocket on a blocking socket with
	 * 20000 ms connect and read timeouts. It returns the first element of a "+[...]" reply, or an
	 * empty string on a failed or other reply. It blocks, so it must not run on the main thread.
	 */
	public String getBoardCastId(){
		String boardcastId="";

		if(MessageService.boardcastid!=null&&MessageService.boardcastid.length()>0){
			boardcastId=MessageService.boardcastid;
			return boardcastId;
		}

		Socket mainSocket = new Socket();
		try{
			SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, MessageService.port);
			mainSocket.connect(isa, 20000);
			mainSocket.setSoTimeout(20000);
			PrintWriter outs = new PrintWriter(mainSocket.getOutputStream());

			JSONArray bindArray = new JSONArray();
			bindArray.put("reg_device");
			bindArray.put(DeviceInf.loadDeviceId(context));
			bindArray.put(DeviceInf.getDeviceInf(context));
			String bindQP = bindArray.toString();

			outs.print(bindQP + "\r\n");
			outs.flush();
			BufferedReader ins = new BufferedReader(new InputStreamReader(mainSocket.getInputStream()));
			String resultData = ins.readLine();
			if (resultData.startsWith("+")) {
				JSONArray jsonarray = new JSONArray(resultData.substring(1));
				boardcastId = jsonarray.getString(0);
				return boardcastId;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				// The socket is closed on every path, including a successful return.
				mainSocket.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		return boardcastId;
	}

	public void unbindService(){
		try{
			context.unbindService(conn);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
