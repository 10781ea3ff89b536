package com.draranix.djdamonvacationempero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.draranix.djdamonvacationempero.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one: in its registered map if AudioCacheService holds one, else in the map read
 * from the file, and saves the file. Then broadcasts SAVED, or ERROR, with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * This id differs from AudioCacheSaver's id, 1.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final String EXTRA_PREFIX = "com.draranix.djdamonvacationempero.extra.";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.draranix.djdamonvacationempero.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";

        try {
            // A registered map is changed in place, so the service's in-memory map and the file
            // stay in step.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet, so an empty map with the current limit is used, and save then
                    // creates the file.
                    map = new AudioCacheMap(AudioCacheService.getCacheLimit(), null);
                }
            }
            // Only the file's name is kept; the map joins it to its own directory. PATH must be
            // set, since new File(null) throws and only IOException is caught.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // This runs the map's statusCallback, if one is set, before the save.
            map.setStatus(key, CacheItemStatus.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.draranix.djdamonvacationempero.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras come back, AUTOPLAY and AUTOPLAY_INTENT among them, for the receiver to act
        // on.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
