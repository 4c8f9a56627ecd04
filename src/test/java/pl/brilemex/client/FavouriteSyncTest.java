package pl.brilemex.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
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
		URL url = new URL(WebDataSource.DL_PREFIX + "/1/files" + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("X-Access-Token", new Repository(TestApp.context()).getUserData().getAccessToken());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	/** Runs the upload that the next change of the local copy starts, then any that it queued twice. */
	private static void changeAndUpload(File local, String content) throws Exception {
		Files.write(local.toPath(), content.getBytes());
		Intent[] upload = new Intent[1];
		TestApp.idleUntil(() -> (upload[0] = TestApp.nextService(UploadService.class)) != null);
		do {
			TestApp.runService(UploadService.class, upload[0]);
			TestApp.settle();
		} while ((upload[0] = TestApp.nextService(UploadService.class)) != null);
		assertEquals(content, onServer("/sync-notes.txt"));
	}

	@Test
	public void changedLocalCopyOfAFavouriteIsUploadedEachTimeAndStaysAFavourite() throws Exception {
		TestApp.loggedIn();
		File local = FavouritesTest.favourite("/sync-notes.txt", "first".getBytes());
		MainActivity main = TestApp.openMain();
		TestApp.runService(FavouritesService.class, TestApp.nextService(FavouritesService.class));

		changeAndUpload(local, "second version");
		changeAndUpload(local, "third version");
		TextView row = (TextView) FavouritesTest.favouriteRow(main).findViewById(R.id.filename);
		assertEquals("sync-notes.txt", row.getText().toString());
	}
}
