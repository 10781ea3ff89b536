package com.draranix.djdamonvacationempero;

import android.widget.Toast;

final class Audioplayer_1618540428_e5996c90b0$19 implements Runnable {
    final Audioplayer_1618540428_e5996c90b0 outer;

    Audioplayer_1618540428_e5996c90b0$19(Audioplayer_1618540428_e5996c90b0 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioplayerScreen.DIALOG_LOOKING_UP);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
