/*
 * Each start command re-subscribes the service's single listener to GPS or network location
 * updates, chosen by the static gpslocation flag at that moment. It also replays the last known
 * fix at once. Every fix is stored in lastLocation and broadcast to pages, and updates stop when
 * the service is destroyed.
 */
package com.elbefen.hhgnews.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * 定位服务：运行时持续接收位置更新，gpslocation 为真时用GPS，否则用网络定位；
 * 每个位置以广播 android.intent.action.webboardcast（action=locationsuccess, lat, lon）报给表单页面
 */
public class LocationServer extends Service {

	/** 页面要求用GPS定位时置为真 */
	public static boolean gpslocation = false;
	/** 最近一次得到的位置 */
	public static Location lastLocation = null;

	private LocationManager lcManager = null;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			Intent intent = new Intent("android.intent.action.webboardcast");
			intent.putExtra("action", "locationsuccess");
			intent.putExtra("lat", location.getLatitude());
			intent.putExtra("lon", location.getLongitude());
			sendBroadcast(intent);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (lcManager == null) {
				lcManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			// Removing first means repeated starts, such as after switching gpslocation, leave
			// only one active subscription on the chosen provider.
			lcManager.removeUpdates(listener);
			String provider = gpslocation ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			// At most one update every 10 s and every 10 m of movement.
			lcManager.requestLocationUpdates(provider, 10000, 10, listener);
			// Replays a cached fix at once through the same listener, so pages get a position
			// before the first new update arrives.
			Location last = lcManager.getLastKnownLocation(provider);
			if (last != null) {
				listener.onLocationChanged(last);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Asks the system to restart the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (lcManager != null) {
			lcManager.removeUpdates(listener);
		}
		super.onDestroy();
	}
}
