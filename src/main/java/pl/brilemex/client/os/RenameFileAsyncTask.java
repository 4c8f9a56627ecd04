/*
 * Renames a file by moving it from the old path to the new path through the repository, then
 * reloads the old entry's parent directory in the activity's sort order. It refuses, with a
 * FileExistsException, when an entry is already stored at the new path. The activity receives the
 * listing only when no exception was recorded.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.FileExistsException;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.Utils;

public class RenameFileAsyncTask extends BaseAsyncTask<String, Integer, Metadata> {

	private final MainActivity context;
	
	public RenameFileAsyncTask(MainActivity context, Resources resources) {
		super(context, resources, context.getString(R.string.message_rename_file));
		this.context = context;
	}

	@Override
	protected Metadata doInBackground(String... params) {		
		Metadata metadata = null;
		// The old path comes first, then the new path.
		String oldpath = params[0];
		String newpath = params[1];
		
		try {
			if (!Utils.checkNetworkStatus(context)) {
				throw new OfflineException();
			}
			metadata = repository.getMetadataByPath(newpath);
			// A taken name stops here: the exception is recorded below, so nothing is moved and
			// onPostExecute skips setMetadata.
			if (metadata != null) {
				throw new FileExistsException(null, oldpath, null, null, FileExistsException.ExceptionType.LOCAL);
			}
			// The old entry is read before the move so that its parent is still known afterwards.
			metadata = repository.getMetadataByPath(oldpath);
			repository.moveFile(oldpath, newpath);
			// The parent of the old entry is reloaded so that the shown listing reflects the new
			// name.
			metadata = repository.getMetadataOrderedByPath(metadata.getParent(), context.getSortedMethod());
		} catch (Exception e) {
			setApiException(e);
		}
		
		return metadata;
	}
	
	@Override
	protected void onPostExecute(Metadata result) {
		super.onPostExecute(result);
		
		if (getApiException() == null) {
			context.setMetadata(result);
		}
	}

}
