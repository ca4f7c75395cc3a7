/*
 * When run, removes dialog 3 from its Audio358334 activity and shows the failure toast; no track
 * info fields are touched and dialog 2 is not opened.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358334TrackInfoErrorRunnable implements Runnable {
   final Audio358334 activity;

   Audio358334TrackInfoErrorRunnable(Audio358334 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
