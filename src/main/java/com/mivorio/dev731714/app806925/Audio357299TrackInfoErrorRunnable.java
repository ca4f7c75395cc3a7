/*
 * Runnable that closes dialog 3 of Audio357299 and shows the unable_to_get_track_info message
 * instead of track info.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio357299TrackInfoErrorRunnable
  implements Runnable
{
  final Audio357299 activity;

  /**
   * Keeps only the activity, since no item is needed.
   */
  Audio357299TrackInfoErrorRunnable(Audio357299 paramAudio357299)
  {
    this.activity = paramAudio357299;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
