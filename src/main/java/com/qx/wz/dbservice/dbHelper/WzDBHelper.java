/*
 * Keeps one SQLite database with three tables: waypoints and cloud logs as JSON text rows, and
 * network flow rows of track id, type and size. Producers append rows, and a reader selects the
 * oldest rows, uploads them and deletes exactly those ids. Flow rows are summed per track and
 * type, then deleted per track. Every public method is synchronized on the single instance, so
 * inserts, selects and deletes from different threads run one at a time.
 */
package com.qx.wz.dbservice.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qx.wz.dbservice.dbObject.CloudLogDO;
import com.qx.wz.dbservice.dbObject.WaypointDO;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据服务的本地库：待上传的定位点和云日志（JSON行，按写入顺序读取），以及按轨迹和类别记录的网络流量
 */
public class WzDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "wz_data_service.db";
    private static final int DB_VERSION = 1;

    private static final String T_WAYPOINT = "T_WAYPOINT";
    private static final String T_CLOUD_LOG = "T_CLOUD_LOG";
    private static final String T_NETWORK_FLOW = "T_NETWORK_FLOW";

    private static WzDBHelper instance;

    public static synchronized WzDBHelper getInstance(Context context) {
        if (null == instance) {
            // Holding the application context keeps the singleton from holding on to the caller's
            // Context.
            instance = new WzDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private WzDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so ordering by id gives insertion order even after older
        // rows are deleted.
        db.execSQL("CREATE TABLE " + T_WAYPOINT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json_value TEXT)");
        db.execSQL("CREATE TABLE " + T_CLOUD_LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json_value TEXT)");
        db.execSQL("CREATE TABLE " + T_NETWORK_FLOW + " (id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER,"
                + " flow_type TEXT, flow_size INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insertWaypoint(String jsonValue) {
        insertJson(T_WAYPOINT, jsonValue);
    }

    /**
     * 最早写入的number条定位点
     */
    public synchronized List<WaypointDO> selectWaypoints(int number) {
        List<WaypointDO> list = new ArrayList<WaypointDO>();
        Cursor cursor = selectJson(T_WAYPOINT, number);
        try {
            // Column 0 is id and column 1 is json_value, the order selectJson asks for.
            while (cursor.moveToNext()) {
                list.add(new WaypointDO(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Deletes by id, so rows written after the select survive, and ids that are already gone
     * delete nothing.
     */
    public synchronized void deleteWaypoints(List<WaypointDO> waypoints) {
        List<Long> ids = new ArrayList<Long>();
        for (WaypointDO waypoint : waypoints) {
            ids.add(waypoint.getId());
        }
        deleteIds(T_WAYPOINT, ids);
    }

    public synchronized void insertCloudLog(String jsonValue) {
        insertJson(T_CLOUD_LOG, jsonValue);
    }

    /**
     * 最早写入的number条云日志
     */
    public synchronized List<CloudLogDO> selectCloudLogs(int number) {
        List<CloudLogDO> list = new ArrayList<CloudLogDO>();
        Cursor cursor = selectJson(T_CLOUD_LOG, number);
        try {
            while (cursor.moveToNext()) {
                list.add(new CloudLogDO(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized void deleteCloudLogs(List<CloudLogDO> cloudLogs) {
        List<Long> ids = new ArrayList<Long>();
        for (CloudLogDO cloudLog : cloudLogs) {
            ids.add(cloudLog.getId());
        }
        deleteIds(T_CLOUD_LOG, ids);
    }

    public synchronized void insertNetworkFlow(long trackId, String flowType, long flowSize) {
        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("flow_type", flowType);
        values.put("flow_size", flowSize);
        getWritableDatabase().insert(T_NETWORK_FLOW, null, values);
    }

    /**
     * 有流量记录的轨迹id
     */
    public synchronized List<Long> getDistinctTracksForNetworkFlow() {
        List<Long> list = new ArrayList<Long>();
        // The true first argument makes the query DISTINCT, so a track with many flow rows appears
        // once.
        Cursor cursor = getReadableDatabase().query(true, T_NETWORK_FLOW, new String[]{"track_id"},
                null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * 某轨迹某类别流量的总字节数，没有记录时为0
     */
    public synchronized long countFlowSize(long trackId, String flowType) {
        // SUM over no matching rows still returns one row holding NULL, which getLong reads as 0.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(flow_size) FROM " + T_NETWORK_FLOW
                + " WHERE track_id = ? AND flow_type = ?", new String[]{String.valueOf(trackId), flowType});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes every flow type of the track at once, so countFlowSize returns 0 for that track
     * afterwards.
     */
    public synchronized void deleteFlowsByTrackId(long trackId) {
        getWritableDatabase().delete(T_NETWORK_FLOW, "track_id = ?", new String[]{String.valueOf(trackId)});
    }

    private void insertJson(String table, String jsonValue) {
        ContentValues values = new ContentValues();
        // json_value is the only column set; the table assigns the id.
        values.put("json_value", jsonValue);
        getWritableDatabase().insert(table, null, values);
    }

    /**
     * number becomes the LIMIT clause. A value of 0 yields an empty list, and if fewer rows are
     * stored, fewer are returned.
     */
    private Cursor selectJson(String table, int number) {
        return getReadableDatabase().query(table, new String[]{"id", "json_value"},
                null, null, null, null, "id ASC", String.valueOf(number));
    }

    private void deleteIds(String table, List<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        // The deletes commit together. If any delete throws, setTransactionSuccessful is skipped
        // and endTransaction rolls them all back.
        db.beginTransaction();
        try {
            for (Long id : ids) {
                db.delete(table, "id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
