/*
 * Stand-in for the AnyChat video SDK's core object (the vendor's jar and native libraries can't
 * be had). Nothing is sent over the network and no audio or video is captured or streamed: the
 * calls record their state and report the events the callers wait for, on the main thread, to
 * the AnyChatBaseEvent set with SetBaseEvent. Connect reports success; Login gives the user a
 * new id; EnterRoom reports the entry and the users already in that room, and tells those users
 * that someone entered. Rooms are kept in this process, so two clients in one process meet.
 * Camera and speaker control only set the states that GetCameraState (2 = open) and
 * GetSpeakState (1 = open) read back. User id -1 means oneself.
 */
package com.bairuitech.anychat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

public class AnyChatCoreSDK {
	public static CameraHelper mCameraHelper = new CameraHelper();
	public static AudioHelper mAudioHelper = new AudioHelper();
	public SensorHelper mSensorHelper = new SensorHelper();
	public VideoHelper mVideoHelper = new VideoHelper();

	private static AnyChatCoreSDK instance;
	private static final Map<Integer, Integer> options = new HashMap<Integer, Integer>();
	private static final Map<Integer, List<AnyChatCoreSDK>> rooms = new HashMap<Integer, List<AnyChatCoreSDK>>();
	private static final Map<Integer, String> userNames = new HashMap<Integer, String>();
	private static int lastUserId = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Integer, Integer> cameraStates = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> speakStates = new HashMap<Integer, Integer>();
	private AnyChatBaseEvent baseEvent;
	private boolean connected;
	private int userId = 0;
	private int roomId = -1;
	private String videoCapture;

	public static synchronized AnyChatCoreSDK getInstance(Context context) {
		if (instance == null)
			instance = new AnyChatCoreSDK();
		return instance;
	}

	public void SetBaseEvent(AnyChatBaseEvent event) {
		baseEvent = event;
	}

	public void InitSDK(int osSdkInt, int flags) {
	}

	public static synchronized void SetSDKOptionInt(int option, int value) {
		options.put(option, value);
	}

	public static synchronized int GetSDKOptionInt(int option) {
		Integer value = options.get(option);
		return value == null ? 0 : value;
	}

