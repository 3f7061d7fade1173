/*
 * Starts the splash screen and waits until the start-picture address is stored in the preferences.
 * That address and the cached picture bytes are then compared with config.json and the served
 * file. The main looper is advanced so the screen hands over to the home screen. A second start
 * checks, by a marked modification time, that the cached picture is not rewritten.
 */
package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The splash screen fetches the start picture named by indexlogo and opens the home
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_LoadingTest {
	@Rule
	public StandIn standIn = StandIn.withStorageAndPhone();

	@Test
	public void downloadsStartPictureOnceAndOpensMain() throws Exception {
		final File img = new File(ApplicationApp.savePath + "/img/imgcache/loading.jpg");
		Activity_Loading loading = Robolectric.buildActivity(Activity_Loading.class).setup().get();
		StandIn.waitFor(() -> !ApplicationApp.preferences.getString("loadimgurl", "").isEmpty());
		String logo = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/config.json").toPath()), "UTF-8")).getString("indexlogo");
		assertEquals("http://" + ApplicationApp.ipAdd + logo, ApplicationApp.preferences.getString("loadimgurl", ""));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data" + logo).toPath()), Files.readAllBytes(img.toPath()));

		// Advancing the main looper's clock by three seconds is what lets the delayed switch to
		// the home screen run before it is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(Activity_Main.class.getName(), next.getComponent().getClassName());
		assertTrue(loading.isFinishing());

		// the same picture is not fetched again
		img.setLastModified(1000);
		Robolectric.buildActivity(Activity_Loading.class).setup();
		// Gives the second start's background work 1.5 seconds to act before the marker is
		// checked.
		Thread.sleep(1500);
		assertEquals(1000, img.lastModified());
	}

	@Test
	public void anInterruptedPermissionRequestAnswersWithNothing() {
		Activity_Loading loading = Robolectric.buildActivity(Activity_Loading.class).setup().get();
		// Request codes 50 and 130 arrive with empty permission and result arrays; the test passes
		// as long as neither call throws.
		loading.onRequestPermissionsResult(50, new String[0], new int[0]);
		loading.onRequestPermissionsResult(130, new String[0], new int[0]);
	}
}
