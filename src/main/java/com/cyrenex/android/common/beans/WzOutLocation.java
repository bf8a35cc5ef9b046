/*
 * Extends a location type with output details: a positioning tech id, a solution flag, an optional
 * string map and an optional original location. It travels between Android components as a
 * Parcelable. writeToParcel writes the provider, the base fields, the tech, the flag id, the map
 * and a 0/1 marker before the original location, and CREATOR reads them back in the same order, so
 * both sides must change together. clone gives the copy its own map and original location, and
 * toLocation flattens the instance to a plain Android Location.
 */
package com.cyrenex.android.common.beans;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WzOutLocation extends WzLocation {

    public static String FIX_QUALITY =                              "fixQuality";                      //定位质量
    public static String SATELLITES_IN_USE =                        "SATELLITES_IN_USE";               //模块在视GPS卫星数
    public static String BEIDOU_IN_USE =                            "BEIDOU_IN_USE";                   //模块在视北斗卫星数
    public static String CN0_GREAT_THAN_40 =                        "CN0_GREAT_THAN_40";               //模块信噪比大于40的卫星总数
    public static String HORIZONTAL_DILUTION =                      "HORIZONTAL_DILUTION";             //模块水平几何精度因子
    public static String DGPS_AGE =                                 "DGPS_AGE";                        //模块差分延迟
    public static String QUALITY_FLAG =                             "QUALITY_FLAG";                    //完好性，结合ERROR_FLAG来表示此时数据的质量。
    public static String ERROR_FLAG =                               "ERROR_FLAG";                      //完好性，结合QUALITY_FLAG来表示此时数据的质量。
    public static String GNSS_CPU =                                 "GNSS_CPU";                        //GNSS负载，为模块计算负荷
    public static String INS_CPU =                                  "INS_CPU";                         //惯导负载，为模块计算负荷
    public static String LIVE_COUNT =                               "LIVE_COUNT";                      //电文计数
    public static String ACCURACY_RANGE =                           "ACCURACY_RANGE";                  //高精度说明范围

    // 定位方式类型定义
    public enum SolutionFlag {
        /**
         * These ids are written to parcels and read back through valueOf(int), so changing an id
         * breaks decoding of parcels that carry the old one.
         */
        NONE   (0,    "NONE"),
        FIX    (1,    "FIX"),
        FLOAT  (2,    "FLOAT"),
        SBAS   (3,    "SBAS"),
        DGPS   (4,    "DGPS"),
        SINGLE (5,    "SINGLE"),
        PPP    (6,    "PPP"),
        DR     (7,    "DR"),
        INTERNAL     (8,    "INTERNAL"),
        WALKINERTIAL (9,    "WALKINERTIAL"),
        FORCEINERTIAL(10,   "FORCEINERTIAL");

        private final int mId;
        private final String mName;

        SolutionFlag(int id, String name) {
            this.mId = id;
            this.mName = name;
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        /**
         * Finds the constant by numeric id with a linear scan, unlike the built-in
         * valueOf(String), which matches by name. For example 2 gives FLOAT, while any id outside
         * 0 to 10 throws IllegalArgumentException with no message.
         */
        public static SolutionFlag valueOf(int id) {
            for (SolutionFlag v : SolutionFlag.values()) {
                if (v.mId == id) {
                    return v;
                }
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * Starts as the GNSS id until setTech runs; it is parcelled as a raw int and never checked
     * against WzLocationTech.
     */
    private int mTech = WzLocationTech.GNSS.getId();

    /**
     * Starts as NONE rather than null; writeToParcel calls getId on it, so a null flag would make
     * writing fail.
     */
    private SolutionFlag mSolutionFlag = SolutionFlag.NONE;

    /**
     * Null when there is no source location; writeToParcel marks that case with a 0 so the reader
     * skips it.
     */
    private Location mOriginalLocation;

    /**
     * May be null. The setter stores the caller's map by reference, but clone gives the copy its
     * own HashMap.
     */
    private Map<String, String> mExtraMap;

    @Override
    public int compareTo(Object another) {
        // Orders WzOutLocation instances by time in milliseconds, earlier first. For any other
        // argument, including null, it returns -1, placing this object first.
        if (another instanceof WzOutLocation) {
            WzOutLocation that = (WzOutLocation) another;
            return Long.compare(this.getTime(), that.getTime());
        }

        return -1;
    }

    public WzOutLocation(String provider) {
        super(provider);
    }

    public WzOutLocation(Location location) {
        this(location, null);
    }

    public WzOutLocation(Location location, Location originalLocation) {
        this(location, originalLocation, null);
    }

    /**
     * The base fields come from the given location through the superclass constructor. The
     * original location and the map are stored by reference, while tech and solution flag keep
     * their defaults.
     */
    public WzOutLocation(Location location, Location originalLocation, Map<String, String> extraMap) {
        super(location);

        mOriginalLocation = originalLocation;
        mExtraMap = extraMap;
    }

    public void setTech(int tech) {
        this.mTech = tech;
    }

    public void setSolutionFlag(SolutionFlag solutionFlag) {
        this.mSolutionFlag = solutionFlag;
    }

    public void setOriginalLocation(Location originalLocation) {
        this.mOriginalLocation = originalLocation;
    }

    public void setExtraMap(Map<String, String> extraMap) {
        this.mExtraMap = extraMap;
    }

    @Override
    public int getTech() {
        return this.mTech;
    }

    public SolutionFlag getSolutionFlag() {
        return this.mSolutionFlag;
    }

    @Override
    public Location getOriginalLocation() {
        return this.mOriginalLocation;
    }

    @Override
    public Map<String, String> getExtraMap() {
        return this.mExtraMap;
    }

    public static final Parcelable.Creator<WzOutLocation> CREATOR = new Parcelable.Creator<WzOutLocation>() {
        // Reads the fields in the exact order writeLocation writes them: time, elapsed-realtime
        // nanos, latitude, longitude, altitude, speed, bearing, accuracy and the extras bundle.
        private void readLocation(Location location, Parcel parcel) {
            location.setTime(parcel.readLong());

            try{
                // The nanos value is read only when the reflective lookup succeeds. getMethod
                // throws rather than returning null when the method is missing, and the catch then
                // skips the read. That branch must match the one in writeLocation, or every later
                // field is read at the wrong position.
                Method setNanosMethod = location.getClass().getMethod("setElapsedRealtimeNanos", Long.TYPE);
                if (setNanosMethod != null) {
                    location.setElapsedRealtimeNanos(parcel.readLong());
                }
            } catch(Exception e){
            }

            location.setLatitude(parcel.readDouble());
            location.setLongitude(parcel.readDouble());
            location.setAltitude(parcel.readDouble());
            location.setSpeed(parcel.readFloat());
            location.setBearing(parcel.readFloat());
            location.setAccuracy(parcel.readFloat());
            location.setExtras(parcel.readBundle());
        }

        @Override
        public WzOutLocation createFromParcel(Parcel in) {
            // The provider is read first because writeToParcel writes it before the location
            // fields.
            String provider = in.readString();
            WzOutLocation location = new WzOutLocation(provider);
            readLocation(location, in);

            location.setTech(in.readInt());
            // An unknown flag id throws IllegalArgumentException from valueOf(int), which fails
            // the whole unparcel.
            location.setSolutionFlag(SolutionFlag.valueOf(in.readInt()));
            location.setExtraMap(in.readHashMap(getClass().getClassLoader()));
            // The 0/1 marker from writeToParcel tells whether an original location follows.
            boolean hasOriginalLocation = in.readInt() == 1;
            if(hasOriginalLocation) {
                // The original's provider is never written, so it comes back as gps whatever it
                // was before.
                location.setOriginalLocation(new Location("gps"));
                readLocation(location.getOriginalLocation(), in);
            }

                return location;
            }

            @Override
            public WzOutLocation[] newArray(int size) {
                return new WzOutLocation[size];
            }
        };


        /**
         * Writes only the plain location fields. The provider is written separately by
         * writeToParcel, and the original location is written without one.
         */
        private void writeLocation(Parcel parcel, Location location) {
            parcel.writeLong(location.getTime());

            try{
                Method getNanosMethod = location.getClass().getMethod("getElapsedRealtimeNanos");
                if (getNanosMethod != null) {
                    parcel.writeLong(location.getElapsedRealtimeNanos());
                }
            } catch(Exception e){
            }

            parcel.writeDouble(location.getLatitude());
            parcel.writeDouble(location.getLongitude());
            parcel.writeDouble(location.getAltitude());
            parcel.writeFloat(location.getSpeed());
            parcel.writeFloat(location.getBearing());
            parcel.writeFloat(location.getAccuracy());
            parcel.writeBundle(location.getExtras());
        }


        /**
         * createFromParcel reads positionally with no field tags, so any change in order or count
         * here must be mirrored there.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(getProvider());
            writeLocation(parcel, this);

            parcel.writeInt(mTech);
            parcel.writeInt(mSolutionFlag.getId());
            parcel.writeMap(mExtraMap);
            if(mOriginalLocation == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                writeLocation(parcel, mOriginalLocation);
            }
        }

        @Override
        public Object clone() {
            // Base fields are copied through the Location-taking constructor; tech and flag are
            // set again because that constructor leaves them at their defaults.
            WzOutLocation wzOutLocation = new WzOutLocation(this);
            wzOutLocation.setTech(this.mTech);
            wzOutLocation.setSolutionFlag(this.mSolutionFlag);
            if(mExtraMap != null) {
                // The new HashMap holds the same entries, so adding or removing keys on the clone
                // leaves this instance unchanged; the String values themselves are shared.
                wzOutLocation.setExtraMap(new HashMap<>(mExtraMap));
            }

            if(mOriginalLocation != null) {
                // A fresh Location copy, so later edits to the clone's original do not reach this
                // instance.
                wzOutLocation.setOriginalLocation(new Location(mOriginalLocation));
            }

            return wzOutLocation;
        }


        /**
         * 转换为Android Location格式
         *
         * @param provider 新Location的provider
         * @return 转换后的Location
         */
        public Location toLocation(String provider) {
            // Copies coordinates, time, accuracy, speed, bearing, nanos and extras only; tech,
            // solution flag, the string map and the original location are not carried over.
            Location androidLocation = new Location(provider);
            androidLocation.setLatitude(this.getLatitude());
            androidLocation.setLongitude(this.getLongitude());
            androidLocation.setAltitude(this.getAltitude());
            androidLocation.setTime(this.getTime());
            androidLocation.setAccuracy(this.getAccuracy());
            androidLocation.setSpeed(this.getSpeed());
            androidLocation.setBearing(this.getBearing());

            try{
                // Same reflective guard as in the parcel code; when the lookup throws, the new
                // Location keeps the nanos value it had at construction.
                Method getNanosMethod = androidLocation.getClass().getMethod("getElapsedRealtimeNanos");
                if (getNanosMethod != null) {
                    androidLocation.setElapsedRealtimeNanos(this.getElapsedRealtimeNanos());
                }
            } catch(Exception e){
            }
            androidLocation.setExtras(this.getExtras());

            //时间无效时使用当前时间
            if (androidLocation.getTime() <= 0) {
                // For example, a source time of 0 becomes the current wall-clock milliseconds,
                // while any positive time, however old, is kept.
                androidLocation.setTime(System.currentTimeMillis());
            }

            return androidLocation;
        }
    }
