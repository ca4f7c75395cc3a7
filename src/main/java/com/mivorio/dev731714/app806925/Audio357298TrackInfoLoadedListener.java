/*
 * Receives the TrackInfo for one AudioItem and shows it in dialog 2 of Audio357298, combining the
 * item's own title and description with the artist, album and year from the result.
 */
package com.mivorio.dev731714.app806925;

final class Audio357298TrackInfoLoadedListener
        implements TrackInfoListener {
    Audio357298TrackInfoLoadedListener(Audio357298 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending request cleared before the fields for dialog 2 are
        // filled.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is emptied in both branches.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll position starts at 0 for each newly shown track.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Audio357298 outer;
    final AudioItem item;
}
