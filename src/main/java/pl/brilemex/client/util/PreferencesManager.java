/*
 * Wraps three private preference files. One holds download progress per path, one holds upload
 * progress and resumable upload records per path, and one holds settings for the connection type
 * and the login flag. Every write goes through commit. An upload record is spread over keys: a
 * true flag under the path itself, plus one "<path>_field" key per field. getUploadModel rebuilds
 * a record only when that flag is set. clear empties downloads and uploads and resets login, but
 * keeps the connection type.
 */
package pl.brilemex.client.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import pl.brilemex.client.model.UploadModel;

public class PreferencesManager {
	
	private final SharedPreferences downloadSharedPreferences;
	private final SharedPreferences uploadSharedPreferences;
	private final SharedPreferences settingsSharedPreferences;
	
	public PreferencesManager(Context context) {
		this.downloadSharedPreferences = context.getSharedPreferences("DOWNLOAD", Context.MODE_PRIVATE);
		this.uploadSharedPreferences = context.getSharedPreferences("UPLOAD", Context.MODE_PRIVATE);
		this.settingsSharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns -1 when no progress is stored for the path.
	 */
	public int getDownloadValue(String path) {
		return downloadSharedPreferences.getInt(path, -1);
	}
	
	public void putDownloadValue(String path, int percent) {
		SharedPreferences.Editor editor = downloadSharedPreferences.edit();
		
		editor.putInt(path, percent);
		
		editor.commit();
	}
	
	public void removeDownloadValue(String path) {
		SharedPreferences.Editor editor = downloadSharedPreferences.edit();
		
		editor.remove(path);
		
		editor.commit();
	}
	
	/**
	 * Returns -1 when no value is stored under the path.
	 */
	public int getUploadValue(String path) {
		return uploadSharedPreferences.getInt(path, -1);
	}
	
	/**
	 * Returns null unless the flag stored under the path is true. Fields that are missing read
	 * back as an empty string, 0 or false.
	 */
	public UploadModel getUploadModel(String path) {
		UploadModel uploadModel = null;
		
		boolean contains = uploadSharedPreferences.getBoolean(path, false);
		
		if (contains) {
			String key = path;
			
			String fileName = uploadSharedPreferences.getString(String.format("%s_fileName", key), "");
			String parentPath = uploadSharedPreferences.getString(String.format("%s_parentPath", key), "");
			Long parentId = uploadSharedPreferences.getLong(String.format("%s_parentId", key), 0);
			String uploadUrl = uploadSharedPreferences.getString(String.format("%s_uploadUrl", key), "");
			String filePath = uploadSharedPreferences.getString(String.format("%s_filePath", key), "");
			int bytesWrite = uploadSharedPreferences.getInt(String.format("%s_bytesWrite", key), 0);
			
			boolean uploading = uploadSharedPreferences.getBoolean(String.format("%s_uploading", key),
					false);
			
			uploadModel = new UploadModel(key, fileName, parentPath, parentId, uploadUrl, filePath, bytesWrite);
			uploadModel.setUploading(uploading);
		}
		
		return uploadModel;
	}
	
	public void putUploadValue(String path, int percent) {
		SharedPreferences.Editor editor = uploadSharedPreferences.edit();
		
		editor.putInt(path, percent);
		
		editor.commit();
	}
	
	/**
	 * For a model whose path is "/a/b.txt", the flag goes under "/a/b.txt" and the file name under
	 * "/a/b.txt_fileName"; the other fields follow the same pattern. All of them are written in
	 * one commit.
	 */
	public void putUploadModel(UploadModel model) {
		SharedPreferences.Editor editor = uploadSharedPreferences.edit();
		
		editor.putBoolean(model.getPath(), true);
		
		editor.putString(String.format("%s_fileName", model.getPath()), model.getFileName());
		editor.putString(String.format("%s_parentPath", model.getPath()), model.getParentPath());
		editor.putLong(String.format("%s_parentId", model.getPath()), model.getParentId());
		editor.putString(String.format("%s_uploadUrl", model.getPath()), model.getUploadUrl());
		editor.putString(String.format("%s_filePath", model.getPath()), model.getFilePath());
		editor.putInt(String.format("%s_bytesWrite", model.getPath()), model.getBytesWrite());
		editor.putBoolean(String.format("%s_uploading", model.getPath()), model.isUploading());
		
		editor.commit();
	}
	
	/**
	 * Does nothing when path has no entry. With removeAll true the flag and all fields are removed;
	 * otherwise they are kept and the uploading field is set to true.
	 */
	public void removeUploadValue(String path, boolean removeAll) {
		// contains matches the key whatever its type, so a path holding only an int progress value
		// also counts as an entry.
		if (uploadSharedPreferences.contains(path)) {
			SharedPreferences.Editor editor = uploadSharedPreferences.edit();
			
			if (removeAll) {
				editor.remove(path);
				
				editor.remove(String.format("%s_fileName", path));
				editor.remove(String.format("%s_parentPath", path));
				editor.remove(String.format("%s_parentId", path));
				editor.remove(String.format("%s_uploadUrl", path));
				editor.remove(String.format("%s_filePath", path));
				editor.remove(String.format("%s_bytesWrite", path));
				editor.remove(String.format("%s_uploading", path));
			} else {
				editor.putBoolean(String.format("%s_uploading", path), true);
			}
			
			editor.commit();
		}
	}
	
	/**
	 * Only changes to the download file reach the listener; changes to uploads and settings do
	 * not.
	 */
	public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		downloadSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public void clearDownloadPreferences() {
		// Keys are taken from the getAll snapshot and removed in a single commit, which empties
		// the download file.
		Iterator<String> iter = downloadSharedPreferences.getAll().keySet().iterator();
		SharedPreferences.Editor editor = downloadSharedPreferences.edit();
		
		while (iter.hasNext()) {
			editor.remove(iter.next());
		}
		
		editor.commit();
	}
	
	/**
	 * Upload entries are kept rather than removed; each entry is committed separately. Field keys
	 * are skipped: only an entry's own path has a "<path>_fileName" field.
	 */
	public void clearUploadingPreferences() {
		Iterator<String> iter = uploadSharedPreferences.getAll().keySet().iterator();
		
		while (iter.hasNext()) {
			String key = iter.next();
			
			// With the keys "/x", "/x_fileName" and "/x_uploading", only "/x" passes, because no
			// key "/x_fileName_fileName" exists.
			if (uploadSharedPreferences.contains(String.format("%s_fileName", key))) {
				removeUploadValue(key, false);
			}
		}
	}
	
	/**
	 * Returns 0 when no connection type was ever set.
	 */
	public int getConnectionType() {
		return settingsSharedPreferences.getInt("connection", 0);
	}
	
	public void setConnectionType(int connectionType) {
		SharedPreferences.Editor editor = settingsSharedPreferences.edit();
		
		editor.putInt("connection", connectionType);
		
		editor.commit();
	}
	
	public boolean isLogin() {
		return settingsSharedPreferences.getBoolean("login", false);
	}
	
	public void setLogin(boolean login) {
		SharedPreferences.Editor editor = settingsSharedPreferences.edit();
		
		editor.putBoolean("login", login);
		
		editor.commit();
	}
	
	/**
	 * Downloads, uploads and the login flag are written in three separate commits, so they do not
	 * change together. The connection type is left untouched.
	 */
	public void clear() {
		SharedPreferences.Editor editor = null;
		
		editor = downloadSharedPreferences.edit();
		
		editor.clear();
		
		editor.commit();
		
		editor = uploadSharedPreferences.edit();
		
		editor.clear();
		
		editor.commit();

		setLogin(false);
	}
}
