/*
 * Removes dialog 3 and shows a long toast reporting that track info could not be obtained; the
 * owner's pending fetch fields stay set.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358319TrackInfoErrorRunnable implements Runnable {
    final Audio358319 owner;

    Audio358319TrackInfoErrorRunnable(Audio358319 item) {
        owner = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
