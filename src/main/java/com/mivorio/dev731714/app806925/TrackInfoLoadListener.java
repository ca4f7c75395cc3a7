/*
 * Takes a TrackInfo lookup result for one item, fills the activity's track-info fields, clears the
 * pending lookup and scroll position, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio358314 outer;
    final AudioItem item;

    TrackInfoLoadListener(Audio358314 activity, AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if(result == null) {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        else {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // The dialog fills its views from the fields when it is shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
