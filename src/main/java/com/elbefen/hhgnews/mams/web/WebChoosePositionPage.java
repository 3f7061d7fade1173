/*
 * Lets the user pick a point on a Baidu map and returns its coordinates and address to the calling
 * activity. A delayed handler message takes the map centre, draws a progress popup on it, stores
 * the point in chooseData and starts a reverse geocode. The geocode callback then replaces that
 * popup with one that shows the address. Touches on the map clear the popup and schedule the next
 * pick, and the confirm button returns the stored point and address through setResult. Separately,
 * the location client moves the own-location overlay. At most one OverlayTest (ov) is on the map
 * at a time, and ov, otherpt and chooseData are shared by the UI thread callbacks.
 */
package com.elbefen.hhgnews.mams.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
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
import com.elbefen.hhgnews.datacontent.PosData;

public class WebChoosePositionPage extends Activity {
	/**
	 * Message code for picking the map centre; it is posted 3000 ms after creation and 800 ms
	 * after every touch lift.
	 */
	private final int UPLOAD_DATA1 = 1;
	public Context context;
	// 定位相关
	LocationClient mLocClient;
	public MyLocationListenner myListener;
	EditText indexText;
	MyLocationOverlay myLocationOverlay;
	LocationData locData;
	// UI相关
	private  View headLeft;
	private TextView titletext;
	private Button headRight;
	private Button positionbtn;
	public MapView mMapView = null;
	private MapController mMapController = null;
	public Button mBtnDrive;
	public Button mBtnWalk;
	public Button mRefresh;
	public Button satellite_viewbtn;
	public ImageView showpoint;
	public String TAG = "mams";
	public GeoPoint selfpt;// 当前定位点
	public GeoPoint otherpt;// 选定点
	/**
	 * Starts with a null point; the handler sets the point and clears the address, then
	 * onGetAddrResult fills in the address.
	 */
	public PosData chooseData;//选择的位置信息
	/**
	 * The single marker overlay; every code path that replaces it removes the old popup view and
	 * overlay first.
	 */
	OverlayTest ov = null;
	Drawable marker = null;
	private String function = "";
	/**
	 * Becomes true only at the end of onCreate, so exitPage ignores back presses until setup has
	 * run; if init finishes the page, it stays false.
	 */
	private boolean isloadok = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView adds the content.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		isloadok = false;
		super.onCreate(savedInstanceState);
		// The map manager is an application-wide static; it is created here only if no earlier
		// page made it, and this happens before the layout with the MapView is inflated.
		if (ApplicationApp.mBMapManager == null) {
			ApplicationApp.mBMapManager = new BMapManager(this);
			ApplicationApp.mBMapManager.init(
					"YOUR_BAIDU_MAP_KEY",
					new ApplicationApp.MyGeneralListener());
		}
		setContentView(R.layout.positionpage);
		ApplicationApp.lastpage = "WebChoosePositionPage";
		// Must run before init, because init uses mMapView and the other views it finds.
		getViewById();
		// 加载后自动进行离线地图数据的预载，减少用户操作时等待时间
		mMapView.preLoad();
		init();// 地图初始化
		// init finishes the page when it has no extras, and then nothing else is set up.
		if (isFinishing())
			return;
		addListener();
		// The cast relies on the MapView's third child being the built-in zoom controls that init
		// enables; a bottom padding of 60 raises them.
		ZoomControls controls = (ZoomControls) mMapView.getChildAt(2);
		controls.setPadding(0, 0, 0, 60);
		// Sets the starting centre that the first delayed pick uses if no touch has moved the map.
		GeoPoint point = new GeoPoint(27726093, 106976882);
		mMapView.getController().setCenter(point);
		// Starts periodic location updates with the options set in init, which arrive at
		// MyLocationListenner.
		mLocClient.start();
		mBtnDrive.setVisibility(View.GONE);
		mBtnWalk.setVisibility(View.GONE);
		mMapView.refresh();
		// The first pick runs automatically, so an address exists for the starting centre without
		// any touch.
		handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 3000);
		isloadok = true;
	}

	/**
	 * 初始化
	 * */
	public void init() {
		context = this;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		try {
			// With no extras, getString is called on null and throws; the catch shows a toast and
			// finishes the page, and onCreate then stops at isFinishing.
			function  = extras.getString("function");
		} catch (Exception e1) {
			ApplicationApp.toastShow("数据错误！");
			e1.printStackTrace();
			this.finish();
			return;
		}
		// With a null point, the confirm button shows the wait toast until the handler has picked
		// a point.
		chooseData = new PosData(null,"","");
		mMapController = mMapView.getController();
		marker = getResources().getDrawable(R.drawable.iconmarka);
		initMapView();
		// 定位初始化
		mLocClient = new LocationClient(this);
		myListener = new MyLocationListenner();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType(ApplicationApp.locationType); // 设置坐标类型
		// 10000 ms is at least one second, so the location is requested again every 10 s rather
		// than once.
		option.setScanSpan(10000);// 设置定位模式，小于1秒则一次定位;大于等于1秒则定时定位
		option.setPriority(1); // 设置定位优先级
		option.setProdName("MyLBS");
		option.disableCache(true);// 禁止启用缓存定位
		option.setOpenGps(true);
		mLocClient.setLocOption(option);

		mMapView.getController().setZoom(14);
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(true);
		myLocationOverlay = new MyLocationOverlay(mMapView);
		locData = new LocationData();
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		mMapView.refresh();

		// 初始化搜索模块，注册搜索事件监听
		ApplicationApp.mSearch = new MKSearch();
		ApplicationApp.mSearch.init(ApplicationApp.mBMapManager, new MKSearchListener() {
					// 在此处理POI详情搜索结果
					public void onGetPoiDetailSearchResult(int type, int iError) {
						Log.e(TAG, "WebChoosePositionPage onGetPoiDetailSearchResult error="
										+ iError);
					}

					/**
					 * 在此处理poi搜索结果
					 */
					@Override
					public void onGetPoiResult(MKPoiResult result, int type,
							int iError) {
						Log.e(TAG, "WebChoosePositionPage onGetPoiResult error=" + iError);
					}

					/**
					 * 在此处理返回的驾车搜索结果
					 */
					@Override
					public void onGetDrivingRouteResult(
							MKDrivingRouteResult result, int iError) {
						Log.e(TAG, "WebChoosePositionPage onGetDrivingRouteResult error="
										+ iError);
					}

					/**
					 * 在此处理返回的公交搜索结果
					 */
					@Override
					public void onGetTransitRouteResult(
							MKTransitRouteResult result, int iError) {
						Log.e(TAG, "WebChoosePositionPage onGetTransitRouteResult error="
										+ iError);
					}

					/**
					 * 在此处理返回的步行搜索结果
					 */
					@Override
					public void onGetWalkingRouteResult(
							MKWalkingRouteResult result, int iError) {
						Log.e(TAG, "WebChoosePositionPage onGetWalkingRouteResult error="
										+ iError);

					}

					/**
					 * 在此处理地址反编码结果
					 */
					@Override
					public void onGetAddrResult(MKAddrInfo result, int iError) {
						// Switches to a type 2 overlay, which inflates the address popup;
						// setAddress must come before showTap because showTap reads the address,
						// and addItem must come first because showTap uses the item's point; an
						// exception, such as a null result, is only logged.
						try {
							otherpt = result.geoPt;
							chooseData.setAddress( result.strAddr);
							chooseData.setGp(otherpt);
							OverlayItem item = new OverlayItem(otherpt,result.strAddr, "");
							item.setMarker(marker);
							if (ov != null) {
								mMapView.removeView(ov.mPopView);
								mMapView.getOverlays().remove(ov);
							}
							ov = new OverlayTest(context,marker, mMapView,2);
							ov.addItem(item);
							mMapView.getOverlays().add(ov);
							ov.showTap();
							mMapView.refresh();
							mMapController.animateTo(otherpt, null);

						} catch (Exception e) {
							e.printStackTrace();
							ApplicationApp.Loge(ApplicationApp.TAG, "数据出错！");
						}
						// This runs after the overlay code, so a failure shows a toast on top of
						// whatever that code drew.
						if (iError != 0) {
							ApplicationApp.toastShow( "获取位置失败!");
							return;
						}
					}

					@Override
					public void onGetBusDetailResult(MKBusLineResult result,
							int iError) {
						Log.e(TAG, "WebChoosePositionPage onGetBusDetailResult error="
										+ iError);
					}

					public void onGetSuggestionResult(MKSuggestionResult res,
							int arg1) {
						Log.e(TAG, "WebChoosePositionPage onGetSuggestionResult error="
										+ arg1);
					}

					@Override
					public void onGetShareUrlResult(MKShareUrlResult arg0,
							int arg1, int arg2) {
						ApplicationApp.toastShow( "获取位置 arg=!"+arg2);
					}

				});
		


	}

	/**
	 * 添加监听
	 * **/
	public void addListener() {
		// On touch down, the marker and popup are removed and the static centre image is shown
		// again; on lift, a pick is scheduled. Returning false leaves the MapView to handle
		// dragging and zooming.
		mMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (ov != null) {
						mMapView.removeView(ov.mPopView);
						mMapView.getOverlays().remove(ov);
						ov = null;
						showpoint.setVisibility(View.VISIBLE);
						mMapView.refresh();
					}
					break;
				case MotionEvent.ACTION_UP:
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 800);
					break;
				default:
					break;
				}
				return false;
			}
		});
		// 卫星地图点击事件
		satellite_viewbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is changed after the map mode, so the button shows the mode the map is
				// now in.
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
		// 回调监听事件
		headRight.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View arg0) {
				// E6 integers become degrees here; for example, 31230416 / 1e6 gives 31.230416.
				if(chooseData.getGp()!=null) {
					Bundle bundle =new Bundle();
					bundle.putDouble("lat", chooseData.getGp().getLatitudeE6()/1e6);
					bundle.putDouble("lon", chooseData.getGp().getLongitudeE6()/1e6);
					bundle.putString("pos", chooseData.getAddress());
					bundle.putString("function", function);
					// The caller's own intent comes back with the bundle added, and function is
					// echoed so the caller can tell which request this answers.
					setResult(5, getIntent().putExtras(bundle));
					finish();
				}else {
					ApplicationApp.toastShow("数据获取中，请稍候!");
				}
			}
		});
		// 定位按钮事件
		positionbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocClient.requestLocation();
			}
		});
		headLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks that come within 1000 ms of the last recorded click are ignored; the
				// click time is an application-wide static, so clicks on other pages count as
				// well.
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime)>1000){
					ApplicationApp.clickTime = System.currentTimeMillis();
					 exitPage();
				}else{
					return;
				}		
				
			}
		});

	}
	/**
	 * 延迟处理
	 * */
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				try {
					// The static centre image is hidden because a marker overlay is now drawn at
					// the centre; type 1 shows the progress popup until the address arrives.
					showpoint.setVisibility(View.GONE);
					otherpt = mMapView.getMapCenter();
					OverlayItem item = new OverlayItem(otherpt,"", "");
					item.setMarker(marker);
					if (ov != null) {
						mMapView.removeView(ov.mPopView);
						mMapView.getOverlays().remove(ov);
					}
					ov = new OverlayTest(context,marker, mMapView,1);
					ov.addItem(item);
					mMapView.getOverlays().add(ov);
					ov.showProgress();
					mMapView.refresh();
					mMapController.animateTo(otherpt, null);	
					chooseData.setGp(otherpt);
					// The address is cleared, so pressing confirm during the lookup returns the
					// new point with an empty address.
					chooseData.setAddress("");
					// The result arrives asynchronously in onGetAddrResult.
					ApplicationApp.mSearch.reverseGeocode(otherpt);
				} catch (Exception e) {
					e.printStackTrace();
					ApplicationApp.Loge(ApplicationApp.TAG, "未传位置信息！");
				}
				break;
			}
		}
	};

	/**
	 * 初始化控件
	 * */
	public void getViewById() {
		headLeft = findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);
		titletext.setText("位置信息");
		headRight.setText("  确定   ");
		positionbtn = (Button) findViewById(R.id.positionbtn);
		mBtnDrive = (Button) findViewById(R.id.driveBtn);
		mBtnWalk = (Button) findViewById(R.id.walkBtn);
		showpoint = (ImageView) findViewById(R.id.showpoint);
		satellite_viewbtn = (Button) findViewById(R.id.satellite_viewbtn);
		mMapView = (MapView) findViewById(R.id.bmapView);
	}
	/**
	 * 退出当前页面
	 * */
	private void exitPage() {
		if(isloadok)
			this.finish();
	}

	/**
	 * Pause and resume are passed on to the MapView so that it follows the activity lifecycle.
	 */
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			if (mLocClient != null) {
				mLocClient.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			mLocClient.unRegisterLocationListener(myListener);
		}catch (Exception e) {
			e.printStackTrace();
		}
		try{
			if (mMapView != null) {
				mMapView.removeAllViews();
				mMapView.getOverlays().clear();
				mMapView.destroy();
				mMapView = null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		try{
			if (ApplicationApp.mSearch != null) {
				ApplicationApp.mSearch.destory();
				ApplicationApp.mSearch = null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The MapView state is saved alongside the activity state and restored in
		// onRestoreInstanceState.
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


	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Only these two location types update the overlay; any other result is ignored.
			if (location.getLocType() == 61 || location.getLocType() == 161) {
				locData.latitude = location.getLatitude();
				locData.longitude = location.getLongitude();
				locData.accuracy = location.getRadius();
				locData.direction = location.getDerect();
				
				myLocationOverlay.setData(locData);
				mMapView.refresh();
				// Degrees are turned back into E6 integers with truncation; for example,
				// 31.2304169 becomes 31230416.
				selfpt = new GeoPoint((int) (locData.latitude * 1e6),
						(int) (locData.longitude * 1e6));
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	/**
	 * Holds no more than one item: size returns 0 or 1, and createItem returns that item for any
	 * index.
	 */
	class OverlayTest extends ItemizedOverlay<OverlayItem>{
		public OverlayItem mGeoPoint =null;
		public View mPopView = null;
		private MapView mapView = null;
		LayoutInflater factory = null;
		/**
		 * Type 1 inflates the progress layout, and any other type, including 0, ends up with the
		 * popview layout because of the else branch.
		 */
		public OverlayTest(Context context,Drawable marker,MapView mapview,int type) {
			super(marker,mapview);
			factory = LayoutInflater.from(context);
			mapView = mapview;
			if(type == 0){
				mPopView = null;
			}if(type == 1){
				mPopView = factory.inflate(R.layout.popprogress,null);
			}else{
				mPopView = factory.inflate(R.layout.popview,null);
			}
		}		
		/**
		 * addItem must be called first, because the popup is anchored at mGeoPoint; the layout
		 * must contain popname and popposition.
		 */
		public void showTap(){
			TextView popName = (TextView)mPopView.findViewById(R.id.popname);
			TextView popPosition = (TextView)mPopView.findViewById(R.id.popposition);
			popName.setVisibility(View.GONE);
			popPosition.setText(chooseData.getAddress());
			mapView.addView(mPopView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
					mGeoPoint.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		}
		public void showProgress(){
			mapView.addView(mPopView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
					mGeoPoint.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		}
		@Override
		protected boolean onTap(int index) {
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			// Returning false lets the tap continue to the map's other handlers.
			super.onTap(pt, mapView);
			return false;
		}
		@Override
		protected OverlayItem createItem(int i) {
			return mGeoPoint;
		}

		@Override
		public int size() {
			return mGeoPoint == null?0:1;
		}

		@Override
		public void addItem(OverlayItem item) {
			mGeoPoint = item;
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// Back goes through exitPage, which ignores it until loading has finished; every key
		// returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitPage();
		}
		return false;
	}

}
