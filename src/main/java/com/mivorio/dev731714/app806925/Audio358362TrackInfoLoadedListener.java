/*
 * Takes a track info lookup result for one item and fills the screen's track info fields before
 * dialog 2 opens. The title and description come from the item, and the artist, album and year
 * come from the result. The shoutcast text is blanked and the scroll position is reset to 0.
 */
package com.mivorio.dev731714.app806925;

final class Audio358362TrackInfoLoadedListener implements TrackInfoListener {

    final Audio358362 audio;

    final AudioItem item;

    Audio358362TrackInfoLoadedListener(Audio358362 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // The pending fetch is cleared first, as the screen's showTrackInfo does.
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // carried over.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
