/*
 * Turns a fetched TrackInfo for one item into the activity's track info fields and opens dialog 2
 * after removing dialog 3. Title and description always come from the item, while artist, album
 * and year come from the TrackInfo or are empty when it is null.
 */
package com.mivorio.dev731714.app806925;

final class Audio358325TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358325 activity;
    final AudioItem item;

    Audio358325TrackInfoLoadedListener(Audio358325 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        // The pending fetch is cleared first, as the screen's showTrackInfo does.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog restarts at scroll position 0.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
