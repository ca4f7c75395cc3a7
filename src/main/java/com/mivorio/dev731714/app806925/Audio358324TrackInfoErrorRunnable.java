/*
 * Removes dialog 3 from the stored Audio358324, then shows the unable_to_get_track_info toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358324TrackInfoErrorRunnable
  implements Runnable
{
  final Audio358324 activity;

  Audio358324TrackInfoErrorRunnable(Audio358324 paramAudio358324)
  {
    this.activity = paramAudio358324;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
