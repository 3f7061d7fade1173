/*
 * Checks that VideoPlayerActivity plays the URL passed in its "url" extra and that a single button
 * toggles playback. The test first fetches the clip over HTTP from ApplicationApp.ipAdd to prove
 * it is served. It then builds the activity with Robolectric and reads the VideoView's URI and
 * state through its shadow.
 */
package com.elbefen.hhgnews.videoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;

import java.io.InputStream;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;

/** Version a0: the player is set to the video URL it is given and its controls play and pause it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	/**
	 * Because it is a JUnit rule, JUnit starts and stops StandIn around each test.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void playsTheGivenVideo() throws Exception {
		String url = "http://" + ApplicationApp.ipAdd + "/uploads/clip.mp4";
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		Intent start = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("url", url);
		VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class, start).setup().get();
		VideoView vv = (VideoView) a.findViewById(R.id.vv);
		ShadowVideoView player = Shadow.extract(vv);
		View startbut = a.findViewById(R.id.startbut);
		// Each click flips the state: the first starts playback and hides the button, the second
		// pauses and shows it again, and the third starts playback again.
		startbut.performClick();
		assertEquals(url, player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.GONE, startbut.getVisibility());

		startbut.performClick();
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		assertEquals(View.VISIBLE, startbut.getVisibility());
		startbut.performClick();
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
	}
}
