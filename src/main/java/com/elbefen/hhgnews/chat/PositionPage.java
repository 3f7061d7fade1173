/*
 * Shows a Baidu map that either displays a position passed in by the caller or lets the user send
 * their own current position back. onCreate sets up the shared map manager, the views, the
 * location client and the search listener, then reads the intent. A non-empty "pos" extra adds a
 * marker for the received point and enables drive and walk routing; otherwise those buttons are
 * hidden and the header's right button returns the latest fix. Each location fix updates locData,
 * selfpt, locType and selfPosString, with a reverse-geocode callback filling in a missing address.
 * The caller gets result code 12 with a boolean "send" extra either way.
 */
package com.elbefen.hhgnews.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.BDNotifyListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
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
import com.elbefen.hhgnews.helper.DataDispose;

import java.util.ArrayList;
import java.util.List;

/**
 * 传送位置页面
 *
 */
public class PositionPage extends Activity {
	/**
	 * Static so that Toasts and OverlayTest's inflater can reach the activity; set in init and
	 * cleared in onDestroy only while it still points at this instance.
	 */
	public static Context context;
	/**显示位置*/
	public static List<PosData> posData= new ArrayList<PosData>(); 
	/**头部区域*/
	private View headLeft;
	/**
	 * Its title text is set in getViewById.
	 */
	private TextView titletext=null;
	/**
	 * Sends the current fix back to the caller; it is hidden when a position was received.
	 */
	private Button headRight=null;
	
	/**地图View*/
	public MapView mMapView=null;
	/**
	 * Used to animate to the user's own point, the received point and a walking route's start.
	 */
	private MapController mMapController=null;
	
	public MKMapViewListener mMapListener = null;
	FrameLayout mMapViewContainer = null;
	/**我的位置按钮*/
	private Button positionbtn=null;
	/**驾车按钮*/
	public Button mBtnDrive=null;
	/**步行按钮*/
	public Button mBtnWalk=null;
	/**刷新按钮*/
	public Button mRefresh=null;
	/**卫星按钮**/
	public Button satellite_viewbtn=null;
	/**
	 * 百度地图客户端
	 */
	LocationClient mLocClient;
	
    /**
     * MyLocationListenner位置监听器对象
     */
    public MyLocationListenner myListener = new MyLocationListenner();
	
    /**
     * Declared but never assigned or registered, so it stays null.
     */
    public NotifyLister mNotifyer=null;
    /**
     * 定位更新状态  更新地图状态
     */
    public final int UPLOAD_DATA1 = 1;
    public final int UPLOAD_DATA2 = 2;
    
    Button testUpdateButton=null;
    EditText indexText=null;
    
    
    /**
     * 自定对象 根据位置显示自己
     */
    MyLocationOverlay  myLocationOverlay=null;
    /**
     * Only its declaration appears here; nothing reads it.
     */
    int index=0;
    /**
     * 定位数据
     */
    LocationData locData =null; 
    /**
     * 和对方位置对应的弹出框
     */
    public View mPopView = null; 
    
    /**
     * 日志标签
     */
    public String TAG = "mams";
    /**
	 * 当前位置
	 */
	public GeoPoint selfpt=null;
	/***
	 * 接收位置
	 */
	public GeoPoint otherpt=null;
	
	/**
	 * Address returned with the "send" result; filled from the location SDK or, when that is
	 * empty, by onGetAddrResult.
	 */
	private String selfPosString="";
	/**
	 * 地图加载完成后居中某个位置,true 已居中
	 */
	boolean isMove=false;
	
    /**
     * 路线显示
     */
    RouteOverlay routeOverlay = null;
    
    /**
     * Holds the single marker for the received point; onTap reads posData at the same index as the
     * tapped item.
     */
    OverlayTest ov=null;
    
    /**
     * Stays 0 until a fix of type 61 or 161 arrives, and the send button refuses to send while it
     * is 0.
     */
    int locType=0;
    
    /**
     * Becomes true only at the end of onCreate, so exitPage does nothing while setup is still
     * running.
     */
    private boolean isloadok = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Must run before setContentView, because window features cannot be requested after
    	// content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	super.onCreate(savedInstanceState);
    	// Reset here so that exitPage stays inert until this method finishes.
    	isloadok = false;
    	// The shared map manager is created and initialised before setContentView inflates the
    	// layout's MapView.
    	if (ApplicationApp.mBMapManager == null) {
    		ApplicationApp.mBMapManager = new BMapManager(this);
            ApplicationApp.mBMapManager.init("YOUR_BAIDU_MAP_KEY", new ApplicationApp.MyGeneralListener());
        }
        setContentView(R.layout.positionpage);
        ApplicationApp.lastpage="PositionPage";
        
