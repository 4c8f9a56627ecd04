/*
 * Wraps the web service and the local database behind one set of calls used by the rest of the
 * client. Most changes go to the server first, and the database is updated only if that call
 * returns without throwing; plain reads go to the database alone. Calls that need authorisation
 * read the access token from the user data stored in the database, so a successful registration or
 * login must come before them. The two search methods build a "search" container entry.
 * searchFiles also fetches and caches unknown hits.
 */
package pl.brilemex.client.datasource;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.brilemex.client.ex.DirectoryExistsException;
import pl.brilemex.client.ex.WebserviceException;
import pl.brilemex.client.model.DeviceData;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.model.RefreshToken;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.MetadataSortMethod;
import pl.brilemex.client.util.Utils;

public class Repository {
	/**
	 * Local store for user, device, metadata and last-modified time; every token-needing call
	 * reads the current UserData from here.
	 */
	private DbDataSource dbDataSource;
	/**
	 * Has no instance state of its own; each of its methods builds a fresh HTTP client per
	 * request.
	 */
	private final WebDataSource webDataSource;

	public Repository(Context context) {
		dbDataSource = new DbDataSource(context);
		webDataSource = new WebDataSource();
	}

	/**
	 * The server returns JSON, which is parsed together with the email (as username) and password,
	 * then stored; the returned object is whatever saveUserData returns.
	 */
	public UserData registerUser(String firstname, String lastname,
			String email, String password, String language)
			throws WebserviceException, Exception {

		// Rejestracja konta
		String json = webDataSource.registerUser(firstname, lastname, email,
				password, language);

		// Parsowanie informacji o użytkowniku
		UserData userData = UserData.parse(json, email, password);

		// Zapis informacji o użytkowniku do bazy danych
		return dbDataSource.saveUserData(userData);
	}

	/**
	 * Same register-parse-store chain as registerUser, but for the device record.
	 */
	public DeviceData registerDevice(String hostname, String osType,
			String accessToken, String username, String password)
			throws WebserviceException, Exception {

		// Dodawanie nowego urządzenia
		String json = webDataSource.registerDevice(hostname, osType,
				accessToken, username, password);

		// Parsowanie informacji o urządzeniu
		DeviceData deviceData = DeviceData.parse(json);

		// Zapis informacji o urządzeniu do bazy danych
		return dbDataSource.saveDeviceData(deviceData);
	}

	public UserData loginUser(String username, String password,
			String grantType, String deviceId) throws WebserviceException,
			Exception {

		// Logowanie użytkownika
		String json = webDataSource.loginUser(username, password, grantType,
				deviceId);

		// The username and password given by the caller are handed to the parser alongside the
		// server's JSON.
		UserData userData = UserData.parse(json, username, password);

		// Zapis informacji o użytkowniku do bazy danych
		return dbDataSource.saveUserData(userData);
	}

	/**
	 * Unlike login, the parsed token is returned without being written to the database.
	 */
	public RefreshToken refreshToken(String refreshToken, int deviceId)
			throws WebserviceException, Exception {

		// Skorzystanie z refresh tokena
		String json = webDataSource.accessTokenRefresh(refreshToken, deviceId);

		// Parsowanie informacji o refresh tokenie
		return RefreshToken.parse(json);

	}

	public UserData saveUserData(UserData ud) throws Exception {
		return dbDataSource.saveUserData(ud);
	}

	public UserData getUserData() {
		return dbDataSource.getUserData();
	}

	public DeviceData getDeviceData() {
		return dbDataSource.getDeviceData();
	}

	public void clearData() {
		dbDataSource.clearData();
	}

	/**
	 * Passes through the web result: false on a 403 status or any failure to send, true otherwise.
	 */
	public boolean deviceRefresh(String accessToken) {
		return webDataSource.deviceRefresh(accessToken);
	}

	public Metadata getMetadataByPath(String path) {
		return dbDataSource.getMetadataByPath(path);
	}

	public Metadata getMetadataOrderedByPath(String path, MetadataSortMethod sortMethod) throws Exception {
		return dbDataSource.getMetadataOrderedByPath(path, sortMethod);
	}
	
	public List<Metadata> getDirectories(Long parentId) {
		return dbDataSource.getDirectories(parentId);
	}

	/**
	 * Returns the raw server JSON for the path; user data must already be stored, since its token
	 * is read.
	 */
	public String getMetadataJson(String path) throws Exception {
		UserData ud = getUserData();
		return webDataSource.getMetadata(ud.getAccessToken(), path);
	}

	/**
	 * Conditional fetch: the cached entry's mtime is sent as If-Modified-Since, so the path must
	 * already be in the database or md is dereferenced while null. WebserviceException for 304 or
	 * 404 propagates to the caller.
	 */
	public String refreshMetadataJson(String path) throws Exception {
		UserData ud = getUserData();
		Metadata md = getMetadataByPath(path);
		Date mtime = Utils.dateFromUnix(Double.parseDouble(md.getMtime()));

		// English locale keeps day and month names readable by the server whatever the device
		// locale is.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
		// The formatter runs in GMT so the digits agree with the " GMT" suffix appended below,
		// which the pattern itself does not emit.
		formatter.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		String time = formatter.format(mtime) + " GMT";

		return webDataSource.refreshMetadata(ud.getAccessToken(), time, path);
	}

	public Metadata saveMetadata(Metadata md, boolean refresh) {
		return dbDataSource.saveMetadata(md, refresh);
	}

	/**
	 * The server delete runs first; a status other than 204 throws there, so the cached entry
	 * survives a failed remote delete.
	 */
	public Metadata deleteMetadata(String path) throws WebserviceException,
			Exception {
		UserData ud = dbDataSource.getUserData();
		webDataSource.deleteMetadata(ud.getAccessToken(), path);

		return dbDataSource.deleteMetadata(path);
	}

