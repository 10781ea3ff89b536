package com.draranix.djdamonvacationempero;

import android.content.Intent;

/**
 * Player screen whose playlist is kept by Audioplayer_1618540747_3d130b8d4f_PlaylistManager.
 */
public class Audioplayer_1618540747_3d130b8d4f extends AudioplayerScreen {

    String trackGenre;
    String trackLocation;
    boolean trackInfoReady;

    public Audioplayer_1618540747_3d130b8d4f() {
        super(Audioplayer_1618540747_3d130b8d4f_PlaylistManager.getPrefix(), "com.example.mixplayer.PlaylistManager.extra.",
                Audioplayer_1618540747_3d130b8d4f_PlaylistManager.class);
    }

    static void access$3300(Audioplayer_1618540747_3d130b8d4f activity, AudioItem item, LoadResult result) {
        activity.onTrackLoaded(item, result);
    }

    static void access$5100(Audioplayer_1618540747_3d130b8d4f activity) {
        activity.fillMissingTrackInfo();
    }

    static void access$5300(Audioplayer_1618540747_3d130b8d4f activity) {
        activity.closeTrackInfo();
    }

    static void access$5500(Audioplayer_1618540747_3d130b8d4f activity) {
        activity.endLookup();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1618540747_3d130b8d4f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1618540747_3d130b8d4f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1618540747_3d130b8d4f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1618540747_3d130b8d4f$16(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1618540747_3d130b8d4f$17(this, item);
    }

    @Override
    Runnable trackInfoUnknown(AudioItem item) {
        return new Audioplayer_1618540747_3d130b8d4f$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1618540747_3d130b8d4f$19(this);
    }

    @Override
    void fillMissingTrackInfo() {
        super.fillMissingTrackInfo();
        trackGenre = orEmpty(trackGenre);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    String trackInfoText() {
        return getString(R.string.track_info_genre, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }
}
