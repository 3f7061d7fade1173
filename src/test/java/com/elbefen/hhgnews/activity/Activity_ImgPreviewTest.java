/*
 * Checks the picture preview end to end against article 101. The expected picture addresses are
 * rebuilt from the article body that Activity_WebContentTest reads, and the article screen is
 * opened with that class's helpers. The intent started by tapping the last picture is fed straight
 * into a built Activity_ImgPreview. The test then turns the pager, long-presses the loaded
 * picture, confirms the dialog and reads the saved file back.
 */
package com.elbefen.hhgnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.mynciclib.lib.BaseDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tapping an article's picture opens the preview on that picture among the article's
 * pictures; the pages turn; saving writes the picture under the app's folder and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_ImgPreviewTest {
	StandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		// Storage writing is granted before the test, so saving the picture runs without a
		// permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void tappedPictureOpensAmongTheArticlesPicturesAndSaves() throws Exception {
		JSONArray body = Activity_WebContentTest.body("101");
		List<String> served = new ArrayList<String>();
		for (int i = 0; i < body.length(); i++) {
			if (body.getString(i).startsWith("img:")) {
				served.add("http://" + ApplicationApp.ipAdd + body.getString(i).substring("img:".length()));
			}
		}
		// At least two pictures are needed: then the last one has a position other than 0, and
		// turning to page 0 changes the counter.
		assertTrue(served.size() > 1);
		Activity_WebContent article = Activity_WebContentTest.open(Activity_WebContentTest.articleIntent("101"));
		List<View> pics = new ArrayList<View>();
		Activity_WebContentTest.views(article.findViewById(R.id.mywebcontent), ImageView.class, pics);
		// The last picture is tapped, so with three pictures the expected position extra is 2 and
		// the counter reads "3/3".
		pics.get(pics.size() - 1).performClick();
		Intent preview = shadowOf(article).getNextStartedActivity();
		assertEquals(Activity_ImgPreview.class.getName(), preview.getComponent().getClassName());
		assertEquals(served.size() - 1, preview.getIntExtra("position", -1));
		JSONArray urls = new JSONArray(preview.getStringExtra("imgurl"));
		// Compared as JSON text, so the order of the addresses must match the body, not only their
		// values.
		assertEquals(new JSONArray(served).toString(), urls.toString());

		final Activity_ImgPreview a = Robolectric.buildActivity(Activity_ImgPreview.class, preview).setup().get();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.previewviewpager);
		TextView counter = (TextView) a.findViewById(R.id.title_tv);
		assertEquals(served.size() - 1, pager.getCurrentItem());
		assertEquals(served.size() + "/" + served.size(), counter.getText().toString());
		pager.setCurrentItem(0);
		// An always-true condition makes this a single pass of StandIn.waitFor before the counter
		// is read; with three pictures it should then read "1/3".
		StandIn.waitFor(() -> true);
		assertEquals("1/" + served.size(), counter.getText().toString());

		// long press on the page shown, once its picture has loaded, then confirm
		StandIn.waitFor(() -> ((ImageView) a.adapter.getPrimaryItem().findViewById(R.id.iv_photo)).getDrawable() instanceof BitmapDrawable);
		a.adapter.getPrimaryItem().findViewById(R.id.iv_photo).performLongClick();
		BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
		dialog.dialogsure.performClick();
		// The folder must hold only this save, since exactly one file is expected; if the folder
		// does not exist, listFiles gives null and the next line throws instead of asserting.
		File dir = new File(ApplicationApp.savePath + "/Img/");
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		assertEquals("图片已保存至" + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
	}
}
