package com.draranix.djdamonvacationempero;

final class Audioplayer_1618540747_3d130b8d4f$18
    implements Runnable
{
    final Audioplayer_1618540747_3d130b8d4f outer;
    final AudioItem item;

    Audioplayer_1618540747_3d130b8d4f$18(Audioplayer_1618540747_3d130b8d4f activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and location, every other track field left empty.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(AudioplayerScreen.DIALOG_LOOKING_UP);
        Audioplayer_1618540747_3d130b8d4f.access$5300(outer);
        Audioplayer_1618540747_3d130b8d4f.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.url;
        Audioplayer_1618540747_3d130b8d4f.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
