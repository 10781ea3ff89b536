/*
 * Keeps one in-memory audio cache map for the selected cache file and drives separate helper
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through local
 * broadcasts. Requests arrive either as intent actions in onStartCommand or as AudioCacheApi calls
 * from bound clients. A started download raises a foreground notification and joins pendingUrls.
 * Its terminal broadcast releases the URL, lowers activeDownloads and, at zero, saves changed
 * state and leaves the foreground. Maps are also kept in a static registry keyed by file name,
 * since the saver and loader intents carry only that name. Saves happen only when the last status
 * change is newer than the last confirmed save.
 */
package com.draranix.djdamonvacationempero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.draranix.djdamonvacationempero.AudioCacheMap.MapListener;
import com.draranix.djdamonvacationempero.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two entry points for the same operations: bound clients get a LocalBinder over this
 * instance and call the AudioCacheApi methods directly, while started clients send intent actions
 * to onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates, in the
     * constructor, in onCreate and in switchToFile, and returned unchanged by getCacheLimit.
     */
    static final int CACHE_LIMIT = 1024;
    /**
     * Static, so it is shared by every instance and outlives onDestroy; it is created lazily by
     * setCacheMap, which means getCacheMap returns null before the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name whose save is in flight; saveCacheMap starts no second save for the same name while it
     * is set, and the saver receiver resets it to "" on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFileName;
    /**
     * Name whose load is in flight; loadFile refuses to start a second load for the same name, and
     * the loader receiver resets it once that load ends.
     */
    private String loadingFileName;
    /**
     * Map for currentFileName. It is null after onDestroy, which is why nearly every API method
     * below checks it before delegating.
     */
    private AudioCacheMap cacheMap;
    /**
     * An empty string means no cache file has been chosen yet; setCurrentFile then adopts the new
     * file and merges into it instead of saving under a blank name.
     */
    private String currentFileName = "";
    /**
     * Name to load once the running save ends; the saver receiver loads it on any save outcome,
     * and loadFile clears it when it starts that load itself.
     */
    private String pendingFileName = "";
    /**
     * Set from System.currentTimeMillis() when the saver confirms a save of savingFileName;
     * compared with lastChangeTime by hasChangedSinceSave.
     */
    private long lastSaveTime;
    /**
     * Raised by every status change and after each load or merge, so that the next saveIfChanged
     * writes the map out. Example: a change at 5000 ms after a save at 4000 ms makes
     * hasChangedSinceSave true.
     */
    private long lastChangeTime;
    /**
     * Every receiver here is registered with it and every outgoing broadcast goes through it, so
     * the traffic stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates and the foreground call all edit the same
     * notification rather than creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra receiver of status changes; statusListener calls it after the STATUS_CHANGE
     * broadcast when it is non-null.
     */
    private StatusCallback listener;
    /**
     * URLs whose downloads this service started or saw begin. It is created on demand and reset to
     * null whenever it empties. download() uses it to reject duplicates, and the receivers use it
     * to decide whether a terminal event closes a counted download.
     */
    private Set<String> pendingUrls;
    /**
     * Incremented once per showForegroundNotification and decremented by terminal download or
     * updater broadcasts. It is clamped at 0, and reaching 0 triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Field initializers run before this body, so mapListener is already set here; the status
     * callback is attached only in onCreate, once broadcastManager exists.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(CACHE_LIMIT, mapListener);
    }

    /**
     * Static accessor for the limit handed to each new AudioCacheMap.
     */
    static int getCacheLimit() {
        return CACHE_LIMIT;
    }

    /**
     * Sets up the notification channel, guarantees a live map with its status callback, and
     * registers the four receivers. Each receiver is created only while its field is null, so a
     * receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder, and the channel is kept quiet: low importance, no
        // lights, vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so the setters below
        // never write into the EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(CACHE_LIMIT, mapListener);
        }
        // Attached here rather than in the constructor because statusListener sends broadcasts
        // through broadcastManager, which is only assigned at the start of onCreate.
        cacheMap.statusCallback = statusListener;

        // The filter covers all five downloader actions that FileDownloaderReceiver branches on;
        // an action left out here would never reach it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.draranix.djdamonvacationempero.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.draranix.djdamonvacationempero.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.draranix.djdamonvacationempero.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.draranix.djdamonvacationempero.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.draranix.djdamonvacationempero.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.draranix.djdamonvacationempero.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.draranix.djdamonvacationempero.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.draranix.djdamonvacationempero.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts from "" so that saveCacheMap's equals test against a real name passes
                // while no save is running.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.draranix.djdamonvacationempero.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.draranix.djdamonvacationempero.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.draranix.djdamonvacationempero.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.draranix.djdamonvacationempero.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.draranix.djdamonvacationempero.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.draranix.djdamonvacationempero.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.draranix.djdamonvacationempero.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before saveIfChanged runs, so the final save's completion
     * broadcast is not handled by this instance. savingFileName is reset to "" first, so that
     * final save is not skipped as a duplicate.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes the active map out if any status changed since the last confirmed save, before
        // the map reference is dropped below.
        saveIfChanged();

        // The map may still be reachable through the static registry, so its callbacks into this
        // service are cleared before the service goes away.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only defers to the superclass; the cache is not trimmed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. The result is START_NOT_STICKY, so the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        final String action = intent.getAction();
        String filename;

        // START does no work of its own; it only brings the service up.
        if (action.equals("com.draranix.djdamonvacationempero.AudioCache.action.START")) {
        } else if (action.equals("com.draranix.djdamonvacationempero.AudioCache.action.SAVE_CACHE")){
            filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");

            // An empty or missing FILENAME extra falls back to the active cache file; if neither
            // is set, saveCacheMap ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED absent or false the save always runs; with it true the save
            // runs only when lastChangeTime is newer than lastSaveTime.
            if (!intent.getBooleanExtra("com.draranix.djdamonvacationempero.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals("com.draranix.djdamonvacationempero.AudioCache.action.LOAD_CACHE")){
            filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // loadFile itself ignores a null or empty name and a name already being loaded.
            loadFile(filename);

        } else if (action.equals("com.draranix.djdamonvacationempero.AudioCache.action.SET_ITEM")){
        } else if (action.equals("com.draranix.djdamonvacationempero.AudioCache.action.DOWNLOAD")){
            // Missing boolean extras default to false; a missing FROM_URI becomes null, which
            // download() answers with false.
            download(intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FROM_URI")
                    , intent.getBooleanExtra("com.draranix.djdamonvacationempero.extra.OVERWRITE", false)
                    , intent.getBooleanExtra("com.draranix.djdamonvacationempero.extra.AUTOPLAY", false)
                    , intent.getParcelableExtra("com.draranix.djdamonvacationempero.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.draranix.djdamonvacationempero.AudioCache.action.DELETE")){
            // Deletion runs asynchronously; its outcome is reported as a DELETED or ERROR
            // broadcast rather than through this method.
            deleteCachedFile(intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new LocalBinder wrapping this same service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    /**
     * An empty name and the name already in use are both ignored. On the first selection,
     * switchToFile merges the current map into any map registered for the new name. Otherwise the
     * current map is registered and saved under its old name, then the switch happens without a
     * merge. Example: current "a", new "b": map saved as "a", then "b" adopted or loaded.
     */
    @Override
    public void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }

                AudioCacheService.setCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            // Also reached when cacheMap is null; the old file is then neither registered nor
            // saved.
            switchToFile(fileName, false);
        }
    }

    /**
     * These setters delegate to the active map and do nothing when it is null; each status change
     * they cause reaches statusListener and so raises lastChangeTime.
     */
    @Override
    public void setItemSize(final String fileName, final int size) {
        if (cacheMap != null) {
            cacheMap.setSize(fileName, size);
        }
    }

    @Override
    public void setItemStatusWithSize(final String fileName, final int size, final CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, size, status);
        }
    }

    @Override
    public void setItemStatus(final String fileName, final CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, status);
        }
    }

    /**
     * The pinned flag is stored as the map's cached flag, the same flag that download() and
     * deleteCachedFile test.
     */
    @Override
    public void setItemPinned(final String fileName, final boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(fileName, pinned);
        }
    }

    /**
     * Plain download: keeps an existing cached copy and sets no autoplay.
     */
    public boolean downloadFile(final String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or a new
     * download was started. Returns false for a missing map, a null or empty URL, or an
     * unavailable network.
     */
    @Override
    public boolean download(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A repeated request for a URL that is still pending returns true without starting a
        // second download or counting it again.
        boolean response = isPendingDownload(url);

        if (!response) {
            if (cacheMap != null && url != null && url.length() > 0) {
                response = false;

                // When overwrite is false and the item is cached, the existing file is reused only
                // if it still exists; a cached entry whose file is gone falls through to a fresh
                // download.
                if (!overwrite && cacheMap.isCached(url)) {
                    final String path = cacheMap.getPath(url);

                    if (new File(path).exists()) {
                        // An already-present file is not counted in activeDownloads and gets no
                        // notification; only READY and an ALREADY_IN_CACHE broadcast are sent.
                        cacheMap.setStatus(url, CacheItemStatus.READY);
                        broadcastAlreadyInCache(url, path);
                        return true;
                    }
                }

                // Without a network the item's status is left unchanged and false is returned.
                if (NetworkUtils.isAvailable()) {
                    cacheMap.setStatus(url, CacheItemStatus.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // The new file name must be stored before getPath is read two lines below, so
                    // that TO_PATH points at this new file.
                    final String filename = cacheMap.createFileName(url);
                    cacheMap.setFileName(url, filename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.draranix.djdamonvacationempero.extra.FROM_URI", url);
                    intent.putExtra("com.draranix.djdamonvacationempero.extra.TO_PATH", cacheMap.getPath(url));
                    intent.putExtra("com.draranix.djdamonvacationempero.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.draranix.djdamonvacationempero.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file active now; FileDownloaderReceiver
                    // compares the tag with currentFileName to tell results for the active map
                    // from results for another file.
                    intent.putExtra("com.draranix.djdamonvacationempero.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.draranix.djdamonvacationempero.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.draranix.djdamonvacationempero.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.draranix.djdamonvacationempero.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.draranix.djdamonvacationempero.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The foreground notification is shown, and activeDownloads is incremented,
                    // only for a download that really starts, since only its terminal broadcast
                    // ends the session again.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent);
                    // Marks the URL as pending only after the downloader has been started;
                    // terminal broadcasts later remove it.
                    addPending(url);
                    response = true;

                } else {
                    response = false;
                }

            } else {
                response = false;
            }
        }

        return response;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The status changes later, when
     * the downloader's CANCELLED broadcast arrives, not here.
     */
    @Override
    public void cancelDownload(final String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            final CacheItemStatus status = cacheMap.getStatus(url);

            if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.draranix.djdamonvacationempero.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.draranix.djdamonvacationempero.extra.FROM_URI", url);
                intent.putExtra("com.draranix.djdamonvacationempero.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.draranix.djdamonvacationempero.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached item with a non-null URL, even if the later asynchronous delete
     * fails. A file already missing from disk is unmarked right away with no broadcast. An empty
     * path leaves the item untouched yet still returns true.
     */
    @Override
    public boolean deleteCachedFile(final String url) {
        boolean response;

        if (cacheMap != null && url != null && url.length() > 0 && cacheMap.isCached(url)) {
            final String path = cacheMap.getPath(url);

            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // Runs when FileDeleter finishes; on success the item becomes uncached and
                    // READY and DELETED is broadcast, otherwise an ERROR broadcast carries the
                    // failing path.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(final boolean success) {
                            if (success) {
                                cacheMap.setCached(url, false);
                                cacheMap.setStatus(url, CacheItemStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleter.execute(path);
                } else {
                    cacheMap.setCached(url, false);
                    cacheMap.setStatus(url, CacheItemStatus.READY);
                }
            }

            response = true;

        } else {
            response = false;
        }

        return response;
    }

    /**
     * Falls back to CacheItem.empty() when no map is active, so callers never get null from this
     * method.
     */
    @Override
    public CacheItem getItem(final String url) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(url);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * This accessor and the three after it answer false or an empty string while no map is active.
     */
    public boolean containsItem(final String url) {
        return (cacheMap != null) ? cacheMap.contains(url) : false;
    }

    public boolean isItemCached(final String url) {
        return (cacheMap != null) ? cacheMap.isCached(url) : false;
    }

    public String getItemPath(final String url) {
        return (cacheMap != null) ? cacheMap.getPath(url) : "";
    }

    @Override
    public String getItemFileName(final String url) {
        return (cacheMap != null) ? cacheMap.getFileName(url) : "";
    }

    @Override
    public String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Starts a merging load of another cache file into the active one. Names flagged in
     * preferences as not found are skipped, as is the active file itself. The result comes back as
     * a LOADED broadcast with MERGE_AND_DELETE set, handled in AudioCacheLoaderReceiver.
     */
    @Override
    public void mergeAndDeleteFile(final String filename) {
        if (filename.length() > 0) {
            boolean fileNotFound = false;

            if (filename.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (pref != null) {
                    // Reads the flag written by markFileNotFound under the key "notfound_" plus
                    // the file name; a missing key counts as false.
                    fileNotFound = pref.getBoolean(FILE_NOT_FOUND + filename, false);
                }
            }

            if (!fileNotFound && !filename.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.draranix.djdamonvacationempero.extra.FILENAME", filename);
                intent.putExtra("com.draranix.djdamonvacationempero.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Turns the map's own file-deletion results into DELETED or ERROR broadcasts carrying the URL
     * and path.
     */
    private MapListener mapListener = new MapListener() {
        @Override
        public final void onFileDeleted(final String url, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Every status change from the active map passes through here, which is what makes
     * hasChangedSinceSave see it.
     */
    private StatusCallback statusListener = new StatusCallback() {

        @Override
        public final void onStatusChanged(final String url, final CacheItemStatus status) {
            // Recorded before broadcasting, so a listener that triggers a save already sees the
            // change as unsaved.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.draranix.djdamonvacationempero.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers compare it against the
            // CacheItemStatus constant names.
            intent.putExtra("com.draranix.djdamonvacationempero.extra.STATUS", status.name());
            intent.putExtra("com.draranix.djdamonvacationempero.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Key prefix for the not-found flags in the "AudioCacheService" preferences.
     */
    private static final String FILE_NOT_FOUND = "notfound_";

    /**
     * Each call adds one download that its terminal broadcast must later close. Calling
     * startForeground again with the same id just replaces the visible notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers cache under filename, or removes the entry when cache is null. Null or empty names
     * are ignored.
     */
    public static void setCacheMap(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            // Created on the first valid registration. Null names and null maps are filtered out
            // above, so the ConcurrentHashMap, which rejects null keys and values, never sees one.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Writes the flag through apply(), which commits to memory at once and to disk in the
     * background; null or empty names are ignored.
     */
    private static void markFileNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();

                if (edit != null) {
                    edit.putBoolean(FILE_NOT_FOUND + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only FILENAME. A save for a name already being saved is dropped. ContextCompat starts the
     * saver as a foreground service on API 26 and later.
     */
    private void saveCacheMap(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(this.savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.setCacheMap(filename, cache);
                saveIntent.putExtra("com.draranix.djdamonvacationempero.extra.FILENAME", filename);
                this.savingFileName = filename;

                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Only one load per name runs at a time. If the name is the one queued in pendingFileName, the
     * queue is cleared so the saver receiver does not load it a second time.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.draranix.djdamonvacationempero.extra.FILENAME", filename);
            this.loadingFileName = filename;

            startService(intent);

            if (filename.equals(pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * With no map registered for the name, a fresh map is made, registered and loaded; the later
     * LOADED broadcast calls this again with load true. With a registered map, listeners are
     * attached, and when load is true the active map is merged into it. Example: active A,
     * registered B, load true: B.merge(A), then B becomes active.
     */
    private void switchToFile(final String filename, final boolean load) {
        AudioCacheMap cache = getCacheMap(filename);

        if (cache == null) {
            this.cacheMap = new AudioCacheMap(CACHE_LIMIT, mapListener);
            this.cacheMap.statusCallback = statusListener;
            AudioCacheService.setCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusCallback = statusListener;
            if (load && this.cacheMap != null && cache != this.cacheMap) { cache.merge(this.cacheMap); }
            this.cacheMap = cache;
        }

        // Set in both branches, so the receivers match incoming results against the new name right
        // away.
        this.currentFileName = filename;
    }

    /**
     * Saves the active map under the given name, which need not be currentFileName when SAVE_CACHE
     * names another file.
     */
    private void saveCache(final String filename) {
        saveCacheMap(filename, this.cacheMap);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Strictly greater: equal timestamps count as saved. Both start at 0, so nothing is saved
     * until a first change.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. Alert-once and ongoing keep frequent
     * progress updates from re-alerting and from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet ignores a URL added twice, so DOWNLOADING after download() leaves one entry.
     */
    private void addPending(final String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * A null URL or an absent set both count as not pending.
     */
    final boolean isPendingDownload(final String url) {
        boolean isPending;

        if (pendingUrls != null && url != null) {
            isPending = pendingUrls.contains(url);

        } else {
            isPending = false;
        }

        return isPending;
    }

    /**
     * A result belongs to the active map when its AUDIO_CACHE_FILENAME tag equals currentFileName
     * or when the active map contains the URL. Downloads tagged for another file are passed on to
     * AudioCacheUpdater. The branches test distinct actions, so at most one runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            boolean isOwnCacheFile = false;
            String cacheFileName = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.AUDIO_CACHE_FILENAME");

            // the download was started for the cache file that is currently in use
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
                isOwnCacheFile = true;
            }

            if ("com.draranix.djdamonvacationempero.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                final String fromURI = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FROM_URI");

                // Marks the URL DOWNLOADING and adds it to pendingUrls, so repeat download() calls
                // return true until a terminal broadcast arrives.
                if (fromURI != null && fromURI.length() > 0 && (isOwnCacheFile || cacheMap.contains(fromURI))) {
                    final String path = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItemStatus.DOWNLOADING);
                    addPending(fromURI);

                    Intent intentDownloading = new Intent();
                    intentDownloading.setAction("com.draranix.djdamonvacationempero.AudioCache.broadcast.DOWNLOADING");
                    intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                    intentDownloading.putExtra("com.draranix.djdamonvacationempero.extra.FROM_URI", fromURI);
                    intentDownloading.putExtra("com.draranix.djdamonvacationempero.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intentDownloading);
                }
            }

            if ("com.draranix.djdamonvacationempero.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    // The item is marked cached and DOWNLOADED first, then the autoplay
                    // PendingIntent is fired. A CanceledException from it is ignored, and the rest
                    // of the handling continues.
                    if (isOwnCacheFile || cacheMap.contains(fromURI)) {
                        final String path = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.TO_PATH");
                        cacheMap.setCached(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItemStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.draranix.djdamonvacationempero.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.draranix.djdamonvacationempero.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URL is removed below, because isPendingDownload
                        // reads the same set.
                        boolean fromDownload = isOwnCacheFile || isPendingDownload(fromURI);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromURI, path);
                        // Only a tracked download lowers the counter. When the last one ends,
                        // changed state is saved and stopForeground(true) removes the
                        // notification.
                        if (fromDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged for another cache file is handed to AudioCacheUpdater with
                    // all original extras plus KEY and PATH. That file's map then records it, and
                    // the updater's SAVED broadcast finishes the bookkeeping. This also runs when
                    // the active map happens to contain the URL.
                    if (!isOwnCacheFile) {
                        final String path = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromURI != null && !fromURI.isEmpty() && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.draranix.djdamonvacationempero.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.draranix.djdamonvacationempero.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            serviceIntent.putExtra("com.draranix.djdamonvacationempero.extra.KEY", fromURI);
                            serviceIntent.putExtra("com.draranix.djdamonvacationempero.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if ("com.draranix.djdamonvacationempero.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (isOwnCacheFile || cacheMap.contains(fromURI)) {
                        // Missing byte counts default to 0, which setProgress shows as an empty
                        // bar.
                        final long bytesDownloaded = intent.getLongExtra("com.draranix.djdamonvacationempero.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.draranix.djdamonvacationempero.extra.TOTAL_BYTES", 0);
                        String file = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.TO_PATH");

                        // Only the file name of TO_PATH is shown. '/' is tried first, then '\\'.
                        // Example: "/data/cache/x.mp3" becomes "x.mp3", and a path without
                        // separators is shown whole.
                        if (file != null) {
                            int slash = file.lastIndexOf('/');
                            if (slash < 0) {
                                slash = file.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                file = file.substring(slash + 1);
                            }
                        } else {
                            file = "";
                        }

                        final Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                                .build();

                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.draranix.djdamonvacationempero.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FROM_URI");

                // Status becomes CANCELLED for any matching item; only a tracked download also
                // releases its pending entry and lowers the counter.
                if (fromURI != null && fromURI.length() > 0 && (isOwnCacheFile || cacheMap.contains(fromURI))) {
                    cacheMap.setStatus(fromURI, CacheItemStatus.CANCELLED);
                    boolean fromDownload = isOwnCacheFile || isPendingDownload(fromURI);

                    if (fromDownload) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.draranix.djdamonvacationempero.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FROM_URI");

                // Status becomes ERROR. A non-empty ERROR_MESSAGE is forwarded with the URL;
                // otherwise the generic ERROR broadcast without a message is sent.
                if (fromURI != null && fromURI.length() > 0 && (isOwnCacheFile || cacheMap.contains(fromURI))) {
                    cacheMap.setStatus(fromURI, CacheItemStatus.ERROR);
                    String error = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(fromURI, error);
                    } else {
                        broadcastError();
                    }

                    boolean fromDownload = isOwnCacheFile || isPendingDownload(fromURI);

                    if (fromDownload) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only broadcasts for the name in savingFileName are handled, so results for other names are
     * ignored. Every outcome clears savingFileName and then loads any queued pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if ("com.draranix.djdamonvacationempero.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    // The save is stamped when the broadcast arrives, which makes
                    // hasChangedSinceSave false for changes recorded before this moment.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intentSaved = new Intent();
                    intentSaved.setAction("com.draranix.djdamonvacationempero.AudioCache.broadcast.SAVED");
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra("com.draranix.djdamonvacationempero.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentSaved);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.draranix.djdamonvacationempero.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.draranix.djdamonvacationempero.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sent both for downloads of the active map and for downloads finished through
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(final String url, final String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.draranix.djdamonvacationempero.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.draranix.djdamonvacationempero.extra.FROM_URI", url);
        downloadedIntent.putExtra("com.draranix.djdamonvacationempero.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastAlreadyInCache(final String url, final String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.draranix.djdamonvacationempero.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.draranix.djdamonvacationempero.extra.FROM_URI", url);
        downloadedIntent.putExtra("com.draranix.djdamonvacationempero.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(final String url, final String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.draranix.djdamonvacationempero.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.draranix.djdamonvacationempero.extra.FROM_URI", url);
        deletedIntent.putExtra("com.draranix.djdamonvacationempero.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draranix.djdamonvacationempero.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draranix.djdamonvacationempero.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no message text is
     * available.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.draranix.djdamonvacationempero.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.draranix.djdamonvacationempero.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The first argument goes into FILE; the callers in this class pass the item's URL there.
     */
    final void broadcastErrorMessage(final String filename, final String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.draranix.djdamonvacationempero.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.draranix.djdamonvacationempero.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.draranix.djdamonvacationempero.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastCancelled(final String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.draranix.djdamonvacationempero.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.draranix.djdamonvacationempero.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Plain loads are adopted only for the current file. MERGE_AND_DELETE loads fold another
     * file's map into the active one and then drop that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if ("com.draranix.djdamonvacationempero.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.draranix.djdamonvacationempero.extra.MERGE_AND_DELETE", false)) {

                        boolean merged = false;

                        // Example: active "main", loaded "old". The registered "old" map absorbs
                        // the active map, becomes active and is registered again under "main". The
                        // file "old" is then deleted, flagged not-found and removed from the
                        // registry.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap cache = getCacheMap(filename);

                            if (cache != null) {
                                cache.deleteListener = mapListener;
                                cache.statusCallback = statusListener;
                                if (cache != cacheMap && cacheMap != null) { cache.merge(cacheMap); }
                                cacheMap = cache;
                                // Ignored by setCacheMap while currentFileName is empty, so the
                                // merged map then stays unregistered.
                                AudioCacheService.setCacheMap(currentFileName, cacheMap);

                                // The merged cache file is resolved in the app's private files
                                // directory by its bare name; the delete result is not used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                // the merged cache file is no longer needed
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(final boolean success) {}
                                    });

                                    deleter.execute(path);
                                }

                                // The flag stops later mergeAndDeleteFile calls for this name from
                                // starting another load.
                                markFileNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        if (filename.equals(currentFileName)) {
                            // Called with load true, so the map the loader registered under this
                            // name absorbs the interim map that collected changes while the load
                            // ran.
                            switchToFile(filename, true);

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
            }

            // Only the in-flight load is reported as cancelled; other names are ignored.
            if ("com.draranix.djdamonvacationempero.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.draranix.djdamonvacationempero.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");

                // A missing merge source is only flagged so it is not tried again; a missing file
                // for the in-flight plain load is reported as an error.
                if (intent.getBooleanExtra("com.draranix.djdamonvacationempero.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.draranix.djdamonvacationempero.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");

                // Errors during merging loads produce no broadcast; only the in-flight plain load
                // reports one.
                if (!intent.getBooleanExtra("com.draranix.djdamonvacationempero.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that were recorded into a cache file other than the active one, using the
     * KEY and PATH extras that FileDownloaderReceiver added.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if ("com.draranix.djdamonvacationempero.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                final String fromURI = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.KEY");

                if (fromURI != null && fromURI.length() > 0) {
                    final String path = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.PATH");
                    // Autoplay is fired here rather than in FileDownloaderReceiver because that
                    // receiver does not adopt downloads tagged for another file.
                    final boolean autoplay = intent.getBooleanExtra("com.draranix.djdamonvacationempero.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.draranix.djdamonvacationempero.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a tracked download also releases
                    // its pending entry and lowers activeDownloads.
                    boolean fromDownload = isPendingDownload(fromURI);

                    if (fromDownload) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromURI, path);
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, path);
                    }
                }
            }

            if ("com.draranix.djdamonvacationempero.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.KEY");

                // Untracked URLs are ignored, so cancellations of downloads this service did not
                // count never lower the counter.
                if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromURI);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.draranix.djdamonvacationempero.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.KEY");

                // Same bookkeeping as the cancel case; no error broadcast is sent for a failed
                // update.
                if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromURI);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
