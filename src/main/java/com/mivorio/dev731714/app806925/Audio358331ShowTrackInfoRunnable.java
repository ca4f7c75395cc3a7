/*
 * Runnable bound to an Audio358331 screen and one AudioItem, whose run clears the pending fetch
 * fields, fills the track info fields from the item with the rest blank, and opens dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358331ShowTrackInfoRunnable
implements Runnable {
    final Audio358331 activity;
    final AudioItem item;

    Audio358331ShowTrackInfoRunnable(Audio358331 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        // The title field is filled from the item's uri rather than from its title.
        this.activity.trackInfoTitle = this.item.uri;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
