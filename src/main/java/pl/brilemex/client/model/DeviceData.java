/*
 * Holds the fields of a device registration response (hostname, device id and token data) and
 * builds them from a JSON string in parse. The rest of the class is plain getters and setters with
 * no validation.
 */
package pl.brilemex.client.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceData {

	private String hostname;
	private int deviceId;
	private String accessToken;
	private String refreshToken;
	private int expiresIn;
	private String tokenType;
	private String scope;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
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
	
	/**
	 * Reads each key separately so that a missing or mistyped key never aborts the parse. Missing
	 * strings become "" and missing numbers become 0, so callers cannot tell an absent field from
	 * a real zero or empty value.
	 */
	public static DeviceData parse(String data) throws JSONException, Exception{
		DeviceData deviceData = new DeviceData();
		// This line sits outside any try, so malformed JSON propagates to the caller as a
		// JSONException.
		JSONObject json = new JSONObject(data);
		
		try {
			deviceData.setHostname(json.getString("hostname"));
		} catch (JSONException e) {
			deviceData.setHostname("");
		}
		
		try {
			deviceData.setDeviceId(json.getInt("device_id"));
		} catch (JSONException e) {
			deviceData.setDeviceId(0);
		}
		
		try {
			deviceData.setAccessToken(json.getString("access_token"));
		} catch (JSONException e) {
			deviceData.setAccessToken("");
		}
		
		try {
			deviceData.setRefreshToken(json.getString("refresh_token"));
		} catch (JSONException e) {
			deviceData.setRefreshToken("");
		}
		
		try {
			deviceData.setExpiresIn(json.getInt("expires_in"));
		} catch (JSONException e) {
			deviceData.setExpiresIn(0);
		}
		
		try {
			deviceData.setTokenType(json.getString("token_type"));
		} catch (JSONException e) {
			deviceData.setTokenType("");
		}
		
		try {
			deviceData.setScope(json.getString("scope"));
		} catch (JSONException e) {
			deviceData.setScope("");
		}
		
		return deviceData;
	}

}
