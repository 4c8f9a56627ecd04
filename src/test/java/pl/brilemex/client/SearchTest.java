/*
 * Drives the main screen's search field end to end against the local StorageServer. A query with
 * no hit raises the empty-result alert. A query with hits replaces the folder listing and grows by
 * a page when its last row is selected, and Back returns to the folder. Both tests log in and put
 * files on the server first, then open MainActivity and wait for its listing, so every later count
 * is measured against a known folder.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static pl.brilemex.client.BrowseFilesTest.alert;
import static pl.brilemex.client.BrowseFilesTest.names;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.actionbarsherlock.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;


@RunWith(StubServerRunner.class)
public class SearchTest {

	/** No user is left stored for the next test (the app's database outlives a test). */
	@Test
	public void searchListsHitsAndLoadsMorePagesOnScroll() throws Exception {
		TestApp.loggedIn();
		// Twenty-five reports, report-10 to report-34, plus photo.jpg make a root list of 26 rows,
		// which the wait below checks before any search.
		for (int i = 10; i < 35; i++) {
			TestApp.putRemoteFile("/report-" + i + ".txt", new byte[] { 1 });
		}
		TestApp.putRemoteFile("/photo.jpg", new byte[] { 2 });
		final MainActivity main = TestApp.openMain();
		TestApp.idleUntil(() -> names(main).size() == 26);
		SearchView field = searchField(main);

		field.setQuery("nothing-like-it", true);
		alert(main.getString(R.string.message_empty_search_result));

		// The upper-case query matches the lower-case names, and only the 25 reports; the first
		// page shows 20 of them, starting with the highest-numbered name.
		field.setQuery("PORT", true);
		TestApp.idleUntil(() -> names(main).size() == 20);
		assertEquals("report-34.txt", names(main).get(0));
		ListView list = (ListView) main.findViewById(R.id.listview);
		// Selecting row 19, the last of the first page, asks for the next page; it brings the
		// other five, so the list reaches 25 and ends with report-10.txt.
		list.setSelection(19);
		TestApp.idleUntil(() -> names(main).size() == 25);
		assertEquals("report-10.txt", names(main).get(24));
		main.onBackPressed();
		TestApp.idleUntil(() -> names(main).size() == 26);
	}

	/** The earlier results stay on screen after a search with no hit; Back still leaves them. */
	@Test
	public void backFromResultsKeptAfterASearchWithNoHitReloadsTheFolder() throws Exception {
		TestApp.loggedIn();
		TestApp.putRemoteFile("/tax.pdf", new byte[] { 1 });
		TestApp.putRemoteFile("/holiday.jpg", new byte[] { 2 });
		final MainActivity main = TestApp.openMain();
		TestApp.idleUntil(() -> names(main).size() == 2);
		SearchView field = searchField(main);

		field.setQuery("tax", true);
		TestApp.idleUntil(() -> names(main).size() == 1);
		field.setQuery("holiday-99", true);
		alert(main.getString(R.string.message_empty_search_result));
		// The search with no hit left the earlier single hit on screen rather than clearing the
		// list.
		assertEquals("[tax.pdf]", names(main).toString());

		main.onBackPressed();
		TestApp.idleUntil(() -> names(main).size() == 2);
		// Once the folder is back, no progress dialog may still be showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	private static SearchView searchField(MainActivity main) {
		// A real menu: Robolectric's RoboMenu has no items in its submenus (the sort submenu).
		Menu menu = new PopupMenu(main, main.findViewById(R.id.listview)).getMenu();
		// onCreatePanelMenu fills the menu as the activity itself would, including the search item
		// looked up below.
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// ActionBarSherlock wraps the collapsible SearchView in a frame.
		return (SearchView) ((ViewGroup) menu.findItem(R.id.menu_search).getActionView()).getChildAt(0);
	}
}
