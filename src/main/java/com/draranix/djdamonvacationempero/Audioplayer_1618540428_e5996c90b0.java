/*
 * Fills the shared track fields with year and URL for dialog 2 and wires the screen to its own
 * playlist manager. Each nested class holds the screen and, for most, the chosen item. The base
 * class hands them to TrackLoader or posts them to the main thread, where they set the fields, set
 * trackInfoReady and show or drop the dialogs.
 */
package com.draranix.djdamonvacationempero;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen whose playlist is kept by Audioplayer_1618540428_e5996c90b0_PlaylistManager.
 */
public class Audioplayer_1618540428_e5996c90b0 extends AudioplayerScreen {

    /**
     * Extra tags shown in dialog 2 next to the base fields; trackInfoReady stays false until a
     * lookup or the stream path has filled them.
     */
    String trackYear;
    String trackUrl;
    boolean trackInfoReady;

    public Audioplayer_1618540428_e5996c90b0() {
        // Actions come from the manager's getActionPrefix, while extras use the fixed prefix given
        // here.
        super(Audioplayer_1618540428_e5996c90b0_PlaylistManager.getActionPrefix(), "com.example.musicapp.PlaylistManager.extra.",
                Audioplayer_1618540428_e5996c90b0_PlaylistManager.class);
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
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new ShowTrackInfo(this, item);
    }

    @Override
    Runnable trackInfoUnknown(AudioItem item) {
        return new ShowUnknownTrackInfo(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new ShowTrackInfoFailure(this);
    }

    @Override
    void fillMissingTrackInfo() {
        super.fillMissingTrackInfo();
        // Adds the year to the tags that are blanked when missing.
        trackYear = orEmpty(trackYear);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    String trackInfoText() {
        // Passes six values in this order into the track_info_year format: title, artist, album,
        // year, comment, URL.
        return getString(R.string.track_info_year, trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl);
    }

    static final class TrackLoadCallback implements TrackLoader.LoadCallback {
        final Audioplayer_1618540428_e5996c90b0 outer;
        final AudioItem item;

        TrackLoadCallback(Audioplayer_1618540428_e5996c90b0 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(LoadResult result) {
            outer.onTrackLoaded(item, result);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only messages with code -3 or -1 are kept for the error toast; all others are
            // dropped.
            if (code == -3 || code == -1) {
                outer.errorMessage = message;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoListener {
        final Audioplayer_1618540428_e5996c90b0 outer;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1618540428_e5996c90b0 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            outer.removeDialog(DIALOG_LOOKING_UP);
            // Drops the last dialog 2 so showDialog below builds it with this track's text.
            outer.closeTrackInfo();
            outer.trackTitle = item.title;
            // A null result still opens dialog 2, with empty tags; tags a non-null result leaves
            // null are blanked by fillMissingTrackInfo.
            if (info != null) {
                outer.trackArtist = info.artist;
                outer.trackAlbum = info.album;
                outer.trackYear = info.year;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackYear = "";
            }
            outer.trackComment = "";
            outer.trackUrl = item.url;
            outer.fillMissingTrackInfo();
            // Set before showDialog, since onCreateDialog builds dialog 2 only when this is true.
            outer.trackInfoReady = true;
            outer.endLookup();
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowUnknownTrackInfo implements Runnable {
        final Audioplayer_1618540428_e5996c90b0 outer;
        final AudioItem item;

        ShowUnknownTrackInfo(Audioplayer_1618540428_e5996c90b0 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            // The stream path: title and URL only, every tag empty.
            outer.removeDialog(DIALOG_LOOKING_UP);
            outer.closeTrackInfo();
            outer.endLookup();
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
            outer.trackComment = "";
            outer.trackUrl = item.url;
            outer.fillMissingTrackInfo();
            outer.trackInfoReady = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowTrackInfoFailure implements Runnable {
        final Audioplayer_1618540428_e5996c90b0 outer;

        ShowTrackInfoFailure(Audioplayer_1618540428_e5996c90b0 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed; the fields and trackInfoReady keep the values
            // of any earlier lookup.
            outer.removeDialog(DIALOG_LOOKING_UP);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
