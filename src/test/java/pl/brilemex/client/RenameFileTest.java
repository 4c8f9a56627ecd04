/*
 * Checks renaming through the file options menu with the FileRows helpers: a free name replaces
 * both the row and the server path, while a taken name keeps both files and shows a dialog.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(StubServerRunner.class)
public class RenameFileTest {

	/** The app's database outlives a test in this JVM: no stored user is left for the next one. */
	@Test
	public void renameShowsTheNewNameAndRenamesOnServer() throws Exception {
		MainActivity main = FileRows.mainWith("/draft.txt");
		// rename returns the name already filled into its dialog, which is the current name.
		assertEquals("draft.txt", FileRows.rename(main, FileRows.options(main, "draft.txt"), 3, "final.txt"));
		FileRows.waitFor(main, "final.txt");
		assertNull(FileRows.row(main, "draft.txt"));
		assertTrue(FileRows.onServer("/final.txt"));
		assertFalse(FileRows.onServer("/draft.txt"));
	}

	@Test
	public void aTakenNameIsRefusedWithADialog() throws Exception {
		MainActivity main = FileRows.mainWith("/one.txt", "/two.txt");
		FileRows.rename(main, FileRows.options(main, "one.txt"), 3, "two.txt");
		TestApp.settle();
		// The message is compared as a literal instead of through getString, so it must match the
		// text the loaded resources give.
		assertEquals("Plik o podanej nazwie ju\u017c istnieje", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The refused rename leaves both files on the server.
		assertTrue(FileRows.onServer("/one.txt"));
		assertTrue(FileRows.onServer("/two.txt"));
	}
}
