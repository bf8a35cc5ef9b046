/*
 * Data holder for a device record as registered on the server, pairing the server-side id with the
 * client's own device id, plus a name, a category string and a creation time.
 */
package com.alibaba.pop.client.service.sdk.loc;

import java.util.Date;

/**
 * 设备：客户端设备id在服务器上登记的记录
 */
public class Device {

    private long id;                //服务器上的设备id
    private String name;            //设备名称
    private String category;        //设备类别
    private String clientDeviceId;  //客户端设备id
    private Date createTime;        //创建时间

    /**
     * Fields stay 0 or null until setters fill them; nothing here checks that a category is one of
     * WzDeviceCategory's names.
     */
    public Device() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getClientDeviceId() {
        return clientDeviceId;
    }

    public void setClientDeviceId(String clientDeviceId) {
        this.clientDeviceId = clientDeviceId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
