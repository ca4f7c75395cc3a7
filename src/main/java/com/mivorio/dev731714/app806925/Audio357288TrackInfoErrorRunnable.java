/*
 * When a track-info lookup fails, removes dialog 3 from Audio357288 and shows the
 * unable_to_get_track_info text in a long toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio357288TrackInfoErrorRunnable
  implements Runnable
{
  final Audio357288 activity;

  Audio357288TrackInfoErrorRunnable(Audio357288 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
