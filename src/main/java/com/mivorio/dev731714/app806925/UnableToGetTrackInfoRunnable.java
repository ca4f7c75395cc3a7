/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio357291 activity;

    UnableToGetTrackInfoRunnable(Audio357291 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
