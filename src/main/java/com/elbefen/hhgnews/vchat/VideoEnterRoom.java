/*
 * Connects to the video-chat server, logs in under the given name, enters a numbered room and
 * keeps a list of the users in that room, reporting to a callback. The constructor creates and
 * configures the shared SDK instance and registers this object for its events, then calls Connect
 * and Login. A successful login event enters the room. The online-user and user-at-room events
 * then rebuild or update the member list. Whenever that list holds more than the local user,
 * StartVideo receives the id of its last entry. Set the callback with setCallBackListener for
 * login and video events to reach a caller.
 */
package com.elbefen.hhgnews.vchat;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.elbefen.hhgnews.ApplicationApp;

import java.util.ArrayList;
import java.util.List;

public class VideoEnterRoom implements AnyChatBaseEvent
{
	private static final int SHOWLOGINSTATEFLAG = 1;
	// 用户登陆，成功后，要更新状态栏
	private static final int SHOWWAITINGSTATEFLAG = 2;
	// 更新状态栏，等待对方接入
	private static final int SHOWLOGOUTSTATEFLAG = 3;
	// 用户退出登陆
	private  int LOCALVIDEOAUTOROTATION = 1;
	// 本地视频自动旋转配置
	public AnyChatCoreSDK anyChatSDK;
	// SDK核心对象
	private boolean bNeedRelease = false;
	// 用于判断是否需要释放SDK
	private Context context;
	private String mStrName = "name"; // 用户自己名字
	/**
	 * Server port, used by Connect together with the application's ipAdd.
	 */
	private int mSPort = 8906;

	private int mSRoomID = 1;
	/**
	 * Room members as this client sees them; after an online-user refresh, index 0 is the local
	 * user, and StartVideo always gets the last entry.
	 */
	private List<VideoRoleInfo> mRoleInfoList = new ArrayList<VideoRoleInfo>();
	/**
	 * Id from the successful login event, used to name the local user's entry in the member list.
	 */
	private int UserselfID;

