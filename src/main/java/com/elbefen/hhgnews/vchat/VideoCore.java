/*
 * Manages a video call through the AnyChat SDK and relays its events back to the app. InitSDK must
 * run first: it registers this object as the SDK event handler, sets SDK options, chooses a
 * camera, connects to ApplicationApp.ipAdd on port 8906 and logs in. The SDK then calls back:
 * after a successful login the object enters the configured room, and user-list and room-entry
 * events pick the peer (otherID) and open both parties' camera and microphone through initVideo.
 * The remaining public methods switch camera, voice and video on or off, keeping connectionType at
 * 1 for video on and 0 for off, and onDestroy tears everything down.
 */
package com.elbefen.hhgnews.vchat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.Toast;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.elbefen.hhgnews.ApplicationApp;

import java.util.ArrayList;
import java.util.List;

public class VideoCore implements AnyChatBaseEvent {
	private int UserselfID = 0;
	private VideoChatcallback callback;
	private String mStrName = "name";
	/**
	 * Server port used by Connect in InitSDK; the constructor does not change it.
	 */
	private int mSPort = 8906;
	private int mSRoomID = 1;

	private final int SHOWLOGINSTATEFLAG = 0x001;
	private final int SHOWWAITINGSTATEFLAG = 0x002;
	private final int SHOWLOGOUTSTATEFLAG = 0x003;
	private final int LOCALVIDEOAUTOROTATION = 0x001;

	public SurfaceView selfView;
	public SurfaceView otherView;

	/**
	 * Rebuilt on each online-user event with this user first, followed by each online user; the
	 * last entry's id becomes otherID.
	 */
	private List<VideoRoleInfo> mRoleInfoList = new ArrayList<VideoRoleInfo>();
	/**
	 * Id of the remote peer; 0 until a user event picks one. The methods here use -1 for the local
	 * user.
	 */
	public int otherID = 0;
	public AnyChatCoreSDK anyChatSDK;
	public Context context;
	public int connectionType=1;
	public VideoCore(Context context, SurfaceView selfView,
			SurfaceView otherView, int mSRoomID, String mStrName,int connectionType) {
		this.context = context;
		this.selfView = selfView;
		this.otherView = otherView;
		this.mSRoomID = mSRoomID;
		this.mStrName = mStrName;
		this.connectionType=connectionType;
	}

