package com.draranix.djdamonvacationempero;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name,
 * then broadcasts SAVED, or ERROR when there is no such map or the write fails. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This id differs from AudioCacheUpdater's id, 2.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification of a cache service that runs in the foreground, on the channel that
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(final Context context) {
        // The channel id must be the one AudioCacheService creates. On Android 8 and later, a
        // notification on a channel that does not exist is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called right at creation, because a service started in the foreground must call
        // startForeground soon after starting.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result stays ERROR unless a save completes, and that includes the case where no map
        // is registered.
        String result = "ERROR";

        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.draranix.djdamonvacationempero.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed back here; the loader and the updater copy back all extras.
        broadcast.putExtra("com.draranix.djdamonvacationempero.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
