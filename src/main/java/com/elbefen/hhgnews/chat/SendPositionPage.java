/*
 * Shows a map centred on the device's position and hands one result back to the calling activity,
 * chosen by the "type" extra. Type 1 saves a JPEG screenshot of the map and returns its path with
 * result code 18. Types 2 and 3 return latitude and longitude with code 23, and any other type
 * returns them with an address string under code 12. The location listener and the reverse-geocode
 * callback share the fields locData, selfpt, locType and selfPosString, which the header button
 * reads when it builds the result. The handler shows a loading dialog before a screenshot is
 * requested and dismisses it when the bitmap callback ends.
 */
package com.elbefen.hhgnews.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.lib.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SendPositionPage extends Activity {
	/**
	 * Static reference set in init() and read by the handler to build the loading dialog;
	 * onDestroy clears it only while it still points at this instance.
	 */
	public static Context context;
	public MapView mMapView = null;
	private MapController mMapController = null;
	public MKMapViewListener mMapListener = null;
	FrameLayout mMapViewContainer = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	LocationClient mLocClient;
	Button testUpdateButton = null;
	EditText indexText = null;
	MyLocationOverlay myLocationOverlay = null;
	int index = 0;
	LocationData locData = null;
	/**
	 * Accuracy limit: a fix whose radius falls strictly between 0 and this value counts as good
	 * for type 2 and for the "success" title.
	 */
	private int maxRadius = 100;
	/**
	 * Message codes handled by the handler: 1 shows the screenshot dialog and 2 dismisses it.
	 */
	public final int UPLOAD_DATA1 = 1;
	public final int UPLOAD_DATA2 = 2;
	private TextView titletext = null;
	private View headLeft;
	private Button headRight = null;
	private Button positionbtn = null;
	public Button mBtnDrive = null;
	public Button mBtnWalk = null;
	public Button mRefresh = null;
	public Button satellite_viewbtn = null;
	public String TAG = "mams";
	/**
	 * Written on each accepted fix; the fix coordinates in microdegrees, passed to reverse
	 * geocoding and to animateTo.
	 */
	public GeoPoint selfpt = null;
	/**
	 * Address text returned for the send-position result; the listener fills it and a later
	 * reverse-geocode result may overwrite it.
	 */
	private String selfPosString = "";
	/**
	 * False until the map has been animated to a fix, so only the first fix after start or after
	 * the position button moves the map.
	 */
	boolean isMove = false;
	RouteOverlay routeOverlay = null;
	/**
	 * Stays 0 until a fix of type 61 or 161 arrives, so send-position mode can tell whether any
	 * fix has been received.
	 */
	int locType = 0;
	/**
	 * Mode read from the intent; a missing "type" key gives 0, which selects send-position mode.
	 */
	private int type = 0;
	/**
	 * Stays false until onCreate has finished, so exitPage ignores back or header taps made during
	 * setup.
	 */
	private boolean isloadok = false;
	private Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, otherwise the window feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Read before getViewById, because the button and title labels set there depend on it.
		type = intent.getExtras().getInt("type");
		// The map manager is shared through ApplicationApp and created only once; later pages
		// reuse it and only call start().
		if (ApplicationApp.mBMapManager == null) {
			ApplicationApp.mBMapManager = new BMapManager(this);
			ApplicationApp.mBMapManager.init(
					"YOUR_BAIDU_MAP_KEY",
					new ApplicationApp.MyGeneralListener());
		}
		ApplicationApp.mBMapManager.start();
		isloadok = false;
		setContentView(R.layout.positionpage);
		ApplicationApp.lastpage = "SendPositionPage";
		// Order matters: views are looked up first, init() then uses mMapView and sets up
		// mLocClient, and addListener() needs the buttons.
		getViewById();
		mMapView.preLoad();
		init();
		addListener();
		// Relies on built-in zoom controls, enabled in init(), sitting at child index 2; the
		// bottom padding lifts them 60 dp above the bottom edge.
		ZoomControls zoomControls = (ZoomControls) mMapView.getChildAt(2);
		zoomControls.setPadding(0, 0, 0, DataDispose.dip2px(this, 60));
		// Starting centre shown before any fix; the first accepted fix replaces it through
		// animateTo.
		this.mMapView.getController().setCenter(
				new GeoPoint(27726093, 106976882));
		// Starts periodic fixes; each one reaches MyLocationListenner.onReceiveLocation.
		mLocClient.start();
		mBtnDrive.setVisibility(View.GONE);
		mBtnWalk.setVisibility(View.GONE);
		mMapView.refresh();
		isloadok = true;
	}

	public void addListener() {
		satellite_viewbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles satellite mode; the button text then names the mode now shown, not the
				// one a tap would switch to.
				if (!mMapView.isSatellite()) {
					mMapView.setSatellite(true);
					mMapView.refresh();
					satellite_viewbtn.setText("卫星");
				} else {

					mMapView.setSatellite(false);
					mMapView.refresh();
					satellite_viewbtn.setText("平面");

				}
			}
		});
		headRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Screenshot mode: message 1 shows the loading dialog, then getCurrentMap delivers
				// the bitmap asynchronously to onGetCurrentMap, which saves it and finishes.
				if (type == 1) {// 截图
					handler.sendEmptyMessageDelayed(1, 0);
					mMapView.getCurrentMap();
				} else if (type == 2) {// 定位
					// Strict range check: with maxRadius 100, an accuracy of 35 returns the fix,
					// while 0 (no fix yet) or 150 only shows a toast asking the user to wait or
					// cancel.
					if (locData.accuracy > 0
							&& locData.accuracy < maxRadius) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("locationResult", true);
						bundle.putDouble("lat", locData.latitude);
						bundle.putDouble("lon", locData.longitude);
						setResult(23, getIntent().putExtras(bundle));
						finish();
					}else{
						ApplicationApp.toastShow("当前定位误差过大，请等待GPS定位数据或者取消定位！");
					}
				} else if (type == 3) {// 定位
					// Accepts any positive accuracy, however large, so the first real fix is
					// enough.
					if (locData.accuracy > 0) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("locationResult", true);
						bundle.putDouble("lat", locData.latitude);
						bundle.putDouble("lon", locData.longitude);
						setResult(23, getIntent().putExtras(bundle));
						finish();
					} else
						ApplicationApp.toastShow("正在定位,请稍等!");
				} else {// 发送位置
					// locType is still 0 until the listener accepts a fix, so sending waits for at
					// least one position.
					if (locType == 0){
						ApplicationApp.toastShow("未定位到地址信息,请稍后!");
					}else {
						Bundle bundle = new Bundle();
						bundle.putBoolean("send", true);
						bundle.putDouble("lat", locData.latitude);
						bundle.putDouble("lon", locData.longitude);
						bundle.putString("pos", selfPosString);
						setResult(12, getIntent().putExtras(bundle));
						finish();
					}
				}
			}
		});
		positionbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing isMove makes the next fix animate the map back to the device position.
				isMove = false;
				mLocClient.requestLocation();

			}
		});
		headLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps within 1000 ms of the last click time recorded in ApplicationApp are
				// ignored; for example a tap 600 ms after the previous one does nothing. Math.abs
				// also treats a clock set backwards by less than a second as a recent click.
				long delayTime = System.currentTimeMillis()
						- ApplicationApp.clickTime;
				if (Math.abs(delayTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					exitPage();
				}
			}
		});
	}

	public void init() {
		try {
			context = this;
			mMapController = mMapView.getController();
			initMapView();
			// The client delivers fixes to myListener; the options below ask for a GPS-first fix
			// every 5000 ms, without cached fixes and with full address text, so getAddrStr can be
			// filled.
			mLocClient = new LocationClient(this);
			mLocClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType(ApplicationApp.locationType);
			option.setScanSpan(5000);
			option.setPriority(LocationClientOption.GpsFirst);
			option.setProdName("MyLBS");
			option.disableCache(true);
			option.setOpenGps(true);
			option.setPoiExtraInfo(true);
			option.setAddrType("all");// 更多详细地址

			mLocClient.setLocOption(option);

			mMapView.getController().setZoom(14);
			mMapView.getController().enableClick(true);
			mMapView.setBuiltInZoomControls(true);

			mMapListener = new MKMapViewListener() {

				@Override
				public void onMapMoveFinish() {
				}

				@Override
				public void onClickMapPoi(MapPoi mapPoiInfo) {
					// 地图内容点击事件
					if (mapPoiInfo != null) {
						String title = "";
						title = mapPoiInfo.strText;
						Toast.makeText(SendPositionPage.this, title,
								Toast.LENGTH_SHORT).show();

					}
				}

				@Override
				public void onGetCurrentMap(Bitmap bitmap) {
					if (bitmap != null) {
						boolean sdCardIsMounted = Environment
								.getExternalStorageState().equals(
										Environment.MEDIA_MOUNTED);
						if (!sdCardIsMounted) {
							Toast.makeText(SendPositionPage.this, "请插入存储卡！",
									1000).show();
						} else {
							try {
								int hei = bitmap.getHeight();
								int width = bitmap.getWidth();
								// Drops the bottom 55 pixel rows, for example an 800-pixel-high
								// capture becomes 745 rows high.
								Bitmap bv = Bitmap.createBitmap(bitmap, 0, 0,
										width, hei - 55);
								// Each file is named by the current time in milliseconds. This
								// code does not create the directory. If it is absent, the open
								// fails, the dialog is dismissed and a message is shown.
								String filepath = ApplicationApp.savePath
										+ "/img/style/tuya/"
										+ System.currentTimeMillis() + ".jpg";
								FileOutputStream fos = new FileOutputStream(
										new File(filepath));
								bv.compress(Bitmap.CompressFormat.JPEG, 100,
										fos);
								fos.flush();
								fos.close();
								// The dialog is dismissed before finish() so it does not remain on
								// screen after the activity closes.
								handler.sendEmptyMessageDelayed(2, 0);
								Toast.makeText(SendPositionPage.this,
										"截图成功！", 1000).show();
								Bundle bundle = new Bundle();
								bundle.putString("path", filepath);
								bundle.putString("used", "yes");
								// Result code 18 carries the saved file path and the "used" flag
								// back to the caller.
								setResult(18, getIntent().putExtras(bundle));
								finish();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								handler.sendEmptyMessageDelayed(2, 0);
								Toast.makeText(SendPositionPage.this, "未能发送图片，请重试！",
										1000).show();
							} catch (IOException e) {
								e.printStackTrace();
								handler.sendEmptyMessageDelayed(2, 0);
								Toast.makeText(SendPositionPage.this, "未能发送图片，请重试！",
										1000).show();
							}
						}
					} else {
						handler.sendEmptyMessageDelayed(2, 0);
						Toast.makeText(SendPositionPage.this, "未能发送图片，请重试！",
								1000).show();
					}
				}

				@Override
				public void onMapAnimationFinish() {

				}

				@Override
				public void onMapLoadFinish() {

				}

			};
			mMapView.regMapViewListener(ApplicationApp.mBMapManager,
					mMapListener);
			myLocationOverlay = new MyLocationOverlay(mMapView);
			locData = new LocationData();
			myLocationOverlay.setData(locData);
			mMapView.getOverlays().add(myLocationOverlay);
			myLocationOverlay.enableCompass();
			// 更新图层数据执行刷新后生效
			mMapView.refresh();
			// The shared search object is replaced on each creation; its address callback is the
			// fallback used when a fix arrives without address text.
			ApplicationApp.mSearch = new MKSearch();
			ApplicationApp.mSearch.init(ApplicationApp.mBMapManager,
					new MKSearchListener() {

						@Override
						public void onGetPoiResult(MKPoiResult res, int type,
								int error) {
						}

						@Override
						public void onGetDrivingRouteResult(
								MKDrivingRouteResult res, int error) {

						}

						@Override
						public void onGetTransitRouteResult(
								MKTransitRouteResult res, int error) {
						}

						@Override
						public void onGetWalkingRouteResult(
								MKWalkingRouteResult res, int error) {
						}

						@Override
						public void onGetAddrResult(MKAddrInfo res, int error) {
							// Uses locType as it is when the geocode result arrives, which is the
							// type of the latest fix, to choose the GPS or network suffix.
							if (locType == 61) {
								// A failed lookup (no result) and the literal text "null" are
								// treated the same as no address.
								if (res != null && res.strAddr != null
										&& !res.strAddr.equals("null")) {
									selfPosString = res.strAddr + "(GPS定位)";
								} else {
									selfPosString = "未获取到地址信息(GPS定位)";
								}
							} else if (locType == 161) {
								if (res != null && res.strAddr != null
										&& !res.strAddr.equals("null")) {
									selfPosString = res.strAddr + "(网络定位)";
								} else {
									selfPosString = "未获取到地址信息(网络定位)";
								}
							} else {
								if (res != null && res.strAddr != null
										&& !res.strAddr.equals("null")) {
									selfPosString = res.strAddr;
								} else {
									selfPosString = "未获取到地址信息";
								}
							}
						}

						@Override
						public void onGetPoiDetailSearchResult(int type,
								int error) {
						}

						@Override
						public void onGetShareUrlResult(MKShareUrlResult result,
								int type, int error) {

						}

						@Override
						public void onGetBusDetailResult(MKBusLineResult result,
								int iError) {
						}

						@Override
						public void onGetSuggestionResult(
								MKSuggestionResult res, int error) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives each fix from mLocClient, updates the overlay and the shared position fields, and
	 * moves the map to the first fix.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			try {
				if (location == null)
					return;
				// Only fixes of type 61 or 161 are used; any other type leaves every field
				// unchanged, so locType stays at its previous value.
				if (location.getLocType() == 61
						|| location.getLocType() == 161) {
					ApplicationApp
							.Loge(TAG, "SendPositionPage location.getAddrStr()="
									+ location.getAddrStr());
					locData.latitude = location.getLatitude();
					locData.longitude = location.getLongitude();
					locData.accuracy = location.getRadius();
					locData.direction = location.getDerect();
					// The title changes only for a fix inside the accuracy limit and is never set
					// back, so it keeps saying success after later, worse fixes.
					if (location.getRadius() < maxRadius
							&& location.getRadius() > 0) {
						titletext.setText("定位成功");
					}
					locType = location.getLocType();
					ApplicationApp.Logd(TAG, location.getTime() + "  sss");
					myLocationOverlay.setData(locData);
					mMapView.refresh();
					// Degrees are scaled to integer microdegrees and truncated; for example 30.5
					// becomes 30500000.
					selfpt = new GeoPoint((int) (locData.latitude * 1e6),
							(int) (locData.longitude * 1e6));

					if (locType == 61) {
						if (location.getAddrStr() != null
								&& !location.getAddrStr().equals("null")) {
							selfPosString = location.getAddrStr() + "(GPS定位)";
						} else {
							selfPosString = "未获取到地址信息(GPS定位)";
						}
					} else if (locType == 161) {
						if (location.getAddrStr() != null
								&& !location.getAddrStr().equals("null")) {
							selfPosString = location.getAddrStr() + "(网络定位)";
						} else {
							selfPosString = "未获取到地址信息(网络定位)";
						}
					} else {
						if (location.getAddrStr() != null
								&& !location.getAddrStr().equals("null")) {
							selfPosString = location.getAddrStr();
						} else {
							selfPosString = "未获取到地址信息";
						}
					}
					// With no usable address text, a reverse geocode is requested; its callback
					// later overwrites the placeholder text set just above.
					if (location.getAddrStr() == null
							|| location.getAddrStr().equals("null"))
						ApplicationApp.mSearch.reverseGeocode(selfpt);

					// Animates to the fix only once; later periodic fixes update the overlay
					// without moving the map.
					if (!isMove) {
						mMapController.animateTo(selfpt, null);
						isMove = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	/**
	 * Besides finding views, sets labels by mode: "send" by default, a screenshot label for type
	 * 1, and "locating..." with "next" for types 2 and 3.
	 */
	public void getViewById() {
		headLeft = (View) findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);
		headRight.setText("发送");
		if (type == 1)
			headRight.setText("  截图  ");
		else if (type == 2 || type == 3) {
			titletext.setText("定位中...");
			headRight.setText("下一步");
		}
		positionbtn = (Button) findViewById(R.id.positionbtn);
		mBtnDrive = (Button) findViewById(R.id.driveBtn);
		mBtnWalk = (Button) findViewById(R.id.walkBtn);
		satellite_viewbtn = (Button) findViewById(R.id.satellite_viewbtn);
		mMapView = (MapView) findViewById(R.id.bmapView);
	}

	/**
	 * Cancels the page: types 2 and 3 return code 23 with locationResult false, every other type
	 * returns code 12 with send false.
	 */
	private void exitPage() {

		if (isloadok) {
			selfpt = null;
			selfPosString = "";
			if (type == 2 || type == 3) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("locationResult", false);
				setResult(23, getIntent().putExtras(bundle));
			} else {
				Bundle bundle = new Bundle();
				bundle.putBoolean("send", false);
				setResult(12, getIntent().putExtras(bundle));
			}
			finish();
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			if (mLocClient != null || mLocClient.isStarted()) {
				mLocClient.unRegisterLocationListener(myListener);
				mLocClient.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Overlays are cleared before destroy, and the field is nulled so later calls here
			// skip the map view.
			if (mMapView != null) {
				mMapView.getOverlays().clear();
				mMapView.destroy();
				mMapView = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (ApplicationApp.mSearch != null) {
				ApplicationApp.mSearch.destory();
				ApplicationApp.mSearch = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clears the static reference only when it still points at this instance, so a reference
		// to another SendPositionPage instance is left in place.
		if (context == this) {
			context = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwards the state bundle so the map view can save its own state alongside the
		// activity's.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	private void initMapView() {

		mMapView.setLongClickable(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through exitPage, so the caller receives the same cancel result as from the
		// header's left button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitPage();
		}
		return false;
	}

	/**
	 * Runs on the thread that created the activity; message 1 builds and shows the screenshot
	 * dialog, and message 2 dismisses it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				try {
					WindowManager wm = SendPositionPage.this
							.getWindowManager();
					Display display = wm.getDefaultDisplay();
					// The screen width in pixels is passed to LoadingDialog.
					int currentpageSize = display.getWidth();
					LoadingDialog ld = new LoadingDialog(context,
							currentpageSize, "正在截图...请稍后...");
					loadingDialog = ld.getLoadingDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA2:
				// The dialog exists only if message 1 ran and built it without an exception.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				break;
			}

		}
	};

};
