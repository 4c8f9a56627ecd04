/*
 * Searches files under a path for a query, one page at a time, and passes the result to
 * MainActivity. A 204 response from the service is recorded as an EmptySearchResultException; any
 * other failure is recorded as it was thrown.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.MainActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.EmptySearchResultException;
import pl.brilemex.client.ex.WebserviceException;
import pl.brilemex.client.model.Metadata;

public class SearchFilesAsyncTask extends BaseAsyncTask<String, Integer, Metadata> {

	private final MainActivity context;
	
	public SearchFilesAsyncTask(MainActivity context, Resources resources) {
		super(context, resources, context.getString(R.string.message_searching_files));
		this.context = context;
	}

	@Override
	protected Metadata doInBackground(String... params) {
		Metadata metadata = null;
		String path = params[0];
		String query = params[1];
		// The page arrives as a String; a value that does not parse is recorded like any other
		// failure.
		String page = params[2];

		try {
			metadata = repository.searchFiles(path, query, Integer.parseInt(page));
		} catch (Exception e) {
			// The mapped exception is set first, so the null check below leaves it in place, and
			// the original 204 exception is dropped.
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
			context.setSearchMetadata(result);
		}
	}

}
