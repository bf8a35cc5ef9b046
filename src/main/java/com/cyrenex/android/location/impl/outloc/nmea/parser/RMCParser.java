/*
 * Wraps an RMC sentence parsed by marineapi's SentenceFactory and gives its time, its speed in
 * metres per second and its course, using the magnetic correction when the sentence carries a
 * variation.
 */
package com.cyrenex.android.location.impl.outloc.nmea.parser;

import net.sf.marineapi.nmea.parser.DataNotAvailableException;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.util.Time;

/**
 * An RMC sentence, read through marineapi, whose own parser classes are not public. The
 * constructor throws on a malformed sentence or a wrong checksum.
 */
public class RMCParser {

    private RMCSentence mSentence;

    public RMCParser(String nmea) {
        // Casting the factory's result means a valid sentence of another type fails here with a
        // ClassCastException.
        mSentence = (RMCSentence) SentenceFactory.getInstance().createParser(nmea);
    }

    public Time getTime() {
        return mSentence.getTime();
    }

    /**
     * Speed over ground in m/s, as Location takes it; the sentence gives knots.
     */
    public double getSpeed() {
        // One knot is 1852 m per hour, so 10 knots give 10 * 1852 / 3600 = about 5.14 m/s.
        return mSentence.getSpeed() * 1852 / 3600;
    }

    /**
     * Course over ground corrected by the magnetic variation; receivers that leave the variation
     * empty get the plain course.
     */
    public double getCorrectedCourse() {
        try {
            return mSentence.getCorrectedCourse();
        } catch (DataNotAvailableException e) {
            return mSentence.getCourse();
        }
    }
}
