/*
 * Reports a failed track lookup on Audio357287: removes dialog 3 and shows
 * unable_to_get_track_info as a toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio357287TrackInfoErrorRunnable
  implements Runnable
{
  final Audio357287 activity;

  Audio357287TrackInfoErrorRunnable(Audio357287 paramAudio357287)
  {
    this.activity = paramAudio357287;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
