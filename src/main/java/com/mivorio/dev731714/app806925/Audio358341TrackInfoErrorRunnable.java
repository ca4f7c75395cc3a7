/*
 * Removes dialog 3 from Audio358341 and shows a long toast with the unable_to_get_track_info
 * string; nothing else on the owner changes.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358341TrackInfoErrorRunnable implements Runnable {
    final Audio358341 owner;

    Audio358341TrackInfoErrorRunnable(Audio358341 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
