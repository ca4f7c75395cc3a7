/*
 * Receives looked-up track info and shows dialog 2 with the item's title and description plus the
 * artist, album and year found, after clearing the pending request and dismissing dialog 3.
 */
package com.mivorio.dev731714.app806925;

final class TrackInfoDisplayListener implements TrackInfoListener {

    final Audio357291 activity;
    final AudioItem item;

    TrackInfoDisplayListener(Audio357291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
