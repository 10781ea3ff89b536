package com.draranix.djdamonvacationempero;

final class Audioplayer_1618540747_3d130b8d4f$17
    implements TrackInfoListener
{
    final Audioplayer_1618540747_3d130b8d4f outer;
    final AudioItem item;

    Audioplayer_1618540747_3d130b8d4f$17(Audioplayer_1618540747_3d130b8d4f activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    /**
     * Fills the track fields from the looked-up info, or with empty strings when the lookup
     * returned null, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed first so it does not stay up beneath dialog 2.
        outer.removeDialog(AudioplayerScreen.DIALOG_LOOKING_UP);
        Audioplayer_1618540747_3d130b8d4f.access$5300(outer);
        outer.trackTitle = item.title;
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
        // The comment is always cleared because TrackInfo supplies none here.
        outer.trackComment = "";
        outer.trackLocation = item.url;
        Audioplayer_1618540747_3d130b8d4f.access$5100(outer);
        // Set before showDialog so code run while the dialog is built can read it.
        outer.trackInfoReady = true;
        Audioplayer_1618540747_3d130b8d4f.access$5500(outer);
        outer.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
