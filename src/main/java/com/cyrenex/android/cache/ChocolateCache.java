/*
 * Process-wide static map from key to CacheObject. get and put are synchronized on the class, so
 * concurrent callers see a consistent map, and nothing ever removes an entry.
 */
package com.cyrenex.android.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of entries by key, kept for the life of the process.
 */
public class ChocolateCache {

    /**
     * One cached entry: the data and a description of it (such as its expiry).
     */
    public static class CacheObject {
        public byte[] mData;
        public byte[] mDescription;
    }

    private static final Map<String, CacheObject> sEntries = new HashMap<String, CacheObject>();

    /**
     * The entry for the key, or null.
     */
    public static synchronized CacheObject get(String key) {
        return sEntries.get(key);
    }

    /**
     * A later put under the same key replaces the earlier entry; the byte arrays are kept by
     * reference, not copied.
     */
    public static synchronized void put(String key, CacheObject cacheObject) {
        sEntries.put(key, cacheObject);
    }
}
