/*
 * Runs the settings screen as user 13800000002 (name "lisi", id 102), logged in through
 * Activity_LoginTest.logIn after MainServer is created. The avatar flow passes results between
 * screens by hand with returnResult, since each started screen is built on its own. The update
 * test writes the served package over the running package file, then restores it in a finally
 * block. ApplicationApp.clickTime is reset to 0 before each click the test needs handled.
 */
package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.server.MainServer;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.yongchun.library.view.ImageCropActivity;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 15, 16 and 17 on Activity_Setting: the avatar, the update check (also the automatic one
 * of the home screen), clearing the cache, about, and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_SettingTest {
	StandIn standIn;
	ServiceController<MainServer> mainServer;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start().grantStorageAndPhone();
		mainServer = Robolectric.buildService(MainServer.class).create();
		Activity_LoginTest.logIn("13800000002", "123456");
		ApplicationApp.clickTime = 0;
	}

	@After
	public void tearDown() {
		mainServer.destroy();
		standIn.stop();
	}

	/** hands the result a started screen gave back to the screen that asked for it */
	static void returnResult(Activity from, Activity to) {
		ShadowActivity s = shadowOf(from);
		ShadowActivity.IntentForResult asked = shadowOf(to).getNextStartedActivityForResult();
		shadowOf(to).receiveResult(asked.intent, s.getResultCode(), s.getResultIntent());
	}

	@Test
	public void avatarIsPickedCroppedUploadedAndShown() throws Exception {
		// Deleted first, so finding the file later shows this upload wrote it.
		final File stored = new File("stubs/server/data/style/face/upload/user_102.jpg");
		stored.delete();
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "me.png");
		picture.getParentFile().mkdirs();
		// A 400 by 300 red PNG in the public Pictures folder gives the picker a picture to list.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Activity_Setting setting = Robolectric.buildActivity(Activity_Setting.class).setup().get();
		assertEquals("lisi", ((TextView) setting.findViewById(R.id.selfname)).getText().toString());
		setting.findViewById(R.id.selfimg).performClick();
		BaseDialog choose = (BaseDialog) ShadowDialog.getLatestDialog();
		((ViewGroup) choose.findViewById(R.id.lib_dialog_list)).getChildAt(1).performClick();

		// peek leaves the request in place for returnResult to consume.
		Intent pick = shadowOf(setting).peekNextStartedActivityForResult().intent;
		assertEquals(ImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
		ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, pick).setup().get();
		ListView list = (ListView) shadowOf(selector).getContentView();
		shadowOf(list).performItemClick(0);
		returnResult(selector, setting);

		Intent crop = shadowOf(setting).peekNextStartedActivityForResult().intent;
		assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
		ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
		ViewGroup buttons = (ViewGroup) ((ViewGroup) shadowOf(cropper).getContentView()).getChildAt(1);
		// The second child of the cropper's layout holds the buttons, and its second button is
		// pressed.
		buttons.getChildAt(1).performClick();
		returnResult(cropper, setting);

		StandIn.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(stored.isFile());
		assertEquals("/style/face/upload/user_102.jpg", ApplicationApp.selfFace);
		// the face shown is the one fetched back from the server
		final ImageView face = (ImageView) setting.findViewById(R.id.selfimg);
		// The file that Activity_ApplicationTest.cached names for the face's address must end up
		// holding the uploaded bytes.
		final File cache = Activity_ApplicationTest.cached("http://" + ApplicationApp.ipAdd + ApplicationApp.selfFace);
		StandIn.waitFor(() -> cache.isFile() && face.getDrawable() instanceof BitmapDrawable);
		assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(cache.toPath()));
		stored.delete();
	}

	@Test
	public void updateCheckOffersTheServedVersionOrSaysUpToDate() throws Exception {
		String note = new String(Files.readAllBytes(new File("stubs/server/data/im_client/hhgnews.note.txt").toPath()), "UTF-8");
		// the home screen checks on its own
		Robolectric.buildActivity(Activity_Main.class).setup();
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(note, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lib_dialog_content)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		Activity_Setting setting = Robolectric.buildActivity(Activity_Setting.class).setup().get();
		setting.findViewById(R.id.check_update).performClick();
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		assertEquals(note, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lib_dialog_content)).getText().toString());
		// the download matches the published hash and goes to the installer
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogsure).performClick();
		// (here the app may not install yet, so it opens that setting first)
		StandIn.waitFor(() -> {
			// Each pass takes the next started activity, skipping others, until one asks to manage
			// unknown app sources.
			Intent next = shadowOf(setting).getNextStartedActivity();
			return next != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.getAction());
		});

		// the installed package is the served one (here it is the build's resource package, which later tests read: put it back)
		File installed = new File(setting.getPackageCodePath());
		// The package file's bytes are kept so the finally block can write them back even if the
		// check fails.
		byte[] own = Files.readAllBytes(installed.toPath());
		try {
			Files.copy(new File("stubs/server/data/im_client/hhgnews.apk").toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Reset again before the second click on the check.
			ApplicationApp.clickTime = 0;
			setting.findViewById(R.id.check_update).performClick();
			StandIn.waitFor(() -> "当前版本已是最新".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Files.write(installed.toPath(), own);
		}
	}

	@Test
	public void clearCacheAboutAndLogout() throws Exception {
		Activity_Setting setting = Robolectric.buildActivity(Activity_Setting.class).setup().get();
		File cached = new File(ApplicationApp.savePath + "/img/imgcache/old.jpg");
		// A one-byte file in the picture cache and a cookie for the server give the clear
		// something to remove.
		Files.write(cached.toPath(), new byte[] { 1 });
		CookieManager.getInstance().setCookie("http://" + ApplicationApp.ipAdd, "uid=102");
		setting.findViewById(R.id.clear_data).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.dialogsure).performClick();
		StandIn.waitFor(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());
		assertFalse(CookieManager.getInstance().hasCookies());

		ApplicationApp.clickTime = 0;
		setting.findViewById(R.id.about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.dialogtitle)).getText().toString());
		about.dismiss();

		// another registered screen is open; logging out closes both
		Activity_MSG msg = Robolectric.buildActivity(Activity_MSG.class).setup().get();
		ApplicationApp.clickTime = 0;
		setting.findViewById(R.id.logout).performClick();
		assertEquals(-1, ApplicationApp.selfId);
		assertEquals("", ApplicationApp.securitycode);
		// The default "x" shows the values were stored as empty strings, not removed.
		assertEquals("", ApplicationApp.preferences.getString("security", "x"));
		assertEquals("", ApplicationApp.preferences.getString("accountName", "x"));
		assertTrue(msg.isFinishing());
		assertTrue(setting.isFinishing());
		assertNotNull(setting);
	}
}
