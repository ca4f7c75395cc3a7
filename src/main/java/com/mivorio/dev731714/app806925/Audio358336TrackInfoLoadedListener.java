/*
 * Shows a TrackInfo lookup result for one AudioItem on Audio358336. Dialog 3 is removed,
 * trackInfoTask and pendingTrackItem are cleared, the fields are set and dialog 2 is opened.
 */
package com.mivorio.dev731714.app806925;

final class Audio358336TrackInfoLoadedListener implements TrackInfoListener {
   final Audio358336 activity;
   final AudioItem item;

   Audio358336TrackInfoLoadedListener(Audio358336 audio358336, AudioItem audioItem) {
      this.activity = audio358336;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
     this.activity.removeDialog(3);
     this.activity.trackInfoTask = null;
     this.activity.pendingTrackItem = null;
     this.activity.trackInfoTitle = this.item.title;
     // A null trackInfo leaves artist, album and year as empty strings rather than values from an
     // earlier track.
     if(trackInfo != null) {
    	 this.activity.trackInfoArtist = trackInfo.artist;
        this.activity.trackInfoAlbum = trackInfo.album;
        this.activity.trackInfoYear = trackInfo.year;
     } else{
    	 this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
     }
     // Shoutcast is set to an empty string on both paths.
     this.activity.trackInfoShoutcast = "";
     this.activity.trackInfoDescription = this.item.description;
     this.activity.trackInfoScrollY = 0;
     this.activity.showingTrackInfo = true;
     this.activity.showDialog(2);
   }
}
