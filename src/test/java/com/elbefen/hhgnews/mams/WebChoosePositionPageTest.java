/*
 * Opens MyWebview on a fixed form URL and reaches its "listner" bridge through the WebView shadow.
 * Bridge calls start the map picker, the location service or the locate page; the tests build
 * those components from the intents MyWebview started, hand their results back with receiveResult,
 * and read the script MyWebview then loads. The map test advances the main looper with idleFor and
 * runOneTask to step through the map's delayed work.
 */
package com.elbefen.hhgnews.mams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.chat.PositionPageTest;
import com.elbefen.hhgnews.chat.SendPositionPage;
import com.elbefen.hhgnews.mams.web.WebChoosePositionPage;
import com.elbefen.hhgnews.server.LocationServer;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** A form's point picked on the map, and its GPS fields, reach the form page. */
@RunWith(RobolectricTestRunner.class)
public class WebChoosePositionPageTest {

	/**
	 * Loads a fixed local form URL; no StandIn is started in this class and the page's content is
	 * never checked.
	 */
	static MyWebview openForm() {
		Intent intent = new Intent().putExtra("title", "form").putExtra("type", "work_flow")
				.putExtra("url", "http://127.0.0.1/web/form.html");
		return Robolectric.buildActivity(MyWebview.class, intent).setup().get();
	}

	static MyWebview.JavascriptInterface bridge(MyWebview form) {
		return (MyWebview.JavascriptInterface) shadowOf((WebView) form.findViewById(R.id.my_web_view))
				.getJavascriptInterface("listner");
	}

	/**
	 * The last URL the WebView was told to load; after a result comes back this is the javascript:
	 * script that fills the form.
	 */
	static String lastScript(MyWebview form) {
		return shadowOf((WebView) form.findViewById(R.id.my_web_view)).getLastLoadedUrl();
	}

	@Test
	public void pickedPointReturnsToTheFormPage() {
		MyWebview form = openForm();
		ApplicationApp.clickTime = 0;
		// "setPlace" is the name the returned script evals and then calls with the picked place.
		bridge(form).chooseLoaction("setPlace");
		// The picker must have been started for a result; its intent builds the picker and later
		// routes its result back.
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		WebChoosePositionPage map = Robolectric.buildActivity(WebChoosePositionPage.class, asked.intent).setup().get();
		// the map's centre is picked once the map has settled after a drag, and its address looked up
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Drags from (160, 40) to (60, 100) to move the map.
		drag(map.mMapView, 160, 40, 60, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// a second spot has no address until its own lookup answers
		GeoPoint first = map.chooseData.getGp();
		drag(map.mMapView, 60, 100, 100, 60);
		// Runs main-looper tasks one at a time instead of idling, so it halts right after the
		// centre changes and before later tasks can fill in the address.
		while (map.chooseData.getGp() == first) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The new point's address is empty at this moment, so the first spot's address is not
		// carried over.
		assertEquals("", map.chooseData.getAddress());
		// One more second lets the second lookup and the settling finish before the centre is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GeoPoint picked = map.mMapView.getMapCenter();
		assertNotEquals(27726093, picked.getLatitudeE6());
		map.findViewById(R.id.headRight).performClick();
		assertTrue(map.isFinishing());
		shadowOf(form).receiveResult(asked.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		// E6 values are millionths of a degree, for example 29563000 / 1e6 = 29.563.
		double lat = picked.getLatitudeE6() / 1e6, lon = picked.getLongitudeE6() / 1e6;
		// Locale.US keeps '.' as the decimal mark; the label gives latitude then longitude with
		// six decimals, while the array pushes longitude first, then latitude, so the format
		// arguments run lat, lon, lon, lat.
		assertEquals(String.format(Locale.US, "javascript:(function(){var a=[];a.push('北纬%.6f°, 东经%.6f°');a.push(%s);"
				+ "a.push(%s);var embed = eval(setPlace);embed(a);embed=null;})();", lat, lon, lon, lat), lastScript(form));
	}

	@Test
	public void pageWithoutExtrasClosesAtOnce() {
		// With no extras the picker is expected to finish during setup.
		assertTrue(Robolectric.buildActivity(WebChoosePositionPage.class).setup().get().isFinishing());
	}

	/**
	 * Sends down at the start point at time 0, a single move to the end at 10 ms and up there at
	 * 20 ms.
	 */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void gpsFieldsAreFilledAndTheLocationServiceReports() {
		// Sets the GPS provider's location that LocationServer is expected to report.
		PositionPageTest.locateAt(LocationManager.GPS_PROVIDER, 29.563, 106.551, 20);
		MyWebview form = openForm();
		bridge(form).RequestGPSLoaction();
		// RequestGPSLoaction must start LocationServer; the test builds and starts it from that
		// intent, since Robolectric does not run started services by itself.
		Intent service = shadowOf(form).getNextStartedService();
		assertEquals(LocationServer.class.getName(), service.getComponent().getClassName());
		ServiceController<LocationServer> server = Robolectric.buildService(LocationServer.class, service).create().startCommand(0, 1);
		// The first broadcast the application saw is the service's report, action
		// "locationsuccess" with lon 106.551.
		Intent report = shadowOf(form.getApplication()).getBroadcastIntents().get(0);
		assertEquals("locationsuccess", report.getStringExtra("action"));
		assertEquals(106.551, report.getDoubleExtra("lon", 0), 1e-9);
		server.destroy();

		// The form also started SendPositionPage for a result; it is built, confirmed, and its
		// result handed back.
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		SendPositionPage locate = Robolectric.buildActivity(SendPositionPage.class, asked.intent).setup().get();
		// Idled before the confirm so the page's posted work has run.
		shadowOf(Looper.getMainLooper()).idle();
		locate.findViewById(R.id.headRight).performClick();
		shadowOf(form).receiveResult(asked.intent, shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());
		// The script must write the GPS latitude, 29.563, into the element named by the
		// mobile_result_id attribute of a 'gpslat' field.
		assertTrue(lastScript(form), lastScript(form).contains("case 'gpslat':if(document.getElementById(a[i].getAttribute('mobile_result_id')))"
				+ "{\tdocument.getElementById(a[i].getAttribute('mobile_result_id')).value = '29.563';"));
	}
}
