/*
 * Turns a token-endpoint JSON reply into a value object carrying the new access and refresh
 * tokens, their lifetime, type and scope.
 */
package pl.brilemex.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New tokens from a refresh_token grant.
 */
public class RefreshToken {

	private String accessToken;
	private String refreshToken;
	/**
	 * Seconds, as in an OAuth 2 token reply; 0 when the reply omits it.
	 */
	private int expiresIn;
	private String tokenType;
	private String scope;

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
	 * Only malformed JSON throws. A missing field falls back to "" or 0.
	 */
	public static RefreshToken parse(String data) throws JSONException, Exception {
		RefreshToken refreshToken = new RefreshToken();
		// Example: a reply carrying only an error key yields an empty accessToken and refreshToken
		// and an expiresIn of 0.
		JSONObject json = new JSONObject(data);

		refreshToken.setAccessToken(json.optString("access_token", ""));
		refreshToken.setRefreshToken(json.optString("refresh_token", ""));
		// optInt also reads a numeric string such as "3600" as 3600.
		refreshToken.setExpiresIn(json.optInt("expires_in", 0));
		refreshToken.setTokenType(json.optString("token_type", ""));
		refreshToken.setScope(json.optString("scope", ""));

		return refreshToken;
	}
}
