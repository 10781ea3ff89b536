package com.draranix.djdamonvacationempero;

/**
 * The app's audio service as the playlist managers see it: it is told which playlist is in play.
 */
final class AudioService {

    /**
     * volatile, so a playlist set on one thread is seen by readers on others.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }
}
