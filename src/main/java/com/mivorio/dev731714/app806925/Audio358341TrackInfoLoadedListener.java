/*
 * Shows a TrackInfo lookup result for one AudioItem on Audio358341. Dialog 3 is removed,
 * currentTask and pendingTrackItem are cleared, the track fields are filled and dialog 2 opens.
 */
package com.mivorio.dev731714.app806925;

final class Audio358341TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358341 owner;
    final AudioItem item;

    Audio358341TrackInfoLoadedListener(Audio358341 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings; otherwise they are copied
        // from it. Title and description always come from the item.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
