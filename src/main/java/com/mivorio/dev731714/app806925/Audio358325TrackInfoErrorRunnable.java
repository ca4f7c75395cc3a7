/*
 * Runnable that, when run, removes dialog 3 from its Audio358325 screen and reports the failure
 * with a toast, changing none of the track info fields.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358325TrackInfoErrorRunnable implements Runnable {
    final Audio358325 activity;

    Audio358325TrackInfoErrorRunnable(Audio358325 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Replaces the track info dialog with a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
