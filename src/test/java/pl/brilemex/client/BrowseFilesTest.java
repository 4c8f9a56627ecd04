/*
 * Drives the Files tab of the main screen against the stub server run by StubServerRunner, and
 * holds static helpers that the other Files-tab tests import. The test seeds remote files, logs in
 * again so the listing comes from the server, then checks the row order for each sort, moving into
 * a folder and back, and what happens to a folder deleted on the server. The helpers read rows
 * through the list's adapter, not its child views, and wait with TestApp.idleUntil until the
 * expected state is reached. remote() reads the stub's data directory directly, so a test can
 * check server-side effects without going through the app.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.model.Metadata;

@RunWith(StubServerRunner.class)
public class BrowseFilesTest {

	/** No user is left stored for the next test (the app's database outlives a test). */
	@Test
	public void opensFolderSortsGoesBackAndLeavesAFolderDeletedOnTheServer() throws Exception {
		// The default zone is saved first so the finally block can restore it for later tests in
		// the same JVM.
		TimeZone zone = TimeZone.getDefault();
		// East of GMT an If-Modified-Since in local time lies in the future and gets wrong 304s.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			String email = TestApp.loggedIn();
			// inner.txt is written first, so the three root files get increasing mtimes in the
			// order m, z, a.
			for (String path : new String[] { "/docs/inner.txt", "/m.txt", "/z.txt", "/a.txt" }) {
				TestApp.putRemoteFile(path, path.getBytes());
				Thread.sleep(20); // distinct mtimes for the date orders
			}
			logIn(email);
			MainActivity main = TestApp.openMain();
			shows(main, "docs", "a.txt", "m.txt", "z.txt");
			// Counts every onChanged of the adapter, so the later assert can prove the list stops
			// rebinding once it has been shown.
			final int[] rebinds = { 0 };
			((ListView) main.findViewById(R.id.listview)).getAdapter().registerDataSetObserver(new DataSetObserver() {
				public void onChanged() {
					rebinds[0]++;
				}
			});
			TestApp.settle();
			assertEquals("rows keep reloading", 0, rebinds[0]);

			// Folders stay first under every sort; newest first puts a (last written) before z and
			// m.
			select(main, R.id.menu_sort_by_date_desc);
			shows(main, "docs", "a.txt", "z.txt", "m.txt");
			select(main, R.id.menu_sort_by_date_asc);
			shows(main, "docs", "m.txt", "z.txt", "a.txt");

			tap(main, "docs");
			shows(main, "inner.txt");
			// Both the Home item and the Back key return to the root, and the ascending date order
			// chosen earlier is kept.
			select(main, android.R.id.home);
			shows(main, "docs", "m.txt", "z.txt", "a.txt");
			tap(main, "docs");
			shows(main, "inner.txt");
			main.onBackPressed();
			shows(main, "docs", "m.txt", "z.txt", "a.txt");

			// The folder is removed straight through the web data source with the stored token, so
			// the app still shows a stale docs row; tapping it must reload the root without it.
			new WebDataSource().deleteMetadata(new Repository(TestApp.context()).getUserData().getAccessToken(), "/docs");
			tap(main, "docs");
			shows(main, "m.txt", "z.txt", "a.txt");
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	// The helpers below are shared by the Files-tab tests.

	/** The login screen again, now that the account holds files. */
	static void logIn(String email) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editText_email)).setText(email);
		((EditText) login.findViewById(R.id.editText_password)).setText(TestApp.PASSWORD);
		while (TestApp.started(login) != null) {
			// drops the first login's start of the main screen
		}
		login.findViewById(R.id.login_button).performClick();
		// Because of the drain loop above, the start seen here can only come from this click,
		// which marks the end of the login.
		TestApp.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
	}

	static void select(MainActivity main, int id) {
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
	}

	static void tap(MainActivity main, String name) {
		ListView list = (ListView) main.findViewById(R.id.listview);
		// Positions come from names(), which follows the adapter order, so the index matches the
		// row that getView builds.
		int position = names(main).indexOf(name);
		list.getAdapter().getView(position, null, list).performClick();
	}

	static void shows(final MainActivity main, String... expected) throws Exception {
		final List<String> want = Arrays.asList(expected);
		try {
			// idleUntil reports a timeout as an AssertionError; catching it lets assertEquals fail
			// with both lists in the message.
			TestApp.idleUntil(() -> names(main).equals(want));
		} catch (AssertionError e) {
			assertEquals(want, names(main));
		}
	}

	/** Waits for an alert with this message (progress dialogs are alerts too) and returns it. */
	static AlertDialog alert(final String message) throws Exception {
		TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The file of path on the stand-in, in the newest account (the one this test registered). */
	static File remote(String path) throws Exception {
		File data = StubServerRunner.dataDir;
		File newest = null;
		// Account directories are named with a number after the first dash, so "acct-12" gives 12
		// and beats "acct-9"; the highest number is taken as the newest.
		for (File dir : data.listFiles()) {
			if (newest == null || id(dir) > id(newest)) {
				newest = dir;
			}
		}
		return new File(newest, "files" + path);
	}

	private static int id(File accountDir) {
		return Integer.parseInt(accountDir.getName().split("-")[1]);
	}

	static List<String> names(MainActivity main) {
		ListAdapter adapter = ((ListView) main.findViewById(R.id.listview)).getAdapter();
		List<String> names = new ArrayList<String>();
		// Every adapter item is a Metadata, so the names come out in displayed order, with folders
		// included.
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Metadata) adapter.getItem(i)).getName());
		}
		return names;
	}
}
