/*
 * Checks that tapping a file on the Files tab downloads it and starts a viewer intent, and that a
 * later save of the same file to a chosen folder writes it without starting another activity.
 * tapReadMe does the setup both tests share and leaves the screen in main for the second test.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilemex.client.BrowseFilesTest.shows;
import static pl.brilemex.client.BrowseFilesTest.tap;

import android.content.Intent;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;


@RunWith(StubServerRunner.class)
public class OpenFileTest {

	private MainActivity main;

	/** Logs in, taps "read me.txt" on the Files tab and returns the intent the app starts. */
	private Intent tapReadMe() throws Exception {
		TestApp.loggedIn();
		// The space in the name checks that the path survives the trip to the server and into the
		// local file.
		TestApp.putRemoteFile("/read me.txt", "open me".getBytes());
		// The device's type table; Robolectric's starts empty.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		main = TestApp.openMain();
		shows(main, "read me.txt");
		// started is called until it returns null, emptying the queue so that the intent returned
		// below is the one the tap caused.
		while (TestApp.started(main) != null) {
			// drops the login's start of this screen
		}
		tap(main, "read me.txt");
		TestApp.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		return TestApp.started(main);
	}

	/** No user is left stored for the next test (the app's database outlives a test). */
	@Test
	public void tappingAFileDownloadsItAndOpensItInAViewer() throws Exception {
		Intent view = tapReadMe();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The data URI points at the downloaded local copy, whose bytes must match what was put on
		// the server.
		assertArrayEquals("open me".getBytes(), Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void aFileOpenedBeforeIsStillSavedToAChosenFolder() throws Exception {
		tapReadMe();
		File folder = new File(Environment.getExternalStorageDirectory(), "Download");
		// Given a folder path, openFile saves the file there instead of opening it.
		main.openFile("/read me.txt", folder.getPath());
		TestApp.idleUntil(() -> !main.isFileDownloadTaskRunning());
		assertArrayEquals("open me".getBytes(), Files.readAllBytes(new File(folder, "read me.txt").toPath()));
		// Saving to a folder starts no viewer.
		assertNull(TestApp.started(main));
	}
}
