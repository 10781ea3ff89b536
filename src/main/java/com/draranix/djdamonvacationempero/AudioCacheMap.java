package com.draranix.djdamonvacationempero;

import android.app.ActivityThread;
import android.content.Context;
import android.webkit.MimeTypeMap;

import com.draranix.djdamonvacationempero.CacheItem.CacheItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's map from URL to CacheItem. Files land in one directory of the app. Past its
 * limit the least recently used entries are dropped, their files deleted and reported to the
 * deleteListener. Every status that is set is reported to the statusCallback. The map is saved in
 * the app's files under a cache file name (save) and read back from there (load).
 */
public class AudioCacheMap {

    /**
     * Called from inside put, on the thread that added the entry. In every case but load, the
     * map's lock is held at that point.
     */
    interface MapListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * A placeholder that holds nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both fields are volatile because they are set outside the lock. Each is read once into a
     * local before use.
     */
    volatile StatusCallback statusCallback;
    volatile MapListener deleteListener;

    private final int limit;
    /**
     * The third argument, true, gives access order. Every get or put moves its key to the newest
     * end, so the eldest entry is the least recently used. containsKey and iteration leave the
     * order as it is.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
            // This runs after each put of a new key. With limit 0, as in EMPTY, the entry just
            // added is dropped at once.
            if (size() <= limit) {
                return false;
            }
            String path = pathOf(eldest.getValue());
            // An entry with an empty file name, or whose file is already gone, is dropped without
            // a call to the listener.
            if (path.length() > 0 && new File(path).exists()) {
                boolean success = new File(path).delete();
                MapListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(eldest.getKey(), path, success);
                }
            }
            // The entry is dropped even when the delete failed; success tells the listener.
            return true;
        }
    };
    private String directory;

    AudioCacheMap(final int limit, final MapListener listener) {
        this.limit = limit;
        this.deleteListener = listener;
    }

    /**
     * The folder "audio" in the app's cache directory.
     */
    synchronized String getDirectory() {
        // The directory is worked out once and then kept, under the map's lock.
        if (directory == null) {
            directory = new File(ActivityThread.currentApplication().getCacheDir(), "audio").getAbsolutePath();
        }
        return directory;
    }

    private String pathOf(final CacheItem item) {
        // An empty file name gives an empty path, which removeEldestEntry reads as "no file".
        return item.fileName.length() > 0 ? getDirectory() + File.separator + item.fileName : "";
    }

    private CacheItem itemFor(final String url) {
        // get counts as a use, so the URL moves to the newest end.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    synchronized boolean contains(final String url) {
        return items.containsKey(url);
    }

    synchronized CacheItem getItem(final String url) {
        CacheItem item = items.get(url);
        // An unknown URL gives CacheItem.empty() and adds nothing to the map, unlike the setters,
        // which create an entry.
        return item != null ? item : CacheItem.empty();
    }

    CacheItemStatus getStatus(final String url) {
        return getItem(url).status;
    }

    boolean isCached(final String url) {
        return getItem(url).cached;
    }

    String getFileName(final String url) {
        return getItem(url).fileName;
    }

    synchronized String getPath(final String url) {
        return pathOf(getItem(url));
    }

    /**
     * A name that stands for the URL alone, keeping its file extension.
     */
    String createFileName(final String url) {
        // The same URL always gives the same name-based UUID. A URL ending in ".mp3" gives
        // "<uuid>.mp3"; a URL with no extension gives the bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8))
                + (extension.length() > 0 ? "." + extension : "");
    }

    synchronized void setFileName(final String url, final String fileName) {
        itemFor(url).fileName = fileName;
    }

    synchronized void setSize(final String url, final int size) {
        itemFor(url).size = size;
    }

    synchronized void setCached(final String url, final boolean cached) {
        itemFor(url).cached = cached;
    }

    void setStatus(final String url, final int size, final CacheItemStatus status) {
        // Size is set first, so the status callback already sees the new size.
        setSize(url, size);
        setStatus(url, status);
    }

    void setStatus(final String url, final CacheItemStatus status) {
        synchronized (this) {
            itemFor(url).status = status;
        }
        // The callback runs after the lock is released.
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(url, status);
        }
    }

    /**
     * Takes every entry of other; where both hold a URL, other's entry wins.
     */
    void merge(final AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under other's lock and put under this one, and the two locks are
        // never held together. Two maps merging into each other therefore cannot block each other.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The same CacheItem objects end up in both maps; they are not copied. Puts past
                // the limit evict entries here and delete their files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map to the app's file filename, least recently used entry first.
     */
    synchronized void save(final Context context, final String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // The layout is a count, then for each entry: URL, file name, size, status name,
            // cached. load reads the same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                // The status is stored by enum name, so renaming a status makes older files fail
                // in load.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
            }
        }
    }

    /**
     * Reads a map that save wrote; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        // The service's current limit applies while reading. If the file holds more entries than
        // that, its oldest ones are evicted as they are read, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheLimit(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // A count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readUTF());
                item.fileName = in.readUTF();
                item.size = in.readInt();
                item.status = CacheItemStatus.valueOf(in.readUTF());
                item.cached = in.readBoolean();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
