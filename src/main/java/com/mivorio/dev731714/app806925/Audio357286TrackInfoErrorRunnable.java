/*
 * Closes dialog 3 on the given Audio357286 screen and shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio357286TrackInfoErrorRunnable implements Runnable {
    final Audio357286 audio;

    Audio357286TrackInfoErrorRunnable(Audio357286 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
