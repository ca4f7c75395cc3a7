/*
 * Applies a finished TrackInfo lookup for one AudioItem to Audio358334. Dialog 3 is closed, the
 * pending task and item are cleared, the track fields are filled and dialog 2 is opened.
 */
package com.mivorio.dev731714.app806925;

final class Audio358334TrackInfoLoadedListener implements TrackInfoListener {
   final Audio358334 activity;
   final AudioItem item;

   Audio358334TrackInfoLoadedListener(Audio358334 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // When info is present, its artist, album and year are copied. A null info sets all three to
      // empty strings through the local activity reference, so no earlier track's values remain.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         Audio358334 activity = this.activity;
         String empty = "";
         activity.trackInfoArtist = empty;
         activity = this.activity;
         empty = "";
         activity.trackInfoAlbum = empty;
         activity = this.activity;
         empty = "";
         activity.trackInfoYear = empty;
      }

      // All fields and the flag are set before the dialog opens, so it shows this item.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
