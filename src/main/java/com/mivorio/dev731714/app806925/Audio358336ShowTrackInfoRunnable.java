package com.mivorio.dev731714.app806925;

final class Audio358336ShowTrackInfoRunnable implements Runnable {
   final Audio358336 activity;
   final AudioItem item;

   Audio358336ShowTrackInfoRunnable(Audio358336 audio358336, AudioItem audioItem) {
      this.activity = audio358336;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Shows dialog 2 with only the title and description of item; the other fields are cleared
      // so values from an earlier track do not show.
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
