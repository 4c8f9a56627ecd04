/*
 * Shows the user's photos in four grids grouped by modification time: today, the past week of the
 * current month, the rest of the current month, and older. onStart either clears everything and
 * starts a SearchPhotosAsyncTask for page 1, or, when no refresh is pending, redraws the retained
 * lists. setMetadata takes one page of results, appends each item to one of the four lists, and
 * updates the headers, the empty view and the known page count. Scrolling to the bottom requests
 * the next page while pages exceeds page, and a tap opens GalleryActivity with the picture's index
 * across the four lists taken in order.
 */
package pl.brilemex.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.GalleryActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.os.SearchPhotosAsyncTask;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.Utils;
import pl.brilemex.client.widget.ExtendedScrollView;
import pl.brilemex.client.widget.ImageAdapter;
import pl.brilemex.client.widget.NotScrollableGridView;

public class PicturesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "pictures_fragment";

	/**
	 * The four lists are created once and shared with the adapters built in onCreateView. They are
	 * only cleared, never reassigned, so adapters rebuilt after a view recreation still see the
	 * same data.
	 */
	private List<Metadata> todayPictures = new ArrayList<Metadata>();
	private List<Metadata> weekPictures = new ArrayList<Metadata>();
	private List<Metadata> monthPictures = new ArrayList<Metadata>();
	private List<Metadata> olderPictures = new ArrayList<Metadata>();
	private ImageAdapter todayImageAdapter;
	private ImageAdapter weekImageAdapter;
	private ImageAdapter monthImageAdapter;
	private ImageAdapter olderImageAdapter;

	private TextView todayTextView;
	private TextView weekTextView;
	private TextView monthTextView;
	private TextView olderTextView;

	private NotScrollableGridView todayGridView;
	private NotScrollableGridView weekGridView;
	private NotScrollableGridView monthGridView;
	private NotScrollableGridView olderGridView;

	/**
	 * When true, the next onStart clears everything, including the page count, and loads page 1.
	 * It is reset there, so each setRefresh(true) causes one reload.
	 */
	private boolean refresh = true;
	private SearchPhotosAsyncTask searchPhotosAsyncTask;
	private ExtendedScrollView scroll;
	private Button addFileButton;
	private LinearLayout emptyView;
	/**
	 * page is the last page requested, starting at 1. pages is the total from the latest
	 * setMetadata and stays 0 until then, so no further page is asked for before the first result
	 * arrives.
	 */
	private int page = 1;
	private int pages;

	public static PicturesFragment newInstance() {
		PicturesFragment fragment = new PicturesFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the lists, page counters and refresh flag across activity
		// recreation, so onStart can redraw them instead of reloading.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pictures, container, false);

		scroll = (ExtendedScrollView) view.findViewById(R.id.scroll);
		todayTextView = (TextView) view.findViewById(R.id.today_text);
		weekTextView = (TextView) view.findViewById(R.id.week_text);
		monthTextView = (TextView) view.findViewById(R.id.month_text);
		olderTextView = (TextView) view.findViewById(R.id.older_text);
		todayGridView = (NotScrollableGridView) view.findViewById(R.id.today_grid_view);
		weekGridView = (NotScrollableGridView) view.findViewById(R.id.week_grid_view);
		monthGridView = (NotScrollableGridView) view.findViewById(R.id.month_grid_view);
		olderGridView = (NotScrollableGridView) view.findViewById(R.id.older_grid_view);

		todayGridView.setExpanded(true);
		weekGridView.setExpanded(true);
		monthGridView.setExpanded(true);
		olderGridView.setExpanded(true);

		todayGridView.setOnItemClickListener(this);
		weekGridView.setOnItemClickListener(this);
		monthGridView.setOnItemClickListener(this);
		olderGridView.setOnItemClickListener(this);

		// Each adapter wraps one of the retained lists, so adding to a list and then calling
		// notifyAdapters is enough to update its grid.
		todayImageAdapter = new ImageAdapter(getActivity(), todayPictures);
		weekImageAdapter = new ImageAdapter(getActivity(), weekPictures);
		monthImageAdapter = new ImageAdapter(getActivity(), monthPictures);
		olderImageAdapter = new ImageAdapter(getActivity(), olderPictures);

		todayGridView.setAdapter(todayImageAdapter);
		weekGridView.setAdapter(weekImageAdapter);
		monthGridView.setAdapter(monthImageAdapter);
		olderGridView.setAdapter(olderImageAdapter);

		emptyView = (LinearLayout) view.findViewById(R.id.empty_layout);
		// The empty view starts hidden, and setMetadata shows it only when a result leaves all
		// four lists empty.
		emptyView.setVisibility(View.GONE);

		addFileButton = (Button) view.findViewById(R.id.add_file_button);
		addFileButton.setVisibility(View.GONE);

		scroll.setOnScrollViewListener(new ExtendedScrollView.OnScrollViewListener() {

			@Override
			public void onScrollChanged(ExtendedScrollView v, int l, int t, int oldl, int oldt) {
				// canScrollVertically(1) is false once the view sits at its bottom edge. A page is
				// requested only then, and only while pages exceeds page.
				if (!scroll.canScrollVertically(1)) {
					if (pages > page) {
						Logger.log(PicturesFragment.class.getSimpleName(), "pages = " + pages + ", page = " + page);
						searchPhotosAsyncTask = new SearchPhotosAsyncTask(activity, getResources(), false);
						searchPhotosAsyncTask.execute((page + 1) + "");
						// page advances as soon as the request starts, so a further scroll event
						// at the bottom asks for the following page rather than repeating this
						// one. For example, with pages 3 and page 1, the first event fetches page
						// 2 and the next fetches page 3; after that pages > page is false.
						page++;
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_pictures, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.logout:
				((BaseActivity) getActivity()).logout();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// A pending refresh clears the lists and headers and reloads from page 1. Otherwise the
		// retained data is redrawn and the scroll returns to the top.
		if (refresh) {
			refresh = false;
			page = 1;
			clearAll();
			searchPhotosAsyncTask = new SearchPhotosAsyncTask(activity, getResources());
			searchPhotosAsyncTask.execute("1");
		} else {
			notifyAdapters();
			scroll.fullScroll(ScrollView.FOCUS_UP);
		}
	}

	public void setMetadata(Metadata metadata) {

		// Results are appended to the existing lists, so earlier pages stay; only a refresh in
		// onStart clears them.
		for (Metadata meta : metadata.getContents()) {
			// mtime is parsed with Double.parseDouble, so a non-numeric value throws
			// NumberFormatException and stops the loop.
			Date photoDate = Utils.dateFromUnix(Double.parseDouble(meta.getMtime()));
			Date today = new Date();
			// Buckets compare local calendar fields. Example with today being the 20th: a photo
			// from the 20th goes to today; the 14th gives 14 + 7 > 20 and goes to week; the 13th
			// gives 20 > 20, which is false, so it goes to month; anything from another month or
			// year goes to older.
			if (photoDate.getYear() == today.getYear() && photoDate.getMonth() == today.getMonth() && photoDate.getDate() == today.getDate()) {

				todayPictures.add(meta);
			} else if (photoDate.getYear() == today.getYear() && photoDate.getMonth() == today.getMonth() && photoDate.getDate() + 7 > today.getDate()) {
				weekPictures.add(meta);
			} else if (photoDate.getYear() == today.getYear() && photoDate.getMonth() == today.getMonth()) {
				monthPictures.add(meta);
			} else {
				olderPictures.add(meta);
			}
		}

		notifyAdapters();

		// pages is taken from each result, so the bottom-of-scroll check uses the count reported
		// by the latest page.
		pages = metadata.pages;

		if (todayPictures.size() == 0 && weekPictures.size() == 0 && monthPictures.size() == 0 && olderPictures.size() == 0) {

			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}

		// Only the first page starts at the top; a further page keeps the user's position.
		if (page == 1) {
			scroll.fullScroll(ScrollView.FOCUS_UP);
		}
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each grid's position is offset by the sizes of the sections above it, giving one index
		// over today, week, month and older in that order. For example, with 3 today and 5 week
		// pictures, the second month picture (position 1) becomes 1 + 3 + 5 = 9.
		int calculatedPosition = 1;

		if (parent == todayGridView) {
			calculatedPosition = position;
		} else if (parent == weekGridView) {
			calculatedPosition = position + todayPictures.size();
		} else if (parent == monthGridView) {
			calculatedPosition = position + todayPictures.size() + weekPictures.size();
		} else if (parent == olderGridView) {
			calculatedPosition = position + todayPictures.size() + weekPictures.size() + monthPictures.size();
		}

		Intent intent = new Intent(activity, GalleryActivity.class);
		intent.putExtra("position", calculatedPosition);
		startActivity(intent);
	}

	/**
	 * This also hides the headers; notifyAdapters shows each one again only when its list has
	 * items.
	 */
	private void clearAll() {
		todayPictures.clear();
		weekPictures.clear();
		monthPictures.clear();
		olderPictures.clear();

		todayTextView.setVisibility(View.GONE);
		weekTextView.setVisibility(View.GONE);
		monthTextView.setVisibility(View.GONE);
		olderTextView.setVisibility(View.GONE);
	}

	private void notifyAdapters() {
		// Each header is visible exactly when its list is non-empty.
		if (todayPictures != null && todayPictures.size() > 0) {
			todayTextView.setVisibility(View.VISIBLE);
		} else {
			todayTextView.setVisibility(View.GONE);
		}
		if (weekPictures != null && weekPictures.size() > 0) {
			weekTextView.setVisibility(View.VISIBLE);
		} else {
			weekTextView.setVisibility(View.GONE);
		}
		if (monthPictures != null && monthPictures.size() > 0) {
			monthTextView.setVisibility(View.VISIBLE);
		} else {
			monthTextView.setVisibility(View.GONE);
		}
		if (olderPictures != null && olderPictures.size() > 0) {
			olderTextView.setVisibility(View.VISIBLE);
		} else {
			olderTextView.setVisibility(View.GONE);
		}

		todayImageAdapter.notifyDataSetChanged();
		weekImageAdapter.notifyDataSetChanged();
		monthImageAdapter.notifyDataSetChanged();
		olderImageAdapter.notifyDataSetChanged();
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}
}
