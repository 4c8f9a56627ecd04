/*
 * Opens the directory that holds a given file. It looks up the stored entry for the path, loads
 * its parent listing sorted by name, and lets MainActivity navigate there. Only the repository is
 * read, with no network check.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.MetadataSortMethod;

public class NavigateToFileDirectoryAsyncTask extends BaseAsyncTask<String, Integer, Metadata> {

	private final MainActivity context;
	
	public NavigateToFileDirectoryAsyncTask(MainActivity context, Resources resources) {
		super(context, resources, context.getString(R.string.message_load_files));
		this.context = context;
	}

	@Override
	protected Metadata doInBackground(String... params) {
		Metadata metadata = null;
		String fpath = params[0];
		try {
			metadata = repository.getMetadataByPath(fpath);
			metadata = repository.getMetadataOrderedByPath(metadata.getParent(), MetadataSortMethod.SORT_BY_NAME);
		} catch (Exception e) {
			setApiException(e);
		}
		return metadata;
	}
	
	@Override
	protected void onPostExecute(Metadata result) {
		super.onPostExecute(result);
		
		// No navigation happens after an error or when no listing was found.
		if (getApiException() == null && result != null) {
			context.navigateToDirectory(result);
		}
	}

}
