package com.mivorio.dev731714.app806925;

final class Audio358334$17 implements TrackInfoListener {
   final Audio358334 this$0;
   final AudioItem val$item;

   Audio358334$17(Audio358334 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audio358334.resetTrackInfo(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      // Without info, artist, album and year are blanked so values from an earlier track do not
      // linger.
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         Audio358334 activity = this.this$0;
         String empty = "";
         activity.trackArtist = empty;
         activity = this.this$0;
         empty = "";
         activity.trackAlbum = empty;
         activity = this.this$0;
         empty = "";
         activity.trackYear = empty;
      }

      // All fields are set before updateTrackInfoViews so the views show this item; the flag is
      // set before the dialog opens.
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      Audio358334.updateTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio358334.dismissProgress(this.this$0);
      this.this$0.showDialog(2);
   }
}
