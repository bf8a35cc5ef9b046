/*
 * One row read from a JSON table; id is the row's _id, which deleteRecords matches to remove it.
 */
package com.cyrenex.android.common.db;

/**
 * One stored JSON row of T_WAY_POINT or T_CLOUD_LOG.
 */
public class Record {
    public long id;
    public String jsonValue;

    public Record(long id, String jsonValue) {
        this.id = id;
        this.jsonValue = jsonValue;
    }
}
