/*
 * Checks that MetadataUtils.refreshMetadata brings stored Metadata rows in line with the stub
 * server. The first test seeds the server and the Repository with entries that only partly
 * overlap, refreshes three paths, and reads each folder's children back in name order. The second
 * test makes the server refuse the token and checks that the stored folder survives the failed
 * refresh. save builds and stores one row with a fixed mtime, and names turns a stored folder's
 * children into a bracketed list.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.MetadataSortMethod;
import pl.brilemex.client.util.MetadataUtils;

@RunWith(StubServerRunner.class)
public class MetadataUtilsTest {

	/** No user is left stored for the next test (the app's database outlives a test). */
	private final Repository repository = new Repository(TestApp.context());

	@Test
	public void refreshAddsNewRemovesGoneKeepsUploadingAndDropsAFolderGoneFromTheServer() throws Exception {
		// registerUser gives the Repository the access token that the WebDataSource call below
		// uses.
		repository.registerUser("Ann", "Smith", TestApp.newEmail(), TestApp.PASSWORD, "en");
		TestApp.putRemoteFile("/f/keep.txt", new byte[] { 1 });
		TestApp.putRemoteFile("/f/new.txt", new byte[] { 2 });
		// /empty exists on the server with no children, so its stored up.txt can survive the
		// refresh only through its "uploading" extra info.
		new WebDataSource().createDirectory(repository.getUserData().getAccessToken(), "/empty");
		Long root = save("/", null, true, "").getId();
		Long f = save("/f", root, true, "").getId();
		// keep.txt is both on the server and stored, gone.txt is only stored, up.txt is only
		// stored but marked "uploading", and new.txt is only on the server.
		save("/f/keep.txt", f, false, "");
		save("/f/gone.txt", f, false, "");
		save("/f/up.txt", f, false, "uploading");
		save("/empty/up.txt", save("/empty", root, true, "").getId(), false, "uploading");
		// ghost.txt gets a real local file, and after its refresh both the row and this file are
		// expected to be gone.
		File local = File.createTempFile("ghost", ".txt");
		Metadata ghost = save("/ghost.txt", root, false, "");
		ghost.setLocalPath(local.getPath());
		// Saved a second time so that the stored row carries the local path.
		repository.saveMetadata(ghost, false);

		MetadataUtils utils = new MetadataUtils(repository);
		utils.refreshMetadata("/f", root, false);
		utils.refreshMetadata("/empty", root, false);
		utils.refreshMetadata("/ghost.txt", root, false);

		assertEquals("[keep.txt, new.txt, up.txt]", names("/f"));
		// After the refresh, the folder's mtime must equal the one in the server's JSON for /f, no
		// longer the fixed one that save wrote.
		assertEquals(Metadata.parse(repository.getMetadataJson("/f")).getMtime(), repository.getMetadataByPath("/f").getMtime());
		assertEquals("[up.txt]", names("/empty"));
		assertNull(repository.getMetadataByPath("/ghost.txt"));
		assertFalse(local.exists());
	}

	/** A token the server no longer takes (401) fails the refresh instead of costing the folder. */
	@Test
	public void refreshRefusedByTheServerFailsAndKeepsTheStoredFolder() throws Exception {
		repository.registerUser("Ann", "Smith", TestApp.newEmail(), TestApp.PASSWORD, "en");
		Long root = save("/", null, true, "").getId();
		save("/f/a.txt", save("/f", root, true, "").getId(), false, "");
		UserData user = repository.getUserData();
		// Any token the server does not know works here, because the server answers it with 401.
		user.setAccessToken("expired");
		repository.saveUserData(user);

		try {
			new MetadataUtils(repository).refreshMetadata("/f", root, false);
			fail();
		} catch (Exception expected) {
		}
		// The children are still the ones seeded before the failed call.
		assertEquals("[a.txt]", names("/f"));
	}

	private Metadata save(String path, Long parentId, boolean dir, String extraInfo) {
		Metadata metadata = new Metadata();
		metadata.setPath(path);
		metadata.setName(new File(path).getName());
		metadata.setParentId(parentId);
		metadata.setDir(dir);
		metadata.setExtraInfo(extraInfo);
		// Every seeded row gets this same mtime, and the first test checks that the refresh
		// replaces the folder's value.
		metadata.setMtime("1000000000.000");
		return repository.saveMetadata(metadata, false);
	}

	private String names(String path) throws Exception {
		List<String> names = new ArrayList<String>();
		// getMetadataOrderedByPath returns the folder, and its contents are its children, already
		// sorted by name.
		for (Metadata child : repository.getMetadataOrderedByPath(path, MetadataSortMethod.SORT_BY_NAME).getContents()) {
			names.add(child.getName());
		}
		return names.toString();
	}
}
