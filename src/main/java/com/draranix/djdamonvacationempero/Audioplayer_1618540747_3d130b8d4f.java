/*
 * Shows genre and location in dialog 2 and ties the screen to its own playlist manager, whose
 * getPrefix names the actions. The nested classes carry the screen and, apart from the failure
 * runnable, the chosen item. TrackLoader calls the load callback, and the handler runs the others
 * on the main thread. There they fill the fields, set trackInfoReady and show or remove dialogs.
 */
package com.draranix.djdamonvacationempero;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen whose playlist is kept by Audioplayer_1618540747_3d130b8d4f_PlaylistManager.
 */
public class Audioplayer_1618540747_3d130b8d4f extends AudioplayerScreen {

    /**
     * Genre and location add to the base track fields; trackInfoReady is false until a callback
     * has filled them all.
     */
    String trackGenre;
    String trackLocation;
    boolean trackInfoReady;

    public Audioplayer_1618540747_3d130b8d4f() {
        // Extra keys use this fixed prefix rather than one taken from the manager.
        super(Audioplayer_1618540747_3d130b8d4f_PlaylistManager.getPrefix(), "com.example.mixplayer.PlaylistManager.extra.",
                Audioplayer_1618540747_3d130b8d4f_PlaylistManager.class);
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
        // The genre joins artist and album among the tags blanked when absent.
        trackGenre = orEmpty(trackGenre);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    String trackInfoText() {
        // Title, artist, album, genre, comment and location fill the track_info_genre format in
        // that order.
        return getString(R.string.track_info_genre, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }

    static final class TrackLoadCallback
        implements TrackLoader.LoadCallback
    {
        final Audioplayer_1618540747_3d130b8d4f outer;
        final AudioItem item;

        TrackLoadCallback(Audioplayer_1618540747_3d130b8d4f activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(LoadResult result)
        {
            outer.onTrackLoaded(item, result);
        }

        @Override
        public final void onMessage(String message, int code)
        {
            // Messages with any code but -3 or -1 leave errorMessage unchanged.
            if(code == -3 || code == -1)
                outer.errorMessage = message;
        }
    }

    static final class ShowTrackInfo
        implements TrackInfoListener
    {
        final Audioplayer_1618540747_3d130b8d4f outer;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1618540747_3d130b8d4f activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            outer.removeDialog(DIALOG_LOOKING_UP);
            // Removing the cached dialog 2 first makes the showDialog call below build it afresh.
            outer.closeTrackInfo();
            outer.trackTitle = item.title;
            // Without lookup data every tag is set empty; tags that the data leaves null are
            // emptied by fillMissingTrackInfo.
            if(info != null)
            {
                outer.trackArtist = info.artist;
                outer.trackAlbum = info.album;
                outer.trackGenre = info.genre;
            } else
            {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            outer.trackComment = "";
            // The location shown is the track's URL.
            outer.trackLocation = item.url;
            outer.fillMissingTrackInfo();
            // trackInfoReady must be true before showDialog, or onCreateDialog falls back to the
            // base class for id 2.
            outer.trackInfoReady = true;
            outer.endLookup();
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowUnknownTrackInfo
        implements Runnable
    {
        final Audioplayer_1618540747_3d130b8d4f outer;
        final AudioItem item;

        ShowUnknownTrackInfo(Audioplayer_1618540747_3d130b8d4f activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            // Used for stream tracks, which get no lookup: only title and location are filled.
            outer.removeDialog(DIALOG_LOOKING_UP);
            outer.closeTrackInfo();
            outer.endLookup();
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackLocation = item.url;
            outer.fillMissingTrackInfo();
            outer.trackInfoReady = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowTrackInfoFailure
        implements Runnable
    {
        final Audioplayer_1618540747_3d130b8d4f outer;

        ShowTrackInfoFailure(Audioplayer_1618540747_3d130b8d4f activity)
        {
            outer = activity;
        }

        @Override
        public final void run()
        {
            // A failed lookup removes only the progress dialog; the fields and trackInfoReady stay
            // as an earlier lookup left them.
            outer.removeDialog(DIALOG_LOOKING_UP);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
