package com.mivorio.dev731714.app806925;

import android.widget.Toast;

/**
 * Displays an error when we've not been able to access track info.
 */
final class Audio358359TrackInfoErrorRunnable implements Runnable {
    final Audio358359 c;


    Audio358359TrackInfoErrorRunnable(Audio358359 activity) {
        c = activity;
    }

    @Override
    public final void run() {
        c.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(c, R.string.unable_to_get_track_info, 1).show();
    }
}
