/*
 * Shows track info dialog 2 for an item using only its own title and description, blanking artist,
 * album, year and shoutcast text, after dismissing dialog 3 and clearing the pending track-info
 * request.
 */
package com.mivorio.dev731714.app806925;

/**
 * Shows only the item's own title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio357291 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio357291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Reset so the dialog opens scrolled to the top.
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
