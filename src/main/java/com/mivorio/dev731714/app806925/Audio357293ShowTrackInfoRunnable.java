/*
 * Opens Audio357293's track-info dialog for one AudioItem when no fetched details exist. It
 * follows the same order as Audio357293TrackInfoLoadedListener: remove dialog 3, clear the task
 * and pending item, fill the fields, then call showDialog(2).
 */
package com.mivorio.dev731714.app806925;

final class Audio357293ShowTrackInfoRunnable implements Runnable
{
    final Audio357293 outer;
    final AudioItem item;
    Audio357293ShowTrackInfoRunnable(final Audio357293 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;

        outer.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are set to empty strings so values from a previous
        // track do not appear.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
