package com.draranix.djdamonvacationempero;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a track's audio for playing with the platform's MediaPlayer, asynchronously. A failure
 * is told as a message with code -1 (the track can't be opened) or -3 (the player reports an
 * error), followed by a result without a player.
 */
final class TrackLoader {

    interface LoadCallback {
        void onResult(LoadResult result);

        void onMessage(String message, int code);
    }

    private TrackLoader() {
    }

    static void load(final Context context, final AudioItem item, final LoadCallback callback) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(item.url);
        } catch (IOException | RuntimeException e) {
            // The unused player is freed before reporting, and prepareAsync is never reached.
            player.release();
            callback.onMessage(context.getString(R.string.unable_to_open_track, item.title), -1);
            callback.onResult(new LoadResult(null));
            return;
        }
        // The prepared player goes to the caller unreleased, and the caller then owns it.
        player.setOnPreparedListener(mp -> callback.onResult(new LoadResult(mp)));
        player.setOnErrorListener((mp, what, extra) -> {
            mp.release();
            callback.onMessage(context.getString(R.string.unable_to_play_track, item.title), -3);
            callback.onResult(new LoadResult(null));
            // Returning true marks the error handled, so the player does not also call an
            // OnCompletionListener.
            return true;
        });
        // Returns at once; one of the two listeners delivers the result later.
        player.prepareAsync();
    }
}
