/*
 * Shows one remote folder or one set of search results as a list and keeps the rows in step with
 * upload and download progress. Folder listings arrive through setMetadata and search pages
 * through setSearchMetadata. Both set currentMetadata, and reference comparisons against metadata
 * and searchMetadata decide how the home, back and endless-scroll actions behave. Upload
 * broadcasts patch rows in currentMetadata directly. A Handler-posted UpdaterRunnable polls stored
 * progress every 200 ms and redraws only the visible rows marked dirty. Polling is started in
 * onResume and stopped in onPause, and the upload receiver lives from onCreate to onDestroy.
 */
package pl.brilemex.client.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import pl.brilemex.client.R;
import pl.brilemex.client.fragments.dialog.DirectoryOptionsDialog;
import pl.brilemex.client.fragments.dialog.FileOptionsDialog;
import pl.brilemex.client.fragments.dialog.FileShortOptionsDialog;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.model.UploadModel;
import pl.brilemex.client.os.CreateDirectoryAsyncTask;
import pl.brilemex.client.os.MetadataAsyncTask;
import pl.brilemex.client.os.RefreshMetadataAsyncTask;
import pl.brilemex.client.os.SearchFilesAsyncTask;
import pl.brilemex.client.services.UploadService;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.MetadataSortMethod;
import pl.brilemex.client.widget.EndlessScrollListener;
import pl.brilemex.client.widget.FilesArrayAdapter;

public class FilesFragment extends BaseFragment {

    public static final String TAG = "files_fragment";

    private FilesArrayAdapter adapter;
    private ListView listView;
    private LinearLayout emptyView;
    private Button addFileButton;

    private Metadata metadata;
    /**
     * The list model the adapter is bound to; it is the same object as metadata or searchMetadata,
     * or an empty Metadata before the first load, so the adapter built in onCreateView always has
     * a list.
     */
    private Metadata currentMetadata = new Metadata();
    /**
     * Folder used for loading, refreshing and creating directories; reassigned by setMetadata,
     * initSearchValues and the home action.
     */
    private String path;
    /**
     * Drives the 200 ms polling chain; it is always reposted through this one handler, so
     * removeCallbacks on it stops the chain.
     */
    private Handler updater = new Handler();
    private UpdaterRunnable mUpdater;
    private MetadataSortMethod sortMethod = MetadataSortMethod.SORT_BY_NAME;
    /**
     * Null outside search mode; otherwise holds every result page loaded so far, with later pages
     * appended to its contents.
     */
    private Metadata searchMetadata;
    private SearchFilesAsyncTask searchFilesAsyncTask;

    /**
     * Last scroll state reported by the list; the poller redraws rows only while this is idle.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Receives local "upload_service" broadcasts and patches the matching row of currentMetadata
     * by path.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int message = intent.getIntExtra("message", -1);
            String metadataPath = intent.getStringExtra("metadata_path");
            switch (message) {
                case UploadService.MESSAGE_UPLOAD_STARTED:
                    Logger.log(getClass().getSimpleName(), "MESSAGE_UPLOAD_STARTED");
                    String metadataParentPath = intent.getStringExtra("metadata_parent_path");

                    // Only reacts when the upload's parent folder is the folder held in metadata.
                    if (metadata.getPath().equals(metadataParentPath)) {
                        int index = -1;
                        Metadata uploading = getRepository().getMetadataByPath(metadataPath);
                        if (uploading != null) {
                            // Looks for an existing row with the same path; if one is found, the
                            // repository copy replaces it at the same index so the row keeps its
                            // position, otherwise the copy is appended.
                            for (int i = 0; i < currentMetadata.getContents().size(); i++) {
                                if (currentMetadata.getContents().get(i).getPath().equals(metadataPath)) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index != -1) {
                                currentMetadata.getContents().remove(index);
                                currentMetadata.getContents().add(index, uploading);
                            } else {
                                currentMetadata.getContents().add(uploading);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case UploadService.MESSAGE_UPLOAD_PROGRESS:
                    Logger.log(getClass().getSimpleName(), "MESSAGE_UPLOAD_PROGRESS");
                    // Writes the progress straight onto the row object without notifying the
                    // adapter.
                    float uploadProgress = intent.getFloatExtra("upload_progress", 0);

                    for (Metadata item : currentMetadata.getContents()) {
                        if (item.getPath().equals(metadataPath)) {
                            item.downloadProgress = uploadProgress;
                        }
                    }
                    break;
                case UploadService.MESSAGE_UPLOAD_FINISH:
                    Logger.log(getClass().getSimpleName(), "MESSAGE_UPLOAD_FINISH");
                    // Replaces the row with the repository's finished entry only if the row is
                    // still listed; otherwise the broadcast is ignored.
                    int index = -1;
                    for (int i = 0; i < currentMetadata.getContents().size(); i++) {
                        if (currentMetadata.getContents().get(i).getPath().equals(metadataPath)) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        Metadata uploaded = getRepository().getMetadataByPath(metadataPath);
                        currentMetadata.getContents().remove(index);
                        currentMetadata.getContents().add(index, uploaded);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    public FilesFragment() {}

    /**
     * Arguments are read back in onCreate, which takes the starting folder from "path".
     */
    public static FilesFragment newInstance(String path, boolean canGoBack) {
        FilesFragment fragment = new FilesFragment();
        Bundle b = new Bundle();
        b.putString("path", path);
        b.putBoolean("canGoBack", canGoBack);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_files, root, false);

