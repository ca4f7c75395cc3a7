/*
 * Runnable that removes dialog 3 from an Audio358331 screen and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358331TrackInfoErrorRunnable
implements Runnable {
    final Audio358331 activity;

    Audio358331TrackInfoErrorRunnable(Audio358331 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
