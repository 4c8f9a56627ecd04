package pl.brilemex.client;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;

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

	/** The next intent that started a service of the given type, skipping others; null if none. */
	/** The file's bytes as the stand-in serves them to the logged-in user. */
	static String onServer(String path) throws Exception {
		URL url = new URL(WebDataSource.DL_PREFIX + "/1/files" + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("X-Access-Token", new Repository(TestApp.context()).getUserData().getAccessToken());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void changedLocalCopyOfAFavouriteIsUploaded() throws Exception {
		TestApp.loggedIn();
		File local = FavouritesTest.favourite("/sync-notes.txt", "first".getBytes());
		TestApp.openMain();
		TestApp.runService(FavouritesService.class, TestApp.nextService(FavouritesService.class));

		Files.write(local.toPath(), "second version".getBytes());
		Intent[] upload = new Intent[1];
		TestApp.idleUntil(() -> (upload[0] = TestApp.nextService(UploadService.class)) != null);
		TestApp.runService(UploadService.class, upload[0]);
		assertEquals("second version", onServer("/sync-notes.txt"));
	}
}
