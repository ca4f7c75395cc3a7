/*
 * Removes dialog 3 from Audio357293 and shows unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio357293TrackInfoErrorRunnable implements Runnable
{
    final Audio357293 outer;
    Audio357293TrackInfoErrorRunnable(final Audio357293 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
