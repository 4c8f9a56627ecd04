/*
 * Drives the move-file flow under Robolectric from end to end. move opens the row's options,
 * builds a real DirectoriesFilezookaActivity from the intent MainActivity started, optionally
 * opens the one listed folder, confirms, and hands the picker's result back to MainActivity. The
 * test then checks the stub server, the file list and the Repository at the new path.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import pl.brilemex.client.datasource.Repository;


@RunWith(StubServerRunner.class)
public class MoveFileTest {

	/**
	 * Picks "Move to…" for the row; in the picker, which opens on "/" with one folder listed, opens
	 * that folder when asked to, then confirms. Returns the picker's result.
	 */
	private static Intent move(MainActivity main, String name, boolean intoFolder) throws Exception {
		shadowOf(FileRows.options(main, name)).clickOnItem(4);
		// getNextStartedActivityForResult takes the intent off the queue, so each call of move
		// gets its own picker request.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DirectoriesFilezookaActivity.class.getName(), pick.getComponent().getClassName());
		// The picker is built from the exact intent that MainActivity sent, so it sees the same
		// extras.
		final DirectoriesFilezookaActivity picker = Robolectric.buildActivity(DirectoriesFilezookaActivity.class, pick).setup().get();
		final ListView folders = (ListView) picker.findViewById(R.id.directory_list);
		// The list fills asynchronously, and waiting for exactly one child relies on "/" holding
		// only the archive folder.
		TestApp.idleUntil(() -> folders.getChildCount() == 1);
		if (intoFolder) {
			folders.performItemClick(folders.getChildAt(0), 0, 0);
			// The label must show /archive before confirming, otherwise the result would still
			// name the start folder.
			TestApp.idleUntil(() -> "/archive".equals(((TextView) picker.findViewById(R.id.txtvSelectedFolder)).getText().toString()));
		}
		picker.findViewById(R.id.butConfirm).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		// Passing back the same request intent lets MainActivity match the result to the request
		// it made.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
		return result;
	}

	/** The app's database outlives a test in this JVM: no stored user is left for the next one. */
	@Test
	public void moveIntoAFolderAndIntoTheTopFolderTakesTheFileThere() throws Exception {
		MainActivity main = FileRows.mainWith("/report.txt", "/archive/old.txt");
		move(main, "report.txt", true);
		FileRows.waitGone(main, "report.txt");
		assertTrue(FileRows.onServer("/archive/report.txt"));
		assertFalse(FileRows.onServer("/report.txt"));

		// Entering archive lists old.txt, and the move that follows confirms without opening a
		// folder, so it targets "/".
		FileRows.waitFor(main, "archive").performClick();
		// The extra holds the full destination path including the file name.
		assertEquals("/old.txt", move(main, "old.txt", false).getStringExtra(DirectoriesFilezookaActivity.RESULT_SELECTED_DIR));
		FileRows.waitGone(main, "old.txt");
		assertTrue(FileRows.onServer("/old.txt"));
		// The app's own database also has a row at the new path, not only the server.
		assertNotNull(new Repository(TestApp.context()).getMetadataByPath("/old.txt"));
	}
}
