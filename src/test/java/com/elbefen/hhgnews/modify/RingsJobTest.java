/*
 * Registers HostRingtones under the "media" authority, gives every shadow MediaPlayer a 1000 ms
 * duration and records each one created. The test then sets level 1's ring through RingsSetPage
 * and RingsChoosePage. A message of alarm level 1 is sent from another account to the own user's
 * id, and MamsServer is started after switching back; the first player it creates must be playing
 * the chosen URI.
 */
package com.elbefen.hhgnews.modify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.MamsSocket;
import com.elbefen.hhgnews.schedule.AlarmsJobTest;
import com.elbefen.hhgnews.server.MamsServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A ring chosen for a message level among the host's ringtones in RingsChoosePage is
 * stored by RingsSetPage and is what a message of that level plays when it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class RingsJobTest {
	StandIn standIn;
	ServiceController<MamsServer> service;
	/**
	 * Filled by the create listener from setUp and cleared just before MamsServer starts, so only
	 * its players are checked.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** The host's media store with two notification sounds. */
	public static class HostRingtones extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Columns follow the caller's projection, and each row gives four values in the order
			// id, title, volume address, sort key; MatrixCursor rejects a row whose value count
			// differs from the column count.
			MatrixCursor c = new MatrixCursor(projection);
			// Only the internal volume has sounds; any other URI gets an empty cursor.
			if (uri.getPath().contains("internal")) {
				String[] titles = { "Chime", "Morning bells" };
				for (int i = 0; i < titles.length; i++) {
					// columns: id, title, the volume's address, sort key
					c.addRow(new Object[] { i + 1, titles[i], "content://media/internal/audio/media", titles[i] });
				}
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		Robolectric.setupContentProvider(HostRingtones.class, "media");
		// Every data source gets media info, 1000 ms long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void tearDown() {
		// The service is only built in the test body, so it can still be null here.
		if (service != null) {
			service.destroy();
		}
		standIn.stop();
	}

	@Test
	public void ringChosenForALevelPlaysForItsMessages() throws Exception {
		RingsSetPage set = Robolectric.buildActivity(RingsSetPage.class).setup().get();
		set.findViewById(R.id.levels1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.chooseRings).performClick();
		ShadowActivity.IntentForResult choose = shadowOf(set).getNextStartedActivityForResult();

		RingsChoosePage page = Robolectric.buildActivity(RingsChoosePage.class, choose.intent).setup().get();
		final ListView list = (ListView) page.findViewById(R.id.choose_list);
		// With two host sounds the list holds four rows once loaded; row 3 is expected to be the
		// second sound.
		StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// populateItems makes the list create its child views, so getChildAt has a view to pass to
		// the click; it runs again after the click so the rows reflect the choice before
		// confirming.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(3), 3, 3);
		shadowOf(list).populateItems();
		page.findViewById(R.id.headRight).performClick();
		Intent chosen = shadowOf(page).getResultIntent();
		assertEquals("Morning bells", chosen.getStringExtra("title"));
		String uri = chosen.getStringExtra("path");
		assertTrue(uri, uri.startsWith("content://media/internal/audio/media/2"));

		shadowOf(set).receiveResult(choose.intent, shadowOf(page).getResultCode(), chosen);
		// Confirming the dialog stores the URI under "rings1", the key for level 1.
		dialog.findViewById(R.id.dialogsure).performClick();
		assertEquals(uri, ApplicationApp.preferences.getString("rings1", ""));

		AlarmsJobTest.login("zhangsan");
		JSONArray items = new JSONArray().put(new JSONObject().put("type", "text").put("encode", "").put("content", "urgent"));
		// Level 1 is set both here and in the message's alarm-level option.
		ApplicationApp.alarm_level = 1;
		// The send request is an array of the command, sender id, security code, recipient list
		// [102], options and items, the last three as JSON strings.
		JSONArray send = new JSONArray().put("send").put("" + ApplicationApp.selfId).put(ApplicationApp.securitycode)
				.put(new JSONArray().put(102).toString()).put(new JSONObject().put("alarm-level", 1).toString())
				.put(items.toString());
		// 0 from CheckStrReturn is taken as a successful send.
		assertEquals(0, CheckDispose.CheckStrReturn(MamsSocket.mySocket(send.toString(), 10000)));
		// Back to the receiving account before the service starts.
		AlarmsJobTest.login("lisi");
		players.clear();
		service = Robolectric.buildService(MamsServer.class).create().startCommand(0, 1);
		StandIn.waitFor(() -> !players.isEmpty() && players.get(0).getDataSource() != null);
		// The player must be set to the same URI saved for level 1.
		assertEquals(DataSource.toDataSource(set, Uri.parse(uri)), players.get(0).getDataSource());
	}
}
