/*
 * Names three orderings a metadata query can ask for, by name or by date.
 */
package pl.brilemex.client.util;

public enum MetadataSortMethod {
	SORT_BY_NAME,
	
	SORT_BY_DATE_DESC,
	
	SORT_BY_DATE_ASC
}
