/*
 * Tests the Favourites tab: opening a favourite, showing its folder and removing it. favourite()
 * creates the state that adding to favourites leaves: the file on the stub, its metadata in the
 * repository marked favourite, and a local copy whose path is stored. FavouriteSyncTest reuses it,
 * and also favouriteRow, which switches to the tab and waits for a single row. Each options dialog
 * is opened from the row's action button.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.Constants;
import pl.brilemex.client.util.MetadataUtils;

@RunWith(StubServerRunner.class)
public class FavouritesTest {

	/** A favourite kept on the device, as adding to favourites leaves it. */
	static File favourite(String path, byte[] data) throws Exception {
		TestApp.putRemoteFile(path, data);
		Repository repository = new Repository(TestApp.context());
		// Metadata is fetched from the root first so that getMetadataByPath below finds a stored
		// record to mark.
		new MetadataUtils(repository).getMetadata("/", null, true);
		// The local copy mirrors the remote path under DIR_FILEZOOKA, so "/docs/fav-report.txt"
		// lands in a docs subfolder that mkdirs creates.
		File local = new File(Constants.DIR_FILEZOOKA + path);
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), data);
		Metadata metadata = repository.getMetadataByPath(path);
		metadata.setFavourite(true);
		metadata.setLocalPath(local.getPath());
		// The local path is saved together with the flag, which is what lets a tap open the local
		// file.
		repository.saveMetadata(metadata, false);
		return local;
	}

	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.listview);
	}

	/** Opens the Favourites tab and returns its only row once shown. */
	static View favouriteRow(MainActivity main) throws Exception {
		main.getSupportActionBar().setSelectedNavigationItem(2);
		// The wait checks for exactly one child, so it also fails if more than one favourite is
		// listed.
		TestApp.idleUntil(() -> list(main).getAdapter() != null && list(main).getChildCount() == 1);
		return list(main).getChildAt(0);
	}

	private static AlertDialog options(MainActivity main) throws Exception {
		favouriteRow(main).findViewById(R.id.action).performClick();
		TestApp.settle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void favouriteIsListedOpensShowsItsFolderAndIsRemoved() throws Exception {
		TestApp.loggedIn();
		File local = favourite("/docs/fav-report.txt", "report".getBytes());
		MainActivity main = TestApp.openMain();

		favouriteRow(main).performClick();
		TestApp.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent view = TestApp.started(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A tap on the row opens the local copy with ACTION_VIEW, using a file URI.
		assertEquals(Uri.fromFile(local), view.getData());

		AlertDialog options = options(main);
		assertEquals("Show in folder", options.getListView().getAdapter().getItem(0));
		shadowOf(options).clickOnItem(0);
		// "Show in folder" switches to the Files fragment at the favourite's parent path.
		TestApp.idleUntil(() -> main.getCurrentFragment() == main.getFilesFragment()
				&& "/docs".equals(main.getFilesFragment().getPath()));
		TestApp.settle();
		assertEquals("fav-report.txt", ((Metadata) list(main).getItemAtPosition(0)).getName());

		options = options(main);
		assertEquals("Remove from favourites", options.getListView().getAdapter().getItem(1));
		shadowOf(options).clickOnItem(1);
		TestApp.idleUntil(() -> list(main).getAdapter().getCount() == 0);
		// Removing the favourite clears the stored flag as well as emptying the list.
		assertFalse(new Repository(TestApp.context()).getMetadataByPath("/docs/fav-report.txt").isFavourite());
	}
}
