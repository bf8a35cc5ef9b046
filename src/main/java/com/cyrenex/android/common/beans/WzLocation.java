/*
 * Abstract Location subclass that adds a tech id, an original location and a string map for
 * subclasses to supply. It implements raw Comparable, so subclasses must provide
 * compareTo(Object).
 */
package com.cyrenex.android.common.beans;

import android.location.Location;

import java.util.Map;

/**
 * Base of the locations handed out by the SDK: an Android location with a tech, an optional
 * original location and an optional text map.
 */
public abstract class WzLocation extends Location implements Comparable {

    public WzLocation(String provider) {
        super(provider);
    }

    public WzLocation(Location location) {
        super(location);
    }

    public abstract int getTech();

    public abstract Location getOriginalLocation();

    public abstract Map<String, String> getExtraMap();
}
