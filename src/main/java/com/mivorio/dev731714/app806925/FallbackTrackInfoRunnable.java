/*
 * Writes the activity's track-info fields from the item alone when no looked-up info is used. It
 * clears pendingTask and pendingItem, removes dialog 3, and writes every field before calling
 * showDialog(2).
 */
package com.mivorio.dev731714.app806925;

/**
 * Gives the same fields as TrackInfoLoadedListener does with null info.
 */
final class FallbackTrackInfoRunnable implements Runnable {

    final Audio357295 activity;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio357295 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each display starts scrolled to the top instead of keeping the previous track's
        // position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
