/*
 * Checks the Pictures tab of MainActivity: photos are split into today, week, month and older
 * grids, and later pages load once the scroll view reaches its bottom. openPictures seeds the stub
 * server and waits for the tab's first load. group recomputes which grid a date belongs in, so the
 * second test can predict the counts without the server.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.brilemex.client.model.Metadata;

@RunWith(StubServerRunner.class)
public class PicturesTest {

	/**
	 * Logs in with the given number of photos in /camera, dated on the stand-in from the last one
	 * (now) back, each the given days before the next, and opens the Pictures tab.
	 */
	static MainActivity openPictures(int photos, int daysApart) throws Exception {
		String email = TestApp.loggedIn();
		// Seconds with a fraction, the same unit that setMtime takes below.
		double now = System.currentTimeMillis() / 1000.0;
		for (int i = 0; i < photos; i++) {
			String path = String.format("/camera/p%02d.jpg", i);
			TestApp.putRemoteFile(path, new byte[] { 1, 2, 3 });
			// Photo i is (photos − 1 − i) × daysApart days old; with 3 photos 2 days apart, p00 is
			// 4 days back, p01 is 2 days back and p02 is now.
			StubServerRunner.server.setMtime(email, path, now - (photos - 1 - i) * daysApart * 86400.0);
		}
		MainActivity main = TestApp.openMain();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		// The wait ends either on photos in the today grid or on the empty layout, so it also
		// serves a call with zero photos.
		TestApp.idleUntil(() -> main.findViewById(R.id.today_grid_view) != null
				&& (todayCount(main) > 0 || main.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE));
		return main;
	}

	static int todayCount(MainActivity main) {
		return count(main, R.id.today_grid_view);
	}

	private static int count(MainActivity main, int grid) {
		return ((GridView) main.findViewById(grid)).getAdapter().getCount();
	}

	/** 0 today, 1 week (same month, under 7 days back), 2 rest of the month, 3 older. */
	private static int group(Calendar day, Calendar now) {
		// Any other month or year counts as older, even if the date is only one day back across
		// the start of a month.
		if (day.get(Calendar.YEAR) != now.get(Calendar.YEAR) || day.get(Calendar.MONTH) != now.get(Calendar.MONTH)) {
			return 3;
		}
		int back = now.get(Calendar.DAY_OF_MONTH) - day.get(Calendar.DAY_OF_MONTH);
		// With now on the 20th, the 14th gives back 6 and group 1, while the 13th gives back 7 and
		// group 2.
		return back == 0 ? 0 : back < 7 ? 1 : 2;
	}

	@Test
	public void todaysPhotosAreGroupedAndTheNextPageLoadsAtTheBottom() throws Exception {
		MainActivity main = openPictures(21, 0);
		// All 21 photos are dated now, and the first page shows 20 of them.
		assertEquals(20, todayCount(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.today_text).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.older_text).getVisibility());

		ScrollView scroll = (ScrollView) main.findViewById(R.id.scroll);
		// Scrolls land at once, as they do once a smooth scroll ends.
		scroll.setSmoothScrollingEnabled(false);
		// The Y value lies far past the content, and ScrollView clamps it to the bottom, which
		// triggers the next page.
		scroll.scrollTo(0, 100000);
		TestApp.idleUntil(() -> todayCount(main) > 20);
		TestApp.settle();
		assertEquals(21, todayCount(main));
		// The scroll position is kept after the page is added.
		assertTrue(scroll.getScrollY() > 0);

		// Back on the tab after another one, page 1 loads afresh and the bottom loads page 2 again.
		main.getSupportActionBar().setSelectedNavigationItem(0);
		main.getSupportActionBar().setSelectedNavigationItem(1);
		// Waiting for exactly 20 shows that the list restarted at page 1 rather than keeping all
		// 21.
		TestApp.idleUntil(() -> todayCount(main) == 20);
		main.findViewById(R.id.scroll).scrollTo(0, 100000);
		TestApp.idleUntil(() -> todayCount(main) > 20);
		TestApp.settle();
		assertEquals(21, todayCount(main));
	}

	@Test
	public void photosAreGroupedByTheirDay() throws Exception {
		// With no photos, the tab opens with empty grids, which setMetadata fills below.
		MainActivity main = openPictures(0, 0);
		Calendar now = Calendar.getInstance();
		// Noon keeps each shifted time well inside its day.
		now.set(Calendar.HOUR_OF_DAY, 12);
		Metadata result = new Metadata();
		result.setContents(new ArrayList<Metadata>());
		int[] expected = new int[4];
		int[][] shifts = { { Calendar.DAY_OF_MONTH, 0 }, { Calendar.DAY_OF_MONTH, -6 }, { Calendar.DAY_OF_MONTH, -7 },
				{ Calendar.DAY_OF_MONTH, 1 - now.get(Calendar.DAY_OF_MONTH) }, { Calendar.MONTH, -1 }, { Calendar.YEAR, -1 } };
		for (int[] shift : shifts) {
			Calendar day = (Calendar) now.clone();
			day.add(shift[0], shift[1]);
			Metadata photo = new Metadata();
			photo.setPath("/p" + result.getContents().size() + ".jpg");
			// The mtime is written as seconds in a string, the same format openPictures gives the
			// server.
			photo.setMtime(String.valueOf(day.getTimeInMillis() / 1000.0));
			result.getContents().add(photo);
			expected[group(day, now)]++;
		}
		// setMetadata fills the grids directly, without a request to the server.
		main.getPicturesFragment().setMetadata(result);
		assertArrayEquals(expected, new int[] { count(main, R.id.today_grid_view), count(main, R.id.week_grid_view),
				count(main, R.id.month_grid_view), count(main, R.id.older_grid_view) });
	}
}
