/*
 * Handles a tag lookup result for the item it was built with. It closes dialog 3, clears the
 * pending fetch and fills every field that dialog 2 shows, then opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358363TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358363 audio;
    final AudioItem item;

    Audio358363TrackInfoLoadedListener(Audio358363 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // With no result, artist, album and year are blanked rather than left from the previous
        // track. Title and description come from the item either way.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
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
