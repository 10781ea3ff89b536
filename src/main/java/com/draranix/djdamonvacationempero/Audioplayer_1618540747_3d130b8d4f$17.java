package com.draranix.djdamonvacationempero;

final class Audioplayer_1618540747_3d130b8d4f$17
    implements TrackInfoListener
{
    final Audioplayer_1618540747_3d130b8d4f this$0;
    final AudioItem val$item;

    Audioplayer_1618540747_3d130b8d4f$17(Audioplayer_1618540747_3d130b8d4f audioplayer, AudioItem item)
    {
        this$0 = audioplayer;
        val$item = item;
    }

    /**
     * Fills the track fields from the looked-up info, or with empty strings when the lookup
     * returned null, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first so it does not stay up beneath dialog 2.
        this$0.removeDialog(AudioplayerScreen.DIALOG_LOOKING_UP);
        Audioplayer_1618540747_3d130b8d4f.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        // The comment is always cleared because TrackInfo supplies none here.
        this$0.trackComment = "";
        this$0.trackLocation = val$item.url;
        Audioplayer_1618540747_3d130b8d4f.access$5100(this$0);
        // Set before showDialog so code run while the dialog is built can read it.
        this$0.trackInfoRequested = true;
        Audioplayer_1618540747_3d130b8d4f.access$5500(this$0);
        this$0.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
