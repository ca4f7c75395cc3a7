/*
 * Fills the activity's trackTitle, trackArtist and related fields for one item from a fetched
 * TrackInfo, then opens dialog 2. Dialog 3 is removed and metadataTask and pendingItem are cleared
 * first, so no fetch stays pending.
 */
package com.mivorio.dev731714.app806925;

final class Audio358321TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358321 activity;
    final AudioItem item;

    Audio358321TrackInfoLoadedListener(Audio358321 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, while title and
        // description still come from the item.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
