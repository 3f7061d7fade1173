/*
 * Drives MamsMainPage against a StandIn server, logged in as zhangsan: the app grid, the class
 * tree of the type 1 app, a node's items on the second page, and the item menu that opens a new
 * form. Each step waits for the adapters or threads it depends on before clicking through
 * Robolectric. findList and clickText locate views that the test does not reach by id. A second
 * test checks jsonSortId's order on a hand-made tree.
 */
package com.elbefen.hhgnews.mams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.ShadowSandboxAuthority;
import com.elbefen.hhgnews.StandIn;
import com.elbefen.hhgnews.datacontent.MamsContent;
import com.elbefen.hhgnews.helper.DataDispose;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The work tree from the stand-in, a node's data item copied into a form page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSandboxAuthority.class)
public class MamsMainPageTest {
	StandIn standIn;

	@Before
	public void setUp() throws Exception {
		standIn = new StandIn().start();
		StandIn.logIn("zhangsan", "123456");
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void treeNodeItemOpensFormWithItsValues() throws Exception {
		MamsMainPage page = Robolectric.buildActivity(MamsMainPage.class).setup().get();
		MamsActivity1 first = (MamsActivity1) page.getLocalActivityManager().getActivity("activity01");
		final GridView grid = (GridView) first.findViewById(R.id.mamsGridView);
		// Three apps come from the server.
		StandIn.waitFor(() -> grid.getAdapter().getCount() == 3);
		// the work app (type 1) opens its class tree, sorted by id
		ApplicationApp.clickTime = 0;
		// Position 1 is the type 1 work app.
		grid.performItemClick(null, 1, 1);
		final ListView list = (ListView) first.findViewById(R.id.mamsListView);
		StandIn.waitFor(() -> list.getAdapter().getCount() == 3);
		List<String> names = new ArrayList<String>();
		// The tree level shown is read from totalData at index 1.
		for (MamsContent c : first.totalData.get(1)) {
			names.add(c.getDatacon().getString("name"));
		}
		assertEquals("[Reports, Requests, Archive]", names.toString());
		// the threads that loaded the apps and the tree have ended
		StandIn.waitFor(() -> StandIn.noThreadIn(MamsActivity1.class));

		// a data node opens its items on the next page
		ApplicationApp.clickTime = 0;
		// Position 0 is a data node, whose items open on pager item 2.
		list.performItemClick(null, 0, 0);
		MamsActivity2 second = (MamsActivity2) page.getLocalActivityManager().getActivity("activity02");
		final ListView items = findList(second);
		StandIn.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
		assertEquals(2, page.mamsViewPager.getCurrentItem());
		// Earlier starts are cleared so the next checks see only the activities this row starts.
		shadowOf(second).clearNextStartedActivities();
		View row = items.getAdapter().getView(0, null, items);
		// a click views the item's page
		row.performClick();
		Intent view = shadowOf(second).getNextStartedActivity();
		assertEquals(MyWebview.class.getName(), view.getComponent().getClassName());
		// The url ends with the URL-encoded form of step=view&id=1.
		assertTrue(view.getStringExtra("url"), view.getStringExtra("url").endsWith("step%3Dview%26id%3D1"));
		// its menu copies the item's values, read with getmamscoldata, into a new form
		row.findViewById(R.id.mams_clickmore).performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Copy as new");
		// The form is started only after the item's values have been read, so the test waits for
		// it.
		StandIn.waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
		Intent form = shadowOf(second).getNextStartedActivity();
		assertEquals("work_flow", form.getStringExtra("type"));
		String url = form.getStringExtra("url");
		assertTrue(url, url.startsWith("http://" + ApplicationApp.ipAdd + "/web/proxy.php?uid=" + ApplicationApp.selfId));
		// The copied title Monthly report arrives form-encoded, with + standing for the space.
		assertTrue(url, url.endsWith("classid=1&c_title=Monthly+report"));
	}

	@Test
	public void treeSortsNodesByNumberThenNameAndSkipsOtherValues() throws Exception {
		// Keys 2, 9, 10, a and b hold objects; copy holds a string.
		JSONObject tree = new JSONObject("{\"b\":{},\"10\":{},\"9\":{},\"a\":{},\"copy\":\"x\",\"2\":{}}");
		List<String> ids = new ArrayList<String>();
		for (MamsContent c : DataDispose.jsonSortId(tree)) {
			ids.add(c.getId());
		}
		// Numeric ids sort by value (9 before 10), other keys follow by name, and the key whose
		// value is not an object is left out.
		assertEquals("[2, 9, 10, a, b]", ids.toString());
	}

	static ListView findList(MamsActivity2 a) {
		// The list is found by position: the first child of the first child of the content view.
		ViewGroup root = (ViewGroup) a.getWindow().getDecorView().findViewById(android.R.id.content);
		return (ListView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
	}

	public static boolean clickText(View v, String text) {
		// Searches depth-first and clicks the first TextView whose text matches exactly; it
		// returns false if no view matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
