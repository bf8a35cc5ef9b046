/*
 * Pairs a T_WAYPOINT row id with its JSON text; deleteWaypoints uses only the id to remove the
 * row.
 */
package com.qx.wz.dbservice.dbObject;

/**
 * 本地库中的一条待上传定位点，jsonValue为Waypoint的JSON
 */
public class WaypointDO {

    private long id;
    private String jsonValue;

    public WaypointDO(long id, String jsonValue) {
        this.id = id;
        this.jsonValue = jsonValue;
    }

    public long getId() {
        return id;
    }

    public String getJsonValue() {
        return jsonValue;
    }
}
