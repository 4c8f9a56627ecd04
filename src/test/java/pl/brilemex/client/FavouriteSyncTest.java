/*
 * Checks that a favourite's local copy is uploaded each time it is closed after a write.
 * watching() logs in, creates the favourite and runs the FavouritesService the main screen starts,
 * so its static file observer exists. closeAndUpload sends that observer a CLOSE_WRITE event
 * through reflection, runs the one UploadService intent it queues, and then compares what the stub
 * serves. The second test shows that writes alone queue no upload before the close.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.FileObserver;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.services.FavouritesService;
import pl.brilemex.client.services.UploadService;

@RunWith(StubServerRunner.class)
public class FavouriteSyncTest {

	/** The file's bytes as the stand-in serves them to the logged-in user. */
	static String onServer(String path) throws Exception {
		// The download URL is the DL_PREFIX, then "/1/files", then the path, sent with the stored
		// access token in the X-Access-Token header.
		URL url = new URL(WebDataSource.DL_PREFIX + "/1/files" + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("X-Access-Token", new Repository(TestApp.context()).getUserData().getAccessToken());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * Reports the close of the written local copy as the device's observer does (Robolectric's
	 * reports only MODIFY), then runs the one upload that it starts.
	 */
	private static void closeAndUpload(File local, String content) throws Exception {
		// fileObserver is a static field of FavouritesService, so it is read with get(null); it
		// exists only once watching() has run the service.
		Field observer = FavouritesService.class.getDeclaredField("fileObserver");
		observer.setAccessible(true);
		((FileObserver) observer.get(null)).onEvent(FileObserver.CLOSE_WRITE, local.getName());
		TestApp.runService(UploadService.class, TestApp.nextService(UploadService.class));
		TestApp.settle();
		// Only one upload may be queued for each close; a second intent here would mean a
		// duplicate upload.
		assertNull(TestApp.nextService(UploadService.class));
		assertEquals(content, onServer("/sync-notes.txt"));
	}

	private static void changeAndUpload(File local, String content) throws Exception {
		Files.write(local.toPath(), content.getBytes());
		closeAndUpload(local, content);
	}

	private File local;

	/** Logs in with a favourite's local copy, opens the main screen and runs the service it starts. */
	private MainActivity watching() throws Exception {
		TestApp.loggedIn();
		// The local copy starts as "first", so every later upload must replace that content on the
		// server.
		local = FavouritesTest.favourite("/sync-notes.txt", "first".getBytes());
		MainActivity main = TestApp.openMain();
		TestApp.runService(FavouritesService.class, TestApp.nextService(FavouritesService.class));
		return main;
	}

	@Test
	public void changedLocalCopyOfAFavouriteIsUploadedEachTimeAndStaysAFavourite() throws Exception {
		MainActivity main = watching();

		changeAndUpload(local, "second version");
		changeAndUpload(local, "third version");
		TextView row = (TextView) FavouritesTest.favouriteRow(main).findViewById(R.id.filename);
		assertEquals("sync-notes.txt", row.getText().toString());
	}

	@Test
	public void aCopySavedInSeveralWritesIsUploadedOnceWhenClosed() throws Exception {
		watching();
		// The stream stays open between the two writes, so no close event is sent yet.
		try (OutputStream out = new FileOutputStream(local)) {
			out.write("second ".getBytes());
			TestApp.settle();
			// A half-written copy must not start an upload before it is closed.
			assertNull(TestApp.nextService(UploadService.class));
			out.write("version".getBytes());
		}
		closeAndUpload(local, "second version");
	}
}
