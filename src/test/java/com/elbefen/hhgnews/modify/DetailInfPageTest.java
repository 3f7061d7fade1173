/*
 * Opens DetailInfPage for user 101 with a StandIn started before each test and waits until the
 * profile fields and the face checksum arrive. It then opens each row's dialog through choose and
 * reads the intent the page starts. The face is followed into ShowImage, and the final send hands
 * both ids to MsgSendPage and closes the page.
 */
package com.elbefen.hhgnews.modify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.chat.MsgSendPage;
import com.elbefen.hhgnews.chat.VoiceChatPage;
import com.elbefen.hhgnews.contacts.ContactsPageTest;
import com.elbefen.hhgnews.server.MamsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A colleague's profile from get_user_info, and what it hands to the host and the chat. */
@RunWith(RobolectricTestRunner.class)
public class DetailInfPageTest {
	StandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		StandIn.logIn(ContactsPageTest.ME, "123456");
		MamsServer.netUsable = true;
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/** opens the dialog of a row and taps one of its choices; the intent the page starts */
	static Intent choose(DetailInfPage page, int row, String choice) {
		// Cleared before the click, as before every click here whose started intent is read.
		ApplicationApp.clickTime = 0;
		page.findViewById(row).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Every TextView in the dialog's list whose text equals choice is clicked; with no match
		// nothing is clicked and the returned intent is null.
		ViewGroup list = (ViewGroup) d.findViewById(R.id.commit_theme_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (v instanceof TextView && choice.equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		// Reading the next started activity consumes it, so consecutive calls each see only their
		// own intent.
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void profileShowsServerFieldsAndHandsThemOn() throws Exception {
		Intent open = new Intent(ApplicationApp.context, DetailInfPage.class).putExtra("id", 101L);
		final DetailInfPage page = Robolectric.buildActivity(DetailInfPage.class, open).setup().get();
		final TextView phone = (TextView) page.findViewById(R.id.phone);
		// Waits for both the phone text and bigFaceMd5, so the face checks below have a checksum.
		StandIn.waitFor(() -> phone.getText().length() > 0 && page.bigFaceMd5.length() > 0);
		assertEquals("13800000001", phone.getText().toString());
		assertEquals("Office", ((TextView) page.findViewById(R.id.department)).getText().toString());
		assertEquals("zhangsan@example.com", ((TextView) page.findViewById(R.id.email)).getText().toString());
		assertEquals("0851-1001", ((TextView) page.findViewById(R.id.workphone)).getText().toString());

		// The phone row offers a call (tel:) and a text message (smsto:) to the same number.
		assertEquals("tel:13800000001", choose(page, R.id.detail_phone, "拨打电话").getData().toString());
		assertEquals("smsto:13800000001", choose(page, R.id.detail_phone, "发送短信").getData().toString());
		// The work phone row's save choice opens the contacts insert screen with the number as its
		// PHONE extra.
		Intent add = choose(page, R.id.detail_workphone, "保存到联系人");
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("0851-1001", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		ApplicationApp.clickTime = 0;
		page.findViewById(R.id.detail_email).performClick();
		ViewGroup mail = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.commit_theme_list);
		// Only the email dialog's third entry text is checked; nothing is clicked.
		assertEquals("发送电子邮件", ((TextView) mail.getChildAt(2)).getText().toString());

		ApplicationApp.clickTime = 0;
		page.findViewById(R.id.voice_chat_btn).performClick();
		ViewGroup call = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.commit_theme_list);
		call.getChildAt(0).performClick();
		Intent voice = shadowOf(page).getNextStartedActivity();
		assertEquals(VoiceChatPage.class.getName(), voice.getComponent().getClassName());
		// The voice call gets 101 as an int extra, though the page was opened with it as a long.
		assertEquals(101, voice.getIntExtra("user_id", 0));

		// the avatar opens the big face, which loads and zooms
		ApplicationApp.clickTime = 0;
		page.findViewById(R.id.user_face).performClick();
		Intent show = shadowOf(page).getNextStartedActivity();
		assertEquals(ShowImage.class.getName(), show.getComponent().getClassName());
		ShowImage image = Robolectric.buildActivity(ShowImage.class, show).setup().get();
		final View progress = image.findViewById(R.id.showprogress);
		// The progress view turning GONE marks the big face as loaded.
		StandIn.waitFor(() -> progress.getVisibility() == View.GONE);
		ImageView face = (ImageView) image.findViewById(R.id.myImage);
		image.findViewById(R.id.bigImageBtn).performClick();
		float[] m = new float[9];
		face.getImageMatrix().getValues(m);
		// One press of the zoom button scales the image matrix by 1.2 on x.
		assertEquals(1.2f, m[Matrix.MSCALE_X], 0.01f);

		ApplicationApp.clickTime = 0;
		page.findViewById(R.id.send).performClick();
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(MsgSendPage.class.getName(), chat.getComponent().getClassName());
		// The chat gets a JSON array of two id strings as "sendgroup", and the profile page
		// closes.
		assertEquals("[\"101\",\"102\"]", chat.getStringExtra("sendgroup"));
		assertTrue(page.isFinishing());
	}
}
