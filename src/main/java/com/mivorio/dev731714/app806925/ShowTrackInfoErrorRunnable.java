/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. Unlike the
 * other track-info handlers, it leaves pendingTask and pendingItem as they were.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

    final Audio357295 activity;

    ShowTrackInfoErrorRunnable(Audio357295 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
