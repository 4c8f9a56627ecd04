/*
 * Sends one HTTP request per public method to the MG_PREFIX server, each through a newly created
 * DefaultHttpClient, and hands back the raw JSON text for Repository to parse. Account creation,
 * login and token refresh authenticate with a Basic header built from client credentials. File and
 * account calls carry the user's access token in X-Access-Token, and registerDevice sends both.
 * Most responses pass through getStringResponse, which turns 404 and 400 statuses, or a missing
 * body, into WebserviceException. refreshMetadata, deleteMetadata and deviceRefresh apply their
 * own status checks.
 */
package pl.brilemex.client.datasource;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import pl.brilemex.client.ex.WebserviceException;
import pl.brilemex.client.util.Logger;
import pl.brilemex.client.util.Utils;

public class WebDataSource {
	/**
	 * The system property "brilemex.server" (e.g. "http://127.0.0.1:8080") points all three
	 * prefixes at one server; without it they keep the service's hosts.
	 */
	private static final String SERVER = System.getProperty("brilemex.server");
	public static final String MG_PREFIX = SERVER != null ? SERVER : "https://mg.storage.example";
	public static final String DL_PREFIX = SERVER != null ? SERVER : "https://dlweb.storage.example";
	public static final String THUMB_PREFIX = SERVER != null ? SERVER : "https://thumb.storage.example";
	
	/**
	 * Form-posts a new account. First and last names go through Utils.utfEncode, and the last name
	 * is left out when empty. The account type is always sent as "private".
	 */
	public String registerUser(String firstname, String lastname,
			String email, String password, String language)
			throws WebserviceException, Exception {

		DefaultHttpClient client = new DefaultHttpClient();

		HttpPost request = new HttpPost(MG_PREFIX + "/1/account");

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();

		pairs.add(new BasicNameValuePair("firstname", Utils
				.utfEncode(firstname)));

		if (!lastname.isEmpty()) {
			pairs.add(new BasicNameValuePair("lastname", Utils
					.utfEncode(lastname)));
		}

		pairs.add(new BasicNameValuePair("email", email));
		pairs.add(new BasicNameValuePair("password", password));

		pairs.add(new BasicNameValuePair("language", language));
		pairs.add(new BasicNameValuePair("account_type", "private"));

		request.setEntity(new UrlEncodedFormEntity(pairs));

		request.setHeader("Authorization", getAuthorizationHeader());

		HttpResponse response = client.execute(request);

		return getStringResponse(response);
	}

	/**
	 * Sends hostname and osType with both the user's access token and the client Basic header.
	 */
	public String registerDevice(String hostname, String osType,
			String accessToken, String username, String password)
			throws WebserviceException, Exception {

		DefaultHttpClient client = new DefaultHttpClient();

		HttpPost request = new HttpPost(MG_PREFIX + "/1/account/devices");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
		pairs.add(new BasicNameValuePair("hostname", hostname));
		pairs.add(new BasicNameValuePair("osType", osType));

		request.setEntity(new UrlEncodedFormEntity(pairs));

		request.setHeader("X-Access-Token", accessToken);
		request.setHeader("Authorization", getAuthorizationHeader());

		HttpResponse response = client.execute(request);

		return getStringResponse(response);

	}

	/**
	 * Uses the same /1/auth endpoint as accessTokenRefresh, distinguished by grant_type and the
	 * fields sent.
	 */
	public String loginUser(String username, String password, String grantType,
			String deviceId) throws WebserviceException, Exception {
		DefaultHttpClient client = new DefaultHttpClient();

		HttpPost request = new HttpPost(MG_PREFIX + "/1/auth");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
		pairs.add(new BasicNameValuePair("username", username));
		pairs.add(new BasicNameValuePair("password", password));
		pairs.add(new BasicNameValuePair("grant_type", grantType));

		request.setEntity(new UrlEncodedFormEntity(pairs));

		request.setHeader("Authorization", getAuthorizationHeader());

		HttpResponse response = client.execute(request);
		return getStringResponse(response);
	}

