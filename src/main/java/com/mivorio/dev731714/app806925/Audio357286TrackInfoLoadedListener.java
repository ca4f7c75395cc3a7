/*
 * Takes fetched track details for one AudioItem and shows them in the Audio357286 screen's
 * track-info dialog. It first removes dialog 3 and clears trackInfoTask and pendingTrackItem. It
 * then writes every trackInfo field and calls showDialog(2) last, so the dialog reads this item's
 * values and not those of an earlier track.
 */
package com.mivorio.dev731714.app806925;

final class Audio357286TrackInfoLoadedListener implements TrackInfoListener {
    final Audio357286 audio;
    final AudioItem item;

    Audio357286TrackInfoLoadedListener(Audio357286 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        // The title is taken from the item's uri, not from a title field.
        this.audio.trackInfoTitle = this.item.uri;
        // A non-null info supplies artist, album and year unchanged. A null info leaves all three
        // as empty strings.
        if (null != info) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared even when info is present.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
