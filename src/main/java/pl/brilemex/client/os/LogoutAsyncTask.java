/*
 * Signs the user out by clearing preferences and repository data in the background. On success it
 * starts StartActivity with CLEAR_TOP and NEW_TASK; an exception from the clearing step is
 * recorded and no navigation happens.
 */
package pl.brilemex.client.os;

import android.content.Intent;
import android.content.res.Resources;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.StartActivity;
import pl.brilemex.client.util.PreferencesManager;

public class LogoutAsyncTask extends BaseAsyncTask<Void, Integer, Void> {

	private final BaseActivity context;
	private final PreferencesManager preferencesManager;
	
	public LogoutAsyncTask(BaseActivity context, Resources resources) {
		super(context, resources, null, false);
		this.context = context;
		preferencesManager = new PreferencesManager(context);
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		try {
			preferencesManager.clear();
			repository.clearData();
		} catch (Exception e) {
			setApiException(e);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (getApiException() == null) {
			Intent intent = new Intent(context, StartActivity.class);
			// With CLEAR_TOP, activities that sit above an existing StartActivity in the task are
			// finished.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
}