	/**
	 * Only status 403 counts as refusal; any other status, including server errors, yields true,
	 * and any exception yields false. The body is never read.
	 */
	public boolean deviceRefresh(String accessToken) {
		boolean result = false;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(MG_PREFIX + "/1/device_refresh");

		request.setHeader("X-Access-Token", accessToken);

		try {
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == 403) {
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	public String accessTokenRefresh(String refreshToken, int deviceId)
			throws WebserviceException, Exception {

		DefaultHttpClient client = new DefaultHttpClient();

		HttpPost request = new HttpPost(MG_PREFIX + "/1/auth");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
		pairs.add(new BasicNameValuePair("refresh_token", refreshToken));
		pairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
		// The numeric id is sent as its decimal text, e.g. 7 becomes "7".
		pairs.add(new BasicNameValuePair("device_id", deviceId + ""));

		request.setEntity(new UrlEncodedFormEntity(pairs));

		request.setHeader("Authorization", getAuthorizationHeader());

		HttpResponse response = client.execute(request);
		return getStringResponse(response);
	}

	public String getMetadata(String accessToken, String path)
			throws WebserviceException, Exception {
		DefaultHttpClient client = new DefaultHttpClient();

		// The path is passed through Utils.utfEncode twice and appended with no separator, so the
		// path's own leading slash supplies it.
		final String query = MG_PREFIX + "/1/metadata"
				+ Utils.utfEncode(Utils.utfEncode(path));

		Logger.log(this.getClass().getSimpleName(), query);

		HttpGet request = new HttpGet(query);

		request.setHeader("X-Access-Token", accessToken);

		HttpResponse response = client.execute(request);
		return getStringResponse(response);
	}

	/**
	 * Same double-encoded URL as getMetadata, plus If-Modified-Since. A 304 or 404 throws with the
	 * code as the message, and 200 returns the body. Any other status returns null without reading
	 * the body.
	 */
	public String refreshMetadata(String accessToken, String mtime, String path)
			throws WebserviceException, Exception {
		DefaultHttpClient client = new DefaultHttpClient();

		String enc_path = Utils.utfEncode(path);
		final String query = MG_PREFIX + "/1/metadata"
				+ Utils.utfEncode(enc_path);

		Logger.log(this.getClass().getSimpleName(), query);

		HttpGet request = new HttpGet(query);
		request.setHeader("X-Access-Token", accessToken);
		request.setHeader("If-Modified-Since", mtime);

		HttpResponse response = client.execute(request);
		int responseCode = response.getStatusLine().getStatusCode();
		String json = null;

		if (responseCode == 304) {
			Logger.log(this.getClass().getSimpleName(), "Katalog " + enc_path
					+ " nie by\u0142 modyfikowany od czasu " + mtime);
			throw new WebserviceException("304", responseCode);
		} else if (responseCode == 404) {
			Logger.log(this.getClass().getSimpleName(), "Katalog " + enc_path
					+ " zosta\u0142 usuni\u0119ty");
			throw new WebserviceException("404", responseCode);
		} else if (responseCode == 200) {
			Logger.log(this.getClass().getSimpleName(), "Katalog " + enc_path
					+ " zosta\u0142 zmodyfikowany od czasu " + mtime);
			json = getStringResponse(response);
		}

		return json;
	}

	public void deleteMetadata(String accessToken, String path)
			throws WebserviceException, Exception {
		DefaultHttpClient client = new DefaultHttpClient();

		// path is reassigned after the first encoding, so the error message below shows the
		// once-encoded form.
		path = Utils.utfEncode(path);
		final String query = MG_PREFIX + "/1/files" + Utils.utfEncode(path);

		HttpDelete request = new HttpDelete(query);
		request.setHeader("X-Access-Token", accessToken);

		HttpResponse response = client.execute(request);
		// Success is exactly 204; any other status, including other 2xx codes, throws.
		if (response.getStatusLine().getStatusCode() != 204) {
			throw new WebserviceException("Error on delete " + path, response
					.getStatusLine().getStatusCode());
		}
	}

	public String createDirectory(String accessToken, String path)
			throws WebserviceException, Exception {
		DefaultHttpClient client = new DefaultHttpClient();

		// Unlike deleteMetadata, a "/" is inserted after "/1/files" and the path is encoded only
		// once.
		final String query = MG_PREFIX + "/1/files/" + Utils.utfEncode(path);
		HttpPut request = new HttpPut(query);
		request.setHeader("X-Access-Token", accessToken);

		HttpResponse response = client.execute(request);

		return getStringResponse(response);
	}

	public String moveFile(String accessToken, String from, String to)
			throws Exception {
		// Only the encoded destination is cleaned; each "//" becomes "/", e.g. an encoded "//a"
		// yields "/1/files/a".
		final String query = MG_PREFIX + "/1/files" + Utils.utfEncode(to).replaceAll("//", "/");
		
		Logger.log(this.getClass().getSimpleName(), "moveFile query = " + query);

		DefaultHttpClient client = new DefaultHttpClient();

		HttpPut request = new HttpPut(query);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);

		// The source path goes unencoded into the form field, where UrlEncodedFormEntity applies
		// form encoding.
		pairs.add(new BasicNameValuePair("move_from", from));

		request.setEntity(new UrlEncodedFormEntity(pairs));

		request.setHeader("X-Access-Token", accessToken);

		HttpResponse response = client.execute(request);
		String responseString = getStringResponse(response);
		
		Logger.log(this.getClass().getSimpleName(), responseString);

		return responseString;
	}

	/**
	 * Returns the body as text; Repository turns it into a number with Utils.parseUnixTime.
	 */
	public String getLastModifiedDate(String accessToken) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(MG_PREFIX + "/1/account/last_modified_time");

		request.setHeader("X-Access-Token", accessToken);

		HttpResponse response = client.execute(request);

		String responseString = getStringResponse(response);
		
		Logger.log(this.getClass().getSimpleName(), responseString);
		
		return responseString;
	}

