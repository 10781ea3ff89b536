package com.draranix.djdamonvacationempero;

/**
 * Load callback tied to one audio item. It forwards the result to the activity together with that
 * item.
 */
final class Audioplayer_1618540428_e5996c90b0$16 implements TrackLoader.LoadCallback {
    final Audioplayer_1618540428_e5996c90b0 outer;
    final AudioItem item;

    Audioplayer_1618540428_e5996c90b0$16(Audioplayer_1618540428_e5996c90b0 activity,
                                         AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audioplayer_1618540428_e5996c90b0.access$3300(outer, item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message on the activity; other codes are ignored.
        if (code == -3 || code == -1) {
            outer.errorMessage = message;
        }
    }
}
