/*
 * A bean of five account fields, with a no-argument constructor and a getter and setter for each.
 * Nothing here relates expireTime to toExpire; both keep whatever is set.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * NTRIP账号
 */
public class NtripAccount {

    private long id;            //账号id
    private String name;        //用户名
    private String password;    //密码
    /**
     * No unit is fixed here; the value is stored and returned as given.
     */
    private long expireTime;    //过期时间
    private boolean toExpire;   //是否即将过期

    public NtripAccount() {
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isToExpire() {
        return toExpire;
    }

    public void setToExpire(boolean toExpire) {
        this.toExpire = toExpire;
    }
}
