/*
 * Shows the user's favourite files in a list and keeps each row's progress current.
 * FavouritesAsyncTask loads the list when a refresh is pending and hands it back through
 * setFavourites. The rows live in the contents list of the favourite Metadata, which every method
 * edits in place. A preference listener flags a row dirty with new download progress, and a
 * Handler loop redraws dirty visible rows every 200 ms between onResume and onPause. A local
 * broadcast from the upload service swaps a finished row for fresh repository data.
 */
package pl.brilemex.client.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.fragments.dialog.FavouriteOptionsDialog;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.os.FavouritesAsyncTask;
import pl.brilemex.client.services.UploadService;
import pl.brilemex.client.widget.FavouritesArrayAdapter;

public class FavouritesFragment extends BaseFragment {
    public static final String TAG = "favourites_fragment";
    private Metadata favourite;
    private ListView listView;
    private FavouritesArrayAdapter adapter;
    private LinearLayout emptyView;
    private FavouritesAsyncTask task;
    /**
     * True until a load has been started; setRefresh(true) makes the next onStart load the
     * favourites again.
     */
    private boolean refresh = true;
    private Handler updater = new Handler();
    private UpdaterRunnable mUpdater;
    /**
     * Latest scroll state reported by the list; the updater redraws only while it is idle, so rows
     * are not rebound during a scroll.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    public class UpdateHolder {
        public int status;
        public float progress;
    }

    public static FavouritesFragment newInstance() {
        FavouritesFragment fragment = new FavouritesFragment();
        return fragment;
    }

    public FavouritesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance is retained across configuration changes, so the favourite list and the
        // refresh flag survive. The receiver is registered here, after onAttach has set activity,
        // and unregistered in onDestroy.
        setRetainInstance(true);
        // Holder whose contents list is given to the adapter in onCreateView; later code only
        // clears, refills or edits that list and never replaces it.
        favourite = new Metadata();
        // Upload messages arrive as local broadcasts with action upload_service and are handled by
        // mMessageReceiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("upload_service"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favourites, container, false);
        listView = (ListView) v.findViewById(R.id.listview);
        adapter = new FavouritesArrayAdapter(this, R.layout.view_file_row, favourite.getContents());

        listView.setAdapter(adapter);

        emptyView = (LinearLayout) v.findViewById(R.id.empty_layout);
        // Hidden until setFavourites runs, so the empty message does not appear while the first
        // load is still pending.
        emptyView.setVisibility(View.GONE);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                mScrollState = scrollState;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before the task starts, so later onStart calls skip the load until
        // setRefresh(true) is called.
        if (refresh) {
            refresh = false;
            task = new FavouritesAsyncTask(this, getResources());
            task.doExecute();
        }

        // Preference keys here are file paths. A change that matches a favourite copies its
        // download value onto that row and flags the row dirty, leaving the redraw to
        // UpdaterRunnable instead of touching views from this callback.
        preferencesManager.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
                if (favourite != null && favourite.getContents() != null && favourite.getContents().size() != 0) {
                    Metadata metadata = null;
                    for (Metadata f : favourite.getContents()) {
                        // Only the first row with a matching path is updated.
                        if (f.getPath().equals(key)) {
                            metadata = f;
                            break;
                        }
                    }

                    if (metadata != null) {
                        int progress = preferencesManager.getDownloadValue(key);
                        metadata.dirty = true;
                        metadata.downloadProgress = progress;
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mUpdater != null) {
            // Stops the redraw loop while the fragment is paused; onResume posts it again.
            updater.removeCallbacks(mUpdater);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // One runnable is reused, so removeCallbacks in onPause finds and removes that same
        // instance.
        if (mUpdater == null) {
            mUpdater = new UpdaterRunnable();
        }
        updater.postDelayed(mUpdater, 200);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    private class UpdaterRunnable implements Runnable {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // While the list is scrolling nothing is redrawn, but the loop is still
                        // rescheduled below.
                        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            int start = listView.getFirstVisiblePosition();
                            int lastPosition = listView.getLastVisiblePosition();

                            for (int i = start; i <= lastPosition; i++) {
                                // Child views are indexed from the first visible row: with
                                // positions 5 to 9 visible, position 7 is child 2.
                                View view = listView.getChildAt(i - start);
                                Metadata metadata = (Metadata) listView.getItemAtPosition(i);
                                if (metadata.dirty) {
                                    // Passing the existing row view as the convert view makes the
                                    // adapter rebind that view in place, so the whole list is not
                                    // refreshed.
                                    listView.getAdapter().getView(i, view, listView);
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
            // Reschedules itself every 200 ms whether or not anything was redrawn; only
            // removeCallbacks in onPause ends the loop.
            updater.postDelayed(mUpdater, 200);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_favourites, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.logout:
                ((BaseActivity) getActivity()).logout();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public void setFavourites(List<Metadata> favourites) {
        // Refills the existing list in place; an empty argument leaves no rows, and the empty view
        // then shows.
        favourite.getContents().clear();
        for (Metadata fav : favourites) {
            favourite.getContents().add(fav);
        }
        adapter.notifyDataSetChanged();
        // The empty view is attached only now, after which the ListView shows it whenever the
        // adapter has no rows and hides it otherwise.
        emptyView.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);
    }

    public void showFileActions(String path) {
        FavouriteOptionsDialog favouriteOptionsDialog = FavouriteOptionsDialog.newInstance(path);
        favouriteOptionsDialog.show(getFragmentManager(), "favouriteOptionsDialog");
    }

    public void removeFavourite(String path) {
        Metadata toRemove = null;
        // Only the first row with a matching path is removed; an unknown path changes nothing and
        // skips the adapter notification.
        for (Metadata metadata : favourite.getContents()) {
            if (metadata.getPath().equals(path)) {
                toRemove = metadata;
                break;
            }
        }

        if (toRemove != null) {
            favourite.getContents().remove(toRemove);
            adapter.notifyDataSetChanged();
        }
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Receiving info from the upload service
            int message = intent.getIntExtra("message", -1);
            String metadataPath = intent.getStringExtra("metadata_path");

            // A missing message extra reads as -1 and matches no case, so such a broadcast is
            // ignored.
            switch (message) {
                case UploadService.MESSAGE_UPLOAD_FINISH:
                    int index = -1;
                    for (int i = 0; i < favourite.getContents().size(); i++) {
                        // A null metadata_path never equals a stored path, so the index stays -1
                        // and nothing changes.
                        if (favourite.getContents().get(i).getPath().equals(metadataPath)) {
                            index = i;
                            break;
                        }
                    }

                    if (index != -1) {
                        Metadata uploaded = getRepository().getMetadataByPath(metadataPath);
                        // Removing and then inserting at the same index swaps in the repository's
                        // current metadata for that path without moving the row.
                        favourite.getContents().remove(index);
                        favourite.getContents().add(index, uploaded);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
}
