/*
 * Checks that the delete entry in a file's long-press options removes the row from the list and
 * the file from the stub server, while the other file stays.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;


@RunWith(StubServerRunner.class)
public class DeleteFileTest {

	/** The app's database outlives a test in this JVM: no stored user is left for the next one. */
	@Test
	public void deleteRemovesTheFileFromListAndServer() throws Exception {
		MainActivity main = FileRows.mainWith("/old.txt", "/keep.txt");
		// Item 2 of the file options dialog is the delete action.
		shadowOf(FileRows.options(main, "old.txt")).clickOnItem(2);
		FileRows.waitGone(main, "old.txt");
		assertNotNull(FileRows.row(main, "keep.txt"));
		assertFalse(FileRows.onServer("/old.txt"));
	}
}
