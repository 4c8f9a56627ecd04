/*
 * Deletes a remote file or directory by path and passes the metadata returned by the repository to
 * MainActivity.setMetadata when no error was stored. The network is checked first, so an offline
 * device fails with OfflineException before the repository is called.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.util.Utils;

public class DeleteMetadataAsyncTask extends BaseAsyncTask<String, Integer, Metadata> {

	/**
	 * Held as MainActivity rather than the base class's BaseActivity, so setMetadata can be called
	 * on it.
	 */
	private final MainActivity context;

	public DeleteMetadataAsyncTask(MainActivity context, Resources resources) {
		super(context, resources, context.getString(R.string.message_file_deleting));
		this.context = context;
	}

	@Override
	protected Metadata doInBackground(String... params) {
		Metadata metadata = null;
		final String remoteFilePath = params[0];  
		try {
			if (!Utils.checkNetworkStatus(context)) {
				throw new OfflineException();
			}
			metadata = repository.deleteMetadata(remoteFilePath);
		} catch (final Exception ex) {
			setApiException(ex);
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
