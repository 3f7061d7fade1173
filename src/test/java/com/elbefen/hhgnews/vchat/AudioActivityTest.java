package com.elbefen.hhgnews.vchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * AudioActivity (the code's test screen): a tone at the microphone goes out Speex-coded on the
 * user's audio channel and comes back to the screen's listener, which hears it decoded.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {
	StandIn standIn;
	ActivityController<AudioActivity> screen;

	@After
	public void tearDown() {
		if (screen != null) {
			screen.destroy();
		}
		ShadowAudioRecord.clearSource();
		standIn.stop();
	}

	@Test
	public void toneComesBackThroughTheChannelSpeexCoded() throws Exception {
		standIn = new StandIn().start();
		ApplicationApp.selfId = 101;
		// a 500 Hz tone, 160 samples (20 ms) at a time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t;

			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, t++) {
					audio[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * t / 8000));
				}
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		screen = Robolectric.buildActivity(AudioActivity.class).setup();
		AudioChat chat = screen.get().acAudioChat;
		// the listener's queue, seen as the player takes from it
		final List<String> heard = new CopyOnWriteArrayList<String>();
		chat.datalist = new ArrayList<String>() {
			@Override
			public synchronized boolean add(String frame) {
				heard.add(frame);
				return super.add(frame);
			}
		};
		screen.get().findViewById(R.id.button1).performClick();
		StandIn.waitFor(() -> heard.size() >= 60);

		Speex speex = new Speex();
		speex.init();
		short[] pcm = new short[160];
		long crossings = 0, energy = 0, samples = 0;
		for (int f = 0; f < 60; f++) {
			byte[] coded = Base64.decode(heard.get(f), 0);
			int n = speex.decode(coded, pcm, coded.length);
			// the decoder joins the stream midway: the first 20 frames let it settle
			for (int i = 0; i < n && f >= 20; i++) {
				energy += pcm[i] * pcm[i];
				if (i > 0 && (pcm[i - 1] < 0) != (pcm[i] < 0)) {
					crossings++;
				}
			}
			samples += f >= 20 ? n : 0;
		}
		assertTrue("samples " + samples, samples == 40 * 160);
		// 500 Hz: 20 zero crossings a frame; the tone's rms is 5657, of which a decoder that joins midway gives about half
		assertTrue("crossings " + crossings, Math.abs(crossings / 40.0 - 20) < 2);
		assertTrue("rms " + Math.sqrt(energy / samples), Math.sqrt(energy / samples) > 2000);
	}

	@Test
	public void errorFromAWorkerThreadIsShown() throws Exception {
		standIn = new StandIn().start();
		screen = Robolectric.buildActivity(AudioActivity.class).setup();
		// the send, receive and play threads report their errors through doCallback
		Thread worker = new Thread(() -> screen.get().acAudioChat.doCallback("java.net.SocketException", 15));
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("java.net.SocketException type=15", ShadowToast.getTextOfLatestToast());
	}
}
