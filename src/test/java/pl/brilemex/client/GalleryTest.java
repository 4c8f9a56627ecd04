package pl.brilemex.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StubServerRunner.class)
public class GalleryTest {

	private static Callable<Boolean> pagesLoaded(ViewPager pager, int count) {
		return () -> pager.getAdapter().getCount() == count;
	}

	@Test
	public void tappedPictureOpensInTheGalleryWhichFetchesTheNextPage() throws Exception {
		MainActivity main = PicturesTest.openPictures(21);
		GridView today = (GridView) main.findViewById(R.id.today_grid_view);
		today.performItemClick(today.getChildAt(3), 3, 3);
		Intent intent = TestApp.started(main);
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());

		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
		TestApp.idleUntil(pagesLoaded(pager, 20));
		assertEquals(3, pager.getCurrentItem());

		pager.setCurrentItem(15);
		TestApp.idleUntil(pagesLoaded(pager, 21));
	}
}