	/**
	 * Removes only the cached entry and leaves the server untouched.
	 */
	public Metadata deleteMetadataFromDatabase(String path) throws Exception {
		return dbDataSource.deleteMetadata(path);
	}

	public List<Metadata> getFavouritesMetadata() {
		return dbDataSource.getFavouritesMetadata();
	}

	/**
	 * Creating a directory that is already cached fails early, without a request. Otherwise it is
	 * created remotely, its metadata is fetched back and stored with the given parent and the
	 * directory flag set.
	 */
	public void createDirectory(String path, Long parentId)
			throws WebserviceException, Exception {
		Metadata md = getMetadataByPath(path);

		if (md != null) {
			throw new DirectoryExistsException(md.getName());
		}

		UserData ud = getUserData();
		webDataSource.createDirectory(ud.getAccessToken(), path);

		String json = getMetadataJson(path);
		md = Metadata.parse(json);
		md.setParentId(parentId);
		md.setDir(true);

		saveMetadata(md, false);
	}

	/**
	 * Remote move first, then the same move in the database, so a thrown server error leaves the
	 * cache unchanged.
	 */
	public void moveFile(String from, String to) throws Exception {
		UserData ud = getUserData();
		webDataSource.moveFile(ud.getAccessToken(), from, to);

		dbDataSource.moveFile(from, to);
	}

	public Double getApiLastModifiedDate() throws Exception {
		UserData ud = dbDataSource.getUserData();
		String lastModifiedTimeString = webDataSource.getLastModifiedDate(ud
				.getAccessToken());
		// The server's time string is converted by Utils.parseUnixTime before being returned.
		return Utils.parseUnixTime(lastModifiedTimeString);
	}

	public Double getDbLastModifiedDate() throws Exception {
		return dbDataSource.getLastModifiedTime();
	}

	public void setLastModifiedDate(Double time) throws Exception {
		dbDataSource.setLastModifiedTime(time);
	}

	public String getLink(String path) throws Exception {
		UserData ud = getUserData();
		return webDataSource.getLink(ud.getAccessToken(), path);
	}

	public String getShortLink(String path) throws Exception {
		UserData ud = getUserData();
		return webDataSource.getShortLink(ud.getAccessToken(), path);
	}
	
	/**
	 * The result is a synthetic entry at path plus "search", e.g. "/docs" and "/docs/" both give
	 * "/docs/search", with the query kept as extra info. Folders are added before files, in server
	 * order. Each hit not yet cached costs one more metadata request and is saved, so later
	 * lookups find it.
	 */
	public Metadata searchFiles(String path, String query, int page) throws Exception {
		Metadata md = new Metadata();
		md.setPath((path.endsWith("/") ? path : path + "/") + "search");
		md.setName("search");
		md.setExtraInfo(query);
		md.setContents(new ArrayList<Metadata>());
		
		UserData ud = getUserData();
		String json = webDataSource.searchFiles(ud.getAccessToken(), query, page);
		
		JSONObject jo = new JSONObject(json);
		JSONArray filesArray = jo.getJSONArray("files");
		JSONArray foldersArray = jo.getJSONArray("folders");
		
		Metadata tmp;
		
		for (int i = 0; i < foldersArray.length(); ++i) {
			String pathFolder = foldersArray.getJSONObject(i).getString("path");
			tmp = getMetadataByPath(pathFolder);
			if (tmp == null) {
				String metadataJson = getMetadataJson(pathFolder);
				tmp = Metadata.parse(metadataJson);
				tmp = saveMetadata(tmp, false);
			}
			md.getContents().add(tmp);
		}
		
		for (int i = 0; i < filesArray.length(); ++i) {
			String pathFile = filesArray.getJSONObject(i).getString("path");
			tmp = getMetadataByPath(pathFile);
			if (tmp == null) {
				String metadataJson = getMetadataJson(pathFile);
				tmp = Metadata.parse(metadataJson);
				tmp = saveMetadata(tmp, false);
			}
			md.getContents().add(tmp);
		}
		
		// The page count comes from the response and is read directly by callers through the pages
		// field.
		md.pages = jo.getInt("pages");
		
		return md;
	}
	
	/**
	 * Unlike searchFiles, unknown photos are neither fetched nor saved. A bare entry is made from
	 * the path and the hit's mtime, and named by its last segment, e.g. "/pics/a.jpg" gives "a.jpg".
	 */
	public Metadata searchPhotos(int page) throws Exception {
		// Unlike searchFiles, no path or extra info is set on this container.
		Metadata md = new Metadata();
		md.setName("search");
		md.setContents(new ArrayList<Metadata>());
		
		UserData ud = getUserData();
		String json = webDataSource.searchPhotos(ud.getAccessToken(), page);
		
		JSONObject jo = new JSONObject(json);
		JSONArray jsonPhotosArray = jo.getJSONArray("files");
		
		for (int i = 0; i < jsonPhotosArray.length(); ++i) {
			JSONObject jsonPhoto = jsonPhotosArray.getJSONObject(i);
			
			Metadata tmp = getMetadataByPath(jsonPhoto.getString("path"));
			if (tmp == null) {
				tmp = new Metadata();
				tmp.setPath(jsonPhoto.getString("path"));
				File tmpFile = new File(jsonPhoto.getString("path"));
				tmp.setName(tmpFile.getName());
				tmp.setDir(false);
				// An absent mtime in the hit becomes "0".
				tmp.setMtime(jsonPhoto.optString("mtime", "0"));
			}
			
			md.getContents().add(tmp);
		}
		
		md.pages = jo.getInt("pages");
		
		return md;
	}
	
}
