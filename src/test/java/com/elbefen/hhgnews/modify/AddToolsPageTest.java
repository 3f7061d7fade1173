/*
 * Logs in to the StandIn started before each test, opens AddToolsPage and waits for its one tool
 * row, then walks that row through states. A confirmed click downloads the APK and starts the
 * installer; a shadow PackageManager entry then makes the tool count as installed, so a click
 * launches it; a long click switches to removal. MamsActivity1 is opened last to check that its
 * grid launches the same tool. ApplicationApp.clickTime is zeroed before each click whose started
 * intent is read.
 */
package com.elbefen.hhgnews.modify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.mams.MamsActivity1;
import com.elbefen.hhgnews.mams.MamsMainPageTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The stand-in's tool list, a tool's APK downloaded and handed to the installer, the
 * installed tool launched with the session (from the tools page and from the work page) and
 * uninstalled.
 */
@RunWith(RobolectricTestRunner.class)
public class AddToolsPageTest {
	StandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		StandIn.logIn("wangwu", "abc123");
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void toolIsDownloadedInstalledLaunchedAndUninstalled() throws Exception {
		AddToolsPage page = Robolectric.buildActivity(AddToolsPage.class).setup().get();
		final ViewGroup tools = (ViewGroup) page.findViewById(R.id.personlayout);
		// The list fills later, so the test waits for exactly one row.
		StandIn.waitFor(() -> tools.getChildCount() == 1);
		View tool = tools.getChildAt(0);
		assertEquals("Notes", ((TextView) tool.findViewById(R.id.ItemTexttool)).getText().toString());

		// not installed: asked, then downloaded with its progress, then handed to the installer
		tool.performClick();
		// Confirms the download dialog with its "确定" button.
		MamsMainPageTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		// Peeking leaves the intent in place, so the get on the next line still returns it.
		StandIn.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent install = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] served = Files.readAllBytes(new File("stubs/server/data/tools/notes.apk").toPath());
		// The file handed to the installer must match the served APK byte for byte.
		assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		ProgressBar progress = (ProgressBar) tool.findViewById(R.id.downloadprocess);
		// Both max and progress equal the byte count, so the bar is measured in bytes and ends
		// full.
		assertEquals(served.length, progress.getMax());
		assertEquals(served.length, progress.getProgress());

		// installed: a click launches it with the session, in delete mode it is uninstalled
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		// Registering the package in the shadow PackageManager is what makes the same row count as
		// installed.
		shadowOf(page.getPackageManager()).installPackage(notes);
		ApplicationApp.clickTime = 0;
		tool.performClick();
		Intent launch = shadowOf(page).getNextStartedActivity();
		// The launch target is the package name plus ".MainActivity", with the session's id and
		// security code as extras.
		assertEquals("com.example.notes.MainActivity", launch.getComponent().getClassName());
		assertEquals("" + ApplicationApp.selfId, launch.getStringExtra("id"));
		assertEquals(ApplicationApp.securitycode, launch.getStringExtra("securitycode"));

		// A long click puts the list into delete mode; idling lets the row update before it is
		// clicked.
		tool.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		ApplicationApp.clickTime = 0;
		// The row is fetched again from the list; in delete mode its click must ask to uninstall
		// the package.
		tools.getChildAt(0).performClick();
		Intent uninstall = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.notes", uninstall.getDataString());

		// the work page lists the installed tool and launches it the same way
		MamsActivity1 work = Robolectric.buildActivity(MamsActivity1.class).setup().get();
		final GridView grid = (GridView) work.findViewById(R.id.mamsGridView);
		// The grid holds four entries once loaded, and position 2 is expected to be the installed
		// tool.
		StandIn.waitFor(() -> grid.getAdapter().getCount() == 4);
		ApplicationApp.clickTime = 0;
		grid.performItemClick(null, 2, 2);
		launch = shadowOf(work).getNextStartedActivity();
		assertEquals("com.example.notes.MainActivity", launch.getComponent().getClassName());
		assertEquals(ApplicationApp.securitycode, launch.getStringExtra("securitycode"));
	}
}
