/*
 * Closes dialog 3 of Audio358304 and shows a long unable_to_get_track_info toast; it holds no
 * item, because the message is fixed.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358304TrackInfoErrorRunnable implements Runnable {
    final Audio358304 activity;

    Audio358304TrackInfoErrorRunnable(Audio358304 audio358304) {
        this.activity = audio358304;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
