/*
 * Shows dialog 2 for one AudioItem with no fetched details, after closing dialog 3 and dropping
 * Audio358334's pending task and item.
 */
package com.mivorio.dev731714.app806925;

final class Audio358334ShowTrackInfoRunnable implements Runnable {
   final Audio358334 activity;
   final AudioItem item;

   Audio358334ShowTrackInfoRunnable(Audio358334 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // Artist, album and year end up as empty strings, exactly as if each were assigned directly;
      // the locals only carry this.activity and "".
      Audio358334 activity = this.activity;
      String empty = "";
      activity.trackInfoArtist = empty;
      activity = this.activity;
      empty = "";
      activity.trackInfoAlbum = empty;
      activity = this.activity;
      empty = "";
      activity.trackInfoYear = empty;
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
