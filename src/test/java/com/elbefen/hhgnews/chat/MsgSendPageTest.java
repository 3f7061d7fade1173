/*
 * Sends each kind of message from MsgSendPage as zhangsan, then checks as lisi that it arrives:
 * text, files, photos, voice clips, doodles and handwriting. Each test keeps the same order. First
 * it logs in as sender, opens the page with GROUP, acts and waits for stored rows. Then it
 * switches to the receiver with receiveAs, waits for contents, and opens a fresh page to inspect
 * its rows. Activities started for result are built with Robolectric, and their results are passed
 * back with receiveResult; resize, shows and paint are also used by other tests.
 */
package com.elbefen.hhgnews.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.SeekBar;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.scrawl.paint.PaintActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** Jobs 26-30: messages of each kind sent from MsgSendPage reach the other user. */
@RunWith(RobolectricTestRunner.class)
public class MsgSendPageTest extends ChatUsers {

	/** lets go of a rotate screen's size bar and waits for the picture that it loads again */
	public static void resize(Activity rotater) throws Exception {
		final ImageView image = (ImageView) rotater.findViewById(R.id.myImage);
		final SeekBar bar = (SeekBar) rotater.findViewById(R.id.seekBar1);
		// The drawable shown before release is kept, so the wait can tell a reloaded picture from
		// the old one.
		final Drawable shown = image.getDrawable();
		// Calling the listener's onStopTrackingTouch acts as lifting the finger off the bar.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// Both a new drawable and an enabled bar are awaited before returning, so the caller's
		// next click meets a finished load.
		StandIn.waitFor(() -> image.getDrawable() != shown && bar.isEnabled());
	}

	static boolean shows(final MsgSendPage page, int sendtype, String type, String part) {
		// rowOf returns a negative index when no row matches.
		return rowOf(page, sendtype, type, part) >= 0;
	}

