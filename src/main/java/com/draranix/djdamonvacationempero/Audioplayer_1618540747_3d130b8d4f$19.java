package com.draranix.djdamonvacationempero;

import android.widget.Toast;

final class Audioplayer_1618540747_3d130b8d4f$19
    implements Runnable
{
    final Audioplayer_1618540747_3d130b8d4f outer;

    Audioplayer_1618540747_3d130b8d4f$19(Audioplayer_1618540747_3d130b8d4f activity)
    {
        outer = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast when track info could not be obtained.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(AudioplayerScreen.DIALOG_LOOKING_UP);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
