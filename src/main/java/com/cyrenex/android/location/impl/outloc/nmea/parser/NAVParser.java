/*
 * Splits the receiver's NAV line into comma-separated fields and converts each one, by its fixed
 * index, only when its getter is called. Positions go from degree-minute form to signed decimal
 * degrees, time and date go through marineapi, and the counts and measures through WzUtils. The
 * constructor only strips the checksum and splits, so a bad field shows up when its getter runs,
 * not when the object is built.
 */
package com.cyrenex.android.location.impl.outloc.nmea.parser;

import com.cyrenex.android.location.impl.WzUtils;

import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;

import java.util.Date;

/**
 * The receiver's own sentence:
 * $NAV,hhmmss.ss,ddmmyy,ddmm.mmmm,N|S,dddmm.mmmm,E|W,altitude m,speed knots,course deg,
 * quality A|D|E|N,satellites,beidou satellites,CN0>40 count,HDOP,DGPS age s,error flag,GNSS cpu,
 * INS cpu,live count*hh
 * Fields are trimmed and empty number fields read as 0; the checksum is not checked.
 */
public class NAVParser {

    private static final int UTC_TIME = 1;
    private static final int UTC_DATE = 2;
    private static final int LATITUDE = 3;
    private static final int LAT_HEMISPHERE = 4;
    private static final int LONGITUDE = 5;
    private static final int LON_HEMISPHERE = 6;
    private static final int ALTITUDE = 7;
    private static final int SPEED = 8;
    private static final int COURSE = 9;
    private static final int QUALITY_FLAG = 10;
    private static final int SATELLITE_COUNT = 11;
    private static final int BEIDOU_COUNT = 12;
    private static final int CN0_GREAT_THAN_40_COUNT = 13;
    private static final int HORIZONTAL_DOP = 14;
    private static final int DGPS_AGE = 15;
    private static final int ERROR_FLAG = 16;
    private static final int GNSS_CPU = 17;
    private static final int INS_CPU = 18;
    private static final int LIVE_COUNT = 19;

    private String[] mFields;

    public NAVParser(String nmea) {
        // Everything from the first '*' is cut off, so the last field does not carry the checksum.
        int checksumStart = nmea.indexOf('*');
        if (checksumStart >= 0) {
            nmea = nmea.substring(0, checksumStart);
        }
        // The limit -1 keeps trailing empty fields, so indexes stay fixed even when the last
        // fields are blank.
        mFields = nmea.trim().split(",", -1);
    }

    private String field(int index) {
        // A short line reads as empty for any field past its end, instead of throwing.
        return index < mFields.length ? mFields[index].trim() : "";
    }

    public Time getTime() {
        // marineapi parses the hhmmss.ss text into a Time of day.
        return new Time(field(UTC_TIME));
    }

    /**
     * The day of the fix, at midnight.
     */
    public Date getUtcDate() {
        // marineapi reads the ddmmyy field, and toDate gives the java.util.Date of that day.
        return new net.sf.marineapi.nmea.util.Date(field(UTC_DATE)).toDate();
    }

    public Position getPosition() {
        // Both values are converted before the hemisphere signs are applied, so toDegrees only
        // ever sees the unsigned field.
        double latitude = toDegrees(field(LATITUDE));
        double longitude = toDegrees(field(LONGITUDE));
        if ("S".equals(field(LAT_HEMISPHERE))) {
            latitude = -latitude;
        }
        if ("W".equals(field(LON_HEMISPHERE))) {
            longitude = -longitude;
        }
        return new Position(latitude, longitude);
    }

    /**
     * ddmm.mmmm or dddmm.mmmm to decimal degrees, e.g. 3107.5000 gives 31.125.
     */
    private static double toDegrees(String value) {
        double d = WzUtils.toDouble(value);
        // Example 12130.6000: degrees 121, the remaining 30.6 minutes divided by 60 give 0.51, so
        // 121.51; with W that becomes -121.51.
        int degrees = (int) (d / 100);
        return degrees + (d - degrees * 100) / 60;
    }

    public double getAltitude() {
        return WzUtils.toDouble(field(ALTITUDE));
    }

    /**
     * Speed over ground in knots.
     */
    public double getSpeed() {
        return WzUtils.toDouble(field(SPEED));
    }

    public double getCourse() {
        return WzUtils.toDouble(field(COURSE));
    }

    /**
     * A autonomous, D differential, E estimated, N not valid; an empty field reads as N.
     */
    public char getQualityFlag() {
        String flag = field(QUALITY_FLAG);
        // Only the first character counts, so a field like "DX" reads as 'D'.
        return flag.length() > 0 ? flag.charAt(0) : 'N';
    }

    public int getSatelliteCount() {
        return WzUtils.toInt(field(SATELLITE_COUNT));
    }

    public int getBeidouCount() {
        return WzUtils.toInt(field(BEIDOU_COUNT));
    }

    public int getCn0GreatThan40Count() {
        return WzUtils.toInt(field(CN0_GREAT_THAN_40_COUNT));
    }

    public String getHorizontalDOP() {
        // HDOP is returned as the trimmed text, not as a number.
        return field(HORIZONTAL_DOP);
    }

    public int getDgpsAge() {
        return WzUtils.toInt(field(DGPS_AGE));
    }

    public String getErrorFlag() {
        // Returned as the trimmed text; its values are not interpreted here.
        return field(ERROR_FLAG);
    }

    public int getGnssCpu() {
        return WzUtils.toInt(field(GNSS_CPU));
    }

    public int getInsCpu() {
        return WzUtils.toInt(field(INS_CPU));
    }

    public int getLiveCount() {
        return WzUtils.toInt(field(LIVE_COUNT));
    }
}