	@Test
	public void textIsSentAndArrivesEmptyTextIsRefused() throws Exception {
		as("zhangsan");
		final MsgSendPage page = open(MsgSendPage.class, "sendgroup", GROUP);
		// Sending with the field empty raises the refusal toast and adds no row.
		click(page, R.id.sendBtn);
		StandIn.waitFor(() -> "请输入信息内容！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(page.sendlistData.isEmpty());

		((EditText) page.findViewById(R.id.msgcontentEt)).setText("hello lisi");
		click(page, R.id.sendBtn);
		StandIn.waitFor(() -> shows(page, MsgSendPage.MSG_SEND, "text", "hello lisi"));

		receiveAs("lisi");
		assertEquals("hello lisi", awaitContent("text"));
		// The unread notification is checked before the chat is opened; its text counts one unread
		// message.
		final ShadowNotificationManager nm = shadowOf(ApplicationApp.nm);
		StandIn.waitFor(() -> nm.getNotification(ApplicationApp.msgID) != null);
		assertEquals("你有1条未读消息", shadowOf(nm.getNotification(ApplicationApp.msgID)).getContentText());
		// The chat opened after receipt shows the message as received (MSG_GET), not sent.
		final MsgSendPage got = open(MsgSendPage.class, "sendgroup", GROUP);
		StandIn.waitFor(() -> shows(got, MsgSendPage.MSG_GET, "text", "hello lisi"));

		// a message that arrives while the chat is open shows there
		sendFromElsewhere("zhangsan", "[102]", new JSONArray().put(new JSONObject().put("type", "text").put("encode", "").put("content", "second")));
		// The page already open picks up the new message without being reopened.
		StandIn.waitFor(() -> shows(got, MsgSendPage.MSG_GET, "text", "second"));
	}

	@Test
	public void fileIsUploadedOnceDownloadedWithTheSameBytesAndForwarded() throws Exception {
		as("zhangsan");
		// 120 KiB of bytes from a seeded Random give the same file, and so the same MD5, on every
		// run. fileId names the file by that hash plus its extension.
		byte[] bytes = new byte[120 * 1024];
		new Random(7).nextBytes(bytes);
		File file = new File(Environment.getExternalStorageDirectory(), "report.txt");
		Files.write(file.toPath(), bytes);
		String fileId = DataDispose.FileMD5(file.getPath()) + ".txt";
		final MsgSendPage page = open(MsgSendPage.class, "sendgroup", GROUP);
		pick(page, R.id.sendfileBtn, "report.txt");
		StandIn.waitFor(() -> count(MsgSendPage.MSG_FILESEND, "file") == 1);
		// the stand-in holds it now: the second send does not upload it again
		pick(page, R.id.sendfileBtn, "report.txt");
		// The second send of the same bytes ends with the toast saying the server already holds
		// the file, yet it still adds a second stored row.
		StandIn.waitFor(() -> "服务器已存在该文件,上传完成 ！".equals(ShadowToast.getTextOfLatestToast()));
		StandIn.waitFor(() -> count(MsgSendPage.MSG_FILESEND, "file") == 2);

		receiveAs("lisi");
		// Both file messages must arrive before the chat is opened, matching the two rows awaited
		// below.
		awaitArrived(2);
		final MsgSendPage got = open(MsgSendPage.class, "sendgroup", GROUP);
		StandIn.waitFor(() -> got.sendlistData.size() == 2);
		final int row = rowOf(got, MsgSendPage.MSG_GET, "file", "report.txt");
		download(got, row);
		// The download lands under savePath/files, named by fileId.
		final File received = new File(ApplicationApp.savePath + "/files/" + fileId);
		// Matching length and matching hash prefix together show the same bytes came back.
		// startsWith is used because fileId adds ".txt" after the hash.
		StandIn.waitFor(() -> received.length() == bytes.length && fileId.startsWith(DataDispose.FileMD5(received.getPath())));
		// once the row shows the download done, it finds the file and hands it on
		StandIn.waitFor(() -> got.sendlistData.get(row).getFilehas() == bytes.length);
		MsgActionsTest.choose(got, row, "分享转发");
		Intent forward = nextStarted(got);
		assertEquals(Intent.ACTION_SEND, forward.getAction());
		// The forward hands on the downloaded file as EXTRA_STREAM rather than as text.
		assertEquals(Uri.fromFile(received), forward.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void photoIsRotatedSentAndShownAsThumbnail() throws Exception {
		as("zhangsan");
		// A 320 by 200 landscape picture is saved as JPEG so that a quarter turn shows later as a
		// portrait thumbnail.
		Bitmap picture = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "holiday.jpg"))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		final MsgSendPage page = open(MsgSendPage.class, "sendgroup", GROUP);
		pick(page, R.id.sendimageBtn, "holiday.jpg");
		// Picking an image opens ImageRotate instead of sending at once.
		Intent rotate = nextStarted(page);
		ImageRotate rotater = Robolectric.buildActivity(ImageRotate.class, rotate).setup().get();
		StandIn.waitFor(() -> ((ImageView) rotater.findViewById(R.id.myImage)).getDrawable() != null);
		// One press of rotateImageBtn turns the picture; the thumbnail check below expects a
		// quarter turn.
		click(rotater, R.id.rotateImageBtn);
		// loaded again at the size the bar gives, the picture keeps the turn
		resize(rotater);
		click(rotater, R.id.headRight);
		// the closing screen draws no recycled picture
		BitmapDrawable left = (BitmapDrawable) ((ImageView) rotater.findViewById(R.id.myImage)).getDrawable();
		assertTrue(left == null || !left.getBitmap().isRecycled());
		// The rotate screen's result is delivered by hand, after which the picture is sent as one
		// stored file row.
		shadowOf(page).receiveResult(rotate, shadowOf(rotater).getResultCode(), shadowOf(rotater).getResultIntent());
		StandIn.waitFor(() -> count(MsgSendPage.MSG_FILESEND, "file") == 1);

		receiveAs("lisi");
		awaitArrived(1);
		final MsgSendPage got = open(MsgSendPage.class, "sendgroup", GROUP);
		StandIn.waitFor(() -> got.sendlistData.size() == 1);
		View row = got.adapter.getView(0, null, MsgSendPage.listView);
		Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.msgimage)).getDrawable()).getBitmap();
		// The thumbnail's longer side must lie within 80 pixels of 200.
		assertEquals(200, Math.max(thumb.getWidth(), thumb.getHeight()), 80);
		// rotated a quarter turn: portrait
		assertTrue(thumb.getHeight() > thumb.getWidth());
		download(got, 0);
		StandIn.waitFor(() -> {
			got.adapter.getView(0, null, MsgSendPage.listView).findViewById(R.id.msgimage).performClick();
			Intent view = shadowOf(got).getNextStartedActivity();
			return view != null && "image/*".equals(view.getType());
		});
	}

	@Test
	public void voiceClipIsRecordedSentAndPlayed() throws Exception {
		as("zhangsan");
		final MsgSendPage page = open(MsgSendPage.class, "sendgroup", GROUP);
		click(page, R.id.changeBtn);
		View button = page.findViewById(R.id.sendvoicdBtn);
		// Pressing the voice button starts recording, and beginTime being set shows that it began.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		StandIn.waitFor(() -> ReflectionHelpers.getField(page, "beginTime") != null);
		// the microphone's clip where the recorder writes (AMR-NB header and 12.2 kbit/s frames)
		byte[] clip = new byte[6 + 50 * 32];
		System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, clip, 0, 6);
		for (int i = 6; i < clip.length; i += 32) {
			clip[i] = 0x3c;
		}
		// The clip is written where the recorder writes, so the clip that is sent is exactly these
		// bytes.
		Files.write(new File(ApplicationApp.savePath + "/voice/recorder.amr").toPath(), clip);
		// Holding for over a second makes the clip's length come out as 1, the value the receiver
		// checks.
		Thread.sleep(1100);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		StandIn.waitFor(() -> shows(page, MsgSendPage.MSG_SEND, "voice", "voicelength"));

		receiveAs("lisi");
		JSONObject voice = new JSONObject(awaitContent("voice"));
		assertEquals("1", voice.getString("voicelength"));
		// The receiver's file at the path in content must equal the clip byte for byte.
		assertTrue(Arrays.equals(clip, Files.readAllBytes(new File(voice.getString("content")).toPath())));
		// Any source is given a 1000 ms duration, so the player can start under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		awaitArrived(1);
		final MsgSendPage got = open(MsgSendPage.class, "sendgroup", GROUP);
		StandIn.waitFor(() -> got.sendlistData.size() == 1);
		// Clicking the row's linearcon plays the clip through the adapter's mp player.
		got.adapter.getView(0, null, MsgSendPage.listView).findViewById(R.id.linearcon).performClick();
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(got.adapter, "mp")).isPlaying());
	}

	@Test
	public void doodleAndHandwritingAreSent() throws Exception {
		as("zhangsan");
		final MsgSendPage page = open(MsgSendPage.class, "sendgroup", GROUP);
		// The scrawl drawing goes out as a tuya file; the handwriting goes out as a write message
		// whose content is a local path.
		paint(page, R.id.scrawlBtn);
		StandIn.waitFor(() -> count(MsgSendPage.MSG_FILESEND, "tuya") == 1);
		paint(page, R.id.writepadBtn);
		StandIn.waitFor(() -> shows(page, MsgSendPage.MSG_SEND, "write", "content"));
		// The sender's stored content is JSON whose content field is the drawn image's path.
		String drawn = new JSONObject(page.sendlistData.get(rowOf(page, MsgSendPage.MSG_SEND, "write", "content")).getContent()).getString("content");

		receiveAs("lisi");
		assertTrue(new JSONObject(awaitContent("tuya")).getString("fileid").endsWith(".png"));
		String written = new JSONObject(awaitContent("write")).getString("content");
		// The sender's and receiver's paths must hold the same bytes.
		assertTrue(Arrays.equals(Files.readAllBytes(new File(drawn).toPath()), Files.readAllBytes(new File(written).toPath())));
	}

	/** Draws a stroke in PaintActivity and sends it back to the page. */
	static void paint(MsgSendPage page, int button) {
		click(page, button);
		Intent started = nextStarted(page);
		PaintActivity painter = Robolectric.buildActivity(PaintActivity.class, started).setup().get();
		// The second child of the activity's root view is the canvas. The three touches draw one
		// stroke from (10,10) through (60,40) to (80,90).
		View content = ((ViewGroup) painter.findViewById(android.R.id.content)).getChildAt(0);
		View canvas = ((ViewGroup) content).getChildAt(1);
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 90, 0));
		// press finds the send button by its label within the painter's content view.
		press(content, "发送");
		// The painter's result is handed back to the page, which sends the drawing.
		shadowOf(page).receiveResult(started, shadowOf(painter).getResultCode(), shadowOf(painter).getResultIntent());
	}
}
