/*
 * Opens the track info dialog for one item from the item alone. It removes dialog 3, clears
 * trackInfoTask and pendingTrackItem, blanks artist, album, year and shoutcast, and takes title
 * and description from the item.
 */
package com.mivorio.dev731714.app806925;

final class Audio358319ShowTrackInfoRunnable implements Runnable {
    final Audio358319 owner;
    final AudioItem item;

    Audio358319ShowTrackInfoRunnable(Audio358319 item, AudioItem paramString) {
        owner = item;

        this.item = paramString;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
