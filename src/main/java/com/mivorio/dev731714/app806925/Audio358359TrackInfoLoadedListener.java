/*
 * Handles the track info loaded for one audio item: removes dialog 3, clears the activity's
 * pending task and item, fills its track-info fields from the item and the result, resets the
 * scroll to the top, and shows dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358359TrackInfoLoadedListener implements
        TrackInfoListener {
    final Audio358359 c;
    final AudioItem selectedItemClone;

    Audio358359TrackInfoLoadedListener(Audio358359 activity, AudioItem item) {
        c = activity;
        selectedItemClone = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        c.removeDialog(3);
        c.pendingTask = null;
        c.pendingItem = null;
        c.trackInfoTitle = selectedItemClone.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier item are not shown.
        if (trackInfo != null) {
            c.trackInfoArtist = trackInfo.artist;
            c.trackInfoAlbum = trackInfo.album;
            c.trackInfoYear = trackInfo.year;
        } else {
            c.trackInfoArtist = "";
            c.trackInfoAlbum = "";
            c.trackInfoYear = "";
        }
        c.trackInfoShoutcast = "";
        c.trackInfoDescription = selectedItemClone.description;
        c.trackInfoScrollY = 0;
        c.showingTrackInfo = true;
        c.showDialog(2);
    }
}
