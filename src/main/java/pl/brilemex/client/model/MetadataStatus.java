/*
 * Enumerates three status values: NONE, UPLOADING and DOWNLOADING.
 */
package pl.brilemex.client.model;

public enum MetadataStatus {
	
	NONE,
	UPLOADING,
    DOWNLOADING
}