	public void InitSDK() {
		if (anyChatSDK == null)
			anyChatSDK = AnyChatCoreSDK.getInstance(context);

		anyChatSDK.SetBaseEvent(this);

		anyChatSDK.InitSDK(Build.VERSION.SDK_INT, 0);

		anyChatSDK.mSensorHelper.InitSensor(context);
		AnyChatCoreSDK.mCameraHelper.SetContext(context);
		AnyChatCoreSDK.mAudioHelper.SetContext(context);

		AnyChatCoreSDK.SetSDKOptionInt(95, 3);
		AnyChatCoreSDK.SetSDKOptionInt(83, 5);
		AnyChatCoreSDK.SetSDKOptionInt(70, 3);
		AnyChatCoreSDK.SetSDKOptionInt(74, 3);
		AnyChatCoreSDK.SetSDKOptionInt(98, 1);

		String[] strVideoCaptures;
		// 如果开启了内置的Camera模块，则需要将Camera的预览SurfaceView传递给Camera Helper
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
			selfView.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);
		}
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
			// 如果指定视频捕获为内置的Camera时，则需要根据实际情况选择
			// 前置或后置Camera
			if (AnyChatCoreSDK.mCameraHelper.GetCameraNumber() > 1)
				AnyChatCoreSDK.mCameraHelper
						.SelectVideoCapture(1);
		} else {
			// When the SDK enumerates more than one capture device, the first device name
			// containing "Front" is chosen; with one or none the default capture stays.
			strVideoCaptures = anyChatSDK.EnumVideoCapture();
			if (strVideoCaptures != null && strVideoCaptures.length > 1) {
				for (int i = 0; i < strVideoCaptures.length; i++) {
					String strDevices = strVideoCaptures[i];
					if (strDevices.indexOf("Front") >= 0) {
						anyChatSDK.SelectVideoCapture(strDevices);
						break;
					}
				}
			}
		}

		// Connect and Login only start the process; the results arrive later through
		// OnAnyChatConnectMessage and OnAnyChatLoginMessage.
		anyChatSDK.Connect(ApplicationApp.ipAdd, mSPort);

		anyChatSDK.Login(mStrName, "");
	}

	private void initVideo() {
		// When option 83 reads back as 5, the peer's video is drawn on otherView by binding its
		// holder and assigning otherID to that binding.
		if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5) {
			int bindindex = anyChatSDK.mVideoHelper
					.bindVideo(otherView.getHolder());
			anyChatSDK.mVideoHelper.SetVideoUser(bindindex, otherID);
		}

		anyChatSDK.UserCameraControl(otherID, 1);
		anyChatSDK.UserSpeakControl(otherID, 1);
		anyChatSDK.UserCameraControl(-1, 1);
		anyChatSDK.UserSpeakControl(-1, 1);
	}


	/**
	 * Each release step has its own try block, so a failure in one step does not skip the later
	 * ones; media is stopped first, then the session is logged out and left, and the SDK is
	 * released last.
	 */
	public void onDestroy() {
		try {
			anyChatSDK.UserCameraControl(otherID, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			anyChatSDK.UserSpeakControl(otherID, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			anyChatSDK.UserCameraControl(-1, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			anyChatSDK.UserSpeakControl(-1, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			anyChatSDK.mSensorHelper.DestroySensor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			AnyChatCoreSDK.mAudioHelper.ReleaseAudioPlayer();
			AnyChatCoreSDK.mAudioHelper.ReleaseAudioRecorder();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			anyChatSDK.Logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			anyChatSDK.LeaveRoom(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			anyChatSDK.Release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	protected void onRestart() {
		// Registers this object as the event handler again, since the SDK delivers events to a
		// single registered handler.
		anyChatSDK.SetBaseEvent(this);
	}

	public interface VideoChatcallback {
		public void VideoChatLogin(boolean bSuccess, int userid);

		public void ErrorListener(String ErrorCode, int type);
	}

	public void setCallBackListener(VideoChatcallback callback) {
		this.callback = callback;
	}

	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		if (!bSuccess)
			showText("连接服务器失败，自动重连，请稍后...");
	}

	public void showText(String text) {
		Log.e("tag", text);
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

	}

	@Override//登录回调事件
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
		// An error code of 0 means success: the client enters room mSRoomID and reports its own
		// user id to the callback. Any other code is only shown as a toast.
		if (dwErrorCode == 0) {
			int sHourseID = Integer.valueOf(mSRoomID);
			anyChatSDK.EnterRoom(sHourseID, "");
			UserselfID = dwUserId;
			if (callback != null)
				callback.VideoChatLogin(true, UserselfID);
			Log.e("tag", "连接服务器成功");
		} else
			showText("登录失败，errorCode：" + dwErrorCode);

	}
	//打开本地视频
	public void openVideo() {
		try {
			anyChatSDK.UserCameraControl(-1, 1);
			connectionType=1;
		} catch (Exception e) {
		}
	}
     
	/**
	 * Returns null if the SDK call throws, so callers must handle null.
	 */
	public int[] anyChatGetOnlineUser(){
		int[] data = null;
		try{
			data = anyChatSDK.GetOnlineUser();
		}catch(Exception e){
			e.printStackTrace();
		}
		return data;
	}
	//开启所有视频
	public void openAllVideo() {
		try {
			anyChatSDK.UserCameraControl(otherID, 1);
			anyChatSDK.UserCameraControl(-1, 1);
			connectionType=1;
		} catch (Exception e) {
		}
	}
	//关闭本地视频
	public void closeVideo() {
		try {
			anyChatSDK.UserCameraControl(-1, 0);
			connectionType=0;
		} catch (Exception e) {
		}
	}
	//关闭所有视频
	public void closeAllVideo() {
		try {
			anyChatSDK.UserCameraControl(otherID, 0);
			anyChatSDK.UserCameraControl(-1, 0);
			connectionType=0;
		} catch (Exception e) {
		}
	}

	public void openVoice() {
		anyChatSDK.UserSpeakControl(-1, 1);
	}

	public void closeVoice() {
		anyChatSDK.UserSpeakControl(-1, 0);
	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
		System.out.println("OnAnyChatEnterRoomMessage" + dwRoomId + "err:"
				+ dwErrorCode);
	}
    //双路视频模式 
	public void changeMode(int i) {
		if (i == 1) {
			anyChatSDK.UserCameraControl(-1, 1);
		} else {
			anyChatSDK.UserCameraControl(-1, 0);
		}
	}
	//听筒－扬声器切换模式
	public void setPlayMode(int mode) {
		AnyChatCoreSDK.mAudioHelper.SwitchPlayMode(mode);
	}
	 //切换前置、后置摄像头
	public void changeCamera() {
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
			AnyChatCoreSDK.mCameraHelper.SwitchCamera();
		} else {
			// Selects the first capture device whose name differs from the current one and
			// restarts the local camera on it; if either the list or the current name is null,
			// nothing happens.
			String[] strVideoCaptures = anyChatSDK.EnumVideoCapture();
			String temp = anyChatSDK.GetCurVideoCapture();

			if (strVideoCaptures != null && temp != null)
			for (int i = 0; i < strVideoCaptures.length; i++) {
				if (!temp.equals(strVideoCaptures[i])) {
					anyChatSDK.UserCameraControl(-1, 0);
					anyChatSDK.SelectVideoCapture(strVideoCaptures[i]);
					anyChatSDK.UserCameraControl(-1, 1);
					break;
				}
			}
		}
	}
	/**
	 * 视频开关
	 * */
	public int videoControl() {
		int status = 0;
		// Local camera state 2 makes both cameras turn off and returns 0; any other state turns
		// both on and returns 1, so the result gives the new video state.
		if (anyChatSDK.GetCameraState(-1) == 2) {
			anyChatSDK.UserCameraControl(otherID, 0);
			anyChatSDK.UserCameraControl(-1, 0);
			connectionType=0;
		} else {
			anyChatSDK.UserCameraControl(otherID, 1);
			anyChatSDK.UserCameraControl(-1, 1);
			connectionType=1;
			status = 1;
		}
		return status;
	}
	
	public int voiceControl() {
		int status = 0;
		// Speak state 1 turns local audio off and returns 0; any other state turns it on and
		// returns 1.
		if (anyChatSDK.GetSpeakState(-1) == 1) {
			anyChatSDK.UserSpeakControl(-1, 0);
		} else {
			anyChatSDK.UserSpeakControl(-1, 1);
			status = 1;
		}
		return status;
	}
	public void setconnectionType(int k){
		connectionType=k;
	}
	
	public int getconnectionType(){
		return connectionType;
	}
	
	private void refreshAV() {
		// The peer's and the local camera are opened only in video mode (1); both microphones are
		// opened in either mode.
		if (connectionType == 1) { // 语音视频
			anyChatSDK.UserCameraControl(otherID, 1);
			anyChatSDK.UserCameraControl(-1, 1);
		}
		anyChatSDK.UserSpeakControl(otherID, 1);
		anyChatSDK.UserSpeakControl(-1, 1);
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
		mRoleInfoList.clear();

		int userID[] = anyChatSDK.GetOnlineUser();
		VideoRoleInfo userselfInfo = new VideoRoleInfo();
		userselfInfo
				.setName(anyChatSDK.GetUserName(UserselfID) + "(自己)");
		userselfInfo.setUserID(String.valueOf(UserselfID));
		mRoleInfoList.add(userselfInfo);
		// GetOnlineUser appears not to include this user, since this user is added separately
		// above; with two or more entries the most recently listed user is taken as the peer.
		for (int i = 0; i < userID.length; i++) {
			VideoRoleInfo roleInfo = new VideoRoleInfo();
			roleInfo.setName(anyChatSDK.GetUserName(userID[i]));
			roleInfo.setUserID(String.valueOf(userID[i]));
			mRoleInfoList.add(roleInfo);
		}
		if (mRoleInfoList != null && mRoleInfoList.size() > 1) {
			otherID = Integer
					.parseInt(mRoleInfoList.get(mRoleInfoList.size() - 1)
							.getUserID());
			initVideo();
		}
	}

	public void anyChatSDKLogOut(){
		try {
			anyChatSDK.Logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
		// On entry the new user is appended and, as it is now last, becomes otherID and gets
		// video; on exit the matching entries are removed, while otherID keeps its value.
		if (bEnter) {
			VideoRoleInfo roleInfo = new VideoRoleInfo();
			roleInfo.setUserID(String.valueOf(dwUserId));
			roleInfo.setName(anyChatSDK.GetUserName(dwUserId));
			mRoleInfoList.add(roleInfo);
			if (mRoleInfoList != null && mRoleInfoList.size() > 1) {
				otherID = Integer
						.parseInt(mRoleInfoList.get(mRoleInfoList.size() - 1)
								.getUserID());
				initVideo();
			}
		} else {
			for (int i = 0; i < mRoleInfoList.size(); i++) {// 遍历
				if (mRoleInfoList.get(i).getUserID().equals("" + dwUserId)) {
					mRoleInfoList.remove(i);
				}
			}
		}
	}
    //用语音连接关闭监听
	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
		showText("连接关闭，errorCode：" + dwErrorCode);
		Log.e("mams", "连接关闭，errorCode：" + dwErrorCode);
		// Notifies the rest of the app through a broadcast with action
		// android.intent.action.voicechat and the extra "action" set to "voice_close".
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("action", "voice_close");
		intent.setAction("android.intent.action.voicechat");
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}
}
