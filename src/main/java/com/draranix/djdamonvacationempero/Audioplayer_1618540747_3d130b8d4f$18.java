package com.draranix.djdamonvacationempero;

final class Audioplayer_1618540747_3d130b8d4f$18
    implements Runnable
{
    final Audioplayer_1618540747_3d130b8d4f this$0;
    final AudioItem val$item;

    Audioplayer_1618540747_3d130b8d4f$18(Audioplayer_1618540747_3d130b8d4f audioplayer, AudioItem item)
    {
        this$0 = audioplayer;
        val$item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and location, every other track field left empty.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(AudioplayerScreen.DIALOG_LOOKING_UP);
        Audioplayer_1618540747_3d130b8d4f.access$5300(this$0);
        Audioplayer_1618540747_3d130b8d4f.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackLocation = val$item.url;
        Audioplayer_1618540747_3d130b8d4f.access$5100(this$0);
        this$0.trackInfoRequested = true;
        this$0.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
