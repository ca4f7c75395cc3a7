/*
 * Closes dialog 3 on Audio358363 and shows the unable_to_get_track_info toast. The duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358363TrackInfoErrorRunnable implements Runnable {
    final Audio358363 audio;

    Audio358363TrackInfoErrorRunnable(Audio358363 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
