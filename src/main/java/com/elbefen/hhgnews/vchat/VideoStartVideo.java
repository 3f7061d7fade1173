/*
 * Runs the audio and video of a call with one remote user: the local camera is drawn in one
 * SurfaceView and the remote user in the other. The constructor creates an SDK object and
 * registers this object for its events. InitData then binds the views, selects the front camera,
 * and opens the camera and microphone at both ends, the cameras only when connectionType is 1.
 * openVideo, closeVideo and videoControl set connectionType, and onPause and refreshAV read it to
 * switch both cameras together. onPause, onRestart and onDestroy follow the host screen's
 * lifecycle. onDestroy releases the SDK, and a closed link calls it and then broadcasts a close
 * action.
 */
package com.elbefen.hhgnews.vchat;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;

public class VideoStartVideo implements AnyChatBaseEvent
{
	public AnyChatCoreSDK anychatSDK;
	public Context context;
	/**
	 * 1 means video on; any other value means video off, because the camera calls compare it only
	 * with 1.
	 */
	public int connectionType = 1; // 视频接通后的连接模式
	/**
	 * Set true by onPause and back to false by onRestart.
	 */
	boolean bOnPaused = false;
	private boolean bSelfVideoOpened = false;
	private boolean bOtherVideoOpened = false;
	private SurfaceView mMyView;
	private SurfaceView mOtherView;
	public DisplayMetrics dMetrics;
	/**
	 * Id of the remote user whose video and audio are shown; 0 means no remote user, and the next
	 * user who enters takes the slot.
	 */
	int userID;

	public VideoStartVideo(Context context, int UserID, DisplayMetrics display, SurfaceView myview, SurfaceView otherview, int connectionType)
	{
		this.context = context;
		this.userID = UserID;
		this.connectionType = connectionType;
		this.dMetrics = display;
		this.mMyView = myview;
		this.mOtherView = otherview;
		// InitSDK must run first, because InitData uses the SDK object and its camera and video
		// helpers.
		InitSDK();
		InitData();
	}

	private void InitSDK()
	{
		// Unlike the room-entry class, which uses getInstance, this class builds its own SDK
		// object with new and becomes its event handler.
		anychatSDK = new AnyChatCoreSDK();
		// 设置事件回调
		anychatSDK.SetBaseEvent(this);
		// 初始化加速及方向 sensor
		anychatSDK.mSensorHelper.InitSensor(context);
		// 设置摄像头辅助类的上下文
		AnyChatCoreSDK.mCameraHelper.SetContext(context);
	}

