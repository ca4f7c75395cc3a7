package com.mivorio.dev731714.app806925;

/**
 * Shows dialog 2 with only the item's title and description. The other info fields are blanked to
 * empty strings, as in the null trackInfo case.
 */
final class Audio358305ShowTrackInfoRunnable implements Runnable {
    final Audio358305 activity;
    final AudioItem item;

    Audio358305ShowTrackInfoRunnable(Audio358305 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
