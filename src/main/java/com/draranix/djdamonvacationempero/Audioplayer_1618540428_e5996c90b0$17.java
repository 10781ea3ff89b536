package com.draranix.djdamonvacationempero;

final class Audioplayer_1618540428_e5996c90b0$17 implements TrackInfoListener {
    final Audioplayer_1618540428_e5996c90b0 outer;
    final AudioItem item;

    Audioplayer_1618540428_e5996c90b0$17(Audioplayer_1618540428_e5996c90b0 activity,
                                         AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Fills the track fields from the info, using empty strings when info is null, then marks the
     * info as ready and shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(AudioplayerScreen.DIALOG_LOOKING_UP);
        Audioplayer_1618540428_e5996c90b0.access$5300(outer);
        outer.trackTitle = item.title;
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // No comment is taken from TrackInfo, so it is always cleared.
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audioplayer_1618540428_e5996c90b0.access$5100(outer);
        outer.trackInfoReady = true;
        Audioplayer_1618540428_e5996c90b0.access$5500(outer);
        outer.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
