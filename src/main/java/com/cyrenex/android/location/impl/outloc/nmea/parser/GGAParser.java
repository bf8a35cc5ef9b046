/*
 * Wraps a GGA sentence parsed by marineapi's SentenceFactory and passes its time, position,
 * altitude and fix quality straight through. The position can be replaced and the sentence written
 * back out through toString, which recomputes the checksum.
 */
package com.cyrenex.android.location.impl.outloc.nmea.parser;

import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.util.GpsFixQuality;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;

/**
 * A GGA sentence, read and written through marineapi, whose own parser classes are not public.
 * The constructor throws on a malformed sentence or a wrong checksum.
 */
public class GGAParser {

    private GGASentence mSentence;

    public GGAParser(String nmea) {
        // Casting the factory's result means a valid sentence of another type, such as RMC, fails
        // here with a ClassCastException.
        mSentence = (GGASentence) SentenceFactory.getInstance().createParser(nmea);
    }

    public Time getTime() {
        return mSentence.getTime();
    }

    public Position getPosition() {
        return mSentence.getPosition();
    }

    public void setPosition(Position position) {
        // Changes this object only; the text given to the constructor is untouched, and toString
        // reflects the new position.
        mSentence.setPosition(position);
    }

    public double getAltitude() {
        return mSentence.getAltitude();
    }

    public GpsFixQuality getFixQuality() {
        return mSentence.getFixQuality();
    }

    /**
     * The sentence with a checksum computed from its current fields.
     */
    @Override
    public String toString() {
        return mSentence.toSentence();
    }
}
