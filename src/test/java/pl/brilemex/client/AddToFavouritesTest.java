/*
 * Checks that choosing the second row of a file's options menu marks the file as a favourite and
 * saves it under the app's device folder. It also checks that the local path and the file's bytes
 * are recorded.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.Constants;

@RunWith(StubServerRunner.class)
public class AddToFavouritesTest {

	/** The app's database outlives a test in this JVM: no stored user is left for the next one. */
	@Test
	public void favouriteIsDownloadedToTheDeviceAndRemembered() throws Exception {
		MainActivity main = FileRows.mainWith("/fav.txt");
		// Saved to the device before; the list's 200 ms updater then clears that download.
		main.downloadFile("/fav.txt", new File(main.getCacheDir(), "fav.txt").getPath());
		FileRows.runDownload();
		// Advancing the main looper by one second lets the 200 ms updater run several times before
		// the menu is opened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		shadowOf(FileRows.options(main, "fav.txt")).clickOnItem(1);
		// This second download is the one the favourite action started; it must finish before the
		// database is read.
		FileRows.runDownload();
		Metadata stored = new Repository(TestApp.context()).getMetadataByPath("/fav.txt");
		// The favourite copy goes under DIR_FILEZOOKA, not the cache path used for the first
		// download.
		File local = new File(Constants.DIR_FILEZOOKA + "/fav.txt");
		assertTrue(stored.isFavourite());
		assertEquals(local.getPath(), stored.getLocalPath());
		assertEquals("bytes of /fav.txt", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
	}
}
