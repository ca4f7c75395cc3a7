/*
 * Opens dialog 2 for one item of Audio358321 using only the item's title and description, after
 * removing dialog 3.
 */
package com.mivorio.dev731714.app806925;

final class Audio358321ShowTrackInfoRunnable implements Runnable {
    final Audio358321 activity;
    final AudioItem item;

    Audio358321ShowTrackInfoRunnable(Audio358321 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The task and the pending item are cleared before any field is set; the four tag fields
        // are blanked and the scroll position goes back to 0.
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
