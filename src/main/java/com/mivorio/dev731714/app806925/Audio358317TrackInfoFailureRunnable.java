/*
 * Closes the activity's loading dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358317TrackInfoFailureRunnable implements Runnable {

  final Audio358317 activity;

  Audio358317TrackInfoFailureRunnable(Audio358317 activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // Loading dialog
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
