package com.draranix.djdamonvacationempero;

/**
 * One entry of the audio cache: the file a URL is stored in, its size, its download status and
 * whether the file is kept in the cache.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int size;
    public CacheItemStatus status = CacheItemStatus.READY;
    public boolean cached;

    /**
     * The item of a URL that the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call gives a new item, so a caller can change its fields without affecting any
        // other item.
        return new CacheItem();
    }
}
