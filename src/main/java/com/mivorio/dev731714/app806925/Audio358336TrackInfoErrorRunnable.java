/*
 * Runnable bound to one Audio358336 activity; when run, it closes dialog 3 and shows a long toast
 * that track info was unavailable, changing nothing else.
 */
package com.mivorio.dev731714.app806925;

import android.widget.Toast;

final class Audio358336TrackInfoErrorRunnable implements Runnable {
   final Audio358336 activity;

   Audio358336TrackInfoErrorRunnable(Audio358336 audio358336) {
      this.activity = audio358336;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // The duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
