/*
 * When run, removes dialog 3 from its Audio358335 activity and shows a long failure toast, leaving
 * the track info fields as they were.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358335TrackInfoErrorRunnable
  implements Runnable
{
  final Audio358335 activity;

  Audio358335TrackInfoErrorRunnable(Audio358335 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
