/*
 * Creates an account on a background thread. It clears stored data, registers the user with first
 * name, last name, email, password and the device language, and saves the returned user data. When
 * the scope allows, it registers the device and stores the device's tokens instead. It then loads
 * the root metadata recursively and marks the login in preferences. Any failure clears the
 * repository and records the exception, and onPostExecute moves to the start screen only on
 * success.
 */
package pl.brilemex.client.os;

import android.content.res.Resources;

import java.util.Locale;

import pl.brilemex.client.R;
import pl.brilemex.client.RegisterActivity;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.model.DeviceData;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.MetadataUtils;
import pl.brilemex.client.util.PreferencesManager;
import pl.brilemex.client.util.Utils;

public class RegisterAsyncTask extends BaseAsyncTask<String, Integer, UserData> {

	private final RegisterActivity context;
	
	private final MetadataUtils metadataUtils;
	private final PreferencesManager preferencesManager;
	
	public RegisterAsyncTask(RegisterActivity context, Resources resources) {
		super(context, resources, context.getString(R.string.message_register));
		this.context = context;
		this.metadataUtils= new MetadataUtils(super.repository);
		this.preferencesManager = new PreferencesManager(context);
	}
	
	@Override
	protected UserData doInBackground(String... params) {
		// Data from an earlier account is removed before the new account is created.
		repository.clearData();
		
		UserData userData = null;
		// The four arguments are read in a fixed order: first name, last name, email, password.
		String firstName = params[0];
		String lastName = params[1];
		String email = params[2];
		String password = params[3];
		// This is the language's display name in the default locale, such as "English", not a
		// language code.
		String language = Locale.getDefault().getDisplayLanguage();
		
		try {
			if (!Utils.checkNetworkStatus(context)) {
				throw new OfflineException();
			}
			userData = repository.registerUser(firstName, lastName, email, password, language);
			repository.saveUserData(userData);
			// The device tokens and scope replace those from registration, and the user data is
			// saved again so storage holds them.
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
			// The login flag is set only after every step above succeeded.
			preferencesManager.setLogin(true);
		} catch (Exception e) {
			// Clearing on failure leaves no partial account data stored.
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
