/*
 * Stand-in for the Baidu search SDK's MKSearch. There is no map server: each answer is computed
 * from the coordinates given. A reverse geocode answers an address text made of the latitude and
 * the longitude; a walking or driving search answers the straight line between the two nodes.
 * Like the real search, answers arrive later, on the main thread, in the MKSearchListener.
 */
package com.baidu.mapapi.search;

import java.util.Locale;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKSearch {
	/** Error argument of an answer that found nothing (a node without a point). */
	private static final int ERROR_NOT_FOUND = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public int reverseGeocode(final GeoPoint pt) {
		final MKAddrInfo info = new MKAddrInfo();
		info.geoPt = pt;
		if (pt != null) {
			double lat = pt.getLatitudeE6() / 1e6;
			double lon = pt.getLongitudeE6() / 1e6;
			info.strAddr = String.format(Locale.US, "%s%.6f°, %s%.6f°", lat < 0 ? "南纬" : "北纬",
					Math.abs(lat), lon < 0 ? "西经" : "东经", Math.abs(lon));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetAddrResult(info, pt == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKDrivingRouteResult res = found(start, end) ? new MKDrivingRouteResult(start, end) : null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetDrivingRouteResult(res, res == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKWalkingRouteResult res = found(start, end) ? new MKWalkingRouteResult(start, end) : null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetWalkingRouteResult(res, res == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	/** Drops the listener; answers still pending are not delivered. */
	public void destory() {
		listener = null;
	}

	private static boolean found(MKPlanNode start, MKPlanNode end) {
		return start != null && end != null && start.pt != null && end.pt != null;
	}
}