	public VideoEnterRoom(Context context, int RoomID, String name)
	{
		this.context = context;
		this.mSRoomID = RoomID;

		// InitSDK must run before Connect so that the SDK object exists and this object already
		// receives its events.
		InitSDK();

		mStrName = name;

		// The results of Connect and Login come back through the connect and login events handled
		// below, not from these calls.
		anyChatSDK.Connect(ApplicationApp.ipAdd, mSPort);
		anyChatSDK.Login(mStrName, "");

	}
	public void anyChatSDKLogOut()
	{
		try
		{
			// Exceptions from Logout are printed and swallowed, so callers need no handling.
			anyChatSDK.Logout();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	private void InitSDK()
	{
		// Creates and configures the SDK only once per object; later calls keep the existing
		// instance and options.
		if (anyChatSDK == null)
		{
			anyChatSDK = AnyChatCoreSDK.getInstance(context);
			// 设置事件回调接口（重要）
			anyChatSDK.SetBaseEvent(this);
			// 初始化SDK
			anyChatSDK.InitSDK(Build.VERSION.SDK_INT, 0);
			// 视频采集与显示相关参数设置
			AnyChatCoreSDK.SetSDKOptionInt(95, 3);
			AnyChatCoreSDK.SetSDKOptionInt(83, 5);
			AnyChatCoreSDK.SetSDKOptionInt(70, 3);
			AnyChatCoreSDK.SetSDKOptionInt(74, 3);
			AnyChatCoreSDK.SetSDKOptionInt(98, 1);

			// Marks that onDestroy must leave the room, log out and release the SDK.
			bNeedRelease = true;
		}
	}
	public void onDestroy() {
		// Runs only while bNeedRelease is true; a successful login clears it, so after that this
		// block is skipped.
		if (bNeedRelease)
		{ // 判断是否需要释放SDK
		  // 退出房间
			anyChatSDK.LeaveRoom(-1);
			// 注销登录（可选，主动去注销登录，下线状态会更加明确）
			anyChatSDK.Logout();
			// 释放SDK所有资源
			anyChatSDK.Release();
		}
	}

	public void onRestart() {
		anyChatSDK.SetBaseEvent(this);
	}

	// 方便使用的一个方法
	private void showLog(String content)
	{
		Log.e("tag", content);
		Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		// Only failures are shown; success is silent and the login event follows.
		if (!bSuccess)
		{
			Log.e("tag", "连接服务器失败，自动重连，请稍后...");
			Toast.makeText(context, "连接服务器失败，自动重连，请稍后...", Toast.LENGTH_SHORT).show();
		}
	}

	public interface VideoChatcallback
	{
		public void VideoChatLogin(boolean result, int UserName);

		public void StartVideo(int UserName);

		public void ErrorListener(String message, int result);
	}

	private VideoChatcallback callback;

	public void setCallBackListener(VideoChatcallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode)
	{
		// Error code 0 is success: the configured room is entered and the user id is passed to the
		// callback.
		if (dwErrorCode == 0)
		{
			bNeedRelease = false;

			int sHourseID = mSRoomID;
			// 进入房间
			anyChatSDK.EnterRoom(sHourseID, "");
			UserselfID = dwUserId;

			if (callback != null)
			{
				callback.VideoChatLogin(true, UserselfID);
			}
		}
		else
		{
			if (callback != null)
			{
				// On failure the callback gets false with user id 0, and the error code is shown
				// in a toast.
				callback.VideoChatLogin(false, 0);
			}
			Toast.makeText(context, "连接服务器失败，errorCode：" + dwErrorCode, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode)
	{

		Log.e("tag", "OnAnyChatEnterRoomMessage" + dwRoomId + "err:" + dwErrorCode);
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId)
	{
		Log.e("tag", "OnAnyChatOnlineUserMessage");

		// The list is rebuilt from scratch on each online-user event, so entries added earlier by
		// user-at-room events are dropped.
		mRoleInfoList.clear();
		// 获取房间内的在线用户
		int idList[] = anyChatSDK.GetOnlineUser();

		// The local user goes first, with a suffix marking it as self.
		VideoRoleInfo myRoleInfo = new VideoRoleInfo();
		myRoleInfo.setName(anyChatSDK.GetUserName(UserselfID) + "(自己)");
		myRoleInfo.setUserID(String.valueOf(UserselfID));

		mRoleInfoList.add(myRoleInfo);

		// Example: ids {12, 34} give the list [self, 12, 34] of size 3, so StartVideo gets 34.
		for (int i = 0; i < idList.length; i++)
		{
			VideoRoleInfo info = new VideoRoleInfo();
			info.setName(anyChatSDK.GetUserName(idList[i]));
			info.setUserID(String.valueOf(idList[i]));
			mRoleInfoList.add(info);
		}
		if (mRoleInfoList.size() > 1)
		{
			if(callback !=null){
					callback.StartVideo(Integer.parseInt(mRoleInfoList.get(mRoleInfoList.size() - 1).getUserID()));
			}	
		}
	}

	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter)
	{
		// A joining user is appended, so it becomes the last entry and the one passed to
		// StartVideo.
		if (bEnter)
		{
			VideoRoleInfo info = new VideoRoleInfo();
			info.setUserID(String.valueOf(dwUserId));
			info.setName(anyChatSDK.GetUserName(dwUserId));
			mRoleInfoList.add(info);
		}
		else
		{
			for (int i = 0; i < mRoleInfoList.size(); i++)
			{
				// Ids are stored as strings, so the int is made into a string before comparing.
				if (mRoleInfoList.get(i).getUserID().equals("" + dwUserId))
				{
					mRoleInfoList.remove(i);
				}
			}
		}

		// Example: with [self, 12], user 34 joining calls StartVideo(34); if 34 then leaves, the
		// list is back to [self, 12] and StartVideo(12) is called.
		if (mRoleInfoList.size() > 1)
		{
			if(callback !=null){
				callback.StartVideo(Integer.parseInt(mRoleInfoList.get(mRoleInfoList.size() - 1).getUserID()));
			}	
		}

	}

	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode)
	{
		// A closed link only produces a log line and a toast here.
		showLog("连接关闭，errorCode：" + dwErrorCode);
	}

}
