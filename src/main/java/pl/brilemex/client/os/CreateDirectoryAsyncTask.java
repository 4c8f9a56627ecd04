/*
 * Creates a remote directory and then reloads the parent directory's listing for the files
 * fragment. The parent's metadata supplies the id passed to createDirectory. The reloaded listing,
 * sorted by the fragment's current method, becomes the result, which onPostExecute hands to the
 * fragment when no error was stored.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.fragments.FilesFragment;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.Utils;

public class CreateDirectoryAsyncTask extends BaseAsyncTask<Object, Integer, Metadata> {
	
	private final FilesFragment fragment;

	public CreateDirectoryAsyncTask(final FilesFragment fragment, final Resources resources) {
		super((BaseActivity) fragment.getActivity(), resources, fragment.getString(R.string.message_creating_directory));
		this.fragment = fragment;
	}

	@Override
	protected Metadata doInBackground(final Object... params) {
		Metadata metadata = null;
		// params[0] is the parent path and params[1] the new name. Both go through toString(), so
		// any objects are accepted.
		String parentPath = params[0].toString(); 
		String newDirectoryName = params[1].toString();
		try {
			if (!Utils.checkNetworkStatus(context)) {
				throw new OfflineException();
			}
			Metadata parentMetadata = repository.getMetadataByPath(parentPath);
			// This avoids a double slash under the root: parent '/' with name 'docs' gives
			// '/docs', while parent '/a' gives '/a/docs'.
			String slash = parentPath.equals("/") ? "" : "/";
			repository.createDirectory(parentPath + slash + newDirectoryName, parentMetadata.getId());
			metadata = repository.getMetadataOrderedByPath(parentPath, fragment.getSortMethod());
		} catch (Exception e) {
			setApiException(e);
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(Metadata metadata) {
		super.onPostExecute(metadata);
		if (getApiException() == null) {
			fragment.setMetadata(metadata);
		}
	}
}