	public String getLink(String accessToken, String path) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();

		path = Utils.utfEncode(path);
		// POST with no body; the once-encoded path is appended directly after "/1/link".
		final String query = MG_PREFIX + "/1/link" + path;

		HttpPost request = new HttpPost(query);

		request.setHeader("X-Access-Token", accessToken);

		HttpResponse response = client.execute(request);
		
		return getStringResponse(response);
	}

	public String getShortLink(String accessToken, String path)
			throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();

		path = Utils.utfEncode(path);
		// Same shape as getLink, against "/1/short_link".
		final String query = MG_PREFIX + "/1/short_link" + path;

		HttpPost request = new HttpPost(query);

		request.setHeader("X-Access-Token", accessToken);

		HttpResponse response = client.execute(request);
		
		return getStringResponse(response);
	}
	
	public String searchFiles(String accessToken, String query, int page) throws Exception {
		// The encoded query is wrapped in asterisks, so "cat" is sent as *cat* around its encoded
		// form. Pages hold 20 results each.
		final String url = MG_PREFIX + "/1/account/search?query=*"
				+ Utils.utfEncode(query) + "*" + "&page=" + page + "&limit=20";

		Logger.log(this.getClass().getSimpleName(), url);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		request.setHeader("X-Access-Token", accessToken);

		HttpResponse response = client.execute(request);

		return getStringResponse(response);
	}

	public String searchPhotos(String accessToken, int page) throws Exception {
		// A lone "*" query matches every name, and the space-separated extension list narrows hits
		// to image types.
		final String url = MG_PREFIX + "/1/account/search?query=*" + "&page=" + page + "&limit=20&extensions=" + 
			Utils.utfEncode("jpg jpeg png tiff tif gif bmp");

		Logger.log(this.getClass().getSimpleName(), url);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		request.setHeader("X-Access-Token", accessToken);

		HttpResponse response = client.execute(request);

		return getStringResponse(response);
	}
	
	private String getAuthorizationHeader() {
		String appname = "YOUR_CLIENT_ID";
		String password = "YOUR_CLIENT_SECRET";

		// The client id and secret are joined with a colon, as HTTP Basic authorization expects.
		String source = appname + ":" + password;

		// Standard Base64, as Basic authorization requires. NO_WRAP keeps the output on one line,
		// since a line break inside a header value would corrupt the request.
		String base64 = Base64.encodeToString(source.getBytes(),
				Base64.NO_WRAP);

		return "Basic " + base64;
	}

	/**
	 * Order matters: 404 throws before any body is read, a missing entity or stream throws next,
	 * and a 400 throws only after the body is read, because its error text comes from that body.
	 * Every other status, including 500, returns the body as success.
	 */
	private String getStringResponse(HttpResponse response)
			throws WebserviceException, Exception {
		int responseStatus = response.getStatusLine().getStatusCode();
		Logger.log(this.getClass().getSimpleName(), "Status code = "
				+ responseStatus);
		
		if (responseStatus == 404) {
			throw new WebserviceException("ERROR 404", responseStatus);
		}
		
		HttpEntity entity = response.getEntity();

		if (entity == null) {
			throw new WebserviceException("HttpEntity is null", responseStatus);
		}

		InputStream is = entity.getContent();

		if (is == null) {
			throw new WebserviceException("Http content is null", responseStatus);
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				"UTF-8"));

		StringBuilder sb = new StringBuilder();

		String line = null;
		// Each line is re-terminated with "\n", so "\r\n" endings become "\n" and any non-empty
		// result ends with a newline.
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}

		String responseString = sb.toString();
		
		if (responseStatus == 400) {
			// The body is parsed as an Error object, and its error text becomes the exception
			// message.
			pl.brilemex.client.model.Error error = pl.brilemex.client.model.Error.parse(responseString);
			throw new WebserviceException(error.getError(), responseStatus);
		}
		
		return responseString;
	}
}
