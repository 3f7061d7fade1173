/*
 * Tests position messages and the map page that shows them. locateAt grants fine location and sets
 * the LocationManager's last known fix, which SendPositionPage reads. The first test sends a GPS
 * fix from a chat and checks the receiver's row. It then opens PositionPage and checks its centre
 * and the satellite switch, and that walking and then driving each leave one route overlay. The
 * second test builds SendPositionPage through locate with a type extra. It checks that coordinates
 * are cut to microdegrees and written with hemisphere words, and that a 150 m fix is refused under
 * type 2 but taken under type 3.
 */
package com.elbefen.hhgnews.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** My position sent from a chat, shown to the receiver with a route to it; the conversions it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PositionPageTest extends ChatUsers {

	/** The host's last known fix, which the location stand-in reports. */
	public static void locateAt(String provider, double lat, double lon, float accuracy) {
		// Permission is granted first so the page can read the fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(provider, fix);
	}

	@Test
	public void positionIsSentAndShownWithARoute() throws Exception {
		locateAt(LocationManager.GPS_PROVIDER, 29.563, 106.551, 20);
		as("zhangsan");
		MsgSendPage page = open(MsgSendPage.class, "sendgroup", GROUP);
		click(page, R.id.sendpositionBtn);
		ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
		SendPositionPage send = Robolectric.buildActivity(SendPositionPage.class, asked.intent).setup().get();
		// Idling the main looper runs the posted location work, so the title shows success.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("定位成功", ((TextView) send.findViewById(R.id.titletext)).getText().toString());
		// headRight finishes the page with the position as its result.
		send.findViewById(R.id.headRight).performClick();
		assertTrue(send.isFinishing());
		shadowOf(page).receiveResult(asked.intent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
		// The row text gives six decimals, hemisphere words and the provider.
		StandIn.waitFor(() -> MsgSendPageTest.shows(page, MsgSendPage.MSG_SEND, "pos", "北纬29.563000°, 东经106.551000°(GPS定位)"));

		receiveAs("lisi");
		JSONObject pos = new JSONObject(awaitContent("pos"));
		// The message carries the raw latitude as a double.
		assertEquals(29.563, pos.getDouble("lat"), 1e-9);
		final MsgSendPage got = open(MsgSendPage.class, "sendgroup", GROUP);
		StandIn.waitFor(() -> MsgSendPageTest.shows(got, MsgSendPage.MSG_GET, "pos", "106.551"));
		ListView list = (ListView) got.findViewById(R.id.msgsendlist);
		list.getAdapter().getView(0, null, list).findViewById(R.id.msglocation).performClick();
		Intent show = nextStarted(got);

		// the receiver stands elsewhere; the map turns to the received point
		locateAt(LocationManager.GPS_PROVIDER, 29.6, 106.5, 20);
		PositionPage map = Robolectric.buildActivity(PositionPage.class, show).setup().get();
		// Three seconds of looper time let the page's delayed steps run before the centre is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		GeoPoint centre = map.mMapView.getMapCenter();
		// GeoPoint keeps microdegrees, so 29.563 becomes 29563000.
		assertEquals(29563000, centre.getLatitudeE6());
		assertEquals(106551000, centre.getLongitudeE6());
		map.satellite_viewbtn.performClick();
		assertTrue(map.mMapView.isSatellite());
		assertEquals("卫星", map.satellite_viewbtn.getText().toString());
		map.mBtnWalk.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, routes(map));
		// After the walking route, the centre moves to the receiver's own fix: 29.6 gives
		// 29600000.
		assertEquals(29600000, map.mMapView.getMapCenter().getLatitudeE6());
		// a driving route takes the walking one's place as soon as its result has arrived
		map.mBtnDrive.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, routes(map));
	}

	/**
	 * Counts only the RouteOverlay instances among the map's overlays.
	 */
	private static int routes(PositionPage map) {
		int routes = 0;
		for (Overlay o : map.mMapView.getOverlays()) {
			if (o instanceof RouteOverlay)
				routes++;
		}
		return routes;
	}

	static SendPositionPage locate(int type) {
		// The type extra sets how strict the fix must be; the checks below show this for 0, 2 and
		// 3.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendPositionPage.class)
				.putExtra("pos", "").putExtra("type", type);
		SendPositionPage page = Robolectric.buildActivity(SendPositionPage.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing headRight right after idling tries to send the current fix.
		page.findViewById(R.id.headRight).performClick();
		return page;
	}

	@Test
	public void networkFixIsCutToMicrodegreesAndTooCoarseForGpsFields() {
		locateAt(LocationManager.NETWORK_PROVIDER, -22.9068129, -43.1729875, 150);
		SendPositionPage send = locate(0);
		// The value is cut, not rounded: -22.9068129 times a million is -22906812.9, kept as
		// -22906812. Longitude -43172987.5 likewise becomes -43172987.
		assertEquals(-22906812, send.selfpt.getLatitudeE6());
		assertEquals(-43172987, send.selfpt.getLongitudeE6());
		Bundle sent = shadowOf(send).getResultIntent().getExtras();
		// The text uses absolute values with south and west words, and names the network provider.
		assertEquals("南纬22.906812°, 西经43.172987°(网络定位)", sent.getString("pos"));
		// The lon extra keeps the full double, not the cut microdegrees.
		assertEquals(-43.1729875, sent.getDouble("lon"), 0);
		// a 150 m fix is refused where the form asks for GPS, taken where any fix does
		SendPositionPage gps = locate(2);
		// Idling lets the refusal toast show.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(gps.isFinishing());
		assertEquals("当前定位误差过大，请等待GPS定位数据或者取消定位！", ShadowToast.getTextOfLatestToast());
		SendPositionPage any = locate(3);
		assertTrue(any.isFinishing());
		// The accepted fix finishes with result code 23 and the full latitude.
		assertEquals(23, shadowOf(any).getResultCode());
		assertEquals(-22.9068129, shadowOf(any).getResultIntent().getDoubleExtra("lat", 0), 0);
	}
}
