/*
 * Runnable for Audio358304 that closes dialog 3 and fills the track-info fields from the AudioItem
 * alone before opening dialog 2.
 */
package com.mivorio.dev731714.app806925;

final class Audio358304ShowTrackInfoRunnable implements Runnable {
    final Audio358304 activity;
    final AudioItem item;

    Audio358304ShowTrackInfoRunnable(Audio358304 audio358304, AudioItem audioitem) {
        this.activity = audio358304;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackItem leaves no request recorded on the activity.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // With no TrackInfo to read, artist, album, year and shoutcast become empty strings.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Dialog 2 is shown after showingTrackInfo is set, as in the track-info path.
        activity.showDialog(2);
    }
}
