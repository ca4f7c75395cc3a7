/*
 * Fills the track-info fields of the given Audio358314 from the item's title and description
 * alone, blanking artist, album, year and shoutcast, clearing the pending lookup and scroll, then
 * dismisses dialog 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class ItemRetryRunnable implements Runnable {
    final Audio358314 outer;
    final AudioItem item;

    ItemRetryRunnable(Audio358314 activity, AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
