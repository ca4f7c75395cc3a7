/*
 * Opens dialog 2 for the selected item with no fetched metadata, after closing dialog 3.
 */
package com.mivorio.dev731714.app806925;

final class Audio358359FallbackTrackInfoRunnable implements Runnable {
    final Audio358359 c;
    final AudioItem selectedItem;

    Audio358359FallbackTrackInfoRunnable(Audio358359 activity, AudioItem item) {
        c = activity;
        selectedItem = item;
    }

    @Override
    public final void run() {
        // Shows only title and description with every metadata field blank.
        c.removeDialog(3);
        // Both pending references are cleared before the fields are set, so the activity holds no
        // task or item once the dialog opens.
        c.pendingTask = null;
        c.pendingItem = null;
        c.trackInfoTitle = selectedItem.title;
        c.trackInfoArtist = "";
        c.trackInfoAlbum = "";
        c.trackInfoYear = "";
        c.trackInfoShoutcast = "";
        c.trackInfoDescription = selectedItem.description;
        // All shown fields are assigned and the scroll is reset before showDialog(2) runs.
        c.trackInfoScrollY = 0;
        c.showingTrackInfo = true;
        c.showDialog(2);
    }
}
