/*
 * Refreshes a FilesFragment listing. When the recursive flag is set and the device is online, it
 * compares the service's last-modified date with the one in the database and reloads the whole
 * tree from the root only when the service is newer. In every successful case the path's listing
 * is read in the fragment's sort order and handed to the fragment.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.fragments.FilesFragment;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.MetadataUtils;
import pl.brilemex.client.util.Utils;

public class RefreshMetadataAsyncTask extends BaseAsyncTask<Object, Integer, Metadata> {

	private final FilesFragment fragment;
	private final MetadataUtils metadataUtils;
	
	public RefreshMetadataAsyncTask(FilesFragment fragment, Resources resources) {
		super((BaseActivity) fragment.getActivity(), resources, fragment.getString(R.string.message_refresh_files));
		this.fragment = fragment;
		this.metadataUtils = new MetadataUtils(repository);
	}

	@Override
	protected Metadata doInBackground(Object... params) {
		String path = (String) params[0];
		// The Boolean is unboxed by the if test below, so the second argument must be non-null.
		Boolean recursive = (Boolean) params[1];
		Metadata metadata = null;
		try {
			if (!Utils.checkNetworkStatus(context)) {
				throw new OfflineException();
			}
			if (recursive) {
				Double apiLastModifiedDate = repository.getApiLastModifiedDate();
				Double dbLastModifiedDate = repository.getDbLastModifiedDate();
				// A full refresh runs when the database has no date yet or the service date is
				// newer. For example, 1500.0 against 1200.0 refreshes, while equal dates skip.
				if (dbLastModifiedDate == null || (dbLastModifiedDate != null && apiLastModifiedDate > dbLastModifiedDate)) {
					metadata = repository.getMetadataByPath(path);
					// The refresh always starts at "/", whatever path is being shown; the
					// looked-up entry only supplies the parent id.
					metadataUtils.refreshMetadata("/", metadata != null ? metadata.getParentId() : null, recursive);
					// Storing the service date makes the next recursive run skip the reload until
					// the service reports a newer change.
					repository.setLastModifiedDate(apiLastModifiedDate);
				}
			}
			// This runs with or without a refresh, so the fragment always gets the sorted stored
			// listing on success.
			metadata = repository.getMetadataOrderedByPath(path, fragment.getSortMethod());
		} catch (Exception e) {
			setApiException(e);
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(Metadata result) {
		super.onPostExecute(result);

		if (getApiException() == null) {
			fragment.setMetadata(result);
		}
	}
	
}
