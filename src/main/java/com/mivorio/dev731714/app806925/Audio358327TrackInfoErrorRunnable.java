/*
 * Removes dialog 3 and shows a long toast, where 1 is Toast.LENGTH_LONG, saying track info could
 * not be obtained.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358327TrackInfoErrorRunnable implements Runnable {
    final Audio358327 audio;

    Audio358327TrackInfoErrorRunnable(Audio358327 Audio358327) {
        this.audio = Audio358327;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
