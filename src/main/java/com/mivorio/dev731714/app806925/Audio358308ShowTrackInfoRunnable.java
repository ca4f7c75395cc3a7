/*
 * Fallback for one item that opens dialog 2 without any fetched data. It removes dialog 3 and
 * clears the pending task and item. Artist, album, year and shoutcast become empty strings, scroll
 * resets to 0, and showingTrackInfo is set before showDialog(2).
 */
package com.mivorio.dev731714.app806925;

final class Audio358308ShowTrackInfoRunnable implements Runnable {
    final Audio358308 activity;
    final AudioItem item;

    Audio358308ShowTrackInfoRunnable(Audio358308 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
