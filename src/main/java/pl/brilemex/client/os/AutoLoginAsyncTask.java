/*
 * Attempts an automatic sign-in in the background with AutologinUtils while the base class shows
 * the login message. The resulting UserData, or null, is the task result, and
 * BaseAsyncTask.onPostExecute hands any stored error to the activity.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.AccessTokenException;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.AutologinUtils;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.PreferencesManager;
import pl.brilemex.client.util.Utils;

public class AutoLoginAsyncTask extends BaseAsyncTask<Void, Integer, UserData> {

	private final BaseActivity context;
	private final AutologinUtils autologinUtils;
	private final PreferencesManager preferencesManager;

	public AutoLoginAsyncTask(final BaseActivity context, final Resources resources) {
		super(context, resources, context.getString(R.string.message_login));
		this.context = context;
		autologinUtils = new AutologinUtils(context, repository);
		preferencesManager = new PreferencesManager(context);
	}

	@Override
	protected UserData doInBackground(Void... params) {
		UserData userData = null;
		// Without network nothing is tried, and null is returned with no error stored.
		if (Utils.checkNetworkStatus(context)) {
			try {
				userData = autologinUtils.doAutologin();
			} catch (OfflineException e) {
				Logger.log(getClass().getSimpleName(), e);
			} catch (Exception e) {
				Logger.log(getClass().getSimpleName(), e);
				setApiException(new AccessTokenException());
				preferencesManager.setLogin(false);
			}
		}
		return userData;
	}
}
