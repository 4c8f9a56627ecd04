/*
 * Checks the upload and download records of PreferencesManager under the plain Robolectric runner,
 * with no stub server. Upload records are read back through text, which joins every UploadModel
 * getter with spaces, so one comparison covers all the fields and their order.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.brilemex.client.model.UploadModel;
import pl.brilemex.client.util.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {

	private final PreferencesManager preferences = new PreferencesManager(TestApp.context());

	@Test
	public void uploadRecordIsKeptUntilRemovedForGood() {
		assertNull(preferences.getUploadModel("/a.txt"));
		// Removing a path that has no record adds nothing.
		preferences.removeUploadValue("/a.txt", false);
		assertNull(preferences.getUploadModel("/a.txt"));

		// The arguments are path, file name, parent path, parent id, upload URL, local file path
		// and bytes written, in the order text reads them back.
		preferences.putUploadModel(new UploadModel("/a.txt", "a.txt", "/", 7L, "http://127.0.0.1/1/files/a.txt", "/sd/a.txt", 2048));
		preferences.putUploadModel(new UploadModel("/b.txt", "b.txt", "/", 7L, "u", "/sd/b.txt", 0));
		UploadModel model = preferences.getUploadModel("/a.txt");
		// A new record is not marked as uploading.
		assertEquals("/a.txt a.txt / 7 http://127.0.0.1/1/files/a.txt /sd/a.txt 2048 false", text(model));

		// Handed back to the service: kept, now marked as uploading.
		preferences.removeUploadValue("/a.txt", false);
		assertTrue(preferences.getUploadModel("/a.txt").isUploading());

		// With true, the record is removed for good, and only that path's record; /b.txt keeps
		// every field.
		preferences.removeUploadValue("/a.txt", true);
		assertNull(preferences.getUploadModel("/a.txt"));
		assertEquals("/b.txt b.txt / 7 u /sd/b.txt 0 false", text(preferences.getUploadModel("/b.txt")));
	}

	@Test
	public void clearingUploadingMarksEachRecordAndAddsNoKeys() {
		preferences.putUploadModel(new UploadModel("/a.txt", "a.txt", "/", 7L, "u", "/sd/a.txt", 0));
		// UPLOAD is the preferences file, and counting its keys shows that the records are
		// rewritten in place.
		SharedPreferences upload = TestApp.context().getSharedPreferences("UPLOAD", Context.MODE_PRIVATE);
		int keys = upload.getAll().size();
		preferences.clearUploadingPreferences();
		assertTrue(preferences.getUploadModel("/a.txt").isUploading());
		assertEquals(keys, upload.getAll().size());
	}

	@Test
	public void downloadValuesDefaultToMinusOneAndCanBeClearedPerPathOrAll() {
		assertEquals(-1, preferences.getDownloadValue("/a.txt"));
		preferences.putDownloadValue("/a.txt", 40);
		// Negative values other than -1 are stored as given, so -1 alone means no value.
		preferences.putDownloadValue("/b.txt", -2);
		assertEquals(40, preferences.getDownloadValue("/a.txt"));
		preferences.removeDownloadValue("/a.txt");
		assertEquals(-1, preferences.getDownloadValue("/a.txt"));
		assertEquals(-2, preferences.getDownloadValue("/b.txt"));
		// Clears every path's download value at once.
		preferences.clearDownloadPreferences();
		assertEquals(-1, preferences.getDownloadValue("/b.txt"));
	}

	private static String text(UploadModel m) {
		return m.getPath() + " " + m.getFileName() + " " + m.getParentPath() + " " + m.getParentId() + " "
				+ m.getUploadUrl() + " " + m.getFilePath() + " " + m.getBytesWrite() + " " + m.isUploading();
	}
}
