/*
 * Fills the activity's track info fields for one item after a TrackInfo lookup and opens dialog 2.
 * It first removes dialog 3 and clears metadataTask and pendingItem. Title and description come
 * from the item, and artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev731714.app806925;

final class Audio358327TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358327 audio;
    final AudioItem item;

    Audio358327TrackInfoLoadedListener(Audio358327 Audio358327, AudioItem audioItem) {
        this.audio = Audio358327;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with those three fields empty.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