        listView = (ListView)v.findViewById(R.id.listview);
        emptyView = (LinearLayout)v.findViewById(R.id.empty_layout);
        addFileButton = (Button)v.findViewById(R.id.add_file_button);

        // The adapter wraps the contents list of currentMetadata itself, so in-place edits to that
        // list appear after notifyDataSetChanged.
        adapter = new FilesArrayAdapter(this, R.layout.view_file_row, currentMetadata.getContents());
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);

        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Requests the next search page only when no search task is running and the list
                // is showing search results, so duplicate page requests are not started while one
                // is in flight.
                if (searchFilesAsyncTask == null || searchFilesAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                    if (currentMetadata == searchMetadata && searchMetadata != null) {
                        // Stops at the last known page; for example, with pages = 3 a request for
                        // page 4 is dropped.
                        if (searchMetadata.pages >= page) {
                            searchFilesAsyncTask = new SearchFilesAsyncTask(activity, getResources());
                            searchFilesAsyncTask.doExecute(searchMetadata.getPath(), searchMetadata.getExtraInfo(), String.valueOf(page));
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                mScrollState = scrollState;
            }
        });

        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFileChooser();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getArguments().getString("path");
        setHasOptionsMenu(true);
        setRetainInstance(true);
        if (searchMetadata != null) {
            initSearchValues();
        } else {
            // Without search results, the folder at the argument path is loaded with the current
            // sort method.
            loadMetadata();
        }

        // Registered once per fragment instance and unregistered in onDestroy, so it outlives view
        // recreation.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                mMessageReceiver, new IntentFilter("upload_service")
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        // The up arrow is hidden only in folder mode at a root (no metadata yet or no parent);
        // search mode always shows it.
        if (currentMetadata != searchMetadata && (metadata == null || metadata.getParent() == null)) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling chain while the fragment is not in the foreground; onResume restarts
        // it after 200 ms.
        if (mUpdater != null) {
            updater.removeCallbacks(mUpdater);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_files, menu);
        final MenuItem menuItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) menuItem.getActionView();

        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view is treated as a back press, which the activity can
                // route to onBackPressed below to leave search mode.
                getActivity().onBackPressed();
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Clearing searchMetadata makes the first returned page take the isFirst branch of
                // setSearchMetadata, starting a fresh result set instead of appending to the old
                // one.
                searchMetadata = null;
                searchFilesAsyncTask = new SearchFilesAsyncTask(
                        activity, getResources());
                // The search is rooted at the browsed folder and always starts at page "1"; later
                // pages come from the endless scroll listener.
                searchFilesAsyncTask.doExecute(metadata.getPath(), s, "1");
                searchView.clearFocus();
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // In search mode, home leaves the results and reloads the folder the search was
                // run from; in folder mode, it goes back only when a parent exists.
                if (currentMetadata == searchMetadata) {
                    path = searchMetadata.getParent();
                    searchMetadata = null;
                    loadMetadata();
                } else if (currentMetadata == metadata) {
                    if (metadata.getParent() != null) {
                        activity.onBackPressed();
                    }
                }
                return true;
            case R.id.logout:
                activity.logout();
                return true;
            case R.id.menu_upload_file:
                activity.showFileChooser();
                return true;
            case R.id.menu_create_dir:
                activity.showDirectoryCreatorFragment("");
                return true;
            case R.id.menu_refresh:
                // Reloads the current folder path, not the search results.
                RefreshMetadataAsyncTask task = new RefreshMetadataAsyncTask(
                        this, getResources());
                task.doExecute(path, true);
                return true;
            case R.id.menu_sort_by_name:
                // Each sort option reloads only when the method actually changes, because
                // loadMetadata passes sortMethod to the load task.
                if (sortMethod != MetadataSortMethod.SORT_BY_NAME) {
                    sortMethod = MetadataSortMethod.SORT_BY_NAME;
                    loadMetadata();
                }
                return true;
            case R.id.menu_sort_by_date_desc:
                if (sortMethod != MetadataSortMethod.SORT_BY_DATE_DESC) {
                    sortMethod = MetadataSortMethod.SORT_BY_DATE_DESC;
                    loadMetadata();
                }
                return true;
            case R.id.menu_sort_by_date_asc:
                if (sortMethod != MetadataSortMethod.SORT_BY_DATE_ASC) {
                    sortMethod = MetadataSortMethod.SORT_BY_DATE_ASC;
                    loadMetadata();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebinds the list to currentMetadata and restarts polling; removing pending callbacks first
     * keeps a single 200 ms chain instead of stacking a second one.
     */
    public void initValues() {
        if (mUpdater != null) {
            updater.removeCallbacks(mUpdater);
        }
        adapter = new FilesArrayAdapter(this, R.layout.view_file_row, currentMetadata.getContents());
        listView.setAdapter(adapter);
        if (mUpdater == null) {
            mUpdater = new UpdaterRunnable();
        }
        updater.postDelayed(mUpdater, 200);

        // Up is shown only for a folder that has a parent.
        if (metadata != null && metadata.getParent() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Binds the list to the search results and restarts polling the same way as initValues;
     * searchMetadata must be non-null here because its contents are read unconditionally.
     */
    public void initSearchValues() {
        if (mUpdater != null) {
            updater.removeCallbacks(mUpdater);
        }

        if (searchMetadata != null) {
            path = searchMetadata.getPath();
        }

        adapter = new FilesArrayAdapter(this, R.layout.view_file_row, searchMetadata.getContents());
        listView.setAdapter(adapter);
        if (mUpdater == null) {
            mUpdater = new UpdaterRunnable();
        }
        updater.postDelayed(mUpdater, 200);

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Metadata getSearchMetadata() {
        return searchMetadata;
    }

    /**
     * Switches to folder mode but leaves searchMetadata in place, so onBackPressed can still
     * return to the earlier results.
     */
    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
        this.currentMetadata = metadata;
        if (metadata != null) {
            this.path = metadata.getPath();
        }
        initValues();
    }

    /**
     * The first non-null page replaces the search and rebinds the list. Later pages are appended:
     * for example, 20 results followed by a 20-item page give 40 rows and one adapter notify.
     * Passing null clears the search without touching currentMetadata.
     */
    public void setSearchMetadata(Metadata metadata) {
        boolean isFirst = false;
        if (searchMetadata == null) {
            isFirst = true;
        }
        // further result pages are appended to the existing search results
        if (isFirst || metadata == null) {
            this.searchMetadata = metadata;
        }
        if (metadata != null) {
            // search all results
            this.currentMetadata = searchMetadata;
            if (!isFirst) {
                for (Metadata innerMetadata : metadata.getContents()) {
                    searchMetadata.getContents().add(innerMetadata);
                }
                adapter.notifyDataSetChanged();
            } else {
                initSearchValues();
            }
        }
    }

    /**
     * Creates the directory inside the current path, which is the search path while results are
     * shown.
     */
    public void createDirectory(String dirname) {
        CreateDirectoryAsyncTask task = new CreateDirectoryAsyncTask(
                this, getResources());
        task.doExecute(path, dirname);
    }

    public void showFileActions(String filePath) {
        FileOptionsDialog fileOptionsDialog = FileOptionsDialog.newInstance(filePath);
        fileOptionsDialog.show(getFragmentManager(), "fileOptionsDialog");
    }

    public void showFileShortActions(String filePath) {
        FileShortOptionsDialog fileShortOptionsDialog = FileShortOptionsDialog.newInstance(filePath);
        fileShortOptionsDialog.show(getFragmentManager(), "fileShortOptionsDialog");
    }

    public void showDirectoryActions(String filePath) {
        DirectoryOptionsDialog directoryOptionsDialog = DirectoryOptionsDialog.newInstance(filePath);
        directoryOptionsDialog.show(getFragmentManager(), "directoryOptionsDialog");
    }

    /**
     * Loads path with the selected sort order.
     */
    public void loadMetadata() {
        MetadataAsyncTask task = new MetadataAsyncTask(this, getResources());
        task.doExecute(path, sortMethod);
    }

    public String getPath() {
        return path;
    }

    public MetadataSortMethod getSortMethod() {
        return sortMethod;
    }

    public class UpdateHolder {
        public int status;
        public float progress;
    }

    /**
     * For each file row (folders are skipped), reads the saved upload model and download value for
     * the row's path. A download value of -1 with no upload model clears dirty; otherwise the
     * value is copied into downloadProgress and the row is marked dirty. A saved upload that is
     * not currently uploading has its stored entry removed and is handed again to UploadService
     * with its saved file, URL, parent and bytes-written values.
     */
    private void updateCurrentAdapterContent() {
        try {
            for (Metadata metadata : currentMetadata.getContents()) {
                if (!metadata.isDir()) {
                    int downloadProgress;
                    String path = metadata.getPath();
                    UploadModel uploadModel = preferencesManager.getUploadModel(path);
                    downloadProgress = preferencesManager.getDownloadValue(path);
                    if (downloadProgress == -1 && uploadModel == null) {
                        metadata.dirty = false;
                    } else {
                        metadata.downloadProgress = downloadProgress;
                        metadata.dirty = true;
                    }

                    // refresh upload
                    if (uploadModel != null) {
                        if (!uploadModel.isUploading()) {
                            preferencesManager.removeUploadValue(path, false);
                            Intent intent = new Intent(getActivity(), UploadService.class);
                            intent.putExtra("metadata_path", path);
                            intent.putExtra("upload_file_path", uploadModel.getFilePath());
                            intent.putExtra("upload_url", uploadModel.getUploadUrl());
                            intent.putExtra("metadata_filename", uploadModel.getFileName());
                            intent.putExtra("metadata_parent_id", uploadModel.getParentId());
                            intent.putExtra("metadata_parent_path", uploadModel.getParentPath());
                            intent.putExtra("bytes_write", uploadModel.getBytesWrite());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startService(intent);
                        }
                    }
                }

            }
        } catch (Exception ex) {

        }
    }

    // periodically refreshes the visible rows whose progress changed
    private class UpdaterRunnable implements Runnable {
        /**
         * Refreshes progress values and then, on the UI thread, rebinds only the dirty visible
         * rows by calling getView with their existing child views, which avoids a full
         * notifyDataSetChanged. It skips the redraw while scrolling or while the adapter reports a
         * touch. getChildAt is relative to the first visible row: with positions 10 to 15 visible,
         * children 0 to 5 are used. It then reposts itself every 200 ms.
         */
        public void run() {
            updateCurrentAdapterContent();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !adapter.isTouched()) {
                            int start = listView.getFirstVisiblePosition();
                            int last = listView.getLastVisiblePosition();

                            for (int ctr = start; ctr <= last; ++ctr) {
                                View view = listView.getChildAt(ctr-start);
                                Metadata model = (Metadata) listView.getItemAtPosition(ctr);
                                if (model.dirty) {
                                    listView.getAdapter().getView(ctr, view, listView);
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            });

            updater.postDelayed(mUpdater, 200);
        }
    }


    /**
     * Returns true when it handled the back action itself. A folder whose parent matches the
     * search's parent returns to the kept results without reloading. Search mode loads the
     * searched folder and clears the search. A folder with a parent loads that parent. Otherwise
     * it returns false so the caller can handle the back action.
     */
    public boolean onBackPressed() {
        if (searchMetadata != null && currentMetadata != searchMetadata
                && currentMetadata.getParent().equals(searchMetadata.getParent())) {
            currentMetadata = searchMetadata;
            initSearchValues();
            return true;
        } else if (currentMetadata == searchMetadata) {
            MetadataAsyncTask task = new MetadataAsyncTask(this, getResources());
            task.doExecute(searchMetadata.getParent(), sortMethod);
            setSearchMetadata(null);
            return true;
        } else if (currentMetadata.getParent() != null) {
            MetadataAsyncTask task = new MetadataAsyncTask(this, getResources());
            task.doExecute(currentMetadata.getParent(), sortMethod);
            return true;
        }
        return false;
    }
}
