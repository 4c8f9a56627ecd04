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
		Long root = save("/", null);
		Long docs = save("/docs", root);
		save("/docs/a.txt", docs);
		save("/docs/sub/b.txt", save("/docs/sub", docs));
		save("/archive", root);
	}

	@Test
	public void movingAFolderTakesItsWholeTreeAlong() {
		db.moveFile("/docs", "/archive/papers");
		assertEquals("[papers]", names("/archive"));
		assertEquals("[sub, a.txt]", names("/archive/papers"));
		assertEquals("[b.txt]", names("/archive/papers/sub"));
		assertNull(db.getMetadataByPath("/docs/sub/b.txt"));
		assertEquals("[archive]", names("/"));
	}

	@Test
	public void deletingAFolderRemovesItsWholeTreeAndListsTheParent() {
		Metadata favourite = db.getMetadataByPath("/docs/sub/b.txt");
		favourite.setFavourite(true);
		db.saveMetadata(favourite, false);
		Metadata parent = db.deleteMetadata("/docs");
		assertEquals("/", parent.getPath());
		assertEquals(1, parent.getContents().size());
		assertNull(db.getMetadataByPath("/docs/sub"));
		assertNull(db.getMetadataByPath("/docs/sub/b.txt"));
		assertEquals(0, db.getFavouritesMetadata().size());
	}

	private Long save(String path, Long parentId) {
		Metadata md = new Metadata();
		md.setPath(path);
		md.setName(new File(path).getName());
		md.setDir(!path.endsWith(".txt"));
		md.setMtime("1");
		md.setExtraInfo("");
		md.setParentId(parentId);
		return db.saveMetadata(md, false).getId();
	}

	private String names(String path) {
		List<String> names = new ArrayList<String>();
		for (Metadata md : db.getMetadataOrderedByPath(path, MetadataSortMethod.SORT_BY_NAME).getContents()) {
			names.add(md.getName());
		}
		return names.toString();
	}
}
