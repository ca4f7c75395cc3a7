/*
 * Removes dialog 3 on the owning activity and shows the unable-to-get-track-info toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358318TrackInfoErrorRunnable
    implements Runnable
{
    final Audio358318 activity;

    Audio358318TrackInfoErrorRunnable(Audio358318 audio)
    {
        this.activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
