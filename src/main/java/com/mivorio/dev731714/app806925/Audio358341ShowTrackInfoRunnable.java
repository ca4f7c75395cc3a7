/*
 * Shows dialog 2 for an item that has no fetched details. It removes dialog 3 and clears
 * currentTask and pendingTrackItem. The title and description come from the item, and every other
 * text field is blanked.
 */
package com.mivorio.dev731714.app806925;

final class Audio358341ShowTrackInfoRunnable implements Runnable {
    final Audio358341 owner;
    final AudioItem item;

    Audio358341ShowTrackInfoRunnable(Audio358341 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the no-result case in Audio358341TrackInfoLoadedListener.
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset to 0 for the new item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
