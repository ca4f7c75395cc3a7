/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; the owner's pending
 * task and item fields are left as they were.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358316TrackInfoErrorRunnable implements Runnable {
    final Audio358316 owner;

    Audio358316TrackInfoErrorRunnable(Audio358316 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
