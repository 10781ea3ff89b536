package com.draranix.djdamonvacationempero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME, registers the map with AudioCacheService under that name
 * and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. Each broadcast carries back the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // FILENAME is the key the map is registered under and also the file that is read.
        final String filename = intent.getStringExtra("com.draranix.djdamonvacationempero.extra.FILENAME");
        String result;

        try {
            // The map is registered before LOADED is sent, so a receiver of LOADED can fetch it by
            // this name.
            AudioCacheService.setCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.draranix.djdamonvacationempero.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request comes back, so the receiver can act on flags it sent, such as
        // MERGE_AND_DELETE.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
