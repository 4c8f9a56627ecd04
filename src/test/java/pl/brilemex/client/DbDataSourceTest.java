package pl.brilemex.client;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.MetadataSortMethod;

/** The stored listing orders, through Repository (DbDataSource is package-private). */
@RunWith(RobolectricTestRunner.class)
public class DbDataSourceTest {

	private final Repository repository = new Repository(TestApp.context());

	@Test
	public void listingsPutFoldersFirstThenSortByNameOrDate() throws Exception {
		Long parent = save("/p", null, true, "1700000000.000");
		save("/p/b.txt", parent, false, "1700000050.000");
		save("/p/zeta", parent, true, "1700000300.000");
		save("/p/c.txt", parent, false, "1700000200.500");
		save("/p/alpha", parent, true, "1700000100.000");
		save("/p/a.txt", parent, false, "1700000200.250");
		save("/other/d.txt", save("/other", null, true, "1").longValue(), false, "1700000400.000");

		assertEquals("[alpha, zeta, a.txt, b.txt, c.txt]", names(MetadataSortMethod.SORT_BY_NAME));
		assertEquals("[zeta, alpha, c.txt, a.txt, b.txt]", names(MetadataSortMethod.SORT_BY_DATE_DESC));
		assertEquals("[alpha, zeta, b.txt, a.txt, c.txt]", names(MetadataSortMethod.SORT_BY_DATE_ASC));
	}

	private Long save(String path, Long parentId, boolean dir, String mtime) {
		Metadata metadata = new Metadata();
		metadata.setPath(path);
		metadata.setName(path.substring(path.lastIndexOf('/') + 1));
		metadata.setParentId(parentId);
		metadata.setDir(dir);
		metadata.setMtime(mtime);
		return repository.saveMetadata(metadata, false).getId();
	}

	private String names(MetadataSortMethod order) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Metadata child : repository.getMetadataOrderedByPath("/p", order).getContents()) {
			names.add(child.getName());
		}
		return names.toString();
	}
}
