/*
 * Tests DbDataSource's local tree of file metadata. It covers moving and deleting a folder with
 * everything under it, lookups that keep paths apart exactly, and listings with folders first,
 * sorted by name or by date. The @Before method clears the data and saves a small tree, chaining
 * each row to its parent's returned id. The helpers read a folder back as its children's names in
 * a chosen order.
 */
package pl.brilemex.client.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import pl.brilemex.client.StubServerRunner;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.MetadataSortMethod;

@RunWith(StubServerRunner.class)
public class DbDataSourceTest {

	private DbDataSource db;

	@Before
	public void tree() {
		db = new DbDataSource(RuntimeEnvironment.getApplication());
		db.clearData();
		// Builds / holding docs (with a.txt and sub/b.txt) and archive; each save returns the id
		// that its children use as their parent.
		Long root = save("/", null);
		Long docs = save("/docs", root);
		save("/docs/a.txt", docs);
		save("/docs/sub/b.txt", save("/docs/sub", docs));
		save("/archive", root);
	}

	@Test
	public void movingAFolderTakesItsWholeTreeAlong() {
		// Only the folder's own path is given; its children and grandchild move with it and lose
		// their old paths.
		db.moveFile("/docs", "/archive/papers");
		assertEquals("[papers]", names("/archive"));
		assertEquals("[sub, a.txt]", names("/archive/papers"));
		assertEquals("[b.txt]", names("/archive/papers/sub"));
		assertNull(db.getMetadataByPath("/docs/sub/b.txt"));
		assertEquals("[archive]", names("/"));
	}

	@Test
	public void pathsThatDifferOnlyInCaseOrAtAnUnderscoreAreKeptApart() {
		Long docs = db.getMetadataByPath("/docs").getId();
		save("/docs/A.txt", docs);
		save("/docs/_.txt", docs);
		// The rows come back in code-point order, A (65), _ (95), a (97), with the folder sub
		// ahead of all files.
		assertEquals("[sub, A.txt, _.txt, a.txt]", names("/docs"));
	}

	@Test
	public void deletingAFolderRemovesItsWholeTreeAndListsTheParent() {
		Metadata favourite = db.getMetadataByPath("/docs/sub/b.txt");
		// A favourite inside the tree checks that deleting the folder also clears it from the
		// favourites list.
		favourite.setFavourite(true);
		db.saveMetadata(favourite, false);
		Metadata parent = db.deleteMetadata("/docs");
		assertEquals("/", parent.getPath());
		// The returned parent is / listed again, now holding only archive.
		assertEquals(1, parent.getContents().size());
		assertNull(db.getMetadataByPath("/docs/sub"));
		assertNull(db.getMetadataByPath("/docs/sub/b.txt"));
		assertEquals(0, db.getFavouritesMetadata().size());
	}

	@Test
	public void listingsPutFoldersFirstThenSortByNameOrDate() {
		Long parent = save("/p", null);
		// Mtimes are seconds with a fraction; c.txt and a.txt differ only after the point.
		save("/p/b.txt", parent, "1700000050.000");
		save("/p/zeta", parent, "1700000300.000");
		save("/p/c.txt", parent, "1700000200.500");
		save("/p/alpha", parent, "1700000100.000");
		save("/p/a.txt", parent, "1700000200.250");

		assertEquals("[alpha, zeta, a.txt, b.txt, c.txt]", names("/p", MetadataSortMethod.SORT_BY_NAME));
		// Newest first gives folders zeta (300) then alpha (100), then files c.txt (200.500),
		// a.txt (200.250) and b.txt (50), so the fraction decides between c.txt and a.txt.
		assertEquals("[zeta, alpha, c.txt, a.txt, b.txt]", names("/p", MetadataSortMethod.SORT_BY_DATE_DESC));
		// Oldest first reverses the order within each group, with folders still ahead of files.
		assertEquals("[alpha, zeta, b.txt, a.txt, c.txt]", names("/p", MetadataSortMethod.SORT_BY_DATE_ASC));
	}

	private Long save(String path, Long parentId) {
		// The default mtime 1 gives every row the same date.
		return save(path, parentId, "1");
	}

	private Long save(String path, Long parentId, String mtime) {
		Metadata md = new Metadata();
		md.setPath(path);
		md.setName(new File(path).getName());
		// Paths ending in .txt are saved as files; all others are saved as folders.
		md.setDir(!path.endsWith(".txt"));
		md.setMtime(mtime);
		md.setExtraInfo("");
		md.setParentId(parentId);
		return db.saveMetadata(md, false).getId();
	}

	private String names(String path) {
		return names(path, MetadataSortMethod.SORT_BY_NAME);
	}

	private String names(String path, MetadataSortMethod order) {
		List<String> names = new ArrayList<String>();
		for (Metadata md : db.getMetadataOrderedByPath(path, order).getContents()) {
			names.add(md.getName());
		}
		return names.toString();
	}
}
