/*
 * Applies fetched track details for one AudioItem to Audio358305 and opens its track-info dialog.
 * It removes dialog 3 and clears trackInfoTask and pendingTrackItem, then writes every info field,
 * and calls showDialog(2) only at the end.
 */
package com.mivorio.dev731714.app806925;

final class Audio358305TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358305 activity;
    final AudioItem item;

    Audio358305TrackInfoLoadedListener(Audio358305 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings. trackInfoShoutcast is
        // emptied in both cases.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set just before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
