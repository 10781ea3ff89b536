package com.draranix.djdamonvacationempero;

import android.media.MediaPlayer;

/**
 * What the track loader answers: the player prepared with the track, or null when it failed.
 */
final class LoadResult {
    /**
     * Null when loading failed. A player given here is prepared, and the loader does not release
     * it.
     */
    final MediaPlayer player;

    LoadResult(MediaPlayer player) {
        this.player = player;
    }
}
