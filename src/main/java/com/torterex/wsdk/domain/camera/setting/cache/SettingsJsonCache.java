/*
 * Stores settings JSON bytes in one SQLite table with a row per firmware version, looked up by the
 * version string. init opens the database readable or writable and must run before the get, remove
 * and write methods; finish closes it. A schema version change in either direction drops the table
 * and recreates it empty. Failures are logged and turned into an empty array or false instead of
 * being thrown.
 */
package com.torterex.wsdk.domain.camera.setting.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.common.GPByteUtils;

/**
 * An implementation based on {@link SQLiteOpenHelper} to cache SettingsJson to device primary storage
 */

public class SettingsJsonCache extends SQLiteOpenHelper {

    private static final String TAG = SettingsJsonCache.class.getSimpleName();

    private static final String DATABASE_NAME = "gpsj";
    /**
     * Changing this triggers onUpgrade or onDowngrade, which discard every cached row.
     */
    private static final int DATABASE_VERSION = 1;
    // table name
    private static final String TABLE_NAME = "SETTINGS_JSON";
    // columns of TABLE_NAME
    private static final String COLUMN_NAME_ID = "_id";
    private static final String COLUMN_NAME_FIRMWARE_VERSION = "FIRMWARE_VERSION";
    private static final String COLUMN_NAME_DATA = "_data";

    // column set for selection
    private static final String[] COLUMNS_ALL = {COLUMN_NAME_ID, COLUMN_NAME_FIRMWARE_VERSION, COLUMN_NAME_DATA};


    /**
     * _id as INTEGER PRIMARY KEY aliases the rowid. Firmware version has no unique constraint, so
     * one row per version holds only because createOrUpdateJson updates an existing row.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    COLUMN_NAME_ID + " INTEGER PRIMARY KEY," +
                    COLUMN_NAME_FIRMWARE_VERSION + " TEXT, " +
                    COLUMN_NAME_DATA + " BLOB )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    private SQLiteDatabase mDb;
    /**
     * Set by init; while false, including before init runs, the write methods go ahead and rely on
     * mDb being open.
     */
    private boolean mIsReadOnly;

    public SettingsJsonCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * A safe close for cursor
     */
    private void safeClose(Cursor c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable e) {
            // ignore
        }
    }

    public void init(boolean readOnly) {
        if (readOnly) {
            mDb = getReadableDatabase();
        } else {
            mDb = getWritableDatabase();
        }
        // Read-only mode makes removeJson and createOrUpdateJson return false without touching the
        // database.
        mIsReadOnly = readOnly;
    }

    public void finish() {
        // Nulls mDb so later reads return empty and a second finish does nothing.
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        // Drops all cached rows and recreates the schema; nothing is migrated.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrade is handled the same way instead of SQLiteOpenHelper's default of throwing.
        onUpgrade(db, oldVersion, newVersion);
    }

    private Cursor getCachedEntryCursor(String firmwareVersion, String[] columns) {
        if (mDb != null) {
            String whereClause = COLUMN_NAME_FIRMWARE_VERSION + " = ?";
            String[] whereArgs = { firmwareVersion};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            // Distinct query on the version; null is returned instead when init has not run or
            // finish has closed the database.
            return mDb.query(true, TABLE_NAME, columns,
                    whereClause, whereArgs, groupBy,
                    having, orderBy, limit);
        }
        return null;
    }

    /**
     * get the json cache.
     * @return if the json cache exist, return the json data. Otherwise return empty byte array
     */
    @NonNull
    public byte[] getJson(@NonNull String firmwareVersion) {
        Cursor cursor = null;
        byte[] data = GPByteUtils.EMPTY_BYTES;
        try {
            cursor = getCachedEntryCursor(firmwareVersion, COLUMNS_ALL);
            if (cursor != null && cursor.moveToFirst()) {
                int dataColumnIndex = cursor.getColumnIndex(COLUMN_NAME_DATA);
                // Only the first matching row is read; getBlob can return null for a NULL column,
                // which is mapped to the empty array below.
                data = cursor.getBlob(dataColumnIndex);
            } else {
                Log.d(TAG, "getJson: settings.json not cached for firmwareVersion:" + firmwareVersion);
            }
        } catch (Throwable e) {
            Log.e(TAG, "getJson: error", e);
        } finally {
            safeClose(cursor);
        }
        // A missing row, a closed database and an error all give the same empty array, so callers
        // cannot tell them apart.
        return data == null ? GPByteUtils.EMPTY_BYTES : data;
    }

    /**
     * Remove firmware cache settings if it's existing
     * @param firmwareVersion The associated firmwareVersion;
     */
    public boolean removeJson(String firmwareVersion) {
        if (mIsReadOnly) return false;
        try {
            // With mDb null this throws, and the catch turns that into false.
            int affected = mDb.delete(TABLE_NAME,
                    COLUMN_NAME_FIRMWARE_VERSION + " = ? ",
                    new String[]{firmwareVersion});
            // False also when no row matched.
            return affected > 0;
        } catch (Throwable e) {
            Log.e(TAG, "removeJson: error", e);
            return false;
        }
    }

    /**
     * @return if data was created or updated.
     */
    public boolean createOrUpdateJson(String firmwareVersion, byte[] data) {
        // A null or empty version is rejected, so no row is ever keyed by one.
        if (mIsReadOnly || TextUtils.isEmpty(firmwareVersion)) return false;
        Cursor cursor = null;
        try {
            // first we will check if the specified fw version has been cached.

            cursor = mDb.query(true, TABLE_NAME, new String[]{COLUMN_NAME_ID},
                    COLUMN_NAME_FIRMWARE_VERSION + "= ?",
                    new String[]{firmwareVersion},
                    null, null, null, null);

            // existing cached entry id. set to -1 by default
            int existingEntryId = -1;

            if (cursor != null && cursor.moveToFirst()) {
                // Example: a row with _id 3 for version X makes the next call for X update row 3
                // instead of inserting a second X row.
                existingEntryId = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID));
            }

            // Create a new map of values. where column names are the keys
            ContentValues values = new ContentValues(2);
            values.put(COLUMN_NAME_FIRMWARE_VERSION, firmwareVersion);
            values.put(COLUMN_NAME_DATA, data);

            // Rowids assigned by SQLite are positive, so -1 never matches a real entry. On the
            // insert path, insert returns -1 on failure, which is reported as false.
            if (existingEntryId >= 0) {
                // an existing cached entry for updating
                String whereClause = COLUMN_NAME_ID + " = ? ";
                String[] whereArgs = {String.valueOf(existingEntryId)};
                mDb.update(TABLE_NAME, values, whereClause, whereArgs);
                Log.d(TAG, "createOrUpdateJson: update");
            } else {
                // create a new cache record for storing the settings json
                if (mDb.insert(TABLE_NAME, null, values) == -1) return false;
                Log.d(TAG, "createOrUpdateJson: create");
            }
            return true;
        } catch (Throwable e) {
            // catch all errors
            Log.e(TAG, "createOrUpdateEntry: error", e);
            return false;
        } finally {
            // The cursor is closed on every path, including the early return after a failed
            // insert.
            safeClose(cursor);
        }
    }
}
