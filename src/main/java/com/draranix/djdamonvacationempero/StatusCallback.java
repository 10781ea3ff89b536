package com.draranix.djdamonvacationempero;

import com.draranix.djdamonvacationempero.CacheItem.CacheItemStatus;

/**
 * Told each time a cache item's status is set.
 */
public interface StatusCallback {
    /**
     * url is the key of the item whose status was just set.
     */
    void onStatusChanged(String url, CacheItemStatus status);
}
