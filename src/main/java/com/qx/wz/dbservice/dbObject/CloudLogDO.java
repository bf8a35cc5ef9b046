/*
 * Pairs a T_CLOUD_LOG row id with its JSON text; deleteCloudLogs uses only the id to remove the
 * row.
 */
package com.qx.wz.dbservice.dbObject;

/**
 * 本地库中的一条待上传云日志，jsonValue为CloudLog的JSON
 */
public class CloudLogDO {

    private long id;
    private String jsonValue;

    public CloudLogDO(long id, String jsonValue) {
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
