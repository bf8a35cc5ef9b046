/*
 * Data holder for one located point of a track: position, altitude, speed and bearing, the fix
 * time in milliseconds, satellite counts and several receiver status values, tied to an NTRIP user
 * and a track. It does no validation or conversion; every value is stored exactly as passed,
 * through the full constructor or the setters.
 */
package com.alibaba.pop.client.service.sdk.loc;

import java.util.Date;

/**
 * 路点：一次定位及其卫星与接收机状态
 */
public class Waypoint {

    private long ntripUserId;           //ntrip用户id
    private long trackId;               //轨迹id
    private long time;                  //定位时间，毫秒
    private double latitude;            //纬度
    private double longitude;           //经度
    private double altitude;            //海拔，米
    private float speed;                //速度，米/秒
    private float bearing;              //方向，度
    private Date createTime;            //创建时间
    private int fixType;                //解状态，GpsFixQuality的值
    private int numOfSatellites;        //使用的卫星数
    private int beidouNum;              //使用的北斗卫星数
    private int cn0GreatThan40;         //载噪比大于40的卫星数
    private double bandDagree;          //水平精度因子
    private int diff;                   //差分龄期，秒
    private String diffFixRate;         //质量标志
    private String pntType;             //错误标志
    private int pntAngle;               //GNSS CPU占用
    private int insCpu;                 //惯导CPU占用
    private int secondSatellitesInLock; //存活计数

    /**
     * Leaves every number at 0 and both strings and createTime null until set.
     */
    public Waypoint() {
    }

    public Waypoint(long ntripUserId, long trackId, long time, double latitude, double longitude,
                    double altitude, float speed, float bearing, Date createTime, int fixType,
                    int numOfSatellites, int beidouNum, int cn0GreatThan40, double bandDagree, int diff,
                    String diffFixRate, String pntType, int pntAngle, int insCpu,
                    int secondSatellitesInLock) {
        // Takes twenty positional arguments in field order; runs of ints and doubles sit side by
        // side, so swapping two of them, such as numOfSatellites and beidouNum, compiles and
        // silently stores wrong values.
        this.ntripUserId = ntripUserId;
        this.trackId = trackId;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        // createTime is the Date reference passed in, not a copy, and is separate from time, which
        // holds the fix time as a long.
        this.createTime = createTime;
        this.fixType = fixType;
        this.numOfSatellites = numOfSatellites;
        this.beidouNum = beidouNum;
        this.cn0GreatThan40 = cn0GreatThan40;
        this.bandDagree = bandDagree;
        this.diff = diff;
        this.diffFixRate = diffFixRate;
        this.pntType = pntType;
        this.pntAngle = pntAngle;
        this.insCpu = insCpu;
        this.secondSatellitesInLock = secondSatellitesInLock;
    }

    public long getNtripUserId() {
        return ntripUserId;
    }

    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    /**
     * Milliseconds as stored; the class never relates this value to createTime, so the two can
     * disagree.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Latitude and longitude are plain doubles with no range check, so the setters accept values
     * outside ±90 and ±180.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * fixType is a bare int; nothing here restricts it to known fix codes.
     */
    public int getFixType() {
        return fixType;
    }

    public void setFixType(int fixType) {
        this.fixType = fixType;
    }

    public int getNumOfSatellites() {
        return numOfSatellites;
    }

    public void setNumOfSatellites(int numOfSatellites) {
        this.numOfSatellites = numOfSatellites;
    }

    public int getBeidouNum() {
        return beidouNum;
    }

    public void setBeidouNum(int beidouNum) {
        this.beidouNum = beidouNum;
    }

    public int getCn0GreatThan40() {
        return cn0GreatThan40;
    }

    public void setCn0GreatThan40(int cn0GreatThan40) {
        this.cn0GreatThan40 = cn0GreatThan40;
    }

    public double getBandDagree() {
        return bandDagree;
    }

    public void setBandDagree(double bandDagree) {
        this.bandDagree = bandDagree;
    }

    /**
     * diff is held as whole seconds in an int, so a fractional age has to be rounded by the caller
     * before it is set.
     */
    public int getDiff() {
        return diff;
    }

    public void setDiff(int diff) {
        this.diff = diff;
    }

    /**
     * diffFixRate and pntType are Strings while their neighbours are ints, so they stay null after
     * the no-argument constructor until set.
     */
    public String getDiffFixRate() {
        return diffFixRate;
    }

    public void setDiffFixRate(String diffFixRate) {
        this.diffFixRate = diffFixRate;
    }

    public String getPntType() {
        return pntType;
    }

    public void setPntType(String pntType) {
        this.pntType = pntType;
    }

    public int getPntAngle() {
        return pntAngle;
    }

    public void setPntAngle(int pntAngle) {
        this.pntAngle = pntAngle;
    }

    public int getInsCpu() {
        return insCpu;
    }

    public void setInsCpu(int insCpu) {
        this.insCpu = insCpu;
    }

    /**
     * secondSatellitesInLock is stored as given; the class never increments it.
     */
    public int getSecondSatellitesInLock() {
        return secondSatellitesInLock;
    }

    public void setSecondSatellitesInLock(int secondSatellitesInLock) {
        this.secondSatellitesInLock = secondSatellitesInLock;
    }
}
