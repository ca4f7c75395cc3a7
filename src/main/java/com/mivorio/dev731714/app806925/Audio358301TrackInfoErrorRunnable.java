/*
 * Removes dialog 3 and then shows a long toast reporting that the track info could not be fetched.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358301TrackInfoErrorRunnable implements Runnable {
    final Audio358301 audio;

    Audio358301TrackInfoErrorRunnable(Audio358301 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
