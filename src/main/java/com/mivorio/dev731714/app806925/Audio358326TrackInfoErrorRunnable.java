package com.mivorio.dev731714.app806925;

import android.widget.Toast;

/**
 * Removes the pending dialog and reports that the track info could not be retrieved
 */
final class Audio358326TrackInfoErrorRunnable
    implements Runnable {
    final Audio358326 owner;

    Audio358326TrackInfoErrorRunnable(Audio358326 player) {
        owner = player;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
