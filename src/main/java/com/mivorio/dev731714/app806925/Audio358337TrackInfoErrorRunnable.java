/*
 * Closes dialog 3 on Audio358337 and shows a long toast with the unable_to_get_track_info string;
 * the track fields and pending lookup are not changed.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358337TrackInfoErrorRunnable implements Runnable {
    final Audio358337 activity;

    Audio358337TrackInfoErrorRunnable(Audio358337 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
