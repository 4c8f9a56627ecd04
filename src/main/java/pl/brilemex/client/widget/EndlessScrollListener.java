/*
 * Turns scroll callbacks into page requests using three pieces of state. These are the page count,
 * the row count seen when the last page arrived, and a loading flag. The flag blocks new requests
 * until rows are added.
 */
package pl.brilemex.client.widget;

import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * Asks for the next page when the list is scrolled to within a few rows of its end. Pages count
 * from 1: the first rows shown are page 1, so the first request is for page 2. A new adapter on
 * the list starts the count again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	private static final int VISIBLE_THRESHOLD = 5;

	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	private boolean loading = true;
	private ListAdapter adapter;

	/**
	 * Called once per page. Until the row count grows no further call is made, so a request that
	 * is dropped stops paging for the current adapter.
	 */
	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A shrinking row count is treated like a new adapter, so a cleared list starts paging
		// again.
		if (view.getAdapter() != adapter || totalItemCount < previousTotalItemCount) {
			adapter = view.getAdapter();
			currentPage = 0;
			previousTotalItemCount = 0;
			loading = true;
		}

		// A grown row count means the requested page has arrived.
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
			currentPage++;
		}

		// Example: with 20 rows and rows 10 to 15 visible, 10 + 6 + 5 = 21 >= 20, so page 2 is
		// requested once. loading then stays true until the row count passes 20.
		if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
			loading = true;
			onLoadMore(currentPage + 1, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
