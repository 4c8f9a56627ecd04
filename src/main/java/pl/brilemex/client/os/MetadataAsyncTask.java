/*
 * Loads a directory listing for a FilesFragment. It first reads the stored metadata for the path,
 * then, only when the device is online, refreshes that path from the service and reads it again in
 * the requested sort order. The result always goes to fragment.setMetadata, even after an error,
 * so while offline the fragment still receives the stored listing.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.ex.WebserviceException;
import pl.brilemex.client.fragments.FilesFragment;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.MetadataSortMethod;
import pl.brilemex.client.util.MetadataUtils;
import pl.brilemex.client.util.Utils;

public class MetadataAsyncTask extends BaseAsyncTask<Object, Integer, Metadata> {

	private final FilesFragment fragment;
	
	public MetadataAsyncTask(FilesFragment fragment, Resources resources) {
		super((BaseActivity) fragment.getActivity(), resources, fragment.getString(R.string.message_load_files));
		this.fragment = fragment;
	}

	@Override
	protected Metadata doInBackground(Object... params) {
		Metadata metadata = null;
		// The first argument is converted with toString; the second must be a MetadataSortMethod.
		String path = params[0].toString();
		MetadataSortMethod sortMethod = (MetadataSortMethod) params[1];
		try {
			metadata = repository.getMetadataOrderedByPath(path, sortMethod);
			// The network check runs after the local read, so an offline exception still leaves
			// the cached listing in metadata.
			if (!Utils.checkNetworkStatus(context)) {
				throw new OfflineException();
			}
			metadata = getMetadata(path, sortMethod);
		} catch (Exception e) {
			setApiException(e);
		}
		return metadata;
	}
	
	private Metadata getMetadata(String path, MetadataSortMethod sortMethod) throws Exception {
		Metadata metadata = null;
		try {			
			metadata = repository.getMetadataOrderedByPath(path, sortMethod);
			// The stored JSON is refreshed, then the path's metadata is refreshed without
			// recursion, and the listing is read again so that changes appear in the chosen order.
			repository.refreshMetadataJson(path);
			
			MetadataUtils metadataUtils = new MetadataUtils(repository);			
			metadataUtils.refreshMetadata(path, metadata.getParentId(), false);
			
			metadata = repository.getMetadataOrderedByPath(path, sortMethod);
		} catch (WebserviceException e) {
			// A 304 keeps whatever metadata was read before the error. A 404 calls this method
			// again with the parent of the stored entry read above. Any other code is rethrown.
			if (e.getResponseCode() != 304) {
				if (e.getResponseCode() == 404) {
					metadata = getMetadata(metadata.getParent(), sortMethod);
				} else {
					throw e;
				}
			}
		}
		
		return metadata;
	}

	@Override
	protected void onPostExecute(Metadata result) {
		super.onPostExecute(result);
		// Called whether or not an exception was recorded.
		fragment.setMetadata(result);
	}
	
}
