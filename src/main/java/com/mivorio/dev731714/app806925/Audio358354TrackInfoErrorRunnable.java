/*
 * Handles a failed track-info request on Audio358354. It closes dialog 3, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358354TrackInfoErrorRunnable implements Runnable {

        final Audio358354 activity;

        Audio358354TrackInfoErrorRunnable(Audio358354 outer0) {
            this.activity = outer0;
        }

        @Override
        public void run() {

            this.activity.removeDialog(3);

            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
