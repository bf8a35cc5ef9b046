/*
 * SQLite store behind one synchronized helper. onCreate builds four tables; JSON rows go in
 * through insertRecord and come back oldest first through selectRecords. The caller deletes
 * handled rows with deleteRecords, matched by _id. Network flow rows are added one per call,
 * summed per track and method, and removed per track. SDK info is a name-value table where a new
 * value replaces the old one.
 */
package com.cyrenex.android.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the SDK: waypoints and cloud logs waiting for upload (JSON rows), network flow
 * samples per user, track and method, and SDK state values.
 */
public class WzDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "wz_location_sdk.db";
    private static final int DB_VERSION = 1;

    public static final String T_WAY_POINT = "T_WAY_POINT";
    public static final String T_CLOUD_LOG = "T_CLOUD_LOG";
    private static final String T_NETWORK_FLOW = "T_NETWORK_FLOW";
    private static final String T_SDK_INFO = "T_SDK_INFO";

    /**
     * One helper per process, so every caller shares the same open database and the same lock.
     */
    private static WzDatabaseHelper sInstance;

    public static synchronized WzDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so the static instance
            // never holds on to a short-lived activity.
            sInstance = new WzDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private WzDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id growing and never reused, which is what lets _id ASC in
        // selectRecords mean insertion order.
        db.execSQL("CREATE TABLE " + T_WAY_POINT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, json_value TEXT)");
        db.execSQL("CREATE TABLE " + T_CLOUD_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, json_value TEXT)");
        db.execSQL("CREATE TABLE " + T_NETWORK_FLOW + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " user_id INTEGER, track_id INTEGER, method TEXT, size INTEGER, create_time INTEGER)");
        // name is the primary key, which is the conflict insertSDKInfo resolves by replacing the
        // row.
        db.execSQL("CREATE TABLE " + T_SDK_INFO + " (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @param table T_WAY_POINT or T_CLOUD_LOG
     */
    public synchronized void insertRecord(String table, String jsonValue) {
        ContentValues values = new ContentValues();
        values.put("json_value", jsonValue);
        getWritableDatabase().insert(table, null, values);
    }

    /**
     * The oldest rows first, at most limit of them.
     */
    public synchronized List<Record> selectRecords(String table, int limit) {
        List<Record> records = new ArrayList<Record>();
        // Returns up to limit rows by ascending _id; with 120 rows and a limit of 50, the 50
        // oldest come back and the rest wait for a later call.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"_id", "json_value"},
                null, null, null, null, "_id ASC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                records.add(new Record(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public synchronized void deleteRecords(String table, List<Record> records) {
        SQLiteDatabase db = getWritableDatabase();
        // All deletes run in one transaction: if any throws, endTransaction without
        // setTransactionSuccessful rolls them all back, so rows are never half removed. An empty
        // list commits nothing.
        db.beginTransaction();
        try {
            for (Record record : records) {
                db.delete(table, "_id = ?", new String[]{String.valueOf(record.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void insertNetworkFlow(long userId, long trackId, String method, long size) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("track_id", trackId);
        values.put("method", method);
        values.put("size", size);
        // create_time is the wall-clock time in milliseconds at insertion, not a time supplied by
        // the caller.
        values.put("create_time", System.currentTimeMillis());
        getWritableDatabase().insert(T_NETWORK_FLOW, null, values);
    }

    /**
     * The distinct track ids that have network flow rows.
     */
    public synchronized List<Long> selectNetworkFlowTracks() {
        List<Long> tracks = new ArrayList<Long>();
        // The leading true makes this a DISTINCT query, so a track with many rows appears once.
        Cursor cursor = getReadableDatabase().query(true, T_NETWORK_FLOW, new String[]{"track_id"},
                null, null, null, null, "track_id ASC", null);
        try {
            while (cursor.moveToNext()) {
                tracks.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return tracks;
    }

    /**
     * The sum of the bytes stored for the track and method, 0 when there are none.
     */
    public synchronized long countNetworkFlow(long trackId, String method) {
        // An aggregate always yields one row, so moveToFirst succeeds. Two rows of sizes 100 and
        // 250 on the same track and method give 350. With no matching row SUM is NULL, and the
        // value returned is what getLong gives for NULL.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(size) FROM " + T_NETWORK_FLOW
                + " WHERE track_id = ? AND method = ?", new String[]{String.valueOf(trackId), method});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * The user of the latest row for the track and method, 0 when there is none.
     */
    public synchronized long getUserIdFromNetworkFlow(long trackId, String method) {
        // Ordering by _id descending with limit 1 picks the most recently inserted matching row.
        Cursor cursor = getReadableDatabase().query(T_NETWORK_FLOW, new String[]{"user_id"},
                "track_id = ? AND method = ?", new String[]{String.valueOf(trackId), method},
                null, null, "_id DESC", "1");
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes the track's rows for every method at once.
     */
    public synchronized void deleteNetworkFlow(long trackId) {
        getWritableDatabase().delete(T_NETWORK_FLOW, "track_id = ?", new String[]{String.valueOf(trackId)});
    }

    /**
     * Stores the value under the name, replacing an earlier one.
     */
    public synchronized void insertSDKInfo(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict(T_SDK_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
