/*
 * Runnable that opens the track info dialog for one item using only the item's title and
 * description, with artist, album, year and shoutcast left empty. It removes dialog 3 and clears
 * the owner's pending fetch state first.
 */
package com.mivorio.dev731714.app806925;

final class Audio358316ShowTrackInfoRunnable implements Runnable {
    final Audio358316 owner;
    final AudioItem item;

    Audio358316ShowTrackInfoRunnable(Audio358316 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Dialog 2 is shown last, so it is built from the fields just set.
        owner.showDialog(2);
    }
}
