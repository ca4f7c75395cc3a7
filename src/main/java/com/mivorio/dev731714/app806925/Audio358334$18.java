package com.mivorio.dev731714.app806925;

final class Audio358334$18 implements Runnable {
   final Audio358334 this$0;
   final AudioItem val$item;

   Audio358334$18(Audio358334 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same outcome as a lookup with no info: title and description come from the item, and
      // artist, album and year are blank.
      this.this$0.removeDialog(3);
      Audio358334.resetTrackInfo(this.this$0);
      Audio358334.dismissProgress(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      Audio358334 activity = this.this$0;
      String empty = "";
      activity.trackArtist = empty;
      activity = this.this$0;
      empty = "";
      activity.trackAlbum = empty;
      activity = this.this$0;
      empty = "";
      activity.trackYear = empty;
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      Audio358334.updateTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
