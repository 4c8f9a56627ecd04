/*
 * Signs a user in on a background thread. It clears stored data, logs in with email and password,
 * saves the returned user data and, when the scope allows, registers the device and stores the
 * device's tokens in its place. It then loads the root metadata recursively and marks the login in
 * preferences. Any failure clears the repository again and records the exception, and
 * onPostExecute moves to the start screen only when nothing was recorded.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import pl.brilemex.client.LoginActivity;
import pl.brilemex.client.R;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.model.DeviceData;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.MetadataUtils;
import pl.brilemex.client.util.PreferencesManager;
import pl.brilemex.client.util.Utils;

public class LoginAsyncTask extends BaseAsyncTask<String, Integer, UserData> {

	private final LoginActivity context;
	
	private final MetadataUtils metadataUtils;
	private final PreferencesManager preferencesManager;
	
	public LoginAsyncTask(LoginActivity context, Resources resources) {
		super(context, resources, context.getString(R.string.message_login));
		this.context = context;
		this.metadataUtils = new MetadataUtils(super.repository);
		this.preferencesManager = new PreferencesManager(context);
	}
	
	@Override
	protected UserData doInBackground(String... params) {
		// Clearing first keeps data left over from an earlier account apart from the new session.
		repository.clearData();
		
		UserData userData = null;		
		String email = params[0];
		String password = params[1];
		
		try {
			if (!Utils.checkNetworkStatus(context)) {
				throw new OfflineException();
			}
			userData = repository.loginUser(email, password, "password", "");
			repository.saveUserData(userData);
			// The device tokens and scope replace the login ones, and the user data is saved a
			// second time so that storage holds the device credentials.
			if (userData.getScope().contains("create_device")) {
				String deviceName = Utils.getDeviceName();
				DeviceData deviceData = repository.registerDevice(deviceName, "android", userData.getAccessToken(), email, password);
				userData.setAccessToken(deviceData.getAccessToken());
				userData.setRefreshToken(deviceData.getRefreshToken());
				userData.setExpiresIn(deviceData.getExpiresIn());
				userData.setTokenType(deviceData.getTokenType());
				userData.setScope(deviceData.getScope());
				
				repository.saveUserData(userData);
			}
			metadataUtils.getMetadata("/", null, true);
			// The login flag is set last, so it is reached only when every earlier step succeeded.
			preferencesManager.setLogin(true);
		} catch (Exception e) {
			// Clearing on failure leaves no half-saved user or metadata behind, even though
			// userData may still be returned.
			repository.clearData();
			setApiException(e);
		}
		
		return userData;
	}
	
	@Override
	protected void onPostExecute(UserData result) {
		super.onPostExecute(result);
		
		if (getApiException() == null) {
			context.navigateToStart();
		}
	}

}
