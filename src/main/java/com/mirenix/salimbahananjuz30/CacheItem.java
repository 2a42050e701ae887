package com.mirenix.salimbahananjuz30;

/**
 * The record of one track in an AudioCacheMap, which keys it by the track's URI.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /** Where the track's file is, or an empty string when it has no path yet. */
    public String path = "";
    public int size;
    public Status status = Status.READY;
    /** True once the track's file is in the cache. */
    public boolean available;

    /**
     * @return An item with no path, for keys that have no record.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
