package com.mivorio.dev731714.app806925;

final class Audio358336TrackInfoLoadedListener implements TrackInfoListener {
   final Audio358336 this$0;
   final AudioItem val$a;

   Audio358336TrackInfoLoadedListener(Audio358336 audio358336, AudioItem audioItem) {
      this.this$0 = audio358336;
      this.val$a = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
     // Dialog 3 is removed before dialog 2 is shown.
     this.this$0.removeDialog(3);
     this.this$0.trackInfoTask = null;
     this.this$0.pendingTrackItem = null;
     this.this$0.trackInfoTitle = this.val$a.title;
     // A null trackInfo still shows the dialog, with artist, album and year set to empty strings
     // rather than null.
     if(trackInfo != null) {
    	 this.this$0.trackInfoArtist = trackInfo.artist;
        this.this$0.trackInfoAlbum = trackInfo.album;
        this.this$0.trackInfoYear = trackInfo.year;
     } else{
    	 this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
     }
     this.this$0.trackInfoShoutcast = "";
     this.this$0.trackInfoDescription = this.val$a.description;
     this.this$0.trackInfoScrollY = 0;
     this.this$0.showingTrackInfo = true;
     this.this$0.showDialog(2);
   }
}
