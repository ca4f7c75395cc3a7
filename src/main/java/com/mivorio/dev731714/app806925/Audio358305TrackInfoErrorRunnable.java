/*
 * Closes dialog 3 of Audio358305 and shows a long unable_to_get_track_info toast; no item is kept,
 * because the message never varies.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358305TrackInfoErrorRunnable implements Runnable {
    final Audio358305 activity;

    Audio358305TrackInfoErrorRunnable(Audio358305 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
