/*
 * Loads the list of favourite files from the repository in the background. When no error was
 * stored, the list is passed to the favourites fragment; the base class shows the loading message
 * and reports failures.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import java.util.List;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.fragments.FavouritesFragment;
import pl.brilemex.client.model.Metadata;

public class FavouritesAsyncTask extends BaseAsyncTask<Void, Void, List<Metadata>> {

	private final FavouritesFragment fragment;
		
	public FavouritesAsyncTask(FavouritesFragment fragment, Resources resources) {
		super((BaseActivity) fragment.getActivity(), resources, fragment.getString(R.string.message_load_files));
		this.fragment = fragment;
	}

	@Override
	protected List<Metadata> doInBackground(Void... params) {
		List<Metadata> list = null;
		try {
			list = repository.getFavouritesMetadata();
		} catch (final Exception ex) {
			setApiException(ex);
		}
		return list;			
	}

	@Override
	protected void onPostExecute(List<Metadata> result) {
		super.onPostExecute(result);
		// On failure setFavourites is not called, and the base class has already reported the
		// error.
		if (getApiException() == null) {
			fragment.setFavourites(result);
		}
	}
}
