/*
 * Decides at start-up whether the splash screen leads to login or to the main screen. The
 * background step starts from the stored user data. Only when the network is up and that data
 * exists does it reset upload flags, clear download progress and log in again through
 * AutologinUtils. onPostExecute then navigates on the result. The stored data stays the result
 * when the device is offline or when autologin fails.
 */
package pl.brilemex.client.os;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Iterator;
import java.util.Set;

import pl.brilemex.client.SplashActivity;
import pl.brilemex.client.ex.AccessTokenException;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.AutologinUtils;
import pl.brilemex.client.util.PreferencesManager;
import pl.brilemex.client.util.Utils;

public class SplashAsyncTask extends BaseAsyncTask<Void, Integer, UserData> {

    private final SplashActivity context;

    private final PreferencesManager preferencesManager;
    private final AutologinUtils autologinUtils;

    public SplashAsyncTask(SplashActivity context, Resources resources) {
        super(context, resources, null, false);

        this.context = context;

        autologinUtils = new AutologinUtils(context, repository);
        preferencesManager = new PreferencesManager(context);
    }

    @Override
    protected UserData doInBackground(Void... params) {
        UserData result = repository.getUserData();

        // Without network the stored data is returned unchanged, so stored user data still leads
        // to the main screen.
        if (Utils.checkNetworkStatus(context)) {
            try {
                if (result != null) {
                    SharedPreferences pref = context.getSharedPreferences("UPLOAD", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = pref.edit();

                    Set<String> keys = pref.getAll().keySet();
                    Iterator<String> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        // Every key ending in _uploading is set back to false; other keys in the
                        // UPLOAD preferences are left as they are.
                        if (key.endsWith("_uploading"))
                            editor.putBoolean(key, false);
                    }

                    editor.commit();

                    preferencesManager.clearDownloadPreferences();

                    result = autologinUtils.doAutologin();
                }
            } catch (OfflineException offline) {
                // offline
            } catch (Exception e) {
                // Any failure other than going offline is stored as AccessTokenException, which
                // onPostExecute treats as a reason not to navigate.
                setApiException(new AccessTokenException());
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(UserData result) {
        super.onPostExecute(result);

        // The condition holds in every case except a stored AccessTokenException; in that case
        // neither screen is opened here.
        if (getApiException() == null || !(getApiException() instanceof AccessTokenException)) {
            if (result == null) {
                context.navigateToLogin();
            } else {
                context.navigateToMain();
            }
        }
    }
}
