/*
 * Removes the activity's dialog 3, then shows the unable_to_get_track_info string as a long toast
 * with the activity as its Context.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358308TrackInfoErrorRunnable implements Runnable {
    final Audio358308 activity;

    Audio358308TrackInfoErrorRunnable(Audio358308 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
