/*
 * Keeps one shared SQLiteOpenHelper for the app's database. SQLiteOpenHelper calls onCreate when
 * the database file is first created and onUpgrade when the stored version is lower than
 * DB_VERSION. The upgrade does not migrate anything: it drops all seven tables and rebuilds them
 * empty through onCreate.
 */
package pl.brilemex.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pl.brilemex.client.util.Logger;

/**
 * The helper of SQLite database. It creates new database, and also updates the
 * version of database and destroys all old tables.
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DEBUG_TAG = "SqLiteFileMasterManager";

	/**
	 * Created lazily by the first getInstance call and reused by every later call.
	 */
	private static DatabaseHelper sInstance;

	public static DatabaseHelper getInstance(Context context) {
		if (sInstance == null) {
			// Keeps the application context rather than the caller's, so the shared helper does
			// not hold on to a passed-in activity.
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private DatabaseHelper(Context context) {
		// A null cursor factory gives the default cursors.
		super(context, DatabaseConstants.DB_NAME, null, DatabaseConstants.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.log(DEBUG_TAG, "Database creating...");
		// Tables are created independently and have no foreign keys between them, so their order
		// does not matter.
		db.execSQL(DatabaseConstants.CREATE_TABLE_USER_DATA);
		db.execSQL(DatabaseConstants.CREATE_TABLE_DEVICE_DATA);
		db.execSQL(DatabaseConstants.CREATE_TABLE_MANAGEMENT_SERVERS);
		db.execSQL(DatabaseConstants.CREATE_TABLE_NOTIFICATION_SERVERS);
		db.execSQL(DatabaseConstants.CREATE_TABLE_STORAGE_SERVERS);
		db.execSQL(DatabaseConstants.CREATE_TABLE_METADATA);
		db.execSQL(DatabaseConstants.CREATE_TABLE_SETTINGS);
		Logger.log(DEBUG_TAG, "Database " + DatabaseConstants.DB_NAME + " ver." + DatabaseConstants.DB_VERSION + " created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.log(DEBUG_TAG, "Database updating...");
		Logger.log(DEBUG_TAG, "Database " + DatabaseConstants.DB_NAME + " updated from ver." + oldVersion + " to ver." + newVersion);
		// Runs whatever oldVersion is: going from 25 to 26 drops tokens, server lists, metadata
		// and settings alike.
		db.execSQL(DatabaseConstants.DROP_TABLE_USER_DATA);
		db.execSQL(DatabaseConstants.DROP_TABLE_DEVICE_DATA);
		db.execSQL(DatabaseConstants.DROP_TABLE_MANAGEMENT_SERVERS);
		db.execSQL(DatabaseConstants.DROP_TABLE_NOTIFICATION_SERVERS);
		db.execSQL(DatabaseConstants.DROP_TABLE_STORAGE_SERVERS);
		db.execSQL(DatabaseConstants.DROP_TABLE_METADATA);
		db.execSQL(DatabaseConstants.DROP_TABLE_SETTINGS);
		Logger.log(DEBUG_TAG, "All data is lost.");
		// Reuses onCreate to rebuild the current schema with every table empty.
		onCreate(db);
	}
}
