/*
 * Stand-in for the Baidu location SDK's LocationClient. There is no Baidu location service:
 * the position reported is the host's last known location (android.location.LocationManager,
 * GPS provider -> type 61, network provider -> type 161; a test sets it through Robolectric's
 * ShadowLocationManager). Without one (or without the location permission) the report is
 * type 62, no position. Reports go to the registered BDLocationListeners on the main thread:
 * one on start() and on each requestLocation(), then one every scanSpan ms while started.
 */
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private static final int TYPE_GPS = 61;
	private static final int TYPE_NONE = 62;
	private static final int TYPE_NETWORK = 161;

	private final Context context;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable periodic = new Runnable() {
		@Override
		public void run() {
			report();
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	private final Runnable once = new Runnable() {
		@Override
		public void run() {
			report();
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		handler.post(periodic);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(periodic);
		handler.removeCallbacks(once);
	}

	public boolean isStarted() {
		return started;
	}

	/** Asks for one report now; 0 when it was queued, 1 when the client is not started. */
	public int requestLocation() {
		if (!started)
			return 1;
		handler.post(once);
		return 0;
	}

	private void report() {
		if (!started)
			return;
		BDLocation location = locate();
		for (BDLocationListener listener : listeners)
			listener.onReceiveLocation(location);
	}

	private BDLocation locate() {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		String[] providers = option.priority == LocationClientOption.GpsFirst
				? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : providers) {
			if (manager == null || (!option.openGps && LocationManager.GPS_PROVIDER.equals(provider)))
				continue;
			Location fix;
			try {
				fix = manager.getLastKnownLocation(provider);
			} catch (SecurityException | IllegalArgumentException e) {
				fix = null;
			}
			if (fix != null)
				return new BDLocation(LocationManager.GPS_PROVIDER.equals(provider) ? TYPE_GPS : TYPE_NETWORK,
						fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), fix.getBearing(),
						time, null);
		}
		return new BDLocation(TYPE_NONE, 0, 0, 0, 0, time, null);
	}
}
