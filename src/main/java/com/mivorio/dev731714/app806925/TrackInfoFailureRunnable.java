/*
 * Dismisses dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio358314 outer;

    TrackInfoFailureRunnable(Audio358314 activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
