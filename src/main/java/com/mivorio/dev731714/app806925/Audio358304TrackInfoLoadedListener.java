/*
 * Turns fetched track details for one AudioItem into the Audio358304 activity's track-info dialog.
 * Dialog 3 is removed and trackInfoTask and pendingTrackItem are cleared. The title and
 * description come from the item, and artist, album and year come from the TrackInfo when there is
 * one. showDialog(2) runs last.
 */
package com.mivorio.dev731714.app806925;

final class Audio358304TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358304 activity;
    final AudioItem item;

    Audio358304TrackInfoLoadedListener(Audio358304 audio358304, AudioItem audioitem) {
        this.activity = audio358304;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo gives empty strings for artist, album and year, so the dialog never
        // shows the previous track's values.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, even when track info is present.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position returns to 0 for every new track.
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set only after every info field has been filled.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
