/*
 * Copies looked-up track info for one item into the activity's fields, then swaps dialog 3 for
 * dialog 2. Title and description always come from the item. Artist, album and year come from
 * info, the shoutcast field is always blank, and pendingTask and pendingItem are cleared first.
 */
package com.mivorio.dev731714.app806925;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio357295 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio357295 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year instead of leaving the previous track's values
        // in place.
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
