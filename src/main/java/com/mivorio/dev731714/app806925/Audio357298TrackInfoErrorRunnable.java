/*
 * Closes dialog 3 of Audio357298 and shows a long unable_to_get_track_info toast in place of track
 * info.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio357298TrackInfoErrorRunnable
        implements Runnable {
    /**
     * Holds no item, because the message is the same for any track.
     */
    Audio357298TrackInfoErrorRunnable(Audio357298 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 closes first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio357298 outer;
}