	private void InitData()
	{

		// 本地视频采集，Java方式
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3)
		{
			// The camera helper is added as a callback of the local view's surface holder, so
			// capture follows that surface's lifecycle.
			mMyView.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);
		}
		// 远程视频显示
		if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5)
		{
			// 启用远程视频的GPU加速
			int index = anychatSDK.mVideoHelper.bindVideo(mOtherView.getHolder());
			// Binds the remote view to the video helper and assigns the current remote user to the
			// returned slot.
			anychatSDK.mVideoHelper.SetVideoUser(index, userID);
		}

		SurfaceHolder surfaceHolder = mOtherView.getHolder();
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		// Puts the local view above the remote view, so the quarter-width preview is drawn on top.
		mMyView.setZOrderOnTop(true);

		// The remote camera follows connectionType, while remote audio is always opened; -1 in
		// later calls addresses the local user.
		if (connectionType == 1)
		{
			anychatSDK.UserCameraControl(userID, 1);
		}
		else
		{
			anychatSDK.UserCameraControl(userID, 0);
		}
		anychatSDK.UserSpeakControl(userID, 1);

		// 打开本地摄像头、麦克风
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3)
		{ // Java视频捕获模式
			// With more than one camera, index 1 is selected as the front camera.
			if (AnyChatCoreSDK.mCameraHelper.GetCameraNumber() > 1)
			{
				// 默认打开前置摄像头
				AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(1);
			}
		}
		else
		{
			// 如果当前有多个摄像头，则只打开前置摄像头
			String[] cameras = anychatSDK.EnumVideoCapture();
			// Otherwise the first camera whose name contains Front is chosen; with one camera or
			// none, the default stays.
			if (cameras != null && cameras.length > 1)
			{
				for (int i = 0; i < cameras.length; i++)
				{
					String camera = cameras[i];
					if (camera.indexOf("Front") >= 0)
					{
						anychatSDK.SelectVideoCapture(camera);
						break;
					}
				}
			}
		}
		// The local camera follows connectionType, like the remote one above.
		if (connectionType == 1)
		{
			anychatSDK.UserCameraControl(-1, 1);
		}
		else
		{
			anychatSDK.UserCameraControl(-1, 0);
		}
		anychatSDK.UserSpeakControl(-1, 1);// 打开自己的麦克风

	}

	public void setPlayMode(int TYPE)
	{
		// 扬声器模式
		AnyChatCoreSDK.mAudioHelper.SwitchPlayMode(TYPE);
	}

	public void changeCamera()
	{
		// 切换前后置摄像头
		if (AnyChatCoreSDK.GetSDKOptionInt(95) != 3)
		{
			// 如果当前有多个摄像头，则切换
			String[] videoCaptures = anychatSDK.EnumVideoCapture();
			String camera = anychatSDK.GetCurVideoCapture();
			// Picks the first listed camera that differs from the current one, so with two cameras
			// this toggles between them; the local camera is closed before the switch and reopened
			// after it.
			if (videoCaptures != null && camera != null)
			for (int i = 0; i < videoCaptures.length; i++)
			{
				if (camera.equals(videoCaptures[i]) == false)
				{
					anychatSDK.UserCameraControl(-1, 0);
					bSelfVideoOpened = false;

					anychatSDK.SelectVideoCapture(videoCaptures[i]);
					anychatSDK.UserCameraControl(-1, 1);
					break;
				}
			}

		}
		else
		{
			AnyChatCoreSDK.mCameraHelper.SwitchCamera();
		}
	}

	// 打开视频
	public void openVideo()
	{
		try
		{
			anychatSDK.UserCameraControl(userID, 1);
			anychatSDK.UserCameraControl(-1, 1);
			// connectionType is set only after both camera calls; an exception is swallowed and
			// leaves it unchanged.
			connectionType = 1;
		}
		catch (Exception e)
		{
		}
	}

	// 关闭视频
	public void closeVideo()
	{
		try
		{
			anychatSDK.UserCameraControl(userID, 0);
			anychatSDK.UserCameraControl(-1, 0);
			connectionType = 0;
		}
		catch (Exception e)
		{
		}
	}

	public int videoControl()
	{
		int result = 0;
		// Toggles both cameras from the local camera state: when GetCameraState(-1) is 2, both
		// close and 0 is returned; otherwise both open and 1 is returned.
		if (anychatSDK.GetCameraState(-1) == 2)
		{// 视频已打开
			anychatSDK.UserCameraControl(userID, 0);
			anychatSDK.UserCameraControl(-1, 0);
			connectionType = 0;
			result = 0;
		}
		else
		{// 视频已关闭
			anychatSDK.UserCameraControl(userID, 1);
			anychatSDK.UserCameraControl(-1, 1);
			connectionType = 1;
			result = 1;
		}
		return result;
	}

	public int voiceControl()
	{
		int result =0;
		// Toggles only the local microphone: when GetSpeakState(-1) is 1, it closes and 0 is
		// returned; otherwise it opens and 1 is returned.
		if (anychatSDK.GetSpeakState(-1) == 1)
		{// 麦已打开
			anychatSDK.UserSpeakControl(-1, 0);
			
		}
		else
		{// 麦已关闭
			anychatSDK.UserSpeakControl(-1, 1);
			result =1;
		}
		return result;
	}
	public void setconnectionType(int i)
	{
		this.connectionType = i;
	}
	public int getconnectionType()
	{
		return this.connectionType;
	}
	private void refreshAV()
	{
		// Cameras are reopened only when connectionType is 1, but both microphones always are.
		if (connectionType == 1)
		{
			anychatSDK.UserCameraControl(userID, 1);
			anychatSDK.UserCameraControl(-1, 1);
		}
		anychatSDK.UserSpeakControl(userID, 1);
		anychatSDK.UserSpeakControl(-1, 1);
		bOtherVideoOpened = false;
		bSelfVideoOpened = false;
	}
	public void onRestart()
	{
		if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5)
		{
			// 启用远程视频的GPU加速
			int index = anychatSDK.mVideoHelper.bindVideo(mOtherView.getHolder());
			anychatSDK.mVideoHelper.SetVideoUser(index, userID);
		}
		refreshAV();
		bOnPaused = false;
	}
	
	public void onPause()
	{
		bOnPaused = true;
		// 如果视频被打开，则暂时关闭
		if (connectionType == 1)
		{
			anychatSDK.UserCameraControl(userID, 0);
			anychatSDK.UserCameraControl(-1, 0);
		}
	}

	public void onDestroy()
	{
		// Closes the cameras through onPause, then both microphones, before the sensor and the SDK
		// are released.
		onPause();
		anychatSDK.UserSpeakControl(userID, 0);
		anychatSDK.UserSpeakControl(-1, 0);
		// 销毁传感器
		anychatSDK.mSensorHelper.DestroySensor();
		// SDK引擎释放
		anychatSDK.Release();
	}

	public void adjustLocalVideo(boolean bLandScape, DisplayMetrics dMetrics, LinearLayout layoutLocal)
	{
		// 计算新窗口的宽度、高度（本地视频显示窗口只用1/4，宽高比按本地视频分辨率）
		float newwidth = dMetrics.widthPixels / 4.0f;
		float newheight;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutLocal.getLayoutParams();
		if (bLandScape)
		{// 横屏状态
			// A zero divisor option falls back to a fixed ratio; the portrait branch below does
			// the same with the options swapped.
			if (AnyChatCoreSDK.GetSDKOptionInt(38) != 0)
			{
				newheight = newwidth * AnyChatCoreSDK.GetSDKOptionInt(39)
						/ AnyChatCoreSDK.GetSDKOptionInt(38) + 5;
			}
			else
			{
				newheight = newwidth * 0.75f + 5;
			}

		}
		else
		{// 竖屏状态
			if (AnyChatCoreSDK.GetSDKOptionInt(39) != 0)
			{
				newheight = newwidth * AnyChatCoreSDK.GetSDKOptionInt(38)
						/ AnyChatCoreSDK.GetSDKOptionInt(39) + 5;
			}
			else
			{
				// Example: 270 * 1.3333334 + 5 gives about 365.00002.
				newheight = newwidth * 1.3333334f + 5;
			}

		}

		// 调整窗口的宽度、高度
		params.width = (int) newwidth;
		// The casts truncate, so 207.5 becomes 207.
		params.height = (int) newheight;
		layoutLocal.setLayoutParams(params);
	}

	// 方便使用的一个方法
	private void showLog(String content)
	{
		Log.e("tag", content);
		Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess)
	{

	}

	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode)
	{

	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode)
	{

	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId)
	{

	}

	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter)
	{
		// On leaving, only the tracked remote user is closed, and the slot is reset to 0.
		if (!bEnter)
		{ // 人员退出房间
			// 如果是对方，则关闭其音视频
			if (dwUserId == userID)
			{
				userID = 0;
				anychatSDK.UserCameraControl(dwUserId, 0);
				anychatSDK.UserSpeakControl(dwUserId, 0);
				bOtherVideoOpened = false;
			}
		}
		else
		{
			// On entering, a user is bound only when no remote user is tracked; other users are
			// ignored until the slot is empty.
			if (userID == 0)
			{
				// 绑定新进入用户的远程视频
				int index = anychatSDK.mVideoHelper.bindVideo(mOtherView.getHolder());
				anychatSDK.mVideoHelper.SetVideoUser(index, dwUserId);

				anychatSDK.UserCameraControl(dwUserId, 1);
				anychatSDK.UserSpeakControl(dwUserId, 1);
				userID = dwUserId;
			}

		}
	}

	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode)
	{
		showLog("OnAnyChatLinkCloseMessage");
		// Each side is closed only when its flag is set; onDestroy then releases the SDK.
		if (bOtherVideoOpened)
		{
			anychatSDK.UserCameraControl(userID, 0);
			anychatSDK.UserSpeakControl(userID, 0);
			bOtherVideoOpened = false;
		}
		if (bSelfVideoOpened)
		{
			anychatSDK.UserCameraControl(-1, 0);
			anychatSDK.UserSpeakControl(-1, 0);
			bSelfVideoOpened = false;
		}
		onDestroy();
		Intent mIntent = new Intent();
		// Broadcasts a custom close action for receivers elsewhere in the app.
		mIntent.setAction("android.intent.action.closelink");
		context.sendBroadcast(mIntent);
	}

}
