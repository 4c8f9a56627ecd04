/*
 * Keeps the stored user's access token usable before the app goes on. doAutologin first requires a
 * network, then loads the stored user and device data. It exchanges the refresh token for a new
 * token set when the stored expiry has passed, or when a device refresh with the current token
 * reports failure. The new tokens are written into the same UserData object and saved. Any failure
 * clears the stored data and is rethrown.
 */
package pl.brilemex.client.util;

import java.util.Date;

import pl.brilemex.client.BaseActivity;
import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.ex.OfflineException;
import pl.brilemex.client.ex.WebserviceException;
import pl.brilemex.client.model.DeviceData;
import pl.brilemex.client.model.RefreshToken;
import pl.brilemex.client.model.UserData;

public class AutologinUtils {
	
	private final Repository repository;
	
	private final BaseActivity context;
	
	public AutologinUtils(BaseActivity context, Repository repository) {
		this.context = context;
		this.repository = repository;
	}
	
	/**
	 * Throws OfflineException before touching the repository when there is no network. Returns
	 * null when no user is stored; otherwise returns the loaded object, whose token fields
	 * refreshToken may have overwritten in place.
	 */
	public UserData doAutologin() throws WebserviceException, OfflineException, Exception {
		if (!Utils.checkNetworkStatus(context)) {
			throw new OfflineException();
		}
		
		Logger.log(getClass().getSimpleName(), "Autologowanie");
		
		UserData userData = repository.getUserData();
		DeviceData deviceData = repository.getDeviceData();
		
		try {
			if (userData != null) {
				boolean expired = checkAccessTokenExpiration(userData);
				if (expired) {
					refreshToken(userData, deviceData);
				} else {
					// A token that has not expired can still be rejected by the server, so a false
					// result falls back to the refresh-token exchange.
					boolean success = repository.deviceRefresh(userData.getAccessToken());
					if (!success) {
						refreshToken(userData, deviceData);
					}
				}
			}
			
			return userData;
		} catch (WebserviceException e) {
			repository.clearData();
			
			if (e.getError().toUpperCase().equals("HARD_DELETE")) {
				throw e;
			}
			
			throw e;
		} catch (Exception e) {
			repository.clearData();
			throw e;
		}
	}
	
	/**
	 * The expiry is the update date plus expiresIn seconds, and an expiry equal to now counts as
	 * expired. For example, updated at 10:00:00 with expiresIn 3600 gives 11:00:00, so the token
	 * counts as expired from 11:00:00 on.
	 */
	private boolean checkAccessTokenExpiration(UserData userData) {
		Date now = new Date();
		
		Date expiry = Utils.addSeconds(userData.getUpdateDate(), userData.getExpiresIn());
		
		return (expiry.compareTo(now) <= 0);
	}
	
	/**
	 * Copies every token field from the response and stamps the update date with now, so the next
	 * expiry check counts from this refresh.
	 */
	private UserData refreshToken(UserData userData, DeviceData deviceData) throws WebserviceException, Exception {
		RefreshToken refreshToken = repository.refreshToken(userData.getRefreshToken(),
				deviceData.getDeviceId());
		
		userData.setAccessToken(refreshToken.getAccessToken());
		userData.setTokenType(refreshToken.getTokenType());
		userData.setExpiresIn(refreshToken.getExpiresIn());
		userData.setRefreshToken(refreshToken.getRefreshToken());
		userData.setScope(refreshToken.getScope());
		userData.setUpdateDate(new Date());
		
		return repository.saveUserData(userData);
	}
}
