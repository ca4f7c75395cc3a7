package com.mivorio.dev731714.app806925;

final class Audio358334ShowTrackInfoRunnable implements Runnable {
   final Audio358334 this$0;
   final AudioItem val$item;

   Audio358334ShowTrackInfoRunnable(Audio358334 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same outcome as a lookup with no info: title and description come from the item, and
      // artist, album and year are blank.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      Audio358334 activity = this.this$0;
      String empty = "";
      activity.trackInfoArtist = empty;
      activity = this.this$0;
      empty = "";
      activity.trackInfoAlbum = empty;
      activity = this.this$0;
      empty = "";
      activity.trackInfoYear = empty;
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
