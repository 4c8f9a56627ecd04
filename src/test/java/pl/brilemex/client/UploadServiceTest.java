/*
 * Checks what UploadService records when an upload fails and when it is retried while logged out.
 * The helper builds the intent the app would send and runs the service to its end. The test then
 * reads the outcome back through PreferencesManager, keyed by the remote path.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.services.UploadService;
import pl.brilemex.client.util.PreferencesManager;

@RunWith(StubServerRunner.class)
public class UploadServiceTest {

	private static void upload(String path, File local) throws Exception {
		// The upload goes to /1/files plus the remote path, the same address putRemoteFile uses,
		// with the parent fixed at /.
		Intent intent = new Intent(TestApp.context(), UploadService.class)
				.putExtra(UploadService.PARAM_METADATA_PATH, path)
				.putExtra(UploadService.PARAM_METADATA_FILENAME, local.getName())
				.putExtra(UploadService.PARAM_METADATA_PARENT_PATH, "/")
				.putExtra(UploadService.PARAM_UPLOAD_URL, WebDataSource.DL_PREFIX + "/1/files" + path)
				.putExtra(UploadService.PARAM_UPLOAD_FILE_PATH, local.getPath());
		TestApp.runService(UploadService.class, intent);
	}

	@Test
	public void failedUploadIsMarkedAndKeepsItsModelWithTheBytesSent() throws Exception {
		Repository repository = new Repository(TestApp.context());
		repository.clearData();
		repository.registerUser("Ann", "Smith", TestApp.newEmail(), TestApp.PASSWORD, "en");
		repository.createDirectory("/docs", null);
		// The local file is named docs so that its upload targets the /docs folder made above.
		File local = new File(TestApp.context().getCacheDir(), "docs");
		Files.write(local.toPath(), new byte[3000]);
		PreferencesManager preferences = new PreferencesManager(TestApp.context());

		// The stand-in refuses a file in place of a folder once it has read the whole body.
		preferences.setLogin(true);
		upload("/docs", local);
		// -3 is the value the test expects on the path after the refused upload; the model keeps
		// all 3000 bytes sent and the local file path.
		assertEquals(-3, preferences.getDownloadValue("/docs"));
		assertEquals(3000, preferences.getUploadModel("/docs").getBytesWrite());
		assertEquals(local.getPath(), preferences.getUploadModel("/docs").getFilePath());

		// Logged out: the retry stops before its first chunk and the kept model starts over.
		preferences.setLogin(false);
		// The retry finds the kept model and resets its count to zero.
		upload("/docs", local);
		assertEquals(0, preferences.getUploadModel("/docs").getBytesWrite());
	}
}
