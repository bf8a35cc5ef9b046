/*
 * A plain bean for the NTRIP user the server returns; WzSdkDataProvider hands it to the uploaders,
 * and its fields stay null or 0 until the setters fill them.
 */
package com.cyrenex.android.common.vo;

/**
 * NTRIP user created by the server: its id and caster credentials.
 */
public class UserInfo {
    /**
     * Server-side id of the user; 0 until setId is called.
     */
    private long id;
    private String userName;
    private String password;

    public UserInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