        // The views must be looked up first, since init and addListener dereference mMapView and
        // the buttons.
        getViewById();
        init();
        addListener();

        try{
	        Intent intent=getIntent();
	        Bundle bunde=intent.getExtras();
	        
	        // When the intent has no extras or no "pos" string, the resulting exception is caught
	        // below and only logged, leaving the page in neither mode's button layout.
	        if(!bunde.getString("pos").isEmpty()){//接收数据
	        	// Degrees become integer microdegrees, e.g. lat 27.5 gives 27500000; a missing lat
	        	// or lon defaults to 0.
	        	otherpt=new GeoPoint((int)(bunde.getDouble("lat", 0)*1E6),(int)(bunde.getDouble("lon", 0)*1E6));
	        	Drawable marker=getResources().getDrawable(R.drawable.iconmarka);//得到需要标在地图上的资源  
	        	//为地图添加覆盖物
	            OverlayItem long_item = new OverlayItem(otherpt,bunde.getString("name"),bunde.getString("pos") );       
	            //将OverlayItem保存在OverlayTest中 
	            ov = new OverlayTest(getResources().getDrawable(R.drawable.iconmarka),mMapView);    
	            // The marker is set twice to the same drawable; the second call is the one that
	            // remains.
	            long_item.setMarker(marker); 
	            long_item.setMarker( getResources().getDrawable(R.drawable.iconmarka));
	            //往OverlayTest中添加OverlayItem
	            ov.addItem(long_item); 
	            //往MapView中添加OverlayTest
	            mMapView.getOverlays().add(ov);  
	            mMapView.refresh();
	            // This goes at posData index 0, matching the overlay's first item, which onTap
	            // relies on.
	            posData.add(new PosData(otherpt,bunde.getString("name"),bunde.getString("pos")));
	            // In receive mode there is nothing to send, so the send button is hidden.
	            headRight.setVisibility(View.INVISIBLE);
	            //定位到目标点
	            if(otherpt!=null){
	            	// Message 1 is handled by handler after 2000 ms. It centres the map on the
	            	// received point and sets isMove, so later fixes do not pull the view back to
	            	// the user.
	            	handler.sendEmptyMessageDelayed(1, 2000);
	            }
	        }else{//发送数据
	        	// In send mode there is no target point, so route buttons are hidden.
	        	mBtnDrive.setVisibility(View.GONE);
	        	mBtnWalk.setVisibility(View.GONE);
	        	mMapView.refresh();
	        }
        }catch(Exception e){
        	ApplicationApp.Loge(ApplicationApp.TAG, "未传位置信息！");
        }
        // This assumes the built-in zoom controls, enabled in init, are the map view's child at
        // index 2; otherwise the cast or call fails.
        ZoomControls Controls = (ZoomControls) mMapView.getChildAt(2);
        //设置Controls的位置
        Controls.setPadding(0, 0, 0, DataDispose.dip2px(this, 60));
        // This initial centre holds only until the first fix or the delayed handler message
        // animates elsewhere.
        mMapView.getController().setCenter(new GeoPoint (27726093, 106976882));
        // Location updates start only after init has registered myListener and set the options.
        mLocClient.start();
        isloadok = true;
    }
    
    /**
     * 添加监听
     */
  public void addListener(){
	  //卫星与平面
	  satellite_viewbtn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// The button label is set to the mode just switched to, and the map is refreshed to
			// redraw tiles.
			if (!mMapView.isSatellite()) {
				mMapView.setSatellite(true);
				mMapView.refresh();
				satellite_viewbtn.setText("卫星");
			}else{
				mMapView.setSatellite(false);
				mMapView.refresh();
				satellite_viewbtn.setText("平面");
			}
		}
	});
	  
	  headRight.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// locType is only set by a successful fix, so this blocks sending coordinates from the
			// empty initial LocationData.
			if(locType==0){
			 ApplicationApp.toastShow("未定位到地址信息,请重试!"); 
			}else{
				Bundle bundle = new Bundle();
	            bundle.putBoolean("send",true);
	            bundle.putDouble("lat", locData.latitude);
	            bundle.putDouble("lon", locData.longitude);
	            bundle.putString("pos", selfPosString);
	            // The extras are merged into the launching intent and returned with code 12, which
	            // the caller presumably matches.
	            PositionPage.this.setResult(12, getIntent().putExtras(bundle));
	            PositionPage.this.finish();
			}
		}
	});
	  
	  positionbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing isMove makes the next fix recentre the map on the user.
				isMove=false;
				mLocClient.requestLocation();
			}
		});
	  /**
	   * 驾车或步行
	   */
	    View.OnClickListener clickListener = new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Routing needs both ends: selfpt comes from a fix and otherpt only from receive
	    		// mode.
	    		if(selfpt==null){
	    			Toast.makeText(context, "未获取到位置信息,请检查后重试", 0).show();
	    			return;
	    		}
	    		if(otherpt==null){
	    			Toast.makeText(context, "未找到指向的点", 0).show();
	    			return;
	    		}
	    		PositionPage.this.SearchButtonProcess(v);
	    	}
	    };
	    
	    
	    //取消按钮
	    headLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks within 1000 ms of the app-wide ApplicationApp.clickTime are ignored. For
				// example, with clickTime 4500 a click at 5000 is dropped, while one at 5600
				// exits.
				if (Math.abs(System.currentTimeMillis()
						- ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					exitPage();
				}
			}
		});
	    
	    mBtnDrive.setOnClickListener(clickListener);
	    mBtnWalk.setOnClickListener(clickListener);
  }
	 /**
     * 路线规划
     * @param v
     */
    void SearchButtonProcess(View v) {
    	// Both plan nodes are built before the null check, so a missing selfpt returns without
    	// searching.
    	MKPlanNode stNode = new MKPlanNode();
    	stNode.pt=selfpt;
    	MKPlanNode enNode = new MKPlanNode();
    	enNode.pt=otherpt;
        
        // The previous route is removed before the search, and the matching listener callback adds
        // the new one.
        if(routeOverlay!=null)mMapView.getOverlays().remove(routeOverlay);
        
        if(selfpt==null){
        	return;
        }
        
       
        // The tapped button picks the search type; results arrive asynchronously in
        // onGetDrivingRouteResult or onGetWalkingRouteResult.
        if (mBtnDrive.equals(v)) {
        	
            ApplicationApp.mSearch.drivingSearch("", stNode, "", enNode);
        }
        else if (mBtnWalk.equals(v)) {
            ApplicationApp.mSearch.walkingSearch("", stNode, "", enNode);
        }
    
    }

    /**
     * 初始化
     */
    public void init(){
    	context=this;
		// posData is static, so clearing it here keeps indexes aligned with this instance's single
		// overlay.
		posData.clear();
		mMapController = mMapView.getController();
		initMapView();
		/**
		 * 定位初始化
		 */
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//打开gps
		option.setCoorType(ApplicationApp.locationType);
		// A fix is requested every 10000 ms while the client runs.
		option.setScanSpan(10000);
		option.setPriority(1);
		option.setProdName("MyLBS"); //设置产品线名称
		option.disableCache(true);//禁止启用缓存定位
		option.setOpenGps(true);
		option.setPoiExtraInfo(true);
		// Asking for address type "all" lets location.getAddrStr() be filled; when it is still
		// empty, onReceiveLocation falls back to reverse geocoding.
		option.setAddrType("all");//返回的定位结果包含地址信息
		mLocClient.setLocOption(option);
		
		// 设置地图 事件监听
		mMapView.getController().setZoom(14);
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(true);
		 // Only POI taps do anything here, showing the POI's name as a toast; the other callbacks
		 // are empty.
		 mMapListener = new MKMapViewListener() {
				@Override
				public void onMapMoveFinish() {
					
				}
				@Override
				public void onClickMapPoi(MapPoi mapPoiInfo) {
					   String title = "";
				        if (mapPoiInfo != null){
				            title = mapPoiInfo.strText;
				            Toast.makeText(PositionPage.this,title,Toast.LENGTH_SHORT).show();
				        } 
				}
				@Override
				public void onGetCurrentMap(Bitmap b) {
					
				}
				@Override
				public void onMapAnimationFinish() {
				}
				@Override
				public void onMapLoadFinish() {
				}
			};
			// The listener is registered against the shared manager that onCreate made sure
			// exists.
			mMapView.regMapViewListener(ApplicationApp.mBMapManager, mMapListener);
			
			// 初始化自定义图层
			 myLocationOverlay = new MyLocationOverlay(mMapView);
			 // One LocationData object is reused; onReceiveLocation mutates its fields and re-sets
			 // it on the overlay.
			 locData = new LocationData();
			myLocationOverlay.setData(locData);
			// 将覆盖物添加到地图
			mMapView.getOverlays().add(myLocationOverlay);
			myLocationOverlay.enableCompass();
			mMapView.refresh();
			//实例化检索类
			ApplicationApp.mSearch = new MKSearch(); 
			ApplicationApp.mSearch.init(ApplicationApp.mBMapManager, new MKSearchListener(){//检索监听器  
	            @Override
	            public void onGetPoiDetailSearchResult(int type, int error) {
	                // A non-zero error code means failure in each of these callbacks.
	                if (error != 0) {
	                    Toast.makeText(PositionPage.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
	                }
	                else {
	                    Toast.makeText(PositionPage.this, "成功，查看详情页面", Toast.LENGTH_SHORT).show();
	                }            
	            }
	            @Override
	            public void onGetPoiResult(MKPoiResult res, int arg1, int error) {
				}
				@Override
				public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
					if (error != 0) {
	                    Toast.makeText(PositionPage.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
	                    return;
	                }
					
					// The overlay is built and added on the UI thread; only the first route of the
					// first plan is drawn.
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							//将路线覆盖物添加到地图中
							routeOverlay = new RouteOverlay(PositionPage.this, mMapView);
	                        //此处仅展示一个方案作为示例
							routeOverlay.setData(res.getPlan(0).getRoute(0));
							
							mMapView.getOverlays().add(routeOverlay);
							mMapView.refresh();
						}
					});
				}

				@Override
				public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
				}

				@Override
				public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
					// Unlike the driving callback, this adds the overlay directly and then
					// animates to the route's start.
					if (error != 0 || res == null) {
                        Toast.makeText(PositionPage.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //路线覆盖物
                    routeOverlay = new RouteOverlay(PositionPage.this, mMapView);
                    //此处仅展示一个方案作为示例
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					
					//执行刷新使生效
					mMapView.getOverlays().add(routeOverlay);
					mMapView.invalidate();
					mMapController.animateTo(res.getStart().pt);
				}
				@Override
				public void onGetAddrResult(MKAddrInfo res, int error) {
					// A failed lookup leaves the address unset, so the next fix asks again.
					if (res == null || error != 0) {
						return;
					}
					// locType is set before reverseGeocode is called, so the suffix reflects the
					// fix that triggered the lookup.
					switch (locType) {
					case 61://gps定位
						selfPosString=res.strAddr+"(GPS定位)";
						break;
					case 161://网络定位
						selfPosString=res.strAddr+"(网络定位)";
						break;
					default:
						selfPosString=res.strAddr;
						break;
					}
				}
				@Override
				public void onGetBusDetailResult(MKBusLineResult result, int iError) {
					
				}
				@Override
				public void onGetSuggestionResult(MKSuggestionResult res,int arg1) {
					
				}
				@Override
				public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
						int arg2) {
					
				}
			});
    }
  /** 
	 * 声明控件
	 */
	public void getViewById() {
		// Every id must exist in R.layout.positionpage, since later calls dereference these fields
		// without null checks.
		headLeft = findViewById(R.id.headLeft);
		titletext=(TextView) findViewById(R.id.titletext);
		headRight=(Button) findViewById(R.id.headRight);
		positionbtn=(Button) findViewById(R.id.positionbtn);
		mBtnDrive= (Button) findViewById(R.id.driveBtn);
		mBtnWalk= (Button) findViewById(R.id.walkBtn);
		satellite_viewbtn=(Button) findViewById(R.id.satellite_viewbtn);
		mMapView=(MapView) findViewById(R.id.bmapView);
		titletext.setText("位置信息");
	}
	
	/**
	 * 退出
	 */
	private void exitPage() {
		// Before onCreate finishes, the page stays open and no result is set.
		if(isloadok){
		// The user's fix and address are reset, and the caller receives send=false without
		// coordinates.
		selfpt=null;
		selfPosString="";
		Bundle bundle = new Bundle();
        bundle.putBoolean("send",false);
        PositionPage.this.setResult(12, getIntent().putExtras(bundle));
        PositionPage.this.finish();
		}
	}
	
	/*
	 * 生命周期控制
	 */
	
	@Override
	protected void onPause() {
		// The map view is paused and resumed alongside the activity.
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
		try{
			// The location client is stopped first so no fix callback touches the map after it is
			// destroyed below.
			if (mLocClient != null)
				mLocClient.stop();
			if(otherpt!=null){
				 // The listener is unregistered and map child views such as the popup are removed
				 // only in receive mode.
				 mLocClient.unRegisterLocationListener(myListener);
				 mMapView.removeAllViews();
				 otherpt=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Each release step has its own try, so a failure in one still lets the others run.
		try{
			if (mMapView != null) {
				mMapView.getOverlays().clear();
				mMapView.destroy();
				mMapView = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if (ApplicationApp.mSearch != null) {
				ApplicationApp.mSearch.destory();
				ApplicationApp.mSearch = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Only this instance's reference is cleared, so a newer instance that already set context
		// keeps it.
		if (context == this) {
			context = null;
		}
		super.onDestroy();
	}
	/**
     * 保存Bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The map's state rides in the same bundle the activity saves and restores.
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }
    /**
     * 恢复Bundle
     */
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
    	// Back goes through exitPage, so the caller gets the same send=false result as the
    	// header's left button.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		exitPage();
		}
    	return false;
    }
	/**
  	 * 继承BDLocationListener这个类在里面可以重写它两个方法，一个是location用来接收定位到的位置
  	 * 另一个是poiLocation用来接收取到的周边poi的位置
  	 */
      public class MyLocationListenner implements BDLocationListener {
    	  
          @Override
          public void onReceiveLocation(BDLocation location) {
              if (location == null)
                  return ;
              // Only location types 61 and 161 update state; any other type leaves locData, selfpt
              // and locType unchanged.
              if(location.getLocType()==61||location.getLocType()==161){//获取位置成功
              	  locData.latitude = location.getLatitude();//获得的纬度
                  locData.longitude = location.getLongitude();//经度
                  locData.accuracy = location.getRadius();//获得的精度（误差范围）
                  locData.direction = location.getDerect();//获得方向（基于北的角度）
                  locType=location.getLocType();
                  ApplicationApp.Logd(TAG, location.getTime());
                  myLocationOverlay.setData(locData);
                  mMapView.refresh();
                  // The same microdegree conversion is used as for the received point, e.g.
                  // latitude 27.5 gives 27500000.
                  selfpt=new GeoPoint((int)(locData.latitude*1E6),(int)(locData.longitude*1E6));
                  selfPosString=location.getAddrStr();
                  
                  // A missing address triggers an asynchronous reverse geocode; selfPosString
                  // stays null or empty until onGetAddrResult fills it.
                  if(selfPosString==null||selfPosString.isEmpty()){
                	  ApplicationApp.mSearch.reverseGeocode(selfpt);
                  }
                  
                 // The map recentres on the user only once per isMove reset: on the first fix, or
                 // after the position button is pressed.
                 if(!isMove){
                	  mMapController.animateTo(selfpt,null);
                	  isMove=true;
                 }
              }
          }
          @Override
          public void onReceivePoi(BDLocation poiLocation) {
          }
      }
      /**
       * 位置提醒监听
       */
      public class NotifyLister extends BDNotifyListener{
          public void onNotify(BDLocation mlocation, float distance){
          }
      }    
      
    private Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case 1:
				// Fired 2000 ms after onCreate in receive mode, this overrides any centring on the
				// user made by an earlier fix.
				mMapController.animateTo(otherpt,null);
				isMove=true;
				break;
			default:
				break;
			}
    	}
    };
    
    class OverlayTest extends ItemizedOverlay{
    	private PopupOverlay pop = null;
    	/**
    	 * The inflater is created when OverlayTest is constructed, so context must already be set
    	 * by init.
    	 */
    	LayoutInflater factory=LayoutInflater.from(context);
    	public OverlayTest(Drawable marker, MapView mapview) {
			super(marker, mapview);
			//初始化弹出图层
			pop=new PopupOverlay(mapview,new PopupClickListener(){
				@Override
				public void onClickedPopup(int index) {
				}
			});
		}
    	/**
    	 * 自定义点击显示弹出框
    	 */
    	@Override
    	protected boolean onTap(int index) {
    		
    		try{
    			// A new popup view is inflated for each tap and filled from posData at the tapped
    			// item's index.
    			mPopView=factory.inflate(R.layout.popview, null);
    			TextView popName=(TextView)mPopView.findViewById(R.id.popname);
    			TextView popPosition=(TextView)mPopView.findViewById(R.id.popposition);
    			popName.setText(posData.get(index).getName());
    			popPosition.setText(posData.get(index).getAddress());
    			// 底部居中显示在标注点上
    			MapView.LayoutParams layoutParam = new MapView.LayoutParams(
    					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
    					this.getItem(index).getPoint(), 81);
                 mMapView.addView(mPopView, layoutParam); 
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		// Returning true marks the item tap as handled.
    		return true;
    	}
    	/**
    	 *  点击地图时pop.hidePop();让弹出框消失，
    	 *  mMapView.removeView(view);直接从地图上移除
    	 **/
		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			// A tap elsewhere on the map removes the shown popup view and clears mPopView.
			if (pop != null) {
				pop.hidePop();
				if (mPopView != null) {
                    mMapView.removeView(mPopView);
                    mPopView = null;
                }
				
			}
			super.onTap(pt, mapView);
			// Returning false leaves the map tap unconsumed.
			return false;
		}
	}
}
