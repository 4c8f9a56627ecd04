/*
 * Removes a stored entry from favourites. It clears the flag, saves the entry, reads it back by
 * its path sorted by name, and passes it to MainActivity.removeFromFavourites. Only the repository
 * is used, with no network check.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.MetadataSortMethod;

public class RemoveFromFavouriteAsyncTask extends BaseAsyncTask<String, Integer, Metadata> {

	private final MainActivity context;
	
	public RemoveFromFavouriteAsyncTask(MainActivity context, Resources resources) {
		super(context, resources, context.getString(R.string.message_remove_from_favourite));
		this.context = context;
	}

	@Override
	protected Metadata doInBackground(String... params) {		
		Metadata metadata = null;
		String fpath = params[0];
		try {
			metadata = repository.getMetadataByPath(fpath);
			metadata.setFavourite(false);
			metadata = repository.saveMetadata(metadata, false);
			// The saved entry returned above supplies the path that is read again here.
			metadata = repository.getMetadataOrderedByPath(metadata.getPath(), MetadataSortMethod.SORT_BY_NAME);
		} catch (Exception e) {
			setApiException(e);
		}
		
		return metadata;
	}
	
	@Override
	protected void onPostExecute(Metadata result) {
		super.onPostExecute(result);
		
		// MainActivity is updated only when no exception was recorded and an entry came back.
		if (getApiException() == null && result != null) {
			context.removeFromFavourites(result);
		}
	}

}
