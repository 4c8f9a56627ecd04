/*
 * Holds an account's session and storage details after login and builds them from a JSON response
 * in parse. parse first checks for an "error" key: if present it throws, otherwise it fills each
 * field from its own key with a fallback default. It then stores the credentials passed in by the
 * caller. The create and update dates are stamped at construction, and the class itself never
 * changes them afterwards.
 */
package pl.brilemex.client.model;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.brilemex.client.util.Logger;

public class UserData {

	private long totalSpace;
	private long availableSpace;
	private String accessToken;
	private String refreshToken;
	private int expiresIn;
	private String tokenType;
	private String scope;
	private String storageSecretKey;
	private String storageAccessKey;
	private String storageBucketName;
	private List<Server> managementServers;
	private List<Server> storageServers;
	private List<Server> notificationServers;
	private String queueName;
	private String accountType;
	private String username;
	private String password;
    private Date createDate;
    private Date updateDate;

	public long getTotalSpace() {
		return totalSpace;
	}

	public void setTotalSpace(long totalSpace) {
		this.totalSpace = totalSpace;
	}

	public long getAvailableSpace() {
		return availableSpace;
	}

	public void setAvailableSpace(long availableSpace) {
		this.availableSpace = availableSpace;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
	
	public String getStorageSecretKey() {
		return storageSecretKey;
	}

	public void setStorageSecretKey(String storageSecretKey) {
		this.storageSecretKey = storageSecretKey;
	}

	public String getStorageAccessKey() {
		return storageAccessKey;
	}

	public void setStorageAccessKey(String storageAccessKey) {
		this.storageAccessKey = storageAccessKey;
	}
	
	public String getStorageBucketName() {
		return storageBucketName;
	}

	public void setStorageBucketName(String bucketName) {
		this.storageBucketName = bucketName;
	}

	public List<Server> getManagementServers() {
		return managementServers;
	}

	public void setManagementServers(List<Server> managementServers) {
		this.managementServers = managementServers;
	}

	public List<Server> getStorageServers() {
		return storageServers;
	}

	public void setStorageServers(List<Server> storageServers) {
		this.storageServers = storageServers;
	}

	public List<Server> getNotificationServers() {
		return notificationServers;
	}

	public void setNotificationServers(List<Server> notificationServers) {
		this.notificationServers = notificationServers;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Both dates come from one Calendar instance, so a new object starts with equal create and
     * update times.
     */
    public UserData() {
        Calendar cal = Calendar.getInstance();
        createDate = cal.getTime();
        updateDate = cal.getTime();
    }

    /**
     * Parses the JSON, fails with the server's error text if one is present, and otherwise returns
     * a filled object. Logging happens in the catch blocks, and every failure is rethrown rather
     * than swallowed.
     */
    public static UserData parse(String data, String username, String password) throws JSONException, Exception{
		UserData userData = new UserData();
		try{
			JSONObject json = new JSONObject(data);

			String error;
			// A missing "error" key throws JSONException here and is turned into null, which marks
			// a successful response.
			try{
				error = json.getString("error");
			}catch(JSONException e){
				error = null;
			}
				
			// Any value under "error", even an empty string, skips all field parsing and leads to
			// the throw below.
			if(error == null){
				try {
					// Numeric fields fall back to 0 and string fields to "", so an absent key
					// looks the same as a zero or empty value.
					userData.setTotalSpace(json.getLong("total_space"));
				} catch (JSONException e) {
					userData.setTotalSpace(0);
				}
				
				try {
					userData.setAvailableSpace(json.getLong("available_space"));
				} catch (JSONException e) {
					userData.setAvailableSpace(0);
				}
				
				try {
					userData.setAccessToken(json.getString("access_token"));
				} catch (JSONException e) {
					userData.setAccessToken("");
				}
				
				try {
					userData.setRefreshToken(json.getString("refresh_token"));
				} catch (JSONException e) {
					userData.setRefreshToken("");
				}
				
				try {
					userData.setExpiresIn(json.getInt("expires_in"));
				} catch (JSONException e) {
					userData.setExpiresIn(0);
				}
				
				try {
					userData.setTokenType(json.getString("token_type"));
				} catch (JSONException e) {
					userData.setTokenType("");
				}
				
				try {
					userData.setScope(json.getString("scope"));
				} catch (JSONException e) {
					userData.setScope("");
				}
				
				try {
					userData.setStorageSecretKey(json.getString("storage_secret_key"));
				} catch (JSONException e) {
					userData.setStorageSecretKey("");
				}
				
				try {
					userData.setStorageAccessKey(json.getString("storage_access_key"));
				} catch (JSONException e) {
					userData.setStorageAccessKey("");
				}
				
				try {
					userData.setStorageBucketName(json.getString("storage_bucket_name"));
				} catch (JSONException e) {
					userData.setStorageBucketName("");
				}
				
				try {
					userData.setQueueName(json.getString("queue_name"));
				} catch (JSONException e) {
					userData.setQueueName("");
				}
				
				try {
					userData.setAccountType(json.getString("account_type"));
				} catch (JSONException e) {
					userData.setAccountType("");
				}
				
				// getJSONArray throws when the key is missing or not an array. A JSONException
				// from Server.parse is caught the same way, so a server list is null, not empty,
				// in those cases.
				try {
					userData.setManagementServers(Server.parse(json.getJSONArray("management_servers")));
				} catch (JSONException e) {
					userData.setManagementServers(null);
				}
				
				try {
					userData.setStorageServers(Server.parse(json.getJSONArray("storage_servers")));
				} catch (JSONException e) {
					userData.setStorageServers(null);
				}
				
				try {
					userData.setNotificationServers(Server.parse(json.getJSONArray("notification_servers")));
				} catch (JSONException e) {
					userData.setNotificationServers(null);
				}
				
				// The username and password come from the caller, not the response, and are stored
				// only on success.
				userData.setUsername(username);
				userData.setPassword(password);

			} else {
				// This exception is caught by the catch (Exception) clause below, logged, and
				// rethrown to the caller.
				throw new Exception(error);
			}

		}catch(JSONException e){
			Logger.log("UserData", e);
			throw e;
		}catch(Exception ex){
			Logger.log("UserData", ex);
			throw ex;
		}

		// Reached only when no error key was present and the JSON parsed.
		return userData;
	}
	
}
