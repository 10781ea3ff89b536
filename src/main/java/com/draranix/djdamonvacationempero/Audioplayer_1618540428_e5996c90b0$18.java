package com.draranix.djdamonvacationempero;

final class Audioplayer_1618540428_e5996c90b0$18 implements Runnable {
    final Audioplayer_1618540428_e5996c90b0 outer;
    final AudioItem item;

    Audioplayer_1618540428_e5996c90b0$18(Audioplayer_1618540428_e5996c90b0 activity,
                                         AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioplayerScreen.DIALOG_LOOKING_UP);
        Audioplayer_1618540428_e5996c90b0.access$5300(outer);
        Audioplayer_1618540428_e5996c90b0.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audioplayer_1618540428_e5996c90b0.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
