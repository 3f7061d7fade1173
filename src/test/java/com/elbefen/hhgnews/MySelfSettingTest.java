/*
 * Runs MySelfSetting through three flows in one test. The first picks an avatar from the gallery,
 * rotates it in ImageRotateActivity, crops it and uploads it. The test then checks for an update
 * and logs out. Activity results are fed back by hand with receiveResult, because each step only
 * starts the next activity. StandIn is a JUnit rule here, so it is set up and torn down around the
 * test without explicit methods.
 */
package com.elbefen.hhgnews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbefen.hhgnews.helper.DataDispose;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Version a0: the avatar from the gallery, rotated and uploaded; the update check
 * against the served package hash; logout.
 */
@RunWith(RobolectricTestRunner.class)
public class MySelfSettingTest {
	@Rule
	public StandIn standIn = StandIn.withStorageAndPhone();

	private static void click(View v) {
		// Zeroes the stored click time before every click, so each click starts from the same
		// clickTime.
		ApplicationApp.clickTime = 0;
		v.performClick();
	}

	/**
	 * Depth-first search for any TextView, buttons included, whose text contains the given string.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void avatarUpdateCheckAndLogout() throws Exception {
		StandIn.mountStorage();
		JSONArray me = StandIn.logIn("zhangsan", "123456");
		// Gives the logged-in id a user row with a face path for the screen to read.
		ApplicationApp.mamsDB.execSQL("insert into MsgUserInf(id, username, loginname, sex, faceurl) values(?,?,?,?,?)",
				new Object[] { me.getString(0), "13800000001", "zhangsan", "1", "/style/face/default.jpg" });
		final MySelfSetting a = Robolectric.buildActivity(MySelfSetting.class).setup().get();

		// avatar: gallery -> rotate -> crop -> upload
		click(a.findViewById(R.id.selfimg));
		ViewGroup choices = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.commit_theme_list);
		for (int i = 0; i < choices.getChildCount(); i++) {
			// Clicks the list entry whose text includes the gallery label.
			if (shows(choices.getChildAt(i), "从相册选择")) {
				choices.getChildAt(i).performClick();
			}
		}
		File picked = File.createTempFile("picked", ".jpg");
		Files.copy(new File("stubs/server/data/uploads/news1.jpg").toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Intent gallery = shadowOf(a).getNextStartedActivity();
		// The gallery reply carries the picked file's path in the data extra.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", picked.getPath()));

		Intent toRotate = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageRotateActivity.class.getName(), toRotate.getComponent().getClassName());
		final ImageRotateActivity rotate = Robolectric.buildActivity(ImageRotateActivity.class, toRotate).setup().get();
		// The image loads asynchronously, so the rotate button is pressed only once a drawable is
		// shown.
		StandIn.waitFor(() -> ((android.widget.ImageView) rotate.findViewById(R.id.myImage)).getDrawable() != null);
		click(rotate.findViewById(R.id.rotateImageBtn));
		com.elbefen.hhgnews.chat.MsgSendPageTest.resize(rotate);
		click(rotate.findViewById(R.id.imagesend));
		String rotated = shadowOf(rotate).getResultIntent().getStringExtra("path");
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File("stubs/server/data/uploads/news1.jpg").getPath(), size);
		BitmapFactory.Options turned = new BitmapFactory.Options();
		turned.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(rotated, turned);
		// The original width equals the rotated height, so the picture was turned by a quarter.
		assertEquals(size.outWidth, turned.outHeight);
		shadowOf(a).receiveResult(toRotate, shadowOf(rotate).getResultCode(), shadowOf(rotate).getResultIntent());

		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The test writes the crop output itself by copying the rotated file to the EXTRA_OUTPUT
		// path.
		Files.copy(new File(rotated).toPath(), new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// Computed before the crop result is delivered, while selfFace still holds the old face
		// path that names the cached file.
		String sent = ApplicationApp.savePath + "/img/imgcache/"
				+ com.elbefen.mynciclib.helper.DataDispose.getMD5("http://" + ApplicationApp.ipAdd + ApplicationApp.selfFace) + "1";
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
		final String face = "/style/face/upload/user_" + me.getLong(0) + ".jpg";
		StandIn.waitFor(() -> face.equals(ApplicationApp.selfFace));
		// The locally cached file and the one stored under the server data folder must match byte
		// for byte.
		assertArrayEquals(Files.readAllBytes(new File(sent).toPath()), Files.readAllBytes(new File("stubs/server/data" + face).toPath()));

		// update: the package's MD5 differs from the served hash, so the served note is offered
		click(a.findViewById(R.id.check_update));
		final String note = new String(Files.readAllBytes(new File("stubs/server/data/im_client/hhgnews.note.txt").toPath()), "UTF-8");
		// Waits until an open dialog shows the note file's text.
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), note));

		click(a.findViewById(R.id.logout));
		assertEquals(-1, ApplicationApp.selfId);
		// The default "x" makes a missing key fail, so the key must exist with an empty value.
		assertEquals("", a.getSharedPreferences("userInfo", 0).getString("security", "x"));
		assertEquals(View.GONE, a.findViewById(R.id.logout).getVisibility());
	}
}
