package com.draranix.djdamonvacationempero;

/**
 * Load callback that forwards results for one item to the player.
 */
final class Audioplayer_1618540747_3d130b8d4f$16
    implements TrackLoader.LoadCallback
{
    final Audioplayer_1618540747_3d130b8d4f outer;
    final AudioItem item;

    Audioplayer_1618540747_3d130b8d4f$16(Audioplayer_1618540747_3d130b8d4f activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        Audioplayer_1618540747_3d130b8d4f.access$3300(outer, item, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 store the message; any other code is ignored here.
        if(code == -3 || code == -1)
            outer.errorMessage = message;
    }
}
