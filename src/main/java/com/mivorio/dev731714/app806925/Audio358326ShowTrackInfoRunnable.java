/*
 * Clears the owner's pendingTask and pendingTrackItem and removes dialog 3. It then resets the
 * track info fields, blanking artist, album, year and shoutcast, before opening dialog 2.
 */
package com.mivorio.dev731714.app806925;

/**
 * Shows the track info dialog with only the item's title and description
 */
final class Audio358326ShowTrackInfoRunnable
    implements Runnable {
    final Audio358326 owner;
    final AudioItem item;

    Audio358326ShowTrackInfoRunnable(Audio358326 player, AudioItem audioitem) {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position starts at 0 for the newly shown item.
        owner.trackInfoScrollY = 0;
        // showingTrackInfo is set just before showDialog(2), after all fields are filled.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
