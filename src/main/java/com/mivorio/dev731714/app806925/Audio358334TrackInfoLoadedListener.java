package com.mivorio.dev731714.app806925;

final class Audio358334TrackInfoLoadedListener implements TrackInfoListener {
   final Audio358334 this$0;
   final AudioItem val$item;

   Audio358334TrackInfoLoadedListener(Audio358334 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // Without info, artist, album and year are blanked so values from an earlier track do not
      // linger.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         Audio358334 activity = this.this$0;
         String empty = "";
         activity.trackInfoArtist = empty;
         activity = this.this$0;
         empty = "";
         activity.trackInfoAlbum = empty;
         activity = this.this$0;
         empty = "";
         activity.trackInfoYear = empty;
      }

      // All fields and the flag are set before the dialog opens, so it shows this item.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
