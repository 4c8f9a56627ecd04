/*
 * Checks that renaming a folder from its options moves the folder's whole subtree on the stub
 * server and updates the list, and that the renamed folder still opens onto its content.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;


@RunWith(StubServerRunner.class)
public class FolderOptionsTest {

	/** The app's database outlives a test in this JVM: no stored user is left for the next one. */
	@Test
	public void renamingAFolderTakesItsContentAlong() throws Exception {
		MainActivity main = FileRows.mainWith("/docs/sub/a.txt");
		AlertDialog options = FileRows.options(main, "docs");
		assertEquals(4, options.getListView().getAdapter().getCount());
		// Item 2 of the four folder options opens the rename dialog, which must be filled with the
		// current name "docs".
		assertEquals("docs", FileRows.rename(main, options, 2, "papers"));
		FileRows.waitFor(main, "papers");
		assertNull(FileRows.row(main, "docs"));
		// The nested file is found under the new name and the old path is gone, so the subtree
		// moved as a whole.
		assertTrue(FileRows.onServer("/papers/sub/a.txt"));
		assertFalse(FileRows.onServer("/docs"));
		FileRows.waitFor(main, "papers").performClick();
		FileRows.waitFor(main, "sub");
	}
}
