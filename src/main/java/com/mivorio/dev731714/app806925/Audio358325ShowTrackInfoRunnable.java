/*
 * Runnable bound to one Audio358325 screen and one AudioItem, whose run resets the screen's
 * pending fetch and track info fields and then opens dialog 2 from those fields.
 */
package com.mivorio.dev731714.app806925;

final class Audio358325ShowTrackInfoRunnable implements Runnable {
    final Audio358325 activity;
    final AudioItem item;

    Audio358325ShowTrackInfoRunnable(Audio358325 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows the item's own title and description, with every other field blank.
        activity.removeDialog(3);
        // Clearing pendingTask and pendingItem before any field is written leaves the screen with
        // no pending fetch for this item.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
