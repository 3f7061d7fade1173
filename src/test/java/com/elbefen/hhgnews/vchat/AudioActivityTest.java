package com.elbefen.hhgnews.vchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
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
 * user's audio channel and comes back to the screen's listener, which hears it decoded; the id typed
 * into the screen's field names the channel that it hears.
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
		microphone(true);
		screen = Robolectric.buildActivity(AudioActivity.class).setup();
		final List<String> heard = heardBy(screen.get().acAudioChat);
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

	/** the microphone: a 500 Hz tone, or silence, 160 samples (20 ms) at a time */
	private static void microphone(final boolean tone) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t;

			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, t++) {
					audio[offset + i] = (short) (tone ? 8000 * Math.sin(2 * Math.PI * 500 * t / 8000) : 0);
				}
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	/** the listener's queue, seen as the player takes from it */
	private static List<String> heardBy(AudioChat chat) {
		final List<String> heard = new CopyOnWriteArrayList<String>();
		chat.datalist = new ArrayList<String>() {
			@Override
			public synchronized boolean add(String frame) {
				heard.add(frame);
				return super.add(frame);
			}
		};
		return heard;
	}

	@Test
	public void typedTargetIsTheChannelHeard() throws Exception {
		standIn = new StandIn().start();
		ApplicationApp.selfId = 101;
		microphone(false);
		screen = Robolectric.buildActivity(AudioActivity.class).setup();
		final List<String> heard = heardBy(screen.get().acAudioChat);
		((EditText) screen.get().findViewById(R.id.editText1)).setText("102");
		screen.get().findViewById(R.id.button1).performClick();

		// user 102 speaks a tone on its own channel
		Speex speex = new Speex();
		speex.init();
		short[] tone = new short[160];
		for (int i = 0; i < 160; i++) {
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * i / 8000));
		}
		byte[] coded = new byte[38];
		String frame = new String(Base64.encode(coded, 0, speex.encode(tone, 0, coded, 160), Base64.NO_WRAP));
		try (Socket speaker = new Socket(ApplicationApp.ipAdd, ApplicationApp.port)) {
			speaker.getOutputStream().write("createbroadcast user_audio_102\r\n".getBytes());
			new BufferedReader(new InputStreamReader(speaker.getInputStream())).readLine();
			PrintWriter out = new PrintWriter(speaker.getOutputStream());
			for (long until = System.currentTimeMillis() + 20000; !heard.contains(frame) && System.currentTimeMillis() < until;) {
				out.print(frame + "\r\n");
				out.flush();
				Thread.sleep(5);
			}
		}
		assertTrue(heard.contains(frame));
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
