package pl.brilemex.client.os;

import android.content.res.Resources;

import java.util.ArrayList;

import pl.brilemex.client.GalleryActivity;
import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.EmptySearchResultException;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.ex.WebserviceException;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.Utils;

/**
 * Searches photos one page at a time for either MainActivity or GalleryActivity. Each constructor
 * sets exactly one of the two activity fields and leaves the other null, and that field decides
 * where the result goes. An empty result (204) becomes an EmptySearchResultException. MainActivity
 * then receives an empty list, while GalleryActivity receives nothing.
 */
public class SearchPhotosAsyncTask extends BaseAsyncTask<String, Integer, Metadata> {

	/**
	 * Exactly one of these two fields is non-null, depending on which constructor was used.
	 */
	private final MainActivity mainActivity;
	private final GalleryActivity galleryActivity;
	
	/**
	 * Shows progress by default.
	 */
	public SearchPhotosAsyncTask(MainActivity context, Resources resources) {
		this(context, resources, true);
	}
	
	public SearchPhotosAsyncTask(MainActivity context, Resources resources, boolean showProgress) {
		super(context, resources, context.getString(R.string.message_searching_files), showProgress);
		this.mainActivity = context;
		this.galleryActivity = null;
	}
	
	public SearchPhotosAsyncTask(GalleryActivity context, Resources resources) {
		this(context, resources, true);
	}
	
	public SearchPhotosAsyncTask(GalleryActivity context, Resources resources, boolean showProgress) {
		super(context, resources, context.getString(R.string.message_searching_files), showProgress);
		this.mainActivity = null;
		this.galleryActivity = context;
	}

	@Override
	protected Metadata doInBackground(String... params) {
		Metadata metadata = null;
		// The single argument is the page number as a String.
		String page = params[0];

		try {
			// The network check uses whichever activity this task was built for.
			if (!Utils.checkNetworkStatus(mainActivity == null ? galleryActivity : mainActivity)) {
				throw new OfflineException();
			}
			metadata = repository.searchPhotos(Integer.parseInt(page));
		} catch (Exception e) {
			// The mapped exception is set first, so the null check below does not overwrite it.
			if (e instanceof WebserviceException && ((WebserviceException) e).getResponseCode() == 204) {
				setApiException(new EmptySearchResultException());
			}
			if (getApiException() == null) {
				setApiException(e);
			}
		}
		return metadata;
	}
	
	@Override
	protected void onPostExecute(Metadata result) {
		super.onPostExecute(result);
		if (getApiException() == null) {
			if (mainActivity != null) {
				mainActivity.setPictures(result);
			} else if (galleryActivity != null) {
				galleryActivity.setImages(result);
			}
		} else if (getApiException() instanceof EmptySearchResultException && mainActivity != null) {
			result = new Metadata();
			result.setContents(new ArrayList<Metadata>());
			mainActivity.setPictures(result);
		}
	}

}
