/*
 * Checks that the refresh menu item picks up files added on the stub server after the Files tab
 * first loaded, both at the top level and inside a folder that is new.
 */
package pl.brilemex.client;

import static pl.brilemex.client.BrowseFilesTest.select;
import static pl.brilemex.client.BrowseFilesTest.shows;
import static pl.brilemex.client.BrowseFilesTest.tap;

import org.junit.Test;
import org.junit.runner.RunWith;


@RunWith(StubServerRunner.class)
public class RefreshTest {

	/** No user is left stored for the next test (the app's database outlives a test). */
	@Test
	public void refreshShowsWhatChangedOnTheServerDownToSubfolders() throws Exception {
		TestApp.loggedIn();
		MainActivity main = TestApp.openMain();
		// With no names given, the list must start empty.
		shows(main);
		// Putting /docs/inner.txt is what makes docs appear as a folder at the top.
		TestApp.putRemoteFile("/docs/inner.txt", "inner".getBytes());
		TestApp.putRemoteFile("/later.txt", "later".getBytes());
		select(main, R.id.menu_refresh);
		shows(main, "docs", "later.txt");
		tap(main, "docs");
		shows(main, "inner.txt");
	}
}
