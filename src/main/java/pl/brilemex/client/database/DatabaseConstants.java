/*
 * Holds the SQL text and names for the app's SQLite database. Each of the seven tables has three
 * statements: create if missing, drop if present, and delete all rows. DatabaseHelper runs the
 * create and drop sets when it builds or upgrades the schema.
 */
package pl.brilemex.client.database;

public class DatabaseConstants {

	public static final String DB_NAME = "filemaster.db";
	/**
	 * SQLiteOpenHelper compares this number with the stored version, and a higher value triggers
	 * DatabaseHelper.onUpgrade, which drops every table. Raising it therefore wipes all local
	 * data.
	 */
	public static final int DB_VERSION = 26;
	
	/**
	 * Because of "if not exists", running this on a database that already has the table leaves it
	 * unchanged. The columns come from several concatenated pieces, and the commas at the ends of
	 * the pieces keep them separate.
	 */
	public static final String CREATE_TABLE_USER_DATA = "create table if not exists user_data"
			+ " (total_space integer, available_space integer, access_token text, refresh_token text, expires_in integer, token_type text, scope text, storage_secret_key text, storage_access_key text, storage_bucket_name text, queue_name text," 
			+ "account_type text, username text, password text," 
			+ "create_date text,"
			+ "update_date text)";
	public static final String DROP_TABLE_USER_DATA = "drop table if exists user_data";
	/**
	 * Unlike the drop statement, this empties the table and keeps its columns.
	 */
	public static final String DELETE_TABLE_USER_DATA = "delete from user_data";

	public static final String CREATE_TABLE_DEVICE_DATA = "create table if not exists device_data (hostname text, device_id integer, access_token text, refresh_token text, expires_in integer, token_type text, scope text)";
	public static final String DROP_TABLE_DEVICE_DATA = "drop table if exists device_data";
	public static final String DELETE_TABLE_DEVICE_DATA = "delete from device_data";

	/**
	 * The three server tables share one layout: an autoincrement id, a name and an integer wage.
	 */
	public static final String CREATE_TABLE_MANAGEMENT_SERVERS = "create table if not exists management_servers (id integer primary key autoincrement, name text, wage integer)";
	public static final String DROP_TABLE_MANAGEMENT_SERVERS = "drop table if exists management_servers";
	public static final String DELETE_TABLE_MANAGEMENT_SERVERS = "delete from management_servers";

	public static final String CREATE_TABLE_NOTIFICATION_SERVERS = "create table if not exists notification_servers (id integer primary key autoincrement, name text, wage integer)";
	public static final String DROP_TABLE_NOTIFICATION_SERVERS = "drop table if exists notification_servers";
	public static final String DELETE_TABLE_NOTIFICATION_SERVERS = "delete from notification_servers";

	public static final String CREATE_TABLE_STORAGE_SERVERS = "create table if not exists storage_servers (id integer primary key autoincrement, name text, wage integer)";
	public static final String DROP_TABLE_STORAGE_SERVERS = "drop table if exists storage_servers";
	public static final String DELETE_TABLE_STORAGE_SERVERS = "delete from storage_servers";

	/**
	 * SQLite has no boolean type, so is_dir and is_favourite are stored as integers. mtime is text
	 * while client_mtime is real.
	 */
	public static final String CREATE_TABLE_METADATA = "create table if not exists metadata (id integer primary key autoincrement, parent_id integer, path text, name text, extra_info text, checksum text, size integer, is_dir integer, is_favourite integer, mtime text, client_mtime real, local_path text, thumb text)";
	public static final String DROP_TABLE_METADATA = "drop table if exists metadata";
	public static final String DELETE_TABLE_METADATA = "delete from metadata";

	/**
	 * A key/value table whose text id is the primary key, so each id holds at most one value and
	 * inserting a second row with the same id fails.
	 */
	public static final String CREATE_TABLE_SETTINGS = "create table if not exists settings (id text primary key, value text)";
	public static final String DROP_TABLE_SETTINGS = "drop table if exists settings";
	public static final String DELETE_TABLE_SETTINGS = "delete from settings";

	public static final String SETTINGS_KEY_LAST_MODIFIED_TIME = "last_modified_time";

}
