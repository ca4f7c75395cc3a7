/*
 * Removes dialog 3 from the given screen, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class  Audio358365TrackInfoErrorRunnable
        implements Runnable
{
    final Audio358365 activity;

    Audio358365TrackInfoErrorRunnable(Audio358365 audio358365)
    {
        this.activity = audio358365;


    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
