/*
 * Read-through cache over the static ChocolateCache. The loader first tries to build the result
 * from whatever entry is stored. Only when that yields null is it asked to load afresh, and it
 * receives the old entry so it can reuse it. A load that returns no cacheObject leaves the stored
 * entry as it was.
 */
package main.java.com.pop.android.cache;

import com.cyrenex.android.cache.ChocolateCache;

/**
 * Serves data from ChocolateCache when the loader can build it from the cached entry, else loads
 * it and keeps the new entry.
 */
public class CacheHelper {

    public interface CacheDataLoader {

        /**
         * The data built from the cached entry (null when nothing is cached), or null when the
         * entry cannot serve.
         */
        Object buildData(ChocolateCache.CacheObject cacheObject);

        /**
         * Loads the data afresh; the returned cacheObject replaces the cached entry.
         */
        ResultAndCache loadAndBuildCache(String key, ChocolateCache.CacheObject cacheObject) throws Exception;
    }

    /**
     * Pairs the value handed back to the caller with the entry to store. The code returns result
     * even when it is null.
     */
    public static class ResultAndCache {
        public Object result;
        public ChocolateCache.CacheObject cacheObject;
    }

    /**
     * Every cacheType is kept the same way, in memory.
     */
    public static Object getOrLoad(String key, int cacheType, CacheDataLoader loader) throws Exception {
        ChocolateCache.CacheObject cacheObject = ChocolateCache.get(key);
        // cacheObject is null when the key has no entry, and the loader must accept that.
        Object data = loader.buildData(cacheObject);
        // A loader whose real answer is null always falls through to a fresh load.
        if (data != null) {
            return data;
        }
        // The old entry is passed on as it is, possibly null.
        ResultAndCache resultAndCache = loader.loadAndBuildCache(key, cacheObject);
        if (resultAndCache.cacheObject != null) {
            ChocolateCache.put(key, resultAndCache.cacheObject);
        }
        return resultAndCache.result;
    }
}
