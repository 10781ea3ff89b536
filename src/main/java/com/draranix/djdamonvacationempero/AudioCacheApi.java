/*
 * Declares what a client can do with the audio cache. Cache entries are reached in two ways:
 * download, cancelDownload, deleteCachedFile, getItem and getItemFileName take a URL, whereas
 * setCurrentFile, the item setters and mergeAndDeleteFile take a file name, so each call needs the
 * matching key.
 */
package com.draranix.djdamonvacationempero;

import android.app.PendingIntent;

import com.draranix.djdamonvacationempero.CacheItem.CacheItemStatus;

/**
 * What a bound client can ask of the audio cache; AudioCacheService hands itself out through a
 * LocalBinder.
 */
public interface AudioCacheApi {

    void setCurrentFile(String fileName);

    void setItemSize(String fileName, int size);

    void setItemStatusWithSize(String fileName, int size, CacheItemStatus status);

    void setItemStatus(String fileName, CacheItemStatus status);

    void setItemPinned(String fileName, boolean pinned);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    CacheItem getItem(String url);

    String getItemFileName(String url);

    String getCacheDirectory();

    void mergeAndDeleteFile(String filename);
}
