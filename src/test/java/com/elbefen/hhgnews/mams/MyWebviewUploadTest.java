/*
 * Runs MyWebview under Robolectric with a StandIn started before each test. setUp loads the
 * work-flow proxy URL, takes the JavaScript bridge the WebView registered as "listner" and writes
 * a temporary photo. Each test then feeds the activity a broadcast or a bridge call and reads the
 * outcome from the WebView shadow's last loaded URL, the latest toast or dialog, or files on disk.
 * tearDown stops StandIn and deletes the photo.
 */
package com.elbefen.hhgnews.mams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.chat.MsgSendPageTest;
import com.elbefen.hhgnews.mams.web.MamsImageRotate;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The work form's upload: a file the form page asks for goes to the page's fileUp.php, and the stored
 * file's id is handed back to the page; a failed upload tells the user and leaves the page. A phone
 * link opens the call chooser, and the page stays.
 */
@RunWith(RobolectricTestRunner.class)
public class MyWebviewUploadTest {
	StandIn standIn;
	MyWebview web;
	WebView page;
	/**
	 * Taken from the WebView shadow under the name "listner"; the tests call its methods directly
	 * where the page's script would.
	 */
	MyWebview.JavascriptInterface bridge;
	/**
	 * A temporary .jpg whose contents are a short text, not image data; the upload tests only need
	 * its bytes, whose MD5 names the stored file.
	 */
	File photo;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		StandIn.logIn("lisi", "123456");
		// Built only after logIn, so the id and security code it reads from ApplicationApp are
		// those in place once that call returns.
		String url = "http://" + ApplicationApp.ipAdd + "/web/proxy.php?uid=" + ApplicationApp.selfId + "&scode="
				+ ApplicationApp.securitycode + "&clienttype=1&goto=mams_manager.php&step=work_flow&classid=2";
		Intent intent = new Intent().putExtra("url", url).putExtra("type", "work_flow").putExtra("title", "Requests");
		web = Robolectric.buildActivity(MyWebview.class, intent).setup().get();
		page = (WebView) web.findViewById(R.id.my_web_view);
		// The activity must have loaded exactly the "url" extra, which the upload tests later pass
		// to documentUrlPath as the base for the upload address.
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		bridge = (MyWebview.JavascriptInterface) shadowOf(page).getJavascriptInterface("listner");
		photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), "a photo's bytes".getBytes());
		// what the page's upload button calls (the stand-in's form page names these)
		bridge.saveResultId("mobile_res_files", "files_list", "10");
	}

	@After
	public void tearDown() {
		standIn.stop();
		photo.delete();
	}

	/** the camera's result, as MyWebview hands a taken and rotated photo on */
	private void choose(String path) {
		// Uses the same broadcast action with action "choosefile" and the file's path; callers
		// wait with StandIn.waitFor afterwards because the result is not checked synchronously.
		web.sendBroadcast(new Intent("android.intent.action.webboardcast").putExtra("action", "choosefile").putExtra("path", path));
	}

	@Test
	public void uploadedFileIsAddedToThePage() throws Exception {
		// Points the upload at fileUp.php with action=upfile, given relative to the page's current
		// URL.
		bridge.documentUrlPath(shadowOf(page).getLastLoadedUrl(), "fileUp.php?action=upfile");
		choose(photo.getPath());
		StandIn.waitFor(() -> shadowOf(page).getLastLoadedUrl().contains("add_file_item"));
		// The stored name is the MD5 of the photo's bytes as lower-case hex plus ".jpg"; %032x
		// zero-pads to 32 digits, so a digest whose first byte is 0x0a keeps its leading zero
		// instead of giving a 31-digit name, and BigInteger(1, ...) keeps the value positive.
		String id = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(photo.toPath())))) + ".jpg";
		// The page must be told through add_file_item, with the stored id and the file's own name,
		// into "files".
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl()
				.startsWith("javascript:(function(){add_file_item({\"id\":\"" + id + "\",\"name\":\"" + photo.getName() + "\"},\"files\");"));
		// The upload must also land in StandIn's data folder under that id.
		assertTrue(new File("stubs/server/data/fileup/" + id).isFile());
	}

	@Test
	public void failedUploadIsReportedAndThePageLeft() throws Exception {
		// nofileup.php is the address this upload is expected to fail against.
		bridge.documentUrlPath(shadowOf(page).getLastLoadedUrl(), "nofileup.php");
		// Captured after the bridge call and before the choice, so the assert below proves the
		// failed upload loaded nothing.
		String before = shadowOf(page).getLastLoadedUrl();
		choose(photo.getPath());
		// The failure is recognised by the toast text "上传失败!", waited for because it is not shown
		// at once.
		StandIn.waitFor(() -> "上传失败!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, shadowOf(page).getLastLoadedUrl());
		assertFalse(shadowOf(page).getLastLoadedUrl().contains("add_file_item"));
	}

	@Test
	public void phoneLinkOpensTheChooserAndIsNotLoaded() throws Exception {
		// A true return means the WebView does not load the tel: link itself; the next line
		// expects a dialog to be showing instead.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:10086"));
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void takenPhotoKeepsItsTurnWhenResized() throws Exception {
		StandIn.mountStorage();
		File taken = new File(ApplicationApp.savePath + "/img/taken.jpg");
		try (FileOutputStream out = new FileOutputStream(taken)) {
			// A 320 by 200 landscape JPEG, so one quarter turn shows up as height exceeding width.
			Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MamsImageRotate rotater = Robolectric.buildActivity(MamsImageRotate.class, new Intent().putExtra("path", taken.getPath())).setup().get();
		// Rotating is only tried once the image view holds a drawable.
		StandIn.waitFor(() -> ((android.widget.ImageView) rotater.findViewById(R.id.myImage)).getDrawable() != null);
		rotater.findViewById(R.id.rotateImageBtn).performClick();
		// MsgSendPageTest.resize runs between the turn and the save, so the check below covers the
		// turn surviving the resize.
		MsgSendPageTest.resize(rotater);
		rotater.findViewById(R.id.headRight).performClick();
		// 18 is the result code the activity is expected to finish with after saving.
		assertEquals(18, shadowOf(rotater).getResultCode());
		Bitmap saved = BitmapFactory.decodeFile(taken.getPath());
		// After one quarter turn the 320 by 200 picture must be stored taller than wide, for
		// example 200 by 320 if it is not scaled.
		assertTrue(saved.getHeight() > saved.getWidth());
	}

	@Test
	public void fileIdWithAQuoteStaysInsideItsString() throws Exception {
		// Feeds a file id straight in with action "loadjs", skipping the upload.
		web.sendBroadcast(new Intent("android.intent.action.webboardcast").putExtra("action", "loadjs")
				.putExtra("fileid", new JSONObject().put("id", "a\"b").put("name", "c").toString()));
		StandIn.waitFor(() -> shadowOf(page).getLastLoadedUrl().contains("add_file_item"));
		// The id a"b must come out as a\"b inside the script, so the quote does not end the
		// JavaScript string early.
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl()
				.startsWith("javascript:(function(){add_file_item({\"id\":\"a\\\"b\",\"name\":\"c\"},\"files\");"));
	}
}
