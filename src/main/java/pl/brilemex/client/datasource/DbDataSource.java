/*
 * Keeps a local SQLite copy of the account, the device's tokens, three server lists, a tree of
 * file and folder entries and a last-modified time, turning rows into model objects and back. The
 * save methods write through one shared database handle, and several then read the row back, so
 * callers get what the table now holds rather than the object they passed in. File entries are
 * linked by parent_id, and the folder operations (listing, deleting, moving) walk that link
 * recursively from a path. The row readers take columns by position, so they depend on each
 * table's column order.
 */
package pl.brilemex.client.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.brilemex.client.database.DatabaseHelper;
import pl.brilemex.client.model.DeviceData;
import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.model.Server;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.MetadataSortMethod;
import pl.brilemex.client.util.Utils;

/**
 * Common database operations.
 */
final class DbDataSource {
    /**
     * Handle shared by every method; many of them also use it as the lock object for their
     * synchronized blocks, so those blocks run one at a time on it.
     */
    private SQLiteDatabase database;
    /**
     * Source of the handle; saveUserData asks it again for a writable database before its first
     * insert.
     */
    private DatabaseHelper dbHelper;

    /**
     * Opens the writable database at construction, so every method can query as soon as the object
     * exists.
     */
    public DbDataSource(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /* UserData management */

    public UserData saveUserData(UserData userData) {
        // Upserts the single account row: with no row yet it inserts, otherwise it updates every
        // row of user_data with no filter, which keeps the table at one row. The values are built
        // before the existence check, so the create and update dates must both be set on the
        // object.
        ContentValues values = getContentValuesForUserData(userData);
        boolean notExists = getUserData() == null;
        try {
            if (notExists) {
                database = dbHelper.getWritableDatabase();
                synchronized (database) {
                    database.insert("user_data", null, values);
                }
            } else {
                synchronized (database) {
                    database.update("user_data", values, null, null);
                }
            }
        } finally {
            if (database != null && database.isOpen())
                {}
        }
        // Server lists are stored only with the first insert; later saves of the account leave the
        // three server tables as they were, and the server save methods must be called to change
        // them.
        if(notExists){
            saveManagementServers(userData.getManagementServers());
            saveNotificationServers(userData.getNotificationServers());
            saveStorageServers(userData.getStorageServers());
        }
        // Reads the row back, so the returned object carries dates re-parsed from their stored
        // text rather than the caller's instances.
        return getUserData();
    }

    public UserData getUserData() {
        UserData userData = null;
        try {
            synchronized (database) {
                // Only the first row is mapped, and an empty table gives null; saveUserData relies
                // on that null to choose between insert and update.
                Cursor cursor = database.query("user_data", null, null, null, null, null, null);
                boolean hasElements = cursor.moveToFirst();
                if (hasElements) {
                    userData = cursorToUserData(cursor);
                }
                cursor.close();
            }
        } finally {
            if (database != null && database.isOpen())
                {}
        }
        return userData;
    }

    /* DeviceData management */

    public DeviceData saveDeviceData(DeviceData deviceData) {
        // Replaces rather than updates: all device rows are removed and one fresh row is inserted
        // inside the same lock, so after the call the table holds just this record.
        try {
            synchronized (database) {
                database.delete("device_data", null, null);
                ContentValues values = new ContentValues();
                values.put("hostname", deviceData.getHostname());
                values.put("device_id", deviceData.getDeviceId());
                values.put("access_token", deviceData.getAccessToken());
                values.put("refresh_token", deviceData.getRefreshToken());
                values.put("expires_in", deviceData.getExpiresIn());
                values.put("token_type", deviceData.getTokenType());
                values.put("scope", deviceData.getScope());
                database.insert("device_data", null, values);
            }
        } finally {
            if (database != null && database.isOpen())
                {}
        }
        // The returned value is re-read from the table, so it is null if the insert added no row.
        return getDeviceData();
    }

    public DeviceData getDeviceData() {
        DeviceData deviceData = null;
        try {
            synchronized (database) {
                // As with user data, only the first row is mapped and an empty table yields null.
                Cursor cursor = database.query("device_data", null, null, null, null, null, null);
                boolean hasElements = cursor.moveToFirst();
                if (hasElements) {
                    deviceData = cursorToDeviceData(cursor);
                }
                cursor.close();
            }
        } finally {
            if (database != null && database.isOpen())
                {}
        }
        return deviceData;
    }

    /* Server management */

    public void saveManagementServers(List<Server> servers) {
        // Each server wrapper only picks its table; all three tables are written by saveServers
        // and read by cursorToServer with the same name and wage layout.
        saveServers(servers, "management_servers");
    }

    public void saveNotificationServers(List<Server> servers) {
        saveServers(servers, "notification_servers");
    }

    public void saveStorageServers(List<Server> servers) {
        saveServers(servers, "storage_servers");
    }

    public List<Server> getManagementServers() {
        return getServers("management_servers");
    }

    public List<Server> getNotificationServers() {
        return getServers("notification_servers");
    }

    public List<Server> getStorageServers() {
        return getServers("storage_servers");
    }

    /* Metadata management */

    public Metadata saveMetadata(Metadata metadata, boolean updateStatusOnly) {
        // The path is encoded before the lookup, so both the existing-row check and the stored
        // value use the encoded form; later lookups by path must pass the same encoded text.
        metadata.setPath(Utils.UtfEncodeDatabase(metadata.getPath()));

        Metadata meta = getMetadataByPath(metadata.getPath());

        // When the path already has a row, the stored id and parent_id replace the caller's, so a
        // save cannot re-parent an entry; with updateStatusOnly the stored favourite flag is kept
        // too, while every other field is overwritten.
        if (meta != null) {
            metadata.setId(meta.getId());
            metadata.setParentId(meta.getParentId());
            if (updateStatusOnly) {
                metadata.setFavourite(meta.isFavourite());
            }
        }

        ContentValues values = getContentValuesFromMetadata(metadata);
        try {
            // Insert or update runs in one transaction; on insert the new row id is written back
            // into the caller's object, which is also the object returned.
            database.beginTransaction();
            if (meta == null) {
                long insertId = database.insert("metadata", null, values);
                metadata.setId(insertId);
            } else {
                database.update("metadata", values, "id=" + metadata.getId(), null);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return metadata;
    }

    public Metadata getMetadata(Long id) {
        Metadata metadata = null;
        if (id != null) {
            try {
                synchronized (database) {
                    // Looks up by primary key; a null id skips the query and returns null.
                    Cursor cursor = database.query("metadata", null, "id=" + id, null, null, null, null);
                    boolean hasElements = cursor.moveToFirst();
                    if (hasElements) {
                        metadata = cursorToMetadata(cursor);
                    }
                    cursor.close();
                }
            } finally {
                if (database != null && database.isOpen())
                    {}
            }
        }
        return metadata;
    }

    public Metadata getMetadataByPath(String path) {
        Metadata metadata = null;
        if (path != null && !path.isEmpty()) {
            // An exact match, so a path differing only in case or at a "%" or "_" finds no other
            // row. A null or empty path returns null without querying.
            Cursor cursor = database.query("metadata", null, "path = ?", new String[] { path }, null, null, null);
            boolean hasElements = cursor.moveToFirst();
            if (hasElements) {
                metadata = cursorToMetadata(cursor);
            }
            cursor.close();
        }
        return metadata;
    }

    public Metadata getMetadataOrderedByPath(String path, MetadataSortMethod orderType) {
        Metadata metadata = null;
        // This is an exact match, like getMetadataByPath. A null path becomes the text "null"
        // and matches only a row with that literal path.
        Cursor cursor = database.query("metadata", null, "path = ?", new String[] { String.valueOf(path) }, null, null, null);
        boolean hasElements = cursor.moveToFirst();
        if (hasElements) {
            metadata = cursorToMetadata(cursor);
        }
        cursor.close();
        cursor = null;
        // query for metadata object of chosen path,
        // later contents will be added

        List<Metadata> metadataContents = new ArrayList<>();
        if (metadata != null) {
            // Every order puts folders first, since is_dir desc sorts 1 before 0. SORT_BY_NAME
            // then sorts by name, and the date orders by mtime newest or oldest first. Example: a
            // file "a.txt" and a folder "z" are listed as z, then a.txt.
            switch (orderType) {
                case SORT_BY_NAME:
                    cursor = database.query("metadata", null, "parent_id=" + metadata.getId(), null, null, null, "is_dir desc, name");
                    break;
                case SORT_BY_DATE_DESC:
                    cursor = database.query("metadata", null, "parent_id=" + metadata.getId(), null, null, null, "is_dir desc, mtime desc");
                    break;
                case SORT_BY_DATE_ASC:
                    cursor = database.query("metadata", null, "parent_id=" + metadata.getId(), null, null, null, "is_dir desc, mtime");
                    break;
            }

            // Each child row is mapped before the cursor advances. The list is attached even when
            // empty, so an entry found here always comes back with non-null contents.
            hasElements = cursor.moveToFirst();
            while (hasElements) {
                Metadata tmpMetadata = cursorToMetadata(cursor);
                hasElements = cursor.moveToNext();
                metadataContents.add(tmpMetadata);
            }
            cursor.close();
            metadata.setContents(metadataContents);
        }

        return metadata;
    }

    public List<Metadata> getDirectories(Long parentId) {
        List<Metadata> metadataList = new ArrayList<>();

        // Only direct child folders of parentId are returned, in table order. A null parentId
        // gives the condition parent_id=null, which SQL never matches, so the list comes back
        // empty.
        Cursor cursor = database.query("metadata", null, "parent_id=" + parentId + " and is_dir=1", null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Metadata metadata = cursorToMetadata(cursor);
            metadataList.add(metadata);
            cursor.moveToNext();

        }
        cursor.close();
        return metadataList;
    }

    public List<Metadata> getFavouritesMetadata() {
        List<Metadata> metadataList = new ArrayList<>();

        // Collects every favourite entry in the whole tree, whatever its parent, in table order.
        Cursor cursor = database.query("metadata", null, "is_favourite=1", null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Metadata metadata = cursorToMetadata(cursor);
            metadataList.add(metadata);
            cursor.moveToNext();

        }
        cursor.close();
        return metadataList;
    }

    /**
     * Expects rows for both the path and its parent. The entry and everything under it are
     * removed, sub-folders first. The parent's refreshed, name-sorted listing is returned.
     */
    public Metadata deleteMetadata(String path) {
        // The name-sorted read also loads the direct children that the loop below walks.
        Metadata meta = getMetadataOrderedByPath(path, MetadataSortMethod.SORT_BY_NAME);
        Metadata parentMetadata = getMetadata(meta.getParentId());

        if (meta.getContents() != null) {
            for (Metadata mt : meta.getContents()) {
                if (mt.isDir()) {
                    deleteMetadata(mt.getPath());
                }
                // For a folder child, the recursive call has already deleted its row, so this
                // delete matches nothing and removes only file rows here.
                database.delete("metadata", "id=" + mt.getId(), null);
            }
        }

        database.delete("metadata", "id=" + meta.getId(), null);
        // The parent was read before any delete, so its path is still known; its listing is built
        // after all the removals and no longer contains the deleted entry.
        return getMetadataOrderedByPath(parentMetadata.getPath(), MetadataSortMethod.SORT_BY_NAME);
    }

    public Metadata moveFile(String oldPath, String newPath) {
        // Read before the row changes, so a folder's children are known when they follow it below.
        Metadata oldMt = getMetadataOrderedByPath(oldPath, MetadataSortMethod.SORT_BY_NAME);

        File newFile = new File(newPath);
        String parentPath = newFile.getParent();
        // File.getParent drops the last path part: newPath "/a/b/c.txt" gives "/a/b", whose row
        // supplies the new parent_id, so the target folder needs a row already.
        Metadata parentMetadata = getMetadataByPath(parentPath);
        try {
            synchronized (database) {
                ContentValues values = new ContentValues();
                values.put("path", newPath);
                values.put("name", newFile.getName());
                values.put("parent_id", parentMetadata.getId());

                // The row is matched by its old path; oldPath is turned into text, so null would
                // match only a literal "null" path.
                database.update("metadata", values, "path=?", new String[] { String.valueOf(oldPath) });
            }
        } finally {
            if (database != null && database.isOpen())
                {}
        }

        // Each child goes under newPath with its own name: newPath "/a/b" and child "c" give
        // "/a/b/c". A missing separator is added.
        if (oldMt != null && oldMt.isDir()) {
            // for directories - move every child recursively
            for (Metadata metadata : oldMt.getContents()) {
                // The folder's own row is updated before this loop, so each recursive call finds
                // the folder under its new path when it looks up the child's new parent.
                moveFile(metadata.getPath(), String.format("%s%s", newPath.endsWith("/") ? newPath : newPath + "/", metadata.getName()));
            }
        }

        // Re-read by the new path, so the result is null if no row had oldPath.
        return getMetadataByPath(newPath);
    }

    public void setLastModifiedTime(Double time) {
        ContentValues values = new ContentValues();
        try {
            synchronized (database) {
                // Keeps a single settings row with id last_modified_time: its value is updated
                // when the row exists and inserted otherwise. The value is stored through
                // Double.toString, so 1500000000.0 is saved as "1.5E9".
                Cursor cursor = database.query("settings", null, "id='last_modified_time'", null, null, null, null);
                if (cursor.moveToFirst()) {
                    values.put("value", time.toString());
                    database.update("settings", values, "id='last_modified_time'", null);
                } else {
                    values.put("id", "last_modified_time");
                    values.put("value", time.toString());
                    database.insert("settings", null, values);
                }
                cursor.close();
            }
        } finally {
            if (database != null && database.isOpen())
                {}
        }
    }

    public Double getLastModifiedTime() {
        String time = null;
        try {
            synchronized (database) {
                Cursor cursor = database.query("settings", null, "id='last_modified_time'", null, null, null, null);
                if (cursor.moveToFirst()) {
                    // Read by position, so this depends on the value being the second column of
                    // the settings row.
                    time = cursor.getString(1);
                }
                cursor.close();
            }
        } finally {
            if (database != null && database.isOpen())
                {}
        }
        // A missing row gives null rather than a parsed time.
        return time == null ? null : Utils.parseUnixTime(time);
    }

    public void clearData() {
        try {
            synchronized (database) {
                // Empties every table this class writes, all under one lock; the tables themselves
                // remain.
                database.execSQL("delete from user_data");
                database.execSQL("delete from device_data");
                database.execSQL("delete from management_servers");
                database.execSQL("delete from notification_servers");
                database.execSQL("delete from storage_servers");
                database.execSQL("delete from metadata");
                database.execSQL("delete from settings");
            }
        } finally {
            if (database != null && database.isOpen())
                {}
        }
    }

    private void saveServers(List<Server> servers, String serverTable) {
        try {
            synchronized (database) {
                // The table is cleared first, so the given list fully replaces what was stored,
                // and an empty list leaves the table empty.
                database.delete(serverTable, null, null);
                for (Server server : servers) {
                    ContentValues values = new ContentValues();
                    values.put("name", server.getName());
                    values.put("wage", server.getWage());
                    database.insert(serverTable, null, values);
                }
            }
        } finally {
            if (database != null && database.isOpen())
                {}
        }
    }

    private List<Server> getServers(String serverTable) {
        List<Server> servers = new ArrayList<>();
        try {
            synchronized (database) {
                // Rows come back in table order with no sorting.
                Cursor cursor = database.query(serverTable, null, null, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Server server = cursorToServer(cursor);
                    servers.add(server);
                    cursor.moveToNext();
                }
                // Make sure to close the cursor
                cursor.close();
            }
        } finally {
            if (database != null && database.isOpen())
                {}
        }
        return servers;
    }

    private UserData cursorToUserData(Cursor cursor) {
        // Columns are read by position in the table's column order, so adding or reordering a
        // column in user_data shifts every field read after it.
        int index = 0;
        UserData userData = new UserData();
        userData.setTotalSpace(cursor.getLong(index++));
        userData.setAvailableSpace(cursor.getLong(index++));
        userData.setAccessToken(cursor.getString(index++));
        userData.setRefreshToken(cursor.getString(index++));
        userData.setExpiresIn(cursor.getInt(index++));
        userData.setTokenType(cursor.getString(index++));
        userData.setScope(cursor.getString(index++));
        userData.setStorageSecretKey(cursor.getString(index++));
        userData.setStorageAccessKey(cursor.getString(index++));
        userData.setStorageBucketName(cursor.getString(index++));
        userData.setQueueName(cursor.getString(index++));
        userData.setAccountType(cursor.getString(index++));
        userData.setUsername(cursor.getString(index++));
        userData.setPassword(cursor.getString(index++));
        Date createDate;
        try {
            // Both dates use the same pattern that getContentValuesForUserData writes; text that
            // fails to parse is replaced by the current time instead of failing the read.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            createDate = dateFormat.parse(cursor.getString(index++));
        } catch (ParseException e) {
            createDate = new Date();
        }

        Date updateDate;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            updateDate = dateFormat.parse(cursor.getString(index++));
        } catch (ParseException e) {
            updateDate = new Date();
        }

        userData.setCreateDate(createDate);
        userData.setUpdateDate(updateDate);

        return userData;
    }

    private DeviceData cursorToDeviceData(Cursor cursor) {
        int index = 0;
        DeviceData deviceData = new DeviceData();
        deviceData.setHostname(cursor.getString(index++));
        deviceData.setDeviceId(cursor.getInt(index++));
        deviceData.setAccessToken(cursor.getString(index++));
        deviceData.setRefreshToken(cursor.getString(index++));
        deviceData.setExpiresIn(cursor.getInt(index++));
        deviceData.setTokenType(cursor.getString(index++));
        deviceData.setScope(cursor.getString(index++));
        return deviceData;
    }

    private Server cursorToServer(Cursor cursor) {
        // Reads name, then wage, by position.
        int index = 0;
        Server server = new Server();
        server.setName(cursor.getString(index++));
        server.setWage(cursor.getInt(index++));
        return server;
    }

    private Metadata cursorToMetadata(Cursor cursor) {
        // Positional like the other readers: id first, then the fields
        // getContentValuesFromMetadata writes, in the metadata table's column order.
        int index = 0;
        Metadata metadata = new Metadata();
        metadata.setId(cursor.getLong(index++));
        metadata.setParentId(cursor.getLong(index++));
        metadata.setPath(cursor.getString(index++));
        metadata.setName(cursor.getString(index++));
        metadata.setExtraInfo(cursor.getString(index++));
        metadata.setChecksum(cursor.getString(index++));
        metadata.setSize(cursor.getLong(index++));
        metadata.setDir(cursor.getInt(index++) == 1 ? true : false);
        // boolean value is 1 for true and 0 for false

        metadata.setFavourite(cursor.getInt(index++) == 1 ? true : false);
        // boolean value is 1 for true and 0 for false

        metadata.setMtime(cursor.getString(index++));
        // clientMtime is read as a double, while mtime stays text.
        metadata.setClientMtime(cursor.getDouble(index++));
        metadata.setLocalPath(cursor.getString(index++));
        metadata.setThumb(cursor.getString(index++));
        return metadata;
    }

    private ContentValues getContentValuesForUserData(UserData userData) {
        ContentValues values = new ContentValues();
        values.put("total_space", userData.getTotalSpace());
        values.put("available_space", userData.getAvailableSpace());
        values.put("access_token", userData.getAccessToken());
        values.put("refresh_token", userData.getRefreshToken());
        values.put("expires_in", userData.getExpiresIn());
        values.put("token_type", userData.getTokenType());
        values.put("scope", userData.getScope());
        values.put("storage_secret_key", userData.getStorageSecretKey());
        values.put("storage_access_key", userData.getStorageAccessKey());
        values.put("storage_bucket_name", userData.getStorageBucketName());
        values.put("queue_name", userData.getQueueName());
        values.put("account_type", userData.getAccountType());
        values.put("username", userData.getUsername());
        values.put("password", userData.getPassword());
        // Dates are stored as text in this pattern and parsed back with it in cursorToUserData;
        // format throws on a null date, so both dates must be set.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put("create_date", dateFormat.format(userData.getCreateDate()));
        values.put("update_date", dateFormat.format(userData.getUpdateDate()));
        return values;
    }

    private ContentValues getContentValuesFromMetadata(Metadata metadata) {
        ContentValues values = new ContentValues();
        // The id is left out, so an insert takes a new id from SQLite and an update keeps the
        // row's existing id.
        values.put("parent_id", metadata.getParentId());
        values.put("path", metadata.getPath());
        values.put("name", metadata.getName());
        values.put("extra_info", metadata.getExtraInfo());
        values.put("checksum", metadata.getChecksum());
        values.put("size", metadata.getSize());
        // Booleans go in through ContentValues and SQLite stores them as 1 or 0, which
        // cursorToMetadata compares with 1.
        values.put("is_dir", metadata.isDir());
        values.put("is_favourite", metadata.isFavourite());
        values.put("mtime", metadata.getMtime());
        values.put("client_mtime", metadata.getClientMtime());
        values.put("local_path", metadata.getLocalPath());
        values.put("thumb", metadata.getThumb());
        return values;
    }
}
