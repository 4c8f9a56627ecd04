/*
 * Fetches a path's metadata JSON through the repository, parses it and writes the entry and its
 * "contents" children to storage. getMetadata saves everything it receives and, on request,
 * descends into named subfolders. refreshMetadata instead reconciles the server listing with the
 * stored children by path. New paths are saved, and stored paths the server no longer lists are
 * removed through removeMetadata together with their local file.
 */
package pl.brilemex.client.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.ex.WebserviceException;
import pl.brilemex.client.model.Metadata;

public class MetadataUtils {
	
	private final Repository repository;
	
	public MetadataUtils(Repository repository) {
		this.repository = repository;
	}
	
	/**
	 * The entry is saved before its contents are read because children take the saved entry's id
	 * as their parent id, which is why the object returned by saveMetadata replaces the parsed
	 * one.
	 */
	public void getMetadata(String path, Long parentId, boolean getAllContents)
			throws WebserviceException, Exception {
		
		String json = repository.getMetadataJson(path);
		
		Metadata metadata = Metadata.parse(json);
		metadata.setParentId(parentId);
		metadata.setPath(path);
		
		metadata = repository.saveMetadata(metadata, true);
		
		try {
			JSONObject jobj = new JSONObject(json);
			JSONArray array = jobj.getJSONArray("contents");
			
			List<Metadata> contentFromWeb = new ArrayList<Metadata>();
			
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					jobj = array.getJSONObject(i);
					
					Metadata contentMetadata = Metadata.parse(jobj.toString());
					
					if (contentMetadata.isDir()) {
						contentMetadata.setClientMtime(Utils.unixFromDate(new Date()));
					}
					
					contentMetadata.setParentId(metadata.getId());
					
					contentMetadata = repository.saveMetadata(contentMetadata, true);
					contentFromWeb.add(contentMetadata);
					
					// Entries with an empty name are not descended into. A subfolder is saved here
					// and then saved again from its own listing at the start of the recursive
					// call.
					if (contentMetadata.isDir() && !contentMetadata.getName().isEmpty() && getAllContents) {
						Logger.log(getClass().getSimpleName(), contentMetadata.getPath());
						getMetadata(contentMetadata.getPath(), metadata.getId(), getAllContents);
					}
				}
			}
		} catch (JSONException e) {
			// missing or unreadable contents are ignored; the entry itself is already saved. Any
			// other failure, in a save or a subfolder, is passed on.
		}
	}
	
	/**
	 * Reconciles the stored children of path with the server listing. A 404 for path removes its
	 * stored entry and local file; any other failure is passed on.
	 */
	public void refreshMetadata(String path, Long parentId, boolean getAllContents) throws Exception {
		try {
			String json = repository.getMetadataJson(path);
			
			// A path already stored keeps its stored fields and takes only the server mtime. A
			// path not yet stored is saved as parsed, under the given parent id.
			Metadata metadata = repository.getMetadataOrderedByPath(path, MetadataSortMethod.SORT_BY_NAME);
			
			if (metadata == null) {
				metadata = Metadata.parse(json);
				metadata.setParentId(parentId);
				
				repository.saveMetadata(metadata, false);
			} else {
				Metadata webMetadata = Metadata.parse(json);
				metadata.setMtime(webMetadata.getMtime());
				
				repository.saveMetadata(metadata, false);
			}
			
			// Unlike in getMetadata, a missing or unreadable contents array is not caught here, so
			// the JSONException reaches the caller.
			JSONObject jobj = new JSONObject(json);
			JSONArray array = jobj.getJSONArray("contents");
			
			List<Metadata> contentFromWeb = new ArrayList<Metadata>();
			
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					Metadata contentMetadata = Metadata.parse(array.getJSONObject(i).toString());
					
					contentMetadata.setParentId(metadata.getId());
					
					contentFromWeb.add(contentMetadata);
					
					if (getAllContents && contentMetadata.isDir() && !contentMetadata.getName().isEmpty()) {
						// Each recursive call catches its own 404, so a subfolder gone from the
						// server removes only that subfolder.
						refreshMetadata(contentMetadata.getPath(), contentMetadata.getParentId(), true);
					}
				}
			}
			
			// When no children are stored, the list is treated as empty, so every server child is
			// saved.
			List<Metadata> contentFromDb = metadata.getContents();
			
			if (contentFromDb == null) {
				contentFromDb = new ArrayList<Metadata>();
			}
			
			boolean add = true;
			
			// Matching is by path only. A child that is already stored is not saved again, so its
			// stored fields change only when a recursive refresh of that folder updates its mtime.
			for (Metadata webm : contentFromWeb) {
				add = true;
				
				for (Metadata dbm : contentFromDb) {
					if (webm.getPath().equals(dbm.getPath())) {
						add = false;
						
						break;
					}
				}
				
				if (add) {
					repository.saveMetadata(webm, false);
				}
				
				add = true;
			}
			
			// Example: the server lists a and b, and storage holds b and c, where c is not
			// uploading. Then a is saved, c and its local file are removed, and b is left as it
			// is.
			boolean remove = true;
			
			for (Metadata dbm : contentFromDb) {
				// Uploading entries are spared whatever the server lists, even when it lists
				// nothing.
				remove = !dbm.getExtraInfo().equals("uploading");
				
				for (Metadata webm : contentFromWeb) {
					if (webm.getPath().equals(dbm.getPath())) {
						remove = false;
						
						break;
					}
				}
				
				if (remove) {
					removeMetadata(dbm.getPath());
				}
				
				remove = true;
			}
		} catch (WebserviceException e) {
			if (e.getResponseCode() != 404) {
				throw e;
			}
			removeMetadata(path);
		}
	}
	
	/**
	 * When a local path is stored, the local file is deleted before the record. A path with no
	 * stored entry does nothing.
	 */
	private void removeMetadata(String path) throws Exception {
		Metadata dbm = repository.getMetadataByPath(path);
		
		if (dbm != null) {
			if (dbm.getLocalPath() != null) {
				File file = new File(dbm.getLocalPath());
				file.delete();
			}
			
			repository.deleteMetadataFromDatabase(path);
		}
	}
	
}
