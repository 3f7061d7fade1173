/*
 * Turns server reply prefixes into numeric codes and reacts to failure codes. On failure it
 * empties the local MsgUserInf and hhgNews tables and posts a kick-out message to the application
 * handler. startKickOut carries out the logout and shows a dialog that cannot be cancelled, whose
 * confirm button ends the process. The class also checks whether a named service is running and
 * whether an active network is available. The static kickoutime is written by startKickOut and
 * read by intoKickOut, so a kick-out started within the last second suppresses further handler
 * messages.
 */
package com.elbefen.hhgnews.helper;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.elbefen.hhgnews.AppObserverManager;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据处理方法
 */
public class CheckDispose {
	
	/**
	 * Wall-clock milliseconds of the last startKickOut call; it is 0 until then, so the first
	 * intoKickOut always passes the one-second check.
	 */
	private static long kickoutime=0;
	/**
	 * Check is running a service
	 *
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean serverIsWorked(Context context, String className){
		boolean isWorked=false;
		// Asks for up to Integer.MAX_VALUE entries so that no running service is cut off; the
		// match is on the full class name, and the loop stops at the first hit.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
		List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE); 
		for(int i=0; i<runningServices.size() ; i++){ 
			if (runningServices.get(i).service.getClassName().toString().equals(className)) { 
				isWorked =true;
				ApplicationApp.Logd("mams", "CheckDispose serverisWorked " + className + "已启动 return " + className);
				break; 
			}
		} 
		return isWorked;
	}
	
	/**
	 * 踢出
	 *
	 * @param context
	 * @param con
	 */
	public static void intoKickOut(Context context,String con){
		// Both tables are emptied on every call, even when the handler message below is suppressed
		// by the time check.
		try{
			//清空数据
			ApplicationApp.mamsDB.execSQL("delete from MsgUserInf");
			ApplicationApp.mamsDB.execSQL("delete from hhgNews");
			
			/**
			 * kickoutime 如果在短时间内连续收到该通知则不处理
			 */
			if(Math.abs(System.currentTimeMillis()-kickoutime)>1000){
				// Message what=1 carries the reason text under the key "kickout_con" to
				// ApplicationApp.handler.
				Message msg =new Message();
				Bundle b = new Bundle();
				b.putString("kickout_con", con);
				msg.setData(b);
				msg.what=1;
				ApplicationApp.handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void startKickOut(Context context, String con) {
		try {
			// Stamped first, so intoKickOut calls that arrive within the next second send no
			// further kick-out message.
			kickoutime = System.currentTimeMillis();
			Log.e("tag", "intoKickOut con=" + con);
			ApplicationApp.notification.clearAll();
			AppObserverManager.notifyUserLogout();// 通知各个activity退出
			DataDisposeLayer.logout(context);

			// Only the dialogsure button is handled; because the dialog cannot be cancelled,
			// confirming is the only way out, and it ends the process.
			BaseDialog ask = new BaseDialog(context, "base",ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
						@Override
						public void OnClick(Dialog dialog, View v,String editTextStr) {
							switch (v.getId()) {
							case R.id.dialogsure:
								dialog.dismiss();
								android.os.Process
										.killProcess(android.os.Process.myPid());
								break;
							}
						}
					});
			ask.setTitleText("提示");
			ask.setContentText(con);
			ask.setCancelable(false);
			ask.setButtonText("退出", "");
			ask.getWindow().setType(2003);
			ask.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * 检查返回值是否报错
	 *
	 * @param result
	 * @param context
	 * @return
	 */
	public static int checkReturn(String result,Context context){
		// The prefix checks run in order. For example, "-300xyz" yields 3 and kicks out with the
		// wrong-password text, "-500" yields 5 without a kick-out, "+..." yields 0, and any other
		// text stays -1.
		int checktype=-1;
		if(result.startsWith("+")){
			//成功
			checktype=0;
		} else if(result.startsWith("-100")){
			//软件校验失败
			intoKickOut(context,"软件校验失败");
			checktype=1;
		} else if(result.startsWith("-200")){
			//用户不存在
			intoKickOut(context,"用户不存在");
			checktype=2;
		} else if(result.startsWith("-300")){
			//密码不正确
			intoKickOut(context,"密码不正确");
			checktype=3;
		} else if(result.startsWith("-400")){
			//安全码不正确
			intoKickOut(context,"安全码不正确");
			checktype=4;
		} else if(result.startsWith("-500")){
			checktype=5;
		}
		return checktype;
	}
	
	public static boolean checkNetUsable(Context context) {
		//网络检测
		ConnectivityManager connectivityManager = 
			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);         
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); 
		// A null active network means there is no connection at all; both that case and an
		// unavailable network count as unusable.
		if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the reply code of a server line: 0 for "+", 1 to 5 for -100 to -500, -1 otherwise
	 * (also for null). Nothing else is done; errorReturn acts on the code.
	 */
	public static int CheckStrReturn(String result){
		if(result==null){
			return -1;
		} else if(result.startsWith("+")){
			return 0;
		} else if(result.startsWith("-100")){
			return 1;
		} else if(result.startsWith("-200")){
			return 2;
		} else if(result.startsWith("-300")){
			return 3;
		} else if(result.startsWith("-400")){
			return 4;
		} else if(result.startsWith("-500")){
			return 5;
		}
		return -1;
	}

	/**
	 * Acts on a code from CheckStrReturn as checkReturn does: codes 1 to 4 kick the user out.
	 */
	public static void errorReturn(int checktype,Context context){
		// Codes 0, 5 and -1 match no case and cause no action.
		switch(checktype){
		case 1:
			intoKickOut(context,"软件校验失败");
			break;
		case 2:
			intoKickOut(context,"用户不存在");
			break;
		case 3:
			intoKickOut(context,"密码不正确");
			break;
		case 4:
			intoKickOut(context,"安全码不正确");
			break;
		}
	}

	public static void checkreturn(Context context,int checktype){
		// Only reorders the arguments for errorReturn.
		errorReturn(checktype,context);
	}
}
