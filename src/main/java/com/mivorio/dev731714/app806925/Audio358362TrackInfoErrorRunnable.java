/*
 * Removes dialog 3 from the screen it was built with, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358362TrackInfoErrorRunnable implements Runnable {

    final Audio358362 audio;

    Audio358362TrackInfoErrorRunnable(Audio358362 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
