/*
 * Checks that the gallery opened from the Pictures tab holds all 24 pictures once each, in the
 * tab's newest-first order. The test taps the last item of each date grid and checks the position
 * passed in the intent. It then opens two galleries and swipes through them, reading the private
 * images list and fetch task through reflection. The checks cover a gallery that adds pages at the
 * end and one that puts a page in front, and confirm that a lifecycle round trip adds no
 * duplicates.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.brilemex.client.model.Metadata;

@RunWith(StubServerRunner.class)
public class GalleryTest {

	/**
	 * The date grids in their order on screen: today, week, month, older.
	 */
	private static final int[] GRIDS = { R.id.today_grid_view, R.id.week_grid_view, R.id.month_grid_view, R.id.older_grid_view };

	/** The Pictures tab's order: newest first, so p23 down to p00. */
	private static String expected(int position) {
		// Position 0 gives "/camera/p23.jpg" and position 23 gives "/camera/p00.jpg".
		return String.format("/camera/p%02d.jpg", 23 - position);
	}

	/** All 24 pictures, each once, in the Pictures tab's order. */
	private static List<String> all() {
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			all.add(expected(i));
		}
		return all;
	}

	/** The paths the gallery holds, in its order. */
	@SuppressWarnings("unchecked")
	private static List<String> paths(GalleryActivity gallery) throws Exception {
		Field images = GalleryActivity.class.getDeclaredField("images");
		images.setAccessible(true);
		List<String> paths = new ArrayList<String>();
		for (Metadata image : (List<Metadata>) images.get(gallery)) {
			paths.add(image.getPath());
		}
		return paths;
	}

	/** Opens the gallery as the tap started it, once the pager holds all 24 pictures. */
	private static ActivityController<GalleryActivity> open(Intent intent, int selected) throws Exception {
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
		GalleryActivity gallery = controller.get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
		// The first wait ends once an initial load is in the pager, so the selection below is
		// applied before the remaining pictures arrive.
		TestApp.idleUntil(() -> pager.getAdapter().getCount() >= 20 || pager.getAdapter().getCount() == 4);
		// Passing -1 leaves the pager on the item that the intent selected.
		if (selected >= 0) {
			pager.setCurrentItem(selected);
		}
		TestApp.idleUntil(() -> pager.getAdapter().getCount() == 24);
		TestApp.settle();
		assertEquals(all(), paths(gallery));
		return controller;
	}

	/**
	 * Checks the picture shown, then swipes one item at a time to {@code last}, letting each fetch
	 * finish: every picture stays held once, in order.
	 */
	private static void swipe(GalleryActivity gallery, int shown, int last) throws Exception {
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
		assertEquals(shown, pager.getCurrentItem());
		Field task = GalleryActivity.class.getDeclaredField("task");
		task.setAccessible(true);
		for (int i = pager.getCurrentItem(); i != last; ) {
			// Steps one item toward last, for example 16, 17 and on to 23, or 23, 22 and down to
			// 0.
			pager.setCurrentItem(i += Integer.signum(last - i));
			// Waits until no fetch is running, so each swipe sees the result of the one before it.
			TestApp.idleUntil(() -> task.get(gallery) == null
					|| ((AsyncTask<?, ?, ?>) task.get(gallery)).getStatus() == AsyncTask.Status.FINISHED);
		}
		assertEquals(all(), paths(gallery));
	}

	@Test
	public void tappedPictureOpensAndTheGalleryFollowsTheTabsOrderAcrossPages() throws Exception {
		MainActivity main = PicturesTest.openPictures(24, 2);
		// Scrolls far down so that every date grid below the first is laid out and filled.
		main.findViewById(R.id.scroll).scrollTo(0, 100000);
		int[] last = new int[GRIDS.length];
		TestApp.idleUntil(() -> {
			int total = 0;
			for (int i = 0; i < GRIDS.length; i++) {
				// The count of each grid is kept in last, to be turned into the index of its last
				// item.
				total += last[i] = ((GridView) main.findViewById(GRIDS[i])).getAdapter().getCount();
			}
			return total == 24;
		});
		Intent[] taps = new Intent[GRIDS.length];
		for (int i = 0; i < GRIDS.length; i++) {
			GridView grid = (GridView) main.findViewById(GRIDS[i]);
			// For a non-empty grid the post-decrement leaves the index of its last item; a grid of
			// 3 taps index 2. Empty grids are skipped.
			if (last[i]-- > 0) {
				grid.performItemClick(null, last[i], last[i]);
				taps[i] = TestApp.started(main);
				assertEquals(GalleryActivity.class.getName(), taps[i].getComponent().getClassName());
				int position = taps[i].getIntExtra("position", -1);
				// The position extra must point at the same picture in the tab-wide order as the
				// item tapped.
				assertEquals(((Metadata) grid.getAdapter().getItem(last[i])).getPath(), expected(position));
			}
		}

		// The newest picture (today, page 1), then a swipe near the end of page 1 appends page 2;
		// swipes on to the last picture fetch nothing more.
		swipe(open(taps[0], 16).get(), 16, 23);
		// The oldest picture (older, page 2): page 1 is put in front and the picture shown stays;
		// swipes back to the first picture fetch nothing more.
		ActivityController<GalleryActivity> oldest = open(taps[3], -1);
		swipe(oldest.get(), 23, 0);
		// Leaving the gallery and coming back adds nothing.
		oldest.pause().stop().restart().start().resume();
		TestApp.settle();
		assertEquals(all(), paths(oldest.get()));
	}
}
