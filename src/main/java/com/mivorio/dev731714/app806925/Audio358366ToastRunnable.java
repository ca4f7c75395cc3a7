/*
 * Removes dialog 3 from Audio358366, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358366ToastRunnable
implements Runnable {
    final Audio358366 audio;

    Audio358366ToastRunnable(Audio358366 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
