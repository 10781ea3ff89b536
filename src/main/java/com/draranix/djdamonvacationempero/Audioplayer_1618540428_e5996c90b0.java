package com.draranix.djdamonvacationempero;

import android.content.Intent;

/**
 * Player screen whose playlist is kept by Audioplayer_1618540428_e5996c90b0_PlaylistManager.
 */
public class Audioplayer_1618540428_e5996c90b0 extends AudioplayerScreen {

    String trackYear;
    String trackUrl;
    boolean trackInfoReady;

    public Audioplayer_1618540428_e5996c90b0() {
        super(Audioplayer_1618540428_e5996c90b0_PlaylistManager.getActionPrefix(), "com.example.musicapp.PlaylistManager.extra.",
                Audioplayer_1618540428_e5996c90b0_PlaylistManager.class);
    }

    static void access$3300(Audioplayer_1618540428_e5996c90b0 activity, AudioItem item, LoadResult result) {
        activity.onTrackLoaded(item, result);
    }

    static void access$5100(Audioplayer_1618540428_e5996c90b0 activity) {
        activity.fillMissingTrackInfo();
    }

    static void access$5300(Audioplayer_1618540428_e5996c90b0 activity) {
        activity.closeTrackInfo();
    }

    static void access$5500(Audioplayer_1618540428_e5996c90b0 activity) {
        activity.endLookup();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1618540428_e5996c90b0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1618540428_e5996c90b0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1618540428_e5996c90b0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1618540428_e5996c90b0$16(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1618540428_e5996c90b0$17(this, item);
    }

    @Override
    Runnable trackInfoUnknown(AudioItem item) {
        return new Audioplayer_1618540428_e5996c90b0$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1618540428_e5996c90b0$19(this);
    }

    @Override
    void fillMissingTrackInfo() {
        super.fillMissingTrackInfo();
        trackYear = orEmpty(trackYear);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    String trackInfoText() {
        return getString(R.string.track_info_year, trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl);
    }
}
