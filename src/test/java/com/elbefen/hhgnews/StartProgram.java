/*
 * Runs the app from its launcher intent rather than checking it, printing what it reaches. It
 * starts the StubServer and finds the launcher activity the manifest declares. It runs that
 * activity for three seconds of looper time, then builds the activity it starts with that intent.
 * After that, it waits for the channel tabs and for the first tab's news list, and prints the tab
 * labels and the visible titles. The server is stopped in a finally block, so a failed wait still
 * releases it.
 */
package com.elbefen.hhgnews;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program: the server stand-in, then the launcher intent under Robolectric (standing
 * for Android), follows Activity_Loading to Activity_Main and prints the channel tabs and the
 * first news titles. Run: mvn -B -o test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

	@Test
	public void start() throws Exception {
		// Started by hand rather than as a rule, which is why the finally block stops it.
		StandIn standIn = new StandIn().start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			// Takes the first activity that answers MAIN with LAUNCHER for this package; get(0)
			// throws if the manifest declares none.
			ResolveInfo ri = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
			Class<? extends Activity> launcher = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
			// The explicit class name lets buildActivity hand this intent to the launcher activity
			// as its starting intent.
			launch.setClassName(app, ri.activityInfo.name);
			System.out.println("launcher: " + ri.activityInfo.name);

			Activity loading = Robolectric.buildActivity(launcher, launch).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Intent next = shadowOf(loading).getNextStartedActivity();
			System.out.println("opens: " + next.getComponent().getClassName());

			// The next screen is built from the started intent itself, so any extras it carries
			// reach that activity.
			final Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			final LinearLayout tabs = (LinearLayout) main.findViewById(R.id.head_line_ll);
			StandIn.waitFor(() -> tabs.getChildCount() > 0);
			StringBuilder sb = new StringBuilder("tabs:");
			for (int i = 0; i < tabs.getChildCount(); i++) {
				sb.append(" [").append(((TextView) tabs.getChildAt(i)).getText()).append("]");
			}
			System.out.println(sb);

			android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager);
			final View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
			final ListView list = (ListView) page.findViewById(R.id.mynewsmainlist);
			// The list counts as loaded only when it has rows beyond its header and footer views.
			StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
			System.out.println("first tab's news:");
			// Only rows already laid out as children of the ListView are printed, not every
			// adapter item.
			for (int i = 0; i < list.getChildCount(); i++) {
				printTitles(list.getChildAt(i));
			}
		} finally {
			standIn.stop();
		}
	}

	/**
	 * Prints each visible TextView with an id whose resource entry name contains "title", and
	 * descends into groups; a matching TextView ends that branch.
	 */
	private static void printTitles(View v) {
		if (v instanceof TextView && v.getId() != View.NO_ID && v.getVisibility() == View.VISIBLE
				&& v.getResources().getResourceEntryName(v.getId()).contains("title")) {
			System.out.println("  " + ((TextView) v).getText());
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				printTitles(((android.view.ViewGroup) v).getChildAt(i));
			}
		}
	}
}
