/*
 * Shows Audio357298's track-info dialog for one AudioItem using only the item's own title and
 * description. It removes dialog 3, clears trackInfoTask and pendingTrackInfoItem, and sets every
 * trackInfo field before calling showDialog(2).
 */
package com.mivorio.dev731714.app806925;

final class Audio357298ShowTrackInfoRunnable
        implements Runnable {
    Audio357298ShowTrackInfoRunnable(Audio357298 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // No fetched details exist on this path, so artist, album, year and Shoutcast are blanked
        // to keep an earlier track's values from showing.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Audio357298 outer;
    final AudioItem item;
}
