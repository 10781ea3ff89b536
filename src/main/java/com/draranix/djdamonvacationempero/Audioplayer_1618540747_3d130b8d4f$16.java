package com.draranix.djdamonvacationempero;

/**
 * Load callback that forwards results for one item to the player.
 */
final class Audioplayer_1618540747_3d130b8d4f$16
    implements TrackLoader.LoadCallback
{
    final Audioplayer_1618540747_3d130b8d4f this$0;
    final AudioItem val$item;

    Audioplayer_1618540747_3d130b8d4f$16(Audioplayer_1618540747_3d130b8d4f audioplayer, AudioItem item)
    {
        this$0 = audioplayer;
        val$item = item;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audioplayer_1618540747_3d130b8d4f.access$3300(this$0, val$item, loadresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 store the message; any other code is ignored here.
        if(i == -3 || i == -1)
            this$0.errorMessage = s;
    }
}
