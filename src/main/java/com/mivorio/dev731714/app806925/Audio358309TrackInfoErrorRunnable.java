/*
 * When a track-info lookup fails, removes dialog 3 from Audio358309 and shows the
 * unable_to_get_track_info text in a long toast.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358309TrackInfoErrorRunnable implements Runnable {final Audio358309 activity;
 Audio358309TrackInfoErrorRunnable(Audio358309 audio358309) { activity = audio358309; }
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