	/** The device's cameras, named "Front ..." or "Back ..." after the way they face. */
	public String[] EnumVideoCapture() {
		int n = Camera.getNumberOfCameras();
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			names[i] = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front Camera " : "Back Camera ") + i;
		}
		return names;
	}

	public void SelectVideoCapture(String name) {
		videoCapture = name;
	}

	public String GetCurVideoCapture() {
		if (videoCapture == null) {
			String[] names = EnumVideoCapture();
			return names.length > 0 ? names[0] : "";
		}
		return videoCapture;
	}

	public void Connect(String host, int port) {
		connected = true;
		post(new Runnable() {
			@Override
			public void run() {
				if (baseEvent != null)
					baseEvent.OnAnyChatConnectMessage(true);
			}
		});
	}

	/** Logs in under a new user id (error code 0); without Connect first the error code is 1. */
	public void Login(String user, String password) {
		final int id;
		synchronized (AnyChatCoreSDK.class) {
			if (connected) {
				id = ++lastUserId;
				userNames.put(id, user);
			} else {
				id = 0;
			}
		}
		userId = id;
		post(new Runnable() {
			@Override
			public void run() {
				if (baseEvent != null)
					baseEvent.OnAnyChatLoginMessage(id, id == 0 ? 1 : 0);
			}
		});
	}

	public void EnterRoom(final int room, String password) {
		if (userId == 0) {
			post(new Runnable() {
				@Override
				public void run() {
					if (baseEvent != null)
						baseEvent.OnAnyChatEnterRoomMessage(room, 1);
				}
			});
			return;
		}
		LeaveRoom(-1);
		final int others;
		List<AnyChatCoreSDK> present;
		synchronized (AnyChatCoreSDK.class) {
			List<AnyChatCoreSDK> members = rooms.get(room);
			if (members == null) {
				members = new ArrayList<AnyChatCoreSDK>();
				rooms.put(room, members);
			}
			present = new ArrayList<AnyChatCoreSDK>(members);
			others = members.size();
			members.add(this);
			roomId = room;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (baseEvent != null) {
					baseEvent.OnAnyChatEnterRoomMessage(room, 0);
					baseEvent.OnAnyChatOnlineUserMessage(others, room);
				}
			}
		});
		for (AnyChatCoreSDK member : present)
			member.userAtRoom(userId, true);
	}

	/** Leaves the current room (the argument is not needed: one room at a time). */
	public void LeaveRoom(int room) {
		List<AnyChatCoreSDK> present;
		synchronized (AnyChatCoreSDK.class) {
			List<AnyChatCoreSDK> members = rooms.get(roomId);
			if (members == null || !members.remove(this))
				return;
			if (members.isEmpty())
				rooms.remove(roomId);
			present = new ArrayList<AnyChatCoreSDK>(members);
			roomId = -1;
		}
		for (AnyChatCoreSDK member : present)
			member.userAtRoom(userId, false);
	}

	public void Logout() {
		LeaveRoom(-1);
		userId = 0;
	}

	public void Release() {
		Logout();
		connected = false;
		cameraStates.clear();
		speakStates.clear();
	}

	public void UserCameraControl(int uid, int open) {
		cameraStates.put(uid == -1 ? userId : uid, open == 1 ? 2 : 0);
	}

	public void UserSpeakControl(int uid, int open) {
		speakStates.put(uid == -1 ? userId : uid, open == 1 ? 1 : 0);
	}

	public int GetCameraState(int uid) {
		Integer state = cameraStates.get(uid == -1 ? userId : uid);
		return state == null ? 0 : state;
	}

	public int GetSpeakState(int uid) {
		Integer state = speakStates.get(uid == -1 ? userId : uid);
		return state == null ? 0 : state;
	}

	/** The other users in the current room. */
	public int[] GetOnlineUser() {
		synchronized (AnyChatCoreSDK.class) {
			List<AnyChatCoreSDK> members = rooms.get(roomId);
			if (members == null)
				return new int[0];
			int[] ids = new int[members.size() - 1];
			int i = 0;
			for (AnyChatCoreSDK member : members) {
				if (member != this)
					ids[i++] = member.userId;
			}
			return ids;
		}
	}

	public String GetUserName(int uid) {
		synchronized (AnyChatCoreSDK.class) {
			String name = userNames.get(uid == -1 ? userId : uid);
			return name == null ? "" : name;
		}
	}

	private void userAtRoom(final int uid, final boolean enter) {
		post(new Runnable() {
			@Override
			public void run() {
				if (baseEvent != null)
					baseEvent.OnAnyChatUserAtRoomMessage(uid, enter);
			}
		});
	}

	private void post(Runnable event) {
		handler.post(event);
	}

	/** Camera helper: the preview surface's callback; it counts and selects cameras, opens none. */
	public static class CameraHelper implements SurfaceHolder.Callback {
		private Context context;
		private SurfaceHolder holder;
		private int camera;

		public void SetContext(Context context) {
			this.context = context;
		}

		public int GetCameraNumber() {
			return Camera.getNumberOfCameras();
		}

		public void SelectVideoCapture(int index) {
			camera = index;
		}

		public void SwitchCamera() {
			int n = GetCameraNumber();
			camera = n > 0 ? (camera + 1) % n : 0;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			this.holder = holder;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			this.holder = holder;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			this.holder = null;
		}
	}

	/** Audio helper: keeps the play mode (1 earpiece, 2 loudspeaker, as the callers use it). */
	public static class AudioHelper {
		private Context context;
		private int playMode;

		public void SetContext(Context context) {
			this.context = context;
		}

		public void SwitchPlayMode(int mode) {
			playMode = mode;
		}

		public void ReleaseAudioPlayer() {
		}

		public void ReleaseAudioRecorder() {
		}
	}

	/** Sensor helper: the SDK turns video by the device's orientation; nothing to turn here. */
	public static class SensorHelper {
		private Context context;

		public void InitSensor(Context context) {
			this.context = context;
		}

		public void DestroySensor() {
			context = null;
		}
	}

	/** Video helper: binds display surfaces to users; nothing is drawn on them. */
	public static class VideoHelper {
		private final List<SurfaceHolder> surfaces = new ArrayList<SurfaceHolder>();
		private final Map<Integer, Integer> users = new HashMap<Integer, Integer>();

		public int bindVideo(SurfaceHolder holder) {
			surfaces.add(holder);
			return surfaces.size() - 1;
		}

		public void SetVideoUser(int index, int uid) {
			users.put(index, uid);
		}
	}
}
