/*
 * Holds one store entry and nests a folder's children in contents. An entry is either parsed from
 * a server JSON reply or filled field by field by other code. parse fills only the fields the
 * reply carries. id, parentId, favourite, localPath, thumb and the public pages, dirty and
 * downloadProgress fields keep their defaults until other code sets them.
 */
package pl.brilemex.client.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.brilemex.client.util.Logger;

/**
 * A file or folder of the store, as kept in the "metadata" table. contents holds a folder's
 * children and is never null.
 */
public class Metadata {

	/**
	 * Boxed, so it stays null until set; parse leaves it null.
	 */
	private Long id;
	private Long parentId;
	private String path;
	private String name;
	private String extraInfo;
	private String checksum;
	private long size;
	private boolean dir;
	private boolean favourite;
	/**
	 * Kept as the reply's text. parse stores "0", not "", when the key is missing.
	 */
	private String mtime;
	/**
	 * Read with optDouble, so a fractional value keeps its fraction.
	 */
	private double clientMtime;
	private String localPath;
	private String thumb;
	private List<Metadata> contents = new ArrayList<Metadata>();

	public int pages;
	public boolean dirty;
	public float downloadProgress;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isDir() {
		return dir;
	}

	public void setDir(boolean dir) {
		this.dir = dir;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public String getMtime() {
		return mtime;
	}

	public void setMtime(String mtime) {
		this.mtime = mtime;
	}

	public double getClientMtime() {
		return clientMtime;
	}

	public void setClientMtime(double clientMtime) {
		this.clientMtime = clientMtime;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public List<Metadata> getContents() {
		return contents;
	}

	public void setContents(List<Metadata> contents) {
		// Stores the given list itself, so later edits to that list show through getContents.
		this.contents = contents;
	}

	/**
	 * The parent folder's path: "/docs" for "/docs/a.txt", "/" for "/docs", null for "/".
	 */
	public String getParent() {
		// java.io.File splits on the platform separator, which is "/" on Android.
		return path == null ? null : new File(path).getParent();
	}

	/**
	 * Reads one entry, without its contents. Throws on malformed JSON or an error response;
	 * missing strings become "" and missing numbers 0.
	 */
	public static Metadata parse(String data) throws JSONException, Exception {
		Metadata metadata = new Metadata();
		JSONObject json = new JSONObject(data);

		// The error text becomes the exception message and is logged before the throw.
		if (json.has("error")) {
			Exception ex = new Exception(json.getString("error"));
			Logger.log("Metadata", ex);
			throw ex;
		}

		// The opt readers never throw on a missing key, so only the JSONObject constructor and the
		// error check above can fail.
		metadata.setPath(json.optString("path", ""));
		metadata.setName(json.optString("name", ""));
		metadata.setExtraInfo(json.optString("extra_info", ""));
		metadata.setChecksum(json.optString("checksum", ""));
		metadata.setSize(json.optLong("size", 0));
		metadata.setDir(json.optBoolean("is_dir", false));
		metadata.setMtime(json.optString("mtime", "0"));
		metadata.setClientMtime(json.optDouble("client_mtime", 0));

		return metadata;
	}
}
