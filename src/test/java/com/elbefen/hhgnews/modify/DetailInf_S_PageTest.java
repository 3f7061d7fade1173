/*
 * Logs one account in as a second device through StandIn.login, keeping its returned session
 * array, then logs ContactsPageTest.ME in last as the app's own user. The test edits fields
 * through the pages DetailInf_S_Page starts and passes each result back with returnFrom. It then
 * takes a new face through the camera, ImageRotate and crop intents, writing image files where
 * those intents point. seenElsewhere queries get_user_info with the second session, and
 * StandIn.waitFor is waited on until the edits and the face checksum show up there.
 */
package com.elbefen.hhgnews.modify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.chat.ImageRotate;
import com.elbefen.hhgnews.contacts.ContactsPageTest;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** My profile; edits and a new face reach the stand-in, where another device reads them. */
@RunWith(RobolectricTestRunner.class)
public class DetailInf_S_PageTest {
	StandIn standIn;
	/**
	 * The second device's session; its first two strings are the credentials seenElsewhere sends.
	 */
	JSONArray other;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		// The second device logs in first, so ContactsPageTest.ME is the account logged in last.
		other = StandIn.login("zhangsan", "123456");
		StandIn.logIn(ContactsPageTest.ME, "123456");
		MamsServer.netUsable = true;
	}

	@After
	public void tearDown() {
		// Deletes the uploaded face file for the own user's id from StandIn's data folder before
		// stopping it.
		new File("stubs/server/data/style/face/upload/user_" + ApplicationApp.selfId + ".jpg").delete();
		standIn.stop();
	}

	/** lisi's profile as the second device reads it */
	JSONObject seenElsewhere() throws Exception {
		// The request is a JSON array of the command, the second session's two strings and the
		// profile id wanted.
		JSONArray a = new JSONArray().put("get_user_info").put(other.getString(0)).put(other.getString(1)).put("" + ApplicationApp.selfId);
		// The reply's first character is dropped and the rest parsed as the profile object.
		return new JSONObject(MamsSocket.mySocket(a.toString(), 10000).substring(1));
	}

	/** the result a started page gives back is handed to the page that started it */
	static Intent returnFrom(Activity page, Activity started) {
		Intent result = shadowOf(started).getResultIntent();
		// Consumes page's next started intent and delivers the started page's result code and
		// intent for it, so the started page must be the next one page recorded.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), shadowOf(started).getResultCode(), result);
		return result;
	}

	static void write(String path, int w) throws Exception {
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		// A JPEG w wide and w/2 high, for example 400 gives 400 by 200; parent folders are created
		// first.
		Bitmap.createBitmap(w, w / 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void editsAndNewFaceReachTheServer() throws Exception {
		final DetailInf_S_Page page = Robolectric.buildActivity(DetailInf_S_Page.class).setup().get();
		// Read before any change; at the end the server's facemd5 must equal this file's MD5.
		String local = page.fileName;
		final TextView qq = (TextView) page.findViewById(R.id.qq);
		// The profile has loaded once the QQ field shows its stored 10002.
		StandIn.waitFor(() -> "10002".equals(qq.getText().toString()));

		ApplicationApp.clickTime = 0;
		page.findViewById(R.id.qq_layout).performClick();
		// Only peeked: returnFrom later takes this intent as the one the result belongs to.
		Intent edit = shadowOf(page).peekNextStartedActivity();
		FirstModifyPage modify = Robolectric.buildActivity(FirstModifyPage.class, edit).setup().get();
		((EditText) modify.findViewById(R.id.modify_et)).setText("55555");
		modify.findViewById(R.id.modifysave).performClick();
		returnFrom(page, modify);

		ApplicationApp.clickTime = 0;
		page.findViewById(R.id.sex_layout).performClick();
		SexModifyPage sex = Robolectric.buildActivity(SexModifyPage.class, shadowOf(page).peekNextStartedActivity()).setup().get();
		sex.findViewById(R.id.male).performClick();
		sex.findViewById(R.id.dialogsure).performClick();
		returnFrom(page, sex);
		// Choosing male shows 男 on the profile, and the server is expected to hold it as "1".
		assertEquals("男", ((TextView) page.findViewById(R.id.sex)).getText().toString());

		// Both edits must reach the server as the second device's session reads it.
		StandIn.waitFor(() -> "55555".equals(seenElsewhere().getString("qq")) && "1".equals(seenElsewhere().getString("sex")));

		// a new face from the camera, rotated, cropped by the host's cropper, uploaded
		ApplicationApp.clickTime = 0;
		page.findViewById(R.id.user_face).performClick();
		ViewGroup choices = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.commit_theme_list);
		// The fifth entry of the face dialog is the camera, as the capture action below confirms.
		choices.getChildAt(4).performClick();
		Intent camera = shadowOf(page).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a 400 by 200 picture at the path the capture intent named as its output, then
		// reports the camera as done with no data.
		write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 400);
		shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);

		StandIn.mountStorage();
		// Built from the intent the page started after the camera result; it is only peeked so
		// returnFrom can consume it.
		final ImageRotate rotate = Robolectric.buildActivity(ImageRotate.class, shadowOf(page).peekNextStartedActivity()).setup().get();
		// the picture loads on a thread of its own before it can be turned
		StandIn.waitFor(() -> ((ImageView) rotate.findViewById(R.id.myImage)).getDrawable() != null);
		rotate.findViewById(R.id.rotateImageBtn).performClick();
		rotate.findViewById(R.id.headRight).performClick();
		// 8 is the result code expected once the turned picture is confirmed.
		assertEquals(8, shadowOf(rotate).getResultCode());
		returnFrom(page, rotate);

		Intent crop = shadowOf(page).getNextStartedActivity();
		// After the rotate result the page asks for a crop, and a 256 by 128 picture is written at
		// the crop's output before success is reported.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		String cropped = ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		write(cropped, 256);
		shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent());

		// Done once the server's facemd5 matches the MD5 of the page's local face file.
		StandIn.waitFor(() -> DataDispose.FileMD5(local).equals(seenElsewhere().getString("facemd5")));
	}
}
