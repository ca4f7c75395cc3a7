package com.mivorio.dev731714.app806925;

final class Audio358336ShowTrackInfoRunnable implements Runnable {
   final Audio358336 this$0;
   final AudioItem val$a;

   Audio358336ShowTrackInfoRunnable(Audio358336 audio358336, AudioItem audioItem) {
      this.this$0 = audio358336;
      this.val$a = audioItem;
   }

   @Override
   public final void run() {
      // Shows dialog 2 with only the title and description of val$a; the other fields are cleared
      // so values from an earlier track do not show.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
