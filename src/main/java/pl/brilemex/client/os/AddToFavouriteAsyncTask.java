/*
 * Marks a remote file as favourite and then downloads a local copy of it. doInBackground makes
 * sure the local base directory exists, sets the favourite flag on the file's metadata, saves it,
 * and reloads the parent listing with the fragment's sort order. Any failure is stored through
 * setApiException. onPostExecute runs on the UI thread after the base class has dismissed the
 * progress dialog and reported errors, and then asks MainActivity to download the file into the
 * base directory.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import java.io.File;
import java.io.IOException;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.fragments.FilesFragment;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.Constants;
import pl.brilemex.client.util.Logger;

public class AddToFavouriteAsyncTask extends BaseAsyncTask<String, Integer, String> {

	private final FilesFragment fragment;
	
	private String dirPath;
	private Metadata metadata;
	private Metadata parentMetadata;
	private String requestFilePath;

	public AddToFavouriteAsyncTask(FilesFragment fragment, Resources resources) {
		super((BaseActivity) fragment.getActivity(), resources, fragment.getString(R.string.message_add_to_favourite));
		this.fragment = fragment;
	}

	@Override
	protected String doInBackground(final String... params) {
		dirPath = Constants.DIR_FILEZOOKA;
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		requestFilePath = params[0];
		try {
			metadata = repository.getMetadataByPath(requestFilePath);
			metadata.setFavourite(true);
			metadata = repository.saveMetadata(metadata, false);
			parentMetadata = repository.getMetadataOrderedByPath(metadata.getParent(), fragment.getSortMethod());
		} catch (Exception ex) {
			setApiException(ex);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// After a recorded error the file may not be marked favourite, so it is not downloaded.
		if (getApiException() != null) {
			return;
		}
		try {
			// Both paths are made canonical so segments such as '..' are resolved before they are
			// compared. A metadata path like '/../x' resolves outside the base directory, fails
			// the prefix test and is only logged, so nothing is downloaded. The separator added to
			// the prefix stops a sibling directory whose name starts with the base name from
			// matching.
			String basePath = new File(dirPath).getCanonicalPath();
			String targetPath = new File(dirPath + metadata.getPath()).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.startsWith(prefix)) {
				throw new IOException("Invalid file path: " + metadata.getPath());
			}
			((MainActivity) fragment.getActivity()).downloadFile(metadata.getPath(), dirPath + metadata.getPath());
		} catch (Exception e) {
			Logger.log(getClass().getSimpleName(), e);
		}		
	}
}
